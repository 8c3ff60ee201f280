/*
 * Configures a WebView to run a JavaScript-driven web app loaded from the assets folder, and lets
 * the host register two optional callbacks. Every constructor calls setupWebView. It sets software
 * rendering, enables scripts, storage, multiple windows and geolocation, and allows file-URL pages
 * access to other origins. It also installs a WebViewClient and a WebChromeClient. The
 * WebViewClient hands URL overrides and page-finished events to the registered listeners. The
 * WebChromeClient answers geolocation prompts and routes console output to logcat. Helper methods
 * load raw HTML or asset-relative pages and run scripts, choosing an evaluation route by API
 * level.
 */
package com.bradevia.s200client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * BehaWebView -- a WebView subclass with additional utility functionality
 * for the Beha S200 client Application.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@SuppressLint("SetJavaScriptEnabled")
public class BehaWebView extends WebView {
    public static final String TAG = BehaWebView.class.getSimpleName();

    // Used as a prefix by showAssetUrl. Because it ends in a slash, showAssetUrl strips a leading
    // slash from relative paths.
    public static final String ANDROID_ASSET_URI = "file:///android_asset/";

    // Optional; when it is null, shouldOverrideUrlLoading falls back to the superclass result.
    private OnShouldOverrideWebViewLoadListener mShouldLoadListener;

    // Optional; onPageFinished calls it only when it is set, and ignores its boolean result.
    private OnWebViewFinishedLoadingListener mFinishedLoadingListener;

    @SuppressWarnings("SameReturnValue")
    public interface OnShouldOverrideWebViewLoadListener {
        boolean onShouldOverrideWebViewLoad(WebView view, String url);
    }

    @SuppressWarnings("SameReturnValue")
    public interface OnWebViewFinishedLoadingListener {
        boolean onWebViewFinishedLoading(WebView view, String url);
    }

    public BehaWebView(Context context) {
        super(context);
        setupWebView();
    }

    public BehaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView();
    }

    public BehaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    @SuppressWarnings("deprecation")
    protected void setupWebView() {
        // Renders this view in software rather than with hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Stores geolocation data under the app's private files directory.
        settings.setGeolocationDatabasePath(getContext().getFilesDir().getAbsolutePath());
        settings.setGeolocationEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(false);
        settings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A true result tells the WebView that the listener handled the URL, so the
                // WebView does not load it itself.
                return mShouldLoadListener != null ?
                        mShouldLoadListener.onShouldOverrideWebViewLoad(view, url) :
                        super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mFinishedLoadingListener != null) {
                    // The listener's return value is discarded, so it can only observe the
                    // finished load.
                    mFinishedLoadingListener.onWebViewFinishedLoading(view, url);
                }
            }


            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                Log.w(TAG, String.format("Attempting to set scale to: %f from: %f",
                        newScale, oldScale));
                super.onScaleChanged(view, oldScale, newScale);
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account,
                                               String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                Log.w(TAG, "Attempting to create a window.");
                // Only logs and keeps the default result, which creates no new window.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                Log.w(TAG, "Geolocation Permission requested for: " + origin);
                // Grants geolocation only to origins starting with "file:", such as the local
                // asset pages. The third argument, false, means the decision is not retained, so
                // each request is answered afresh.
                callback.invoke(origin, origin.startsWith("file:"), false);
            }


            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String msg = cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId();

                switch (cm.messageLevel()) {
                    case WARNING:
                        Log.w(TAG, msg);
                        break;
                    case DEBUG:
                        Log.d(TAG, msg);
                        break;
                    case ERROR:
                        Log.e(TAG, msg);
                        break;
                    default:
                        Log.v(TAG, msg);
                        break;
                }
                // Returning true marks the console message as handled.
                return true;
            }
        });
    }

    /**
     * showHtml loads a raw HTML string into the WebView
     */
    public void showHtml(String html) {
        // A null base URL is passed straight through to loadDataWithBaseURL.
        showHtml(null, html);
    }

    /**
     * showHtml loads a raw HTML string into the WebView
     */
    public void showHtml(String baseUrl, String html) {
        // Null HTML is ignored and the current page stays loaded.
        if (html != null) {
            loadDataWithBaseURL(baseUrl,
                    html, "text/html", "UTF-8", null);
        }
    }

    /**
     * showAssetUrl loads HTML from a relative path in the app's assets folder
     */
    public void showAssetUrl(String relativeUrl) {
        if (relativeUrl != null) {
            String url =
                    ANDROID_ASSET_URI +
                            ((relativeUrl.startsWith("/")) ?
                                    relativeUrl.substring(1) : relativeUrl);
            loadUrl(url);
        }
    }

    /**
     * goBack navigates back by running history.go(-1) in JavaScript,
     * so a back navigation behaves as it would in the page itself.
     */
    @Override
    public void goBack() {
        // The leading "javascript:" is read by JavaScript as a statement label, so the same string
        // also runs as plain script under evaluateJavascript.
        executeJavaScript("javascript:history.go(-1)");
    }

    /**
     * executeJavaScript runs a JavaScript string in the WebView.
     * On KitKat (API 19) and later it uses WebView.evaluateJavascript()
     * and logs the returned value; on older versions it posts
     * loadUrl("javascript:" + jsStringLiteral.trim()) to the view.
     */
    public void executeJavaScript(final String jsStringLiteral) {
        if (jsStringLiteral != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The script's result is only logged and is never returned to the caller.
                evaluateJavascript(jsStringLiteral,
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.i(TAG, String.format(
                                        "Javascript responded with: %s", s));
                            }
                        });
            }
            else {
                // Posting to the view's queue makes loadUrl run on the UI thread even when
                // executeJavaScript is called from another thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl("javascript:" + jsStringLiteral.trim());
                    }
                });
            }
        }
    }

    /**
     * Provide listeners for custom callback for onShouldOverrideWebViewLoad()
     * and onWebViewFinishedLoading which is intercepted/sourced.
     */
    public void setOnShouldOverrideWebViewLoadListener(
            OnShouldOverrideWebViewLoadListener listener) {
        // Passing null removes the listener and restores the default URL handling.
        mShouldLoadListener = listener;
    }

    public void setOnWebViewFinishedLoadingListener(
            OnWebViewFinishedLoadingListener listener) {
        // Passing null stops page-finished notifications.
        mFinishedLoadingListener = listener;
    }
}
