/*
 * Extends the Cordova in-app browser with URL interception that hands some links to other apps or
 * to a download task, intent resolution with fallbacks, SSL error exceptions for listed hosts and
 * debuggable builds, fullscreen window toggling, and file upload results. The nested web view
 * client registers a DownloadReceiver when built, which calls back into this class to open
 * finished files or show alerts; its destroy method unregisters it. cameraImagePath is written by
 * the chrome client before a capture and read in onActivityResult, which also completes and clears
 * mUploadCallback. pluginInitialize requests camera and audio permissions, plus storage up to
 * Android 9, and the results are only logged.
 */
package nl.mirenor.cordova.inappbrowser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova InAppBrowser extended with intent handling, file downloads, camera uploads and fullscreen video.
 */
public class MireNorBrowser extends InAppBrowser {

    private static final String LOG_TAG = "InAppBrowser";

    /**
     * Sends obj to the JavaScript side through the stored callback; keepCallback leaves that
     * callback open so later events still reach the page.
     */
    public void sendEventToBrowser (JSONObject obj) {
        // if triggered before plugin is active, can't do anything
        if (callbackContext == null) {
            return;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Set when the chooser prepares a capture file; used in onActivityResult only when the result
     * intent carries no data.
     */
    private String cameraImagePath; //file: URI of the image taken by the camera
    /**
     * Returned by reference from getInFullScreen, so holders of it see later changes made by
     * enableFullScreen and disableFullScreen.
     */
    private AtomicBoolean inFullScreen = new AtomicBoolean(false);
    /****************************
     * Getters and setters
     */
    @Override
    public String getCameraImagePath() {
        return cameraImagePath;
    }
    @Override
    public void setCameraImagePath(String cameraImagePath) {
        this.cameraImagePath = cameraImagePath;
    }

    @Override
    public AtomicBoolean getInFullScreen() {
        return inFullScreen;
    }

    private final String EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final String CAMERA = Manifest.permission.CAMERA;
    private final String AUDIO_RECORDING = Manifest.permission.RECORD_AUDIO;
    private final String AUDIO_SETTINGS = Manifest.permission.MODIFY_AUDIO_SETTINGS;
    /**
     * Request code sent with every permission request; onRequestPermissionResult does not check
     * it.
     */
    private final int PERMISSION_REQUEST = 0;
    /**
     * Set from the "platformstate" option and kept at its previous value when a later call omits
     * that option.
     */
    private boolean platformStateSso;

    @Override
    public String showWebPage(final String url, HashMap<String, String> options) {
        String isSsoWebview = options.get("platformstate");
        if (isSsoWebview != null) {
            // Any value other than "yes" sets it to false.
            this.platformStateSso = isSsoWebview.equals("yes");
        }
        return super.showWebPage(url, options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode == Activity.RESULT_OK) {

            // Stays null when neither branch applies, and the callback then receives null.
            Uri result[] = null;

            // A result intent with data means a file was picked; otherwise the saved camera path
            // is uploaded.
            if (intent != null && intent.getData() != null) {
                // File chosen
                LOG.d(LOG_TAG, "...upload selected file");
                result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            } else if (cameraImagePath != null) {
                // Camera -- Use the path of the saved image to upload the image captured
                LOG.d(LOG_TAG, "...upload captured image based on the saved location: " + cameraImagePath);
                result = new Uri[]{Uri.parse(cameraImagePath) };

            }
            // Relies on openFileChooser having stored mUploadCallback before the chooser started.
            mUploadCallback.onReceiveValue(result);
        } else {
            // A cancelled or failed result is still passed to the callback, so the page's pending
            // file request ends.
            mUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        }
        // Cleared so the same callback is never answered twice.
        mUploadCallback = null;
    }


    // Logs whether the user granted each requested permission
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Walks permissions and grantResults by the same index, so both arrays must be the same
        // length; nothing is retried.
        for(int i = 0; i < grantResults.length; i++) {
            int grantResult = grantResults[i];
            String permission = permissions[i];
            if(grantResult == PackageManager.PERMISSION_DENIED)
            {
                LOG.e(LOG_TAG, "No permission for " + permission);
            }
            else
            {
                LOG.i(LOG_TAG, "Permission granted for " + permission);
            }
        }
    }

    // Request the permissions for camera and audio capture, and storage on older Android versions
    @Override
    protected void pluginInitialize() {
        Collection<String> missingPermissions = new ArrayList<String>();
        if (!cordova.hasPermission(CAMERA)) {
            missingPermissions.add(CAMERA);
        }
        if (!cordova.hasPermission(AUDIO_RECORDING)) {
            missingPermissions.add(AUDIO_RECORDING);
        }
        if (!cordova.hasPermission(AUDIO_SETTINGS)) {
            missingPermissions.add(AUDIO_SETTINGS);
        }
        // The storage permission is only requested on Android 9 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !cordova.hasPermission(EXTERNAL_STORAGE)) {
            missingPermissions.add(EXTERNAL_STORAGE);
        }
        if (!missingPermissions.isEmpty()) {
            // All missing permissions go in one request; when none are missing, nothing is asked.
            cordova.requestPermissions(this, PERMISSION_REQUEST, missingPermissions.toArray(new String[0]));
        }
    }

