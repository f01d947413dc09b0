/*
 * Cordova plugin that on "open" builds a dialog holding a location field above a WebView, with a
 * hidden layout for fullscreen video, and on "close" dismisses it. Both actions are carried out on
 * the UI thread. The dialog, WebView, fullscreen flag and current client live in fields shared
 * with the subclass. The subclass's getANSBrowser supplies the WebView client and receives the
 * loadstop and exit events. The subclass also supplies intent resolution, alerts, spinner handling
 * and the window changes for fullscreen.
 */
package nl.mirenor.cordova.inappbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a url in a dialog with a location field above a WebView, and reports its events to the callback.
 */
public abstract class InAppBrowser extends CordovaPlugin {

    private static final String LOG_TAG = "InAppBrowser";

    protected CallbackContext callbackContext;
    ValueCallback<Uri[]> mUploadCallback;
    Dialog dialog;
    boolean fullscreen;
    WebView inAppWebView;
    /**
     * Client of the page shown by the latest open; the dismiss listener destroys it.
     */
    private MireNorBrowser.MireNorWebViewClient currentClient;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("open")) {
            this.callbackContext = callbackContext;
            // Index 0 is the url and index 2 the options string; index 1 is not read here.
            // optString gives "" when the options are absent, and parseFeature turns that into an
            // empty map.
            final String url = args.getString(0);
            final HashMap<String, String> options = parseFeature(args.optString(2));
            // Views are built on the UI thread, so showing is posted there; execute returns true
            // before the dialog exists.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWebPage(url, options);
                }
            });
            return true;
        }
        if (action.equals("close")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A close before any open finds no dialog and does nothing, so no exit event
                    // is sent.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            return true;
        }
        // False makes Cordova answer the call with INVALID_ACTION, as BrowserTest checks.
        return false;
    }

    /**
     * Turns "key=value,key=value" into a map of options.
     */
    private HashMap<String, String> parseFeature(String optString) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Example: "fullscreen=yes, platformstate = yes" gives fullscreen→yes and
        // platformstate→yes after trimming. An entry without "=" is dropped. "a=b=c" keeps "b=c"
        // as the value because the split stops at two parts. A repeated key keeps its last value.
        for (String feature : optString.split(",")) {
            String[] option = feature.split("=", 2);
            if (option.length == 2) {
                map.put(option[0].trim(), option[1].trim());
            }
        }
        return map;
    }

    /**
     * Shows the url in the dialog; must run on the UI thread.
     */
    public String showWebPage(final String url, HashMap<String, String> options) {
        // Only the exact value "yes" turns fullscreen on; a missing key, "YES" or "true" leave it
        // off.
        fullscreen = "yes".equals(options.get("fullscreen"));
        Activity activity = cordova.getActivity();

        EditText edittext = new EditText(activity);
        inAppWebView = new WebView(activity);
        inAppWebView.getSettings().setJavaScriptEnabled(true);
        LinearLayout contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(edittext);
        // Height 0 with weight 1 lets the WebView fill all the space below the location field.
        contentView.addView(inAppWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The fullscreen video is shown in this layout, over the page
        FrameLayout videoLayout = new FrameLayout(activity);
        videoLayout.setVisibility(View.GONE);
        FrameLayout root = new FrameLayout(activity);
        root.addView(contentView);
        root.addView(videoLayout);

        // The client is an inner class of the subclass returned by getANSBrowser, and webView is
        // the Cordova host's view from CordovaPlugin. Both clients are set before loadUrl, so the
        // first load already passes through them.
        currentClient = getANSBrowser().new MireNorWebViewClient(webView, edittext, url, inAppWebView);
        inAppWebView.setWebViewClient(currentClient);
        // The chrome client swaps contentView and videoLayout when a video enters or leaves
        // fullscreen.
        inAppWebView.setWebChromeClient(new MireNorChromeClient(this, webView, contentView, videoLayout));
        inAppWebView.loadUrl(url);

        dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar);
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Destroys the client made by the latest showWebPage, then reports exit through
                // the subclass, however the dialog was dismissed.
                currentClient.destroy();
                try {
                    getANSBrowser().sendEventToBrowser(new JSONObject().put("type", "exit"));
                } catch (JSONException ex) {
                    LOG.e(LOG_TAG, "Exit event could not be created.");
                }
            }
        });
        dialog.show();
        if (fullscreen) {
            enableFullScreen(activity, dialog.getWindow());
        }
        return "";
    }

    /**
     * Starts the intent, leaving this app's own activities out of the chooser.
     */
    protected void openExternalExcludeCurrentApp(Intent intent) {
        Activity activity = cordova.getActivity();
        // For a chooser, apps are looked up for the intent it wraps in EXTRA_INTENT; an intent
        // without one is looked up itself.
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<ComponentName> ownComponents = new ArrayList<ComponentName>();
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(target != null ? target : intent, 0)) {
            // Only this package's activities are kept; when there are none, an empty array is put
            // and nothing is excluded.
            if (info.activityInfo.packageName.equals(activity.getPackageName())) {
                ownComponents.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        intent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ownComponents.toArray(new ComponentName[0]));
        activity.startActivity(intent);
    }

    public abstract String getCameraImagePath();

    public abstract void setCameraImagePath(String cameraImagePath);

    public abstract AtomicBoolean getInFullScreen();

    protected abstract void openDownloadedFile(Intent intent, File file);

    protected abstract void hideSpinnerDialog();

    protected abstract boolean resolveIntent(String url);

    protected abstract void showErrorAlert(String errorMessage);

    protected abstract boolean isPlatformStateSso();

    protected abstract void enableFullScreen(Activity activity, Window window);

    protected abstract void disableFullScreen(Activity activity, Window window);

    protected abstract MireNorBrowser getANSBrowser();

    /**
     * Routes the WebView's navigation and reports finished pages.
     */
    public class InAppBrowserClient extends WebViewClient {
        private final EditText edittext;

        public InAppBrowserClient(CordovaWebView webView, EditText edittext, String url) {
            this.edittext = edittext;
            // The field shows the requested url until onPageFinished writes the loaded one.
            edittext.setText(url);
        }

        /**
         * @return true when the url is handled here and the WebView must not load it
         */
        public boolean shouldOverrideUrlLoading(String url, String referer) {
            // Only "intent:" urls that the subclass's resolveIntent accepts are taken over; any
            // other url returns false and the WebView loads it.
            return url != null && url.startsWith("intent:") && resolveIntent(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overrides, the string one and the request one, end in the two-argument method,
            // with the current page url as the referer.
            return shouldOverrideUrlLoading(url, view.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(request.getUrl().toString(), view.getUrl());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            edittext.setText(url);
            try {
                // For example {"type":"loadstop","url":"https:\/\/example.org\/"}.
                getANSBrowser().sendEventToBrowser(new JSONObject().put("type", "loadstop").put("url", url));
            } catch (JSONException ex) {
                LOG.e(LOG_TAG, "URI passed in has caused a JSON error.");
            }
            // A finished page hides the spinner only in the platform-state sign-on mode.
            if (isPlatformStateSso()) {
                hideSpinnerDialog();
            }
        }
    }
}
