package com.bradevia.s200client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Launcher -- runs the app under Robolectric for a person at a terminal (see README). It does the
 * host's part: it reports the phone's network as connected Wi-Fi (not with -Dwifi=off), creates MainActivity through
 * its lifecycle, lets the app's clock run with the real one, tells the app when a page has
 * finished loading, as the web view does, and prints what a user would see and the app's log.
 * Each line read from standard input is something the user does:
 * wait N, ok, back, link PAGE, wifi off, wifi on, leave, return, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final Duration TICK = Duration.ofMillis(100);

    private ActivityController<MainActivity> controller;
    private String shownPage;
    private final Set<Dialog> shownDialogs = new HashSet<>();
    private int toastsSeen;
    private int logsSeen;
    private final Set<String> appTags =
            Set.of(MainActivity.TAG, BehaWebView.TAG, ApplicationBase.TAG);

    /** Reports Wi-Fi on (connected) or off, as the phone would. */
    static void setWifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(WifiManager.class).setWifiEnabled(on);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ?
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) :
                null);
    }

    /** The connectivity broadcast that the phone sends when its network changes. */
    static void sendConnectivityChange() {
        RuntimeEnvironment.getApplication()
                .sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Lets the app's clock run for the given time, at the pace of the real one. */
    static void letTimePass(Duration time) throws InterruptedException {
        for (Duration passed = Duration.ZERO; passed.compareTo(time) < 0; passed = passed.plus(TICK)) {
            shadowOf(Looper.getMainLooper()).idleFor(TICK);
            Thread.sleep(TICK.toMillis());
        }
    }

    static String page(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The alert that shows, not counting the progress dialog, or null. */
    static AlertDialog alertShown() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && !(dialogs.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** Follows a link in the page to the named page of the web UI, as the web view does. */
    static void followLink(MainActivity activity, String page) {
        WebView webView = activity.findViewById(R.id.webView);
        String url = BehaWebView.ANDROID_ASSET_URI + "www/" + page;
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            typed.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        setWifi(!"off".equals(System.getProperty("wifi")));
        controller = Robolectric.buildActivity(MainActivity.class).create();
        showChanges();
        controller.start().postCreate(null).resume().visible();
        for (String line = ""; !line.equals("quit"); ) {
            showChanges();
            line = typed.poll(TICK.toMillis(), TimeUnit.MILLISECONDS);
            if (line == null) {
                line = "";
                shadowOf(Looper.getMainLooper()).idleFor(TICK);
            } else {
                System.out.println("> " + line);
                act(line);
            }
        }
        controller.pause().stop().destroy();
        showChanges();
    }

    private void act(String line) throws InterruptedException {
        String[] words = line.split("\\s+", 2);
        MainActivity activity = controller.get();
        switch (words[0]) {
            case "wait":
                for (int s = Integer.parseInt(words[1]); s > 0; s--) {
                    letTimePass(Duration.ofSeconds(1));
                    showChanges();
                }
                break;
            case "ok":
                AlertDialog alert = alertShown();
                if (alert != null) {
                    alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                }
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "link":
                followLink(activity, words[1]);
                break;
            case "wifi":
                setWifi(words[1].equals("on"));
                sendConnectivityChange();
                break;
            case "leave":
                controller.pause().stop();
                break;
            case "return":
                controller.restart().resume();
                break;
            case "quit":
                break;
            default:
                System.out.println("Type one of: wait N, ok, back, link PAGE, wifi off, "
                        + "wifi on, leave, return, quit");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what changed on the screen since the last call, and the app's new log lines. */
    private void showChanges() {
        MainActivity activity = controller.get();
        String url = page(activity);
        if (url != null && !url.equals(shownPage)) {
            shownPage = url;
            System.out.println("[page] " + url);
            WebView webView = activity.findViewById(R.id.webView);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String kind = dialog instanceof ProgressDialog ? "progress" : "alert";
            if (dialog.isShowing() && shownDialogs.add(dialog)) {
                System.out.println("[" + kind + "] " + shadowOf((AlertDialog) dialog).getTitle()
                        + ": " + shadowOf((AlertDialog) dialog).getMessage());
            } else if (!dialog.isShowing() && shownDialogs.remove(dialog)) {
                System.out.println("[" + kind + " closed]");
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            TextView text = toasts.get(toastsSeen).getView().findViewById(R.id.text);
            System.out.println("[toast] " + text.getText());
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("[activity started] " + started.getAction());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (appTags.contains(item.tag)) {
                System.out.println("[log] " + "VDIWEA".charAt(item.type - 2) + "/" + item.tag
                        + ": " + item.msg);
            }
        }
    }
}