    public class MireNorWebViewClient extends InAppBrowserClient {
        private WebView inAppWebView;
        private final DownloadReceiver downloadReceiver;


        public MireNorWebViewClient(CordovaWebView webView, EditText edittext, String url, WebView inAppWebView) {

            super(webView, edittext, url);
            this.inAppWebView = inAppWebView;
            // Now we don't miss out the download complete, so let's register.
            downloadReceiver = new DownloadReceiver(getANSBrowser());
            getANSBrowser().cordova.getActivity().registerReceiver(downloadReceiver, new
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        private static final String LOAD_STOP = "loadstop";
        private static final String LOAD_START = "loadstart";
        private static final String HTTPS_SCHEME = "https:";
        private static final String HTTP_SCHEME = "http:";
        private static final String PLAYSTORE_LINK = "https://play.google.com/store";
        private static final String REG_EXP_DEEP_LINK = "^[A-Za-z0-9+.-]*://.*?$";

        @Override
        public boolean shouldOverrideUrlLoading(String url, String referer) {
            // The base decision comes first; the branches below can only change it to true.
            boolean result = super.shouldOverrideUrlLoading(url, referer);

            Uri uri = null;

            // Uri.parse throws a NullPointerException for a null url
            try {
                uri = Uri.parse(url);
            } catch (NullPointerException e) {
                return false;
            }
            // A null url or one without a host, such as "mailto:x", returns false and sends no
            // loadstart event.
            if ( uri != null && uri.getHost() != null) {
                boolean fileUrl = uri.toString().contains("/mediaFileWithToken/");
                /*
                prezi.com ==> Social Account Prezi.
                accounts.google.com ==> Social Account Gmail
                fileUrl ==> Download file which is located behind a media token. */
                if ((uri.getHost().equals("prezi.com")) || (uri.getHost().equals("accounts.google.com")) || (fileUrl)) {
                    // Two fixed hosts and URLs containing "/mediaFileWithToken/" are handed to
                    // whatever app handles ACTION_VIEW instead of this web view.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    cordova.getActivity().startActivity(intent);
                    result = true;
                } else if (DownloadTask.shouldStartDownloadTask(url)) {
                    // Hand the url over to the download task
                    LOG.d(LOG_TAG, "Sending request to app for : " + url);

                    // Getting the cookies from the webview to make the authorization.
                    String cookies = CookieManager.getInstance().getCookie(inAppWebView.getUrl());
                    // The cookies of the page now shown travel with the url, so the download task
                    // can send the same session.
                    new DownloadTask(getANSBrowser()).execute(url, cookies);
                    // The download task handles this url instead of the webview
                    result = true;
                }
                // Only URLs the web view will actually load produce a loadstart event.
                if (!result) {
                    try {
                        sendEventToBrowser(createCustomEvent(url, LOAD_START));
                    } catch (JSONException ex) {
                        LOG.e(LOG_TAG, "URI passed in has caused a JSON error.");
                    }
                }
                return result;

            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Only expired or untrusted certificates can get an exception; any other error goes
            // straight to the base handling.
            if (error.hasError(SslError.SSL_DATE_INVALID) || error.hasError(SslError.SSL_UNTRUSTED)) {
                try {
                    URL url = new URL(error.getUrl());
                    // Lowercased with the root locale, so the comparison does not change with the
                    // device language.
                    String host = url.getHost().toLowerCase(java.util.Locale.ROOT);
                    // Accepts two exact hosts plus any subdomain of the test domain;
                    // "a.platform-test.example" matches, but "xplatform-test.example" does not,
                    // because the suffix includes the dot.
                    if (host.equals("office.platform-host.example") || host.equals("platform-test.example") || host.endsWith(".platform-test.example")) {
                        handler.proceed();
                        return;
                    }
                } catch (MalformedURLException e) {
                    LOG.e(LOG_TAG, "Malformed URL, rejecting");
                    // A URL that cannot be parsed is cancelled before the debug check is reached.
                    handler.cancel();
                    return;
                }
                // https interception for fiddler ssl certs
                if (isDebugMode() && error.hasError(SslError.SSL_UNTRUSTED)) {
                    SslCertificate cert = error.getCertificate();
                    SslCertificate.DName issuedBy = cert.getIssuedBy();
                    SslCertificate.DName issuedTo = cert.getIssuedTo();
                    // All three fixed names must match: issuer organisation, issuer common name,
                    // and a subject unit name containing the given text.
                    boolean isTrustedCertificate = issuedBy.getOName().equals("DO_NOT_TRUST") && issuedBy.getCName().equals("DO_NOT_TRUST_FiddlerRoot") && issuedTo.getUName().contains("fiddler2.com");
                    if (isTrustedCertificate) {
                        handler.proceed();
                        return;
                    }
                }
            }
            // Every case not accepted above gets the base class handling.
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Must be called when the client is dropped; otherwise the receiver stays registered with
         * the activity.
         */
        public void destroy() {
            cordova.getActivity().unregisterReceiver(downloadReceiver);
        }

        /**
         * Create event for injecting in the browser
         *
         * @param url  The url to broadcast.
         * @param type the type you'd want to create
         */
        private JSONObject createCustomEvent(String url, String type) throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("url", url);
            // The custom_ans flag marks events built here, not those sent by the base class.
            obj.put("custom_ans", true);
            return obj;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Store links and non-http scheme links are not loaded in the web view but sent to an
            // intent.
            boolean playStore = isStoreUrl(url);
            boolean useInstalledApp = isDeepLinkApp(url);
            if (playStore || useInstalledApp) {
                // do not follow link, when intent should be triggered - webview can't handle that
                stopLoading(view);
                try {
                    startIntent(url);
                } catch (Exception exc) {
                    // If starting the intent throws, store links fall back to normal loading and
                    // deep links get a toast posted to the UI thread.
                    if (playStore) {
                        super.onLoadResource(view, url);
                    } else {
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(cordova.getContext(), "The app is not installed", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } else {
                super.onLoadResource(view, url);
            }
        }

        private void stopLoading(WebView view) {
            // Stops the load, steps back, then reloads the view's original URL so the page does
            // not stay on the link.
            view.stopLoading();
            view.goBack();
            view.loadUrl(view.getOriginalUrl());
        }

        private void startIntent(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            cordova.getContext().startActivity(intent);
        }

        private boolean isStoreUrl(String url) {
            // Plain prefix match on the store address.
            return url.startsWith(PLAYSTORE_LINK);
        }

        private boolean isDeepLinkApp(String url) {
            return !url.startsWith(HTTP_SCHEME) && !url.startsWith(HTTPS_SCHEME) && url.matches(REG_EXP_DEEP_LINK);
        }

    }

    @Override
    protected void openDownloadedFile(final Intent intent, final File file) {
        // The chooser, titled with the file's name, is started on the UI thread.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                openExternalExcludeCurrentApp(Intent.createChooser(intent, file.getName()));
            }
        });
    }

    /**
     * Calls window.hideSpinner in the page shown in inAppWebView, so that page must define the
     * function.
     */
    @Override
    protected void hideSpinnerDialog() {
        // Display url has been properly loaded from external source.
        inAppWebView.loadUrl("javascript: window.hideSpinner()");
    }

    /*
    Resolve intents that aren't reachable via a link in the content (e.g. "intent://" in the href attribute of an html page)
    When an intent cannot be resolved, open the "browser_fallback_url" if it is present in the intent; open Play Store otherwise
    return true if the intent was resolved
    return false if the intent was not resolved - should be checked by the calling function
    */
    @Override
    protected boolean resolveIntent(String url) {
        try
        {
            // Clearing component and selector and adding BROWSABLE means the parsed intent can
            // only reach activities matched by its data and that accept browsable links.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            String browserFallback = null;
            // Tried in order: an activity matching the intent, then its browser_fallback_url
            // loaded in the web view, then the store page for the intent's package. It returns
            // false when none applies or the URI cannot be parsed.
            if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                cordova.getActivity().startActivity(intent);
                return true;
            } else if ((browserFallback = intent.getStringExtra("browser_fallback_url")) != null) {
                inAppWebView.loadUrl(browserFallback);
                return true;
            } else {
                Intent gotoMarketplace = new Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse("market://details?id=" + intent.getPackage()));
                if (gotoMarketplace.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                    cordova.getActivity().startActivity(gotoMarketplace);
                    return true;
                }
            }
        }
        catch (URISyntaxException e) {
            LOG.e(LOG_TAG, "Not an intent URI");
        }
        return false;
    }

