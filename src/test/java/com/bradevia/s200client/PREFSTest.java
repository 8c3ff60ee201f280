/*
 * Checks the static PREFS store by writing values and reading them back in the same process. It
 * covers typed pairs, string and integer sets, batched strings, removal and a full reset.
 */
package com.bradevia.s200client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PREFSTest {
    @Test
    public void typedPairsReadBackWhatWasPut() {
        PREFS.putString("name", "hall");
        PREFS.putInt("count", 5);
        PREFS.putLong("big", 1L << 40);
        PREFS.putBoolean("on", true);
        PREFS.putFloat("ratio", 1.5f);
        // A double that was put is read back by getFloat as exactly 0.1f, with zero tolerance.
        PREFS.putDouble("share", 0.1);
        assertEquals("hall", PREFS.getString("name", null));
        assertEquals(5, PREFS.getInt("count", 0));
        assertEquals(1L << 40, PREFS.getLong("big", 0));
        assertTrue(PREFS.getBoolean("on", false));
        assertEquals(1.5f, PREFS.getFloat("ratio", 0), 0);
        assertEquals(0.1f, PREFS.getFloat("share", 0), 0);
        // An absent key returns the given default.
        assertEquals("none", PREFS.getString("missing", "none"));
    }

    @Test
    public void setsAndBatchesKeepTheirRules() {
        // The list's duplicate is dropped, so three entries read back as a set of two.
        PREFS.putStringSet("rooms", new ArrayList<>(List.of("hall", "attic", "hall")));
        assertEquals(2, PREFS.getStringSet("rooms", null).size());
        assertEquals(Set.of("hall", "attic"), Set.copyOf(PREFS.getStringSet("rooms", null)));

        PREFS.putIntegerSet("zones", new ArrayList<>(List.of(3, 1, 3)));
        // Putting an empty list leaves the earlier set {1, 3} in place rather than clearing it.
        PREFS.putIntegerSet("zones", new ArrayList<>());
        assertEquals(new TreeSet<>(List.of(1, 3)), new TreeSet<>(PREFS.getIntegerSet("zones", null)));
        assertEquals(2, PREFS.getIntegerSet("zones", null).size());
        ArrayList<Integer> defaults = new ArrayList<>(List.of(9));
        // For a missing key, a list equal to the default comes back.
        assertEquals(defaults, PREFS.getIntegerSet("missing", defaults));

        HashMap<String, String> batch = new HashMap<>();
        // Values are trimmed, so "  home  " is stored as "home", and a blank key is skipped.
        batch.put("ssid", "  home  ");
        batch.put(" ", "skipped");
        PREFS.putBatchStrings(batch);
        assertEquals("home", PREFS.getString("ssid", null));
        assertFalse(PREFS.contains(" "));
    }

    @Test
    public void removeAndResetForgetValues() {
        PREFS.putInt("a", 1);
        PREFS.putInt("b", 2);
        PREFS.remove("a");
        assertFalse(PREFS.contains("a"));
        assertTrue(PREFS.contains("b"));
        // reset forgets every key, not only those removed one by one.
        PREFS.reset();
        assertFalse(PREFS.contains("b"));
    }
}
