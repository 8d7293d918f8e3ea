/*
 * Checks the activity's WebView. It opens the bundled index page from the app-assets origin, and
 * its client decides which URLs are served from assets, blanked or kept out. Back, pause and
 * resume reach the page as guarded script calls.
 */
package cn.elnonex.academy;

import android.Manifest;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends Harness {
    /**
     * A minimal main-frame GET with no headers or gesture, so the client's callbacks can be called
     * directly without a real WebView load.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void opensIndexFromItsOrigin() throws Exception {
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
        // The start URL is fed back to the client, so the page body comes from its interception
        // and must be the bundled HTML with the native bridge name in it.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(shadowOf(web).getLastLoadedUrl()));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("ElnonexNative"));
    }

    @Test public void assetRules() throws Exception {
        // A foreign host, a path climbing with "..", and the bare origin each get a response with
        // no bytes available rather than being left to the network.
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String url : new String[]{"https://example.com/index.html", "https://appassets.androidplatform.net/../index.html", "https://appassets.androidplatform.net/"})
            assertEquals(url, 0, client.shouldInterceptRequest(web, get(url)).getData().available());
        // True means the WebView must not navigate there itself; only the asset origin is let
        // through.
        assertTrue(client.shouldOverrideUrlLoading(web, get("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(web, get("https://appassets.androidplatform.net/index.html")));
    }

    @Test public void backPauseAndResumeReachThePage() throws Exception {
        // Without the granted permission the recording would not reach the "recording" state
        // checked next.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.record("apple");
        assertEquals("recording", last("recording").getString("state"));
        // The "window.goHome&&" guard turns the call into a no-op when the page lacks the
        // function.
        activity.onBackPressed();
        assertEquals("window.goHome&&window.goHome()", shadowOf(web).getLastEvaluatedJavascript());
        // Other scripts can follow the pause script, so it is found in ShadowScriptLog's full list
        // rather than as the last one. Pausing also ends the short recording begun above, which is
        // reported with an error message.
        controller.pause();
        assertTrue(ShadowScriptLog.scripts.contains("window.pauseStudy&&window.pauseStudy()"));
        assertEquals("录音太短，请重新录制。", last("recording").getString("message"));
        controller.resume();
        assertEquals("window.resumeStudy&&window.resumeStudy()", shadowOf(web).getLastEvaluatedJavascript());
    }
}