    @Override
    protected void showErrorAlert(final String errorMessage)
    {
        // Posted to the UI thread; each call shows a new dialog that has only the message and no
        // buttons.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cordova.getActivity());
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.create().show();
            }
        });
    }

    @Override
    protected boolean isPlatformStateSso() {
        return this.platformStateSso;
    }

    @Override
    protected void enableFullScreen(Activity activity, Window window) {
        // The shared flag is set before the window changes, so readers see fullscreen as soon as
        // this is called.
        getInFullScreen().set(true);

        WindowManager.LayoutParams attrs = window.getAttributes();
        // Flags are ORed in, so other window flags are kept; IMMERSIVE keeps the bars hidden until
        // the user swipes them back.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.setAttributes(attrs);

        final View decorView = window.getDecorView();
        final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void disableFullScreen(Activity activity, Window window) {
        getInFullScreen().set(false);

        WindowManager.LayoutParams attrs = window.getAttributes();
        // Clears only the two flags set by enableFullScreen and resets the system bars to visible.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setAttributes(attrs);

        final View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    //** Fiddler support **//
    public boolean isDebugMode() {
        // Stays false if the package lookup fails.
        boolean debugMode = false;
        try {
            Context context = cordova.getContext();
            ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
            debugMode = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return debugMode;
    }

    /**
     * Getter to get current browser reference
     *
     * @return Correct instance to make sure if it is active.
     */
    @Override
    protected MireNorBrowser getANSBrowser() {
        // Returns this instance; the nested client and the receivers use it to reach the active
        // browser.
        return this;
    }
}
