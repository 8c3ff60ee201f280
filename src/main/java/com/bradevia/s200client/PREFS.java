/*
 * Static helpers that read and write the app's default SharedPreferences, obtained fresh on each
 * call from ApplicationBase's context. Each setter opens its own editor and applies a single
 * change. The set helpers store lists as string sets, and the integer variants convert to and from
 * decimal strings on top of getStringSet and putStringSet. Callers need no setup beyond
 * ApplicationBase having a context.
 */
package com.bradevia.s200client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class PREFS
{
    public static SharedPreferences getPrefs()
    {
        Context ctx = ApplicationBase.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    static public void remove(String prefKey)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(prefKey);
        edit.apply();
    }
    static public void reset()
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        // commit blocks until the cleared file is written, unlike the apply calls elsewhere; its
        // success flag is ignored.
        edit.commit();
    }
    static public boolean contains(String prefKey)
    {
        SharedPreferences prefs = getPrefs();
        return prefs.contains(prefKey);
    }

    static public void putBatchStrings(HashMap<String, String> stringMap)
    {
        SharedPreferences prefs = getPrefs();
        // All valid entries share one editor, so they are applied together in a single write.
        SharedPreferences.Editor edit = prefs.edit();

        for (Map.Entry<String, String> entry : stringMap.entrySet())
        {
            // entries with a blank key are skipped
            if (!"".equals(entry.getKey().trim()))
                edit.putString(entry.getKey(), entry.getValue().trim());
        }

        edit.apply();
    }

    static public void putStringSet(String prefKey, ArrayList<String> prefValues)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        // Copying into a HashSet drops duplicates and order, so a list read back through
        // getStringSet may come out in a different order.
        edit.putStringSet(prefKey, new HashSet<>(prefValues));
        edit.apply();
    }
    static public ArrayList<String> getStringSet(String prefKey, ArrayList<String> defValue)
    {
        SharedPreferences prefs = getPrefs();

        // A null default is replaced with an empty list, so a missing key yields an empty list
        // rather than null.
        if (defValue == null) defValue = new ArrayList<>();
        HashSet<String> toBeReturned = new HashSet<>(defValue);

        // The result is wrapped in a new ArrayList, so callers can modify it without touching the
        // set held by SharedPreferences.
        return new ArrayList<>(prefs.getStringSet(prefKey, toBeReturned));
    }

    static public ArrayList<Integer> getIntegerSet(String prefKey, ArrayList<Integer> defValue)
    {
        // An empty default is passed here so that a missing key and a stored empty set both reach
        // the isEmpty check below and fall back to defValue, which may itself be null.
        ArrayList<String> numbers = getStringSet(prefKey, new ArrayList<String>());
        ArrayList<Integer> numbersToBeReturned = new ArrayList<>();
        if (numbers != null && numbers.size() > 0)
        {
            for (String number : numbers)
            {
                // Integer.valueOf throws NumberFormatException if a stored string is not a decimal
                // int.
                Integer prefValue = Integer.valueOf(number);
                if (!numbersToBeReturned.contains(prefValue))
                    numbersToBeReturned.add(prefValue);
            }
        }
        return numbersToBeReturned.isEmpty() ? defValue : numbersToBeReturned;
    }
    static public void putIntegerSet(String prefKey, ArrayList<Integer> prefValues)
    {
        ArrayList<String> numbers = new ArrayList<>();
        for (Integer prefValue : prefValues)
        {
            // Duplicates are removed before storing; for example [3, 3, 5] becomes the strings "3"
            // and "5".
            if (!numbers.contains(String.valueOf(prefValue.intValue())))
                numbers.add(String.valueOf(prefValue.intValue()));
        }
        // An empty list writes nothing, so any previously stored set under the key is left in
        // place.
        if(numbers.size() > 0)
            putStringSet(prefKey, numbers);
    }

    static public void putString(String prefKey, String prefVal)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(prefKey, prefVal);
        edit.apply();
    }
    static public String getString(String prefKey, String defValue)
    {
        SharedPreferences prefs = getPrefs();
        return prefs.getString(prefKey, defValue);
    }


    static public int getInt(String prefKey, int defValue)
    {
        SharedPreferences prefs = getPrefs();
        return prefs.getInt(prefKey, defValue);
    }
    static public void putInt(String prefKey, int prefVal)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(prefKey, prefVal);
        edit.apply();
    }

    /**
     * The int default is widened to long before lookup.
     */
    static public long getLong(String prefKey, int defValue)
    {
        SharedPreferences prefs = getPrefs();
        return prefs.getLong(prefKey, defValue);
    }

    static public void putLong(String prefKey, long prefVal)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(prefKey, prefVal);
        edit.apply();
    }

    static public boolean getBoolean(String prefKey, boolean defValue)
    {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean(prefKey, defValue);
    }

    static public void putBoolean(String prefKey, boolean prefVal)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(prefKey, prefVal);
        edit.apply();
    }

    static public float getFloat(String prefKey, float defValue)
    {
        SharedPreferences prefs = getPrefs();
        return prefs.getFloat(prefKey, defValue);
    }
    static public void putFloat(String prefKey, float prefVal)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(prefKey, prefVal);
        edit.apply();
    }

    // doubles are stored as floats
    static public void putDouble(String prefKey, double prefVal)
    {
        // The float cast keeps only 24 bits of precision; for example 16777217.0 is stored as
        // 16777216, and reading needs getFloat since no getDouble exists here.
        putFloat(prefKey, (float) prefVal);
    }
}
