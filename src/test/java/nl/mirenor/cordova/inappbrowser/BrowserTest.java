/*
 * Robolectric tests that drive the plugin through Host's PluginManager. Opening shows the dialog
 * and loads the url, and a finished page sends a loadstop event while keeping the callback. In
 * platform-state sign-on, a finished page runs the spinner-hiding script. Close dismisses the
 * dialog, unregisters a receiver and reports exit, and unknown actions are refused. A fullscreen
 * video toggles the views, window flags, orientation and the shared flag.
 */
package nl.mirenor.cordova.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BrowserTest extends Host {

    /**
     * The two flags the fullscreen path sets; masking with both ignores every other window flag.
     */
    private static final int FULLSCREEN_FLAGS = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    private int windowFlags(MireNorBrowser browser) {
        // Gives 0 when neither flag is set and FULLSCREEN_FLAGS when both are.
        return browser.dialog.getWindow().getAttributes().flags & FULLSCREEN_FLAGS;
    }

    @Test
    public void openShowsThePageAndReportsLoadstop() {
        MireNorBrowser browser = open("");
        assertTrue(browser.dialog.isShowing());
        assertEquals("https://example.org/", shadowOf(browser.inAppWebView).getLastLoadedUrl());
        assertTrue(browser.inAppWebView.getWebViewClient() instanceof MireNorBrowser.MireNorWebViewClient);
        assertTrue(browser.inAppWebView.getWebChromeClient() instanceof MireNorChromeClient);

        browser.inAppWebView.getWebViewClient().onPageFinished(browser.inAppWebView, "https://example.org/");
        // JSONObject writes "/" as "\/", hence the escaped url.
        assertEquals("{\"type\":\"loadstop\",\"url\":\"https:\\/\\/example.org\\/\"}", lastMessage());
        // keepCallback stays true so the same callback can carry later events.
        assertTrue(results.get(0).getKeepCallback());
        // A plain finished page loads nothing further; the last loaded url is still the page.
        assertEquals("https://example.org/", shadowOf(browser.inAppWebView).getLastLoadedUrl());
    }

    @Test
    public void signOnViewHidesTheSpinnerWhenLoaded() {
        MireNorBrowser browser = open("platformstate=yes");
        browser.inAppWebView.getWebViewClient().onPageFinished(browser.inAppWebView, "https://example.org/");
        // With platformstate=yes, the finished page makes the WebView run the spinner-hiding
        // script.
        assertEquals("javascript: window.hideSpinner()", shadowOf(browser.inAppWebView).getLastLoadedUrl());
    }

    @Test
    public void closeDismissesUnregistersAndReportsExit() {
        MireNorBrowser browser = open("");
        // Counted after open, so the drop by one shows that close unregisters a receiver.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        exec("close", "[]");
        // close is posted to the UI thread; idling the main looper runs it and the dismiss
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(browser.dialog.isShowing());
        assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertEquals("{\"type\":\"exit\"}", lastMessage());
    }

    @Test
    public void unknownActionIsRefused() {
        exec("navigate", "[]");
        // getStatus returns an int, so the enum's ordinal is compared.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void videoGoesFullScreenAndBack() {
        MireNorBrowser browser = open("");
        // The WebView's parent is the layout with the location field, which the video covers.
        View page = (View) browser.inAppWebView.getParent();
        View video = new View(activity);
        WebChromeClient.CustomViewCallback callback = mock(WebChromeClient.CustomViewCallback.class);
        browser.inAppWebView.getWebChromeClient().onShowCustomView(video, callback);
        assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(FULLSCREEN_FLAGS, windowFlags(browser));
        // The video plays in sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(browser.getInFullScreen().get());

        browser.inAppWebView.getWebChromeClient().onHideCustomView();
        verify(callback).onCustomViewHidden();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(0, windowFlags(browser));
        assertFalse(browser.getInFullScreen().get());
    }

    @Test
    public void fullScreenBrowserStaysFullScreenAfterVideo() {
        MireNorBrowser browser = open("fullscreen=yes");
        assertEquals(FULLSCREEN_FLAGS, windowFlags(browser));
        View video = new View(activity);
        browser.inAppWebView.getWebChromeClient().onShowCustomView(video, mock(WebChromeClient.CustomViewCallback.class));
        browser.inAppWebView.getWebChromeClient().onHideCustomView();
        // Opened fullscreen, the window keeps both flags after the video, unlike the test above,
        // where they drop to 0.
        assertEquals(FULLSCREEN_FLAGS, windowFlags(browser));
    }
}
