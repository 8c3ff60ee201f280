/*
 * Shows the asset-based web UI and finds a networked device through a native library, then polls
 * that device while the activity is in the foreground. A connectivity receiver and onStart start
 * discovery when Wi-Fi is connected. startDiscovery shows the splash page and a progress dialog,
 * arms a timeout and calls native code, which reports back through the static
 * nativeDiscoveryCallback into stopDiscovery. The host found is kept in the static mHostIpAddress,
 * and loadPage adds it as a host= query parameter to each page it opens. startMonitor then polls
 * the device's time on a background thread and restarts discovery when the device stops answering.
 */
package com.bradevia.s200client;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ======================================================================
 * MainActivity class definition
 * ======================================================================
 */
public class MainActivity extends AppCompatActivity
    implements BehaWebView.OnShouldOverrideWebViewLoadListener,
               BehaWebView.OnWebViewFinishedLoadingListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    private static final String PREF_FIRST_LAUNCH = "prefFirstLaunch";

    private static final int DISCOVERY_TIMEOUT_MS = 25000;
    private static final String DEFAULT_PAGE = "index.html";
    private static final String WELCOME_PAGE = "welcome.html";
    private static final String SPLASH_PAGE = "splash.html";

    /**
     * Shared by the main thread, the monitor thread and the native callback. Null means no device
     * is known; while it is null, loadPage opens only the splash page.
     */
    private static String mHostIpAddress = null;

    /**
     * Set true by the native callback or by the timeout, whichever comes first. Once it is true,
     * the timeout runnable does nothing.
     */
    private static AtomicBoolean hasDiscoveryFinished =
            new AtomicBoolean(false);
    private static AtomicBoolean isDeviceConnected =
            new AtomicBoolean(false);

    private BehaWebView mWebView;

    private Handler mHandler = new Handler();    // Main thread timers
    private Handler mBgHandler = null;           // BG thread timers
    private HandlerThread mBgThread;

    private ProgressDialog mProgress;

    /**
     * Keeps startDiscovery from starting overlapping runs. It is cleared on success, failure,
     * timeout and onStop.
     */
    private boolean mDiscoveryStarted = false;

    /**
     * Stops alertNoWifi from stacking dialogs when several connectivity broadcasts arrive. It is
     * reset only when the dialog's button is pressed.
     */
    private boolean mNoWifiShown = false;

    private boolean mWiFiConnected = false;

    private WifiManager.WifiLock mWifiLock = null;

    /**
     * Lets the static native callback reach the activity; it is set in onCreate.
     */
    private static MainActivity instance = null;

    private BroadcastReceiver mWiFiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every connectivity broadcast; startDiscovery ignores repeat calls while a
            // discovery is in progress.
            mWiFiConnected = isWifiEnabled();
            if (mWiFiConnected) {
                startDiscovery();
            }
            else {
                mHostIpAddress = null;
                alertNoWifi();
            }
        }
    };

    /**
     * Posted DISCOVERY_TIMEOUT_MS (25 s) after discovery starts, and removed by stopDiscovery and
     * onStop. If it still fires, discovery is marked finished. If no host is known, a dialog
     * offers a retry that starts 1 second after its button is pressed.
     */
    private Runnable mDiscoveryTimeout = new Runnable() {
        @Override
        public void run() {
            String msg = String.format("TIMEOUT ELLAPSED: DISCOVERY FINISHED: %s",
                                        String.valueOf(hasDiscoveryFinished.get()));
            Log.v(TAG, msg);

            if (!hasDiscoveryFinished.get()) {
                hideProgress();
                hasDiscoveryFinished.set(true);
                mDiscoveryStarted = false;
                if (mHostIpAddress == null) {
                    alert(R.string.discovery_fail_title,
                            R.string.discovery_fail_msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startDiscovery();
                                        }
                                    }, 1000);
                                }
                            });
                }
            }
        }
    };

    /**
     * Runs on the BEHA_MONITOR thread: first 10 s after startMonitor, then every 25 s for as long
     * as the device returns a non-empty time.
     */
    private Runnable mMonitorRunnable = new Runnable() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void run() {
            if (mHostIpAddress != null && !mHostIpAddress.isEmpty()) {
                try {
                    String behaTime = nativeGetTime();
                    // A null or empty time is treated as a disconnect. Polling stops, and
                    // discovery restarts on the main handler, because startDiscovery touches the
                    // WebView and dialogs.
                    if (behaTime == null || behaTime.isEmpty()) {
                        if (mBgHandler != null) {
                            mBgHandler.removeCallbacks(this);
                        }
                        Log.e(TAG, "===========================================");
                        Log.e(TAG, "RESTARTING DISCOVERY / SERVER DISCONNECT");
                        Log.e(TAG, "===========================================");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mHostIpAddress = null;
                                startDiscovery();
                            }
                        });
                    } else {
                        Log.i(TAG, String.format("TIME ON BEHA S200 IS: %s", behaTime));
                        if (mBgHandler != null) {
                            mBgHandler.postDelayed(this, DISCOVERY_TIMEOUT_MS);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared first, so a new activity instance does not reuse a host left in the static field
        // by an earlier one.
        mHostIpAddress = null;
        instance = this;

        super.onCreate(savedInstanceState);

        String action = null;
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        }

        if (action != null) {
            Uri data = getIntent().getData();
            Log.v(TAG, String.format("App started from intent: %s with data: %s",
                    action, data));
        }

        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webView);
        // The splash page is the only page loadPage shows without a host.
        loadPage(SPLASH_PAGE);
        mWebView.setOnShouldOverrideWebViewLoadListener(this);
        mWebView.setOnWebViewFinishedLoadingListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver also runs while the
        // activity is stopped.
        registerReceiver(mWiFiReceiver, intentFilter);

        try {
            nativeOnCreate();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Wi-Fi lock is taken only while the activity is started; onStop releases it.
        if (isWifiEnabled()) {
            lockWifi();
            if (mHostIpAddress == null) {
                startDiscovery();
            }
        } else {
            alertNoWifi();
        }
    }

    @Override
    protected void onStop() {
        unlockWifi();
        mDiscoveryStarted = false;
        // Cancelling the pending timeout keeps the failure dialog from appearing while the
        // activity is stopped.
        mHandler.removeCallbacks(mDiscoveryTimeout);

        try {
            nativeOnPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The monitor stops in onPause and is restarted here only when a host is already known;
        // otherwise stopDiscovery starts it once a host is found.
        if (mHostIpAddress != null && !mHostIpAddress.isEmpty()) {
            Log.v(TAG, "RESTARTING MONITOR");
            startMonitor();
        }
    }

    @Override
    protected void onPause() {
        stopMonitor();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            nativeOnDestroy();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        stopMonitor();
        unregisterReceiver(mWiFiReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity: it reloads the default page, and loadPage ignores that
        // while no host is known.
        if (mWebView != null) {
            loadPage(DEFAULT_PAGE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StringEquality")
    @Override
    public boolean onShouldOverrideWebViewLoad(WebView view, String url) {
        boolean overridden = false;
        if (SPLASH_PAGE != url && (url.endsWith(".html") || !url.contains("host="))) {
            Uri uri = Uri.parse(url);
            String page = uri.getLastPathSegment();
            if (uri.getEncodedQuery() != null) {
                page += "?" + uri.getEncodedQuery();
            }
            loadPage(page);
            overridden = true;
        }
        return overridden;
    }

    @Override
    public boolean onWebViewFinishedLoading(WebView view, String url) {
        Log.i(TAG, String.format("Loaded url: %s", url));
        return false;
    }

    public boolean isFirstLaunch() {
        // Returns true when the key has never been written.
        return PREFS.getBoolean(PREF_FIRST_LAUNCH, true);
    }

    public void setIsFirstLaunch(boolean isFirstLaunch) {
        PREFS.putBoolean(PREF_FIRST_LAUNCH, isFirstLaunch);
    }

    public void showProgress(@StringRes final int title, @StringRes final int message) {
        // Posted to the UI thread so it can be called from any thread. A dialog that is already
        // showing is dismissed first, so only one is up at a time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                mProgress = ProgressDialog.show(MainActivity.this,
                        getString(title),
                        getString(message));
            }
        });
    }

    /**
     * Runs directly on the calling thread; here it is called from the main handler's runnables.
     */
    public void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        mProgress = null;
    }

    void startDiscovery() {
        // The timeout is armed before the native call, so a result reported during
        // nativeStartDiscovery can still cancel it in stopDiscovery.
        if (!mDiscoveryStarted) {
            loadPage(SPLASH_PAGE);
            hasDiscoveryFinished.set(false);
            isDeviceConnected.set(false);
            mDiscoveryStarted = true;
            try {
                mHandler.postDelayed(mDiscoveryTimeout, DISCOVERY_TIMEOUT_MS);
                Log.v(TAG, "STARTING NATIVE DISCOVERY");
                nativeStartDiscovery();
                showProgress(R.string.searching_title, R.string.searching);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The UI work in this method is posted to the main handler, so it does not depend on the
     * native caller's thread.
     */
    void stopDiscovery(final String host) {
        // keep the discovery progress dialog up for at least 1 second
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        }, 1000);

        mDiscoveryStarted = false;
        mHandler.removeCallbacks(mDiscoveryTimeout);

        mHostIpAddress = host;
        // A null or empty host counts as a failure. The failure dialog restarts discovery 1 second
        // after its button is pressed.
        if (mHostIpAddress == null || mHostIpAddress.isEmpty()) {
            isDeviceConnected.set(false);
            Log.e(TAG, String.format(
                    "DISCOVERY FAILED, HOST NOT FOUND: %s", host));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    alert(R.string.discovery_fail_title,
                        R.string.discovery_fail_msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startDiscovery();
                                        }
                                    }, 1000);
                                }
                            });
                }
            });
        }
        else {
            isDeviceConnected.set(true);
            // we have a host
            // create the BG thread to start the monitor
            Log.i(TAG, String.format("Found Beha S200 at: %s", mHostIpAddress));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    customToast(getString(R.string.device_found));

                    // put up the proper welcome page
                    String page = (!isFirstLaunch()) ? DEFAULT_PAGE : WELCOME_PAGE;
                    loadPage(page);
                    if (isFirstLaunch()) {
                        setIsFirstLaunch(false);
                    }
                    startMonitor();
                }
            });
        }
    }

    void startMonitor() {
        // Stopping first keeps at most one monitor thread alive; a second call quits the thread
        // started by the first.
        stopMonitor();
        mBgThread = new HandlerThread("BEHA_MONITOR");
        mBgThread.start();
        mBgHandler = new Handler(mBgThread.getLooper());
        mBgHandler.postDelayed(mMonitorRunnable, 10000);
    }

    void stopMonitor() {
        // Quitting the looper drops any pending poll. Nulling mBgHandler also stops a poll that is
        // already running from posting itself again.
        if (mBgHandler != null && mBgThread != null) {
            mBgHandler.removeCallbacks(mMonitorRunnable);
            mBgThread.quit();
            mBgThread = null;
        }
        mBgHandler = null;
    }

    void customToast(String msg, int toastLength) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_custom,
                findViewById(R.id.toast_layout_root));

        ImageView image = layout.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ic_launcher);

        TextView text = layout.findViewById(R.id.text);
        text.setTextColor(ContextCompat.getColor(this, R.color.black));
        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, -150);
        // Any length other than LENGTH_LONG becomes LENGTH_SHORT.
        toast.setDuration((toastLength == Toast.LENGTH_LONG) ?
                Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    void customToast(String msg) {
        customToast(msg, Toast.LENGTH_SHORT);
    }

    void loadPage(String page) {
        // Matches only the SPLASH_PAGE constant itself, by reference. The splash page needs no
        // host, so it loads even before discovery.
        if (SPLASH_PAGE == page) {
            mWebView.showAssetUrl("www/" + page);
        } else if (mHostIpAddress != null && page != null) {
            String path = (!page.contains("?")) ?
                    String.format("www/%s?host=%s", page, mHostIpAddress) :
                    String.format("www/%s&host=%s", page, mHostIpAddress);

            mWebView.showAssetUrl(path);
        }
    }

    boolean isWifiEnabled() {
        boolean enabled = false;
        WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi switched off the host is also forgotten, so the next onStart runs discovery
        // again.
        if (!wifi.isWifiEnabled()) {
            enabled = false;
            mHostIpAddress = null;
        } else {
            try {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        // True only when the active network is connected and is Wi-Fi; a connected
                        // mobile network gives false.
                        enabled = networkInfo.isConnected() &&
                                  networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                    }
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "Connectivity manager error!", ex);
            }
        }
        return enabled;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void lockWifi() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held. Any failure
            // leaves mWifiLock null, so unlockWifi does nothing.
            mWifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, TAG);
            mWifiLock.acquire();
        }
        catch (SecurityException se) {
            mWifiLock = null;
            se.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            mWifiLock = null;
        }
    }

    private void unlockWifi() {
        // Only a lock that is still held is released and cleared.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    void alertNoWifi() {
        if (!mNoWifiShown) {
            mNoWifiShown = true;
            alert(R.string.alert_title, R.string.alert_msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNoWifiShown = false;
                        dialog.dismiss();
                        // Opens the system Wi-Fi settings; the connectivity receiver resumes
                        // discovery once a Wi-Fi connection appears.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        }
    }

    void alert(String title, String msg, DialogInterface.OnClickListener positiveCallback) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        // The dialog's only button is the neutral one, labelled OK, and it carries the given
        // callback.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.ok), positiveCallback);
        alertDialog.show();
    }

    void alert(@StringRes int titleResId,
               @StringRes int msgResId,
               DialogInterface.OnClickListener positiveCallback) {
        alert(getString(titleResId), getString(msgResId), positiveCallback);
    }

    static {
        // Loads the native library when the class is initialised, before any native method below
        // can be called.
        System.loadLibrary("beha");
    }

    private static native void nativeOnCreate();
    private static native void nativeOnDestroy();
    private static native void nativeOnPause();
    private static native String nativeGetTime();
    private static native String nativeGetHost();
    private static native long nativeGetHostIpAddress();
    private static native void nativeStartDiscovery();

    public static void nativeDiscoveryCallback(String behaHost) {
        // Marking discovery finished before handing over makes a timeout runnable that runs
        // afterwards skip its failure handling.
        hasDiscoveryFinished.set(true);
        if (instance!= null) {
            instance.stopDiscovery(behaHost);
        }
    }
}
