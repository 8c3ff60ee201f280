package com.bradevia.s200client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Process device;

    @Before
    public void wifiOn() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopDevice() {
        if (device != null) device.destroy();
    }

    private void startDevice() throws Exception {
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/DeviceStub.java").redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static String page(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void findsDeviceAndShowsWelcomeThenIndex() throws Exception {
        startDevice();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("file:///android_asset/www/splash.html", page(first.get()));
        first.start().postCreate(null).resume().visible();
        runUntil(() -> page(first.get()).contains("?host="));
        assertEquals("file:///android_asset/www/welcome.html?host=127.0.0.1", page(first.get()));
        first.pause().stop().destroy();

        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> page(next.get()).contains("?host="));
        assertEquals("file:///android_asset/www/index.html?host=127.0.0.1", page(next.get()));
    }
}
