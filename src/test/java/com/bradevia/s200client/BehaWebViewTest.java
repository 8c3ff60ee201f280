package com.bradevia.s200client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BehaWebViewTest {
    /**
     * True if any line logged under BehaWebView.TAG so far has exactly this level and this
     * message.
     */
    private static boolean logged(int level, String msg) {
        return ShadowLog.getLogsForTag(BehaWebView.TAG).stream()
                .anyMatch(item -> item.type == level && item.msg.equals(msg));
    }

    @Test
    public void loadsAssetsHtmlAndScriptsAndItsClientsLogAndGrant() {
        BehaWebView webView = (BehaWebView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_main, null);

        // A relative path gets the asset prefix, and the query string passes through unchanged.
        webView.showAssetUrl("www/index.html?host=127.0.0.1");
        assertEquals("file:///android_asset/www/index.html?host=127.0.0.1",
                shadowOf(webView).getLastLoadedUrl());
        // A leading slash does not give a double slash. A null path loads nothing, so the last
        // loaded URL is still the splash page.
        webView.showAssetUrl("/www/splash.html");
        webView.showAssetUrl(null);
        assertEquals("file:///android_asset/www/splash.html", shadowOf(webView).getLastLoadedUrl());

        webView.showHtml("file:///android_asset/www/", "<a href=\"index.html\">on</a>");
        assertEquals("file:///android_asset/www/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<a href=\"index.html\">on</a>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // Back is sent to the page as the script history.go(-1) rather than going through the
        // WebView's own history.
        webView.goBack();
        assertEquals("javascript:history.go(-1)", shadowOf(webView).getLastEvaluatedJavascript());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // An ERROR message is logged at Log.ERROR and a LOG message at Log.VERBOSE. Each is
        // formatted as the message followed by " -- From line N of source".
        chrome.onConsoleMessage(new ConsoleMessage("bad", "page.js", 7, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("note", "page.js", 8, ConsoleMessage.MessageLevel.LOG));
        assertTrue(logged(Log.ERROR, "bad -- From line 7 of page.js"));
        assertTrue(logged(Log.VERBOSE, "note -- From line 8 of page.js"));

        List<String> granted = new ArrayList<>();
        for (String origin : List.of("file://", "http://example.com")) {
            chrome.onGeolocationPermissionsShowPrompt(origin,
                    (asked, allow, retain) -> granted.add(asked + " " + allow + " " + retain));
        }
        assertEquals(List.of("file:// true false", "http://example.com false false"), granted);
        chrome.onCreateWindow(webView, false, true, null);
        assertTrue(logged(Log.WARN, "Attempting to create a window."));
    }
}
