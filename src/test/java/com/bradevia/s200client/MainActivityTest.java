/*
 * Drives MainActivity under Robolectric against a UDP responder run as a separate JVM from
 * stubs/DeviceStub.java. It checks discovery, discovery failure and timeout alerts, Wi-Fi loss,
 * links, back navigation, and leaving and returning. Each test sets Wi-Fi through Launcher, builds
 * the activity, then advances the main looper with runUntil while real time passes as well; page
 * and dialog state are read from shadows through Launcher's helpers. The @After method needs every
 * test to have set controller, and it kills any device process so that port 5200 is free for the
 * next test.
 */
package com.bradevia.s200client;

import static com.bradevia.s200client.Launcher.alertShown;
import static com.bradevia.s200client.Launcher.followLink;
import static com.bradevia.s200client.Launcher.page;
import static com.bradevia.s200client.Launcher.sendConnectivityChange;
import static com.bradevia.s200client.Launcher.setWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SPLASH = "file:///android_asset/www/splash.html";
    private static final String WELCOME = "file:///android_asset/www/welcome.html?host=127.0.0.1";
    private static final String INDEX = "file:///android_asset/www/index.html?host=127.0.0.1";

    /**
     * Stays null in tests that never start the device; stopDevice checks for that.
     */
    private Process device;
    private ActivityController<MainActivity> controller;

    @After
    public void quit() throws InterruptedException {
        controller.pause().stop().destroy();
        stopDevice();
    }

    /**
     * Runs the stub source file with the current JVM's java binary. Reading one line blocks until
     * the stub prints its listening message, which it does only after binding the socket, so the
     * app's first query cannot arrive too early. Because the error stream is merged in, a startup
     * error also ends the wait.
     */
    private void startDevice() throws Exception {
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/DeviceStub.java").redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
    }

    private void stopDevice() throws InterruptedException {
        if (device != null) {
            // Waiting for the exit makes the old process release UDP port 5200 before a later
            // startDevice binds it again.
            device.destroyForcibly().waitFor();
        }
    }

    private MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper, at twice the real clock's pace, until done or for 20 s at most. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper 100 ms but sleeps only 50 ms, so app time runs at twice
        // real time. That gives 200 passes at most, or 20 s of looper time and about 10 s of real
        // time. The final assert fails the test if the condition never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean searching() {
        // Only the latest dialog counts, so a progress dialog followed by an alert reads as not
        // searching.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    private static boolean alertShows(int titleId) {
        // Compares the alert's title text with the string resource; each alertShown call scans the
        // shown dialogs again.
        return alertShown() != null && shadowOf(alertShown()).getTitle().toString()
                .equals(alertShown().getContext().getString(titleId));
    }

    private static boolean logged(String text) {
        // Substring match over every message logged so far under MainActivity.TAG.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void findsDeviceAndShowsWelcomeThenIndex() throws Exception {
        startDevice();
        setWifi(true);
        // create() alone must already have loaded the splash page, before start or resume.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(SPLASH, page(controller.get()));
        controller.start().postCreate(null).resume().visible();
        runUntil(() -> WELCOME.equals(page(controller.get())));
        controller.pause().stop().destroy();

        // A second activity in the same process is expected to end on the index page instead of
        // the welcome page.
        MainActivity next = launch();
        runUntil(() -> INDEX.equals(page(next)));
    }

    @Test
    public void failedDiscoveryAlertsAndItsButtonSearchesAgain() throws Exception {
        setWifi(true);
        MainActivity activity = launch();
        // No device process runs, so discovery has to fail; the next assert checks that the
        // progress dialog is gone once the alert shows.
        runUntil(() -> alertShows(R.string.discovery_fail_title));
        assertTrue(!searching());

        startDevice();
        // The device is started before the neutral button is pressed, so the new search that the
        // button starts can succeed.
        alertShown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        runUntil(MainActivityTest::searching);
        runUntil(() -> WELCOME.equals(page(activity)));
    }

    @Test
    public void eachSearchEndsAtItsOwnTimeoutWhoseAlertSearchesAgain() throws Exception {
        setWifi(true);
        launch();
        runUntil(() -> alertShows(R.string.discovery_fail_title));
        alertShown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The search is still running 25 s after the retry and has failed by 27 s. So the timeout
        // is counted from the retry, not from the first search, and falls between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(searching());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(alertShows(R.string.discovery_fail_title));
        assertTrue(logged("TIMEOUT ELLAPSED: DISCOVERY FINISHED: false"));
        alertShown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Pressing the alert's button again starts a new search within one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(searching());
    }

    @Test
    public void lostDeviceIsSearchedForAgain() throws Exception {
        startDevice();
        setWifi(true);
        MainActivity activity = launch();
        runUntil(() -> WELCOME.equals(page(activity)));
        // Ten seconds of looper time after the welcome page give the app time to ask the device
        // for its time; the logged reply comes from the device process's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runUntil(() -> logged("TIME ON BEHA S200 IS: 20"));

        stopDevice();
        // After the device stops, 25 s of looper time let the app notice the loss. It is then
        // expected back on the splash page with a new search showing, and that search later fails
        // with the alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        runUntil(() -> SPLASH.equals(page(activity)) && searching());
        runUntil(() -> alertShows(R.string.discovery_fail_title));

        startDevice();
        // Finding the device again within the same activity leads to the index page.
        alertShown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        runUntil(() -> INDEX.equals(page(activity)));
        // Exactly one BEHA_MONITOR thread may be alive at the end, so restarting the monitoring
        // must not leave the earlier thread running.
        runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("BEHA_MONITOR")).count() == 1);
    }

    @Test
    public void wifiOffAlertsOnceAndWifiOnSearches() throws Exception {
        startDevice();
        setWifi(false);
        MainActivity activity = launch();
        // With Wi-Fi reported off, setup alone shows the Wi-Fi alert, without any looper time.
        assertTrue(alertShows(R.string.alert_title));
        // A connectivity change while Wi-Fi is still off must not add a dialog: only one dialog
        // has ever been shown.
        sendConnectivityChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The alert's neutral button is expected to open the system Wi-Fi settings.
        alertShown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        setWifi(true);
        sendConnectivityChange();
        runUntil(() -> WELCOME.equals(page(activity)));

        setWifi(false);
        sendConnectivityChange();
        runUntil(() -> alertShows(R.string.alert_title));
        // Back while the Wi-Fi alert shows leaves the web view on the welcome page.
        activity.onBackPressed();
        assertEquals(WELCOME, page(activity));
    }

    @Test
    public void linksAndBackLoadPagesWithTheHost() throws Exception {
        startDevice();
        setWifi(true);
        MainActivity activity = launch();
        runUntil(() -> WELCOME.equals(page(activity)));

        // followLink asks the web view client first, and the recorded page carries the host query.
        // So the client loads the link with the query rather than letting it load bare.
        followLink(activity, "index.html");
        assertEquals(INDEX, page(activity));
        followLink(activity, "welcome.html");
        assertEquals(WELCOME, page(activity));
        // page reads the last loaded URL, so back here must load the previous page as a URL.
        activity.onBackPressed();
        assertEquals(INDEX, page(activity));

        WebView webView = activity.findViewById(R.id.webView);
        // Robolectric's web view does not call onPageFinished, so the test calls it to check that
        // the app logs the loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, INDEX);
        assertTrue(logged("Loaded url: " + INDEX));
    }

    @Test
    public void leavingStopsTheAppsWorkAndReturningResumesIt() throws Exception {
        setWifi(true);
        MainActivity activity = launch();
        // Stopped right after launch with no device: 4 s of real time plus an idle must produce
        // neither the failure alert nor its log line, so discovery work ends when the activity
        // stops.
        controller.pause().stop();
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alertShown());
        assertTrue(!logged("DISCOVERY FAILED"));

        startDevice();
        // The device starts before the restart, so the search that resumes here can succeed.
        controller.restart().resume();
        runUntil(() -> WELCOME.equals(page(activity)));
        controller.pause().stop();
        // While the activity is stopped, 30 s of looper time and half a second of real time must
        // produce no time-query log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(500);
        assertTrue(!logged("TIME ON BEHA S200"));

        controller.restart().resume();
        // After resume, the time query shows up again within 10 s of looper time plus runUntil's
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runUntil(() -> logged("TIME ON BEHA S200"));
    }
}
