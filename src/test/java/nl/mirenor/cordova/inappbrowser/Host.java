package nl.mirenor.cordova.inappbrowser;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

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

/**
 * The Cordova host's part: an activity, the real CordovaInterfaceImpl and PluginManager with the plugin's entry,
 * and a mocked CordovaWebView (the real one can't start under Robolectric) that prints every result it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    protected AppCompatActivity activity;
    protected CordovaInterfaceImpl cordova;
    protected CordovaWebView webView;
    protected PluginManager pluginManager;
    protected final List<PluginResult> results = new ArrayList<PluginResult>();

    @Before
    public void startHost() {
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        cordova = new CordovaInterfaceImpl(activity);
        webView = mock(CordovaWebView.class);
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
        pluginManager.exec("InAppBrowser", action, "InAppBrowser1", jsonArgs);
    }

    protected MireNorBrowser browser() {
        return (MireNorBrowser) pluginManager.getPlugin("InAppBrowser");
    }
}
