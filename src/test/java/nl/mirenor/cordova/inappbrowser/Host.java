/*
 * Base class of the Robolectric tests. Before each test it wires an activity, the Cordova
 * interface and a PluginManager mapping "InAppBrowser" to MireNorBrowser, and collects results.
 * Helpers act as the JavaScript bridge would: exec and open send actions, browser fetches the
 * plugin, navigate asks the client about a link, and installApp registers a fake app for an
 * intent. The FileChooserResult shadow applies to every subclass through @Config.
 */
package nl.mirenor.cordova.inappbrowser;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Cordova host's part: an activity, the real CordovaInterfaceImpl and PluginManager with the plugin's entry,
 * and a mocked CordovaWebView (the real one can't start under Robolectric) that prints every result it is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.FileChooserResult.class)
public abstract class Host {

    /**
     * Stand-in for the system WebView's reading of a file chooser's result, which Robolectric has no WebView for:
     * the picked uri when the chooser succeeded with one, else nothing.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    protected AppCompatActivity activity;
    protected CordovaInterfaceImpl cordova;
    protected CordovaWebView webView;
    protected PluginManager pluginManager;
    /**
     * Every result in the order it was sent; lastMessage reads the newest.
     */
    protected final List<PluginResult> results = new ArrayList<PluginResult>();

    @Before
    public void startHost() {
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        cordova = new CordovaInterfaceImpl(activity);
        webView = mock(CordovaWebView.class);
        // sendPluginResult returns void, so Mockito ignores the answer's value; the add call is
        // what matters.
        doAnswer(invocation -> {
            PluginResult result = invocation.getArgument(0);
            System.out.println("result " + PluginResult.Status.values()[result.getStatus()] + ": " + result.getMessage());
            return results.add(result);
        }).when(webView).sendPluginResult(any(), anyString());
        pluginManager = new PluginManager(webView, cordova, Collections.singletonList(
                new PluginEntry("InAppBrowser", "nl.mirenor.cordova.inappbrowser.MireNorBrowser", false)));
        cordova.onCordovaInit(pluginManager);
    }

    protected void exec(String action, String jsonArgs) {
        // Every call uses the callback id "InAppBrowser1", so all results land in one list
        // whatever the action.
        pluginManager.exec("InAppBrowser", action, "InAppBrowser1", jsonArgs);
    }

    protected MireNorBrowser browser() {
        return (MireNorBrowser) pluginManager.getPlugin("InAppBrowser");
    }

    protected MireNorBrowser open(String options) {
        exec("open", "[\"https://example.org/\",\"_blank\",\"" + options + "\"]");
        // Drops activities started while opening, so tests see only those started by their own
        // steps.
        shadowOf(activity).clearNextStartedActivities();
        return browser();
    }

    protected String lastMessage() {
        // Needs at least one result; with none, get(-1) throws.
        return results.get(results.size() - 1).getMessage();
    }

    /** Asks the browser's client about a link as the WebView does. */
    protected boolean navigate(String url) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        // Only getUrl is stubbed; the request's other getters return Mockito's defaults.
        when(request.getUrl()).thenReturn(Uri.parse(url));
        // True means the client took the url and the WebView must not load it.
        return browser().inAppWebView.getWebViewClient().shouldOverrideUrlLoading(browser().inAppWebView, request);
    }

    protected void installApp(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // DownloadTest expects this packageName + ".Main" name among the excluded components.
        info.activityInfo.name = packageName + ".Main";
        // Robolectric's package manager then resolves intents matching this one to the fake app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
