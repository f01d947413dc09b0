/*
 * Compile-time stand-in for the public SDK's android.webkit.WebChromeClient, with the members this plugin uses.
 * The build compiles against Robolectric's android-all, an implementation jar that also holds the SDK's hidden
 * openFileChooser(ValueCallback<Uri>, String, String); that clashes with MireNorChromeClient's
 * openFileChooser(ValueCallback<Uri[]>, String, String), which the public SDK allows. The main code compiles against
 * this class, and the pom deletes its class files again before the tests, which run on the real one.
 */
package android.webkit;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class WebChromeClient {

    public interface CustomViewCallback {
        void onCustomViewHidden();
    }

    public static abstract class FileChooserParams {
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Always null here; the SDK returns the picked URIs on RESULT_OK.
            return null;
        }

        public abstract String[] getAcceptTypes();

        public abstract boolean isCaptureEnabled();
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
    }

    public void onHideCustomView() {
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return false;
    }
}
