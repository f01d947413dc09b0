/*
 * Tests of the browser's WebViewClient. Certain external hosts open in other apps, while ordinary
 * pages load in place and report loadstart. Intent urls go to the app, its browser fallback or the
 * store. Store and custom-scheme resources start their app or show a toast. Certificate errors
 * proceed only for the platform hosts, or for a particular debugging root when the app is
 * debuggable. Each test starts from an opened browser.
 */
package nl.mirenor.cordova.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends Host {

    /**
     * An intent url for an app with its own scheme; tests append either a fallback extra and
     * "end", or just "end".
     */
    private static final String SCANNER = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;";
    private WebView page;
    private WebViewClient client;

    @Before
    public void openBrowser() {
        page = open("").inAppWebView;
        client = page.getWebViewClient();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void externalHostsGoToOtherAppsAndPagesLoadInPlace() {
        // Each url is claimed and sent out as ACTION_VIEW with the same url.
        for (String url : new String[] {"https://prezi.com/p/1", "https://accounts.google.com/signin", "https://example.org/mediaFileWithToken/42"}) {
            assertTrue(navigate(url));
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // Urls sent to other apps produce no plugin result.
        assertTrue(results.isEmpty());

        assertFalse(navigate("https://example.org/next"));
        assertNull(nextStarted());
        // A page loading in place reports loadstart with custom_ans set.
        assertEquals("{\"type\":\"loadstart\",\"url\":\"https:\\/\\/example.org\\/next\",\"custom_ans\":true}", lastMessage());
    }

    @Test
    public void intentUrlsStartTheAppOrTheFallbackOrTheStore() throws Exception {
        // The percent-encoded fallback is decoded and loaded in the browser's own WebView, never
        // in the Cordova view.
        assertTrue(navigate(SCANNER + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscanner;end"));
        assertEquals("https://example.org/scanner", shadowOf(page).getLastLoadedUrl());
        verify(webView, never()).loadUrl(anyString());

        // With no fallback and no store app, the url is not claimed.
        assertFalse(navigate(SCANNER + "end"));
        Intent market = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.example.scanner"));
        installApp(market, "com.example.store");
        assertTrue(navigate(SCANNER + "end"));
        assertEquals(market.getData(), nextStarted().getData());

        // With the target app installed for the browsable intent, the app itself is started
        // instead of the store.
        installApp(Intent.parseUri(SCANNER + "end", Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), "com.example.scanner");
        assertTrue(navigate(SCANNER + "end"));
        assertEquals("com.example.scanner", nextStarted().getPackage());

        // An intent url with no package and no closing "end" is not claimed, and nothing starts.
        assertFalse(navigate("intent://scan/#Intent;scheme=zxing"));
        assertNull(nextStarted());

        // An intent naming this app's own activity is never started; the return value is not
        // checked.
        navigate("intent://scan/#Intent;component=" + activity.getComponentName().flattenToString() + ";end");
        assertNull(nextStarted());
    }

    @Test
    public void storeLinksAndDeepLinksStartTheirApp() {
        // onLoadResource alone starts the app for store and custom-scheme urls.
        client.onLoadResource(page, "https://play.google.com/store/apps/details?id=com.example.app");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", nextStarted().getDataString());
        client.onLoadResource(page, "exampleapp://open/42");
        assertEquals("exampleapp://open/42", nextStarted().getDataString());
        // An ordinary resource starts nothing.
        client.onLoadResource(page, "https://example.org/style.css");
        assertNull(nextStarted());
    }

    @Test
    public void uninstalledDeepLinkShowsAToast() {
        // Starting an activity that nothing resolves now fails; the store link shows no toast,
        // while the unknown scheme shows one.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.onLoadResource(page, "https://play.google.com/store/apps/details?id=com.example.app");
        assertNull(ShadowToast.getTextOfLatestToast());
        client.onLoadResource(page, "exampleapp://open/42");
        assertEquals("The app is not installed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reports an SslError for the url and certificate to the client and returns the handler, so
     * proceed or cancel can be verified.
     */
    private SslErrorHandler sslError(int error, String url, SslCertificate certificate) {
        SslErrorHandler handler = mock(SslErrorHandler.class);
        client.onReceivedSslError(page, handler, new SslError(error, certificate, url));
        return handler;
    }

    @Test
    public void certificateErrorsProceedOnlyForPlatformHosts() {
        SslCertificate certificate = new SslCertificate("CN=example", "CN=example", "", "");
        // Date and SSL_UNTRUSTED errors proceed on subdomains of the two platform hosts. Other
        // hosts, an id mismatch even on a platform host, and a non-url all cancel.
        verify(sslError(SslError.SSL_DATE_INVALID, "https://office.platform-host.example/", certificate)).proceed();
        verify(sslError(SslError.SSL_UNTRUSTED, "https://a.platform-test.example/x", certificate)).proceed();
        verify(sslError(SslError.SSL_UNTRUSTED, "https://example.org/", certificate)).cancel();
        verify(sslError(SslError.SSL_IDMISMATCH, "https://platform-test.example/", certificate)).cancel();
        verify(sslError(SslError.SSL_UNTRUSTED, "no url", certificate)).cancel();

        // A certificate from this debugging root is cancelled in a normal build.
        SslCertificate fiddler = new SslCertificate("CN=fiddler, OU=Created by http://www.fiddler2.com",
                "CN=DO_NOT_TRUST_FiddlerRoot, O=DO_NOT_TRUST", "", "");
        verify(sslError(SslError.SSL_UNTRUSTED, "https://example.org/", fiddler)).cancel();
        // Marking the app debuggable makes the same error proceed.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        verify(sslError(SslError.SSL_UNTRUSTED, "https://example.org/", fiddler)).proceed();
    }
}
