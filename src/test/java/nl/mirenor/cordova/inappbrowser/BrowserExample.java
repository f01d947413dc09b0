package nl.mirenor.cordova.inappbrowser;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Shadows;

/**
 * Starts the plugin as a Cordova app would: mvn -q test -Dtest=BrowserExample -Durl=<url> -Doptions=<options>
 */
public class BrowserExample extends Host {

    @Test
    public void run() {
        String url = System.getProperty("url", "https://example.org/");
        String options = System.getProperty("options", "");
        // The arguments follow the JavaScript open(url, target, options) call. The target is
        // ignored.
        exec("open", new JSONArray().put(url).put("_blank").put(options).toString());

        MireNorBrowser browser = browser();
        // The location field is the first child of the vertical layout that holds the WebView.
        EditText locationField = (EditText) ((ViewGroup) browser.inAppWebView.getParent()).getChildAt(0);
        System.out.println("dialog showing: " + browser.dialog.isShowing());
        System.out.println("location field: " + locationField.getText());
        System.out.println("WebView loads: " + Shadows.shadowOf(browser.inAppWebView).getLastLoadedUrl());
        // Robolectric's WebView loads nothing: call the client as a WebView does when the page is done
        browser.inAppWebView.getWebViewClient().onPageFinished(browser.inAppWebView, url);
        // Shows whether onPageFinished started another load, as in the SSO state.
        System.out.println("WebView then loads: " + Shadows.shadowOf(browser.inAppWebView).getLastLoadedUrl());

        exec("close", "[]");
        // close is posted to the main looper, and idling it runs the dismiss.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog showing: " + browser.dialog.isShowing());
    }
}
