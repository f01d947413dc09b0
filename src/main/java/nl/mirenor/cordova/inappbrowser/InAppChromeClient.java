/*
 * Gives a page's file-input requests to the subclass's openFileChooser; fullscreen video is
 * handled by the parent class with the page and video views.
 */
package nl.mirenor.cordova.inappbrowser;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;

/**
 * Chrome client of the in-app browser: hands a page's file input to openFileChooser.
 */
public abstract class InAppChromeClient extends VideoEnabledWebChromeClient {

    public InAppChromeClient(CordovaWebView webView, View contentView, ViewGroup videoLayout) {
        super(contentView, videoLayout);
    }

    public abstract void openFileChooser(ValueCallback<Uri[]> filePathCallback, String acceptType, String capture);

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        // An empty accept list passes "", and capture is passed as "true" or "false".
        String acceptType = acceptTypes.length > 0 ? acceptTypes[0] : "";
        openFileChooser(filePathCallback, acceptType, String.valueOf(fileChooserParams.isCaptureEnabled()));
        // Returning true claims the request, so filePathCallback must later be answered on
        // openFileChooser's side.
        return true;
    }
}
