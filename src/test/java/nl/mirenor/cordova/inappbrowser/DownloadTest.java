package nl.mirenor.cordova.inappbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DownloadTest extends Host {

    private static final String REPORT = "https://example.org/files/report.pdf";
    private DownloadManager downloadManager;

    @Before
    public void openBrowser() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        downloadManager = activity.getSystemService(DownloadManager.class);
        exec("open", "[\"https://example.org/\",\"_blank\",\"\"]");
        shadowOf(activity).clearNextStartedActivities();
    }

    private boolean navigate(String url) {
        WebView page = browser().inAppWebView;
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        return page.getWebViewClient().shouldOverrideUrlLoading(page, request);
    }

    private void completeDownloads() {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void documentLinkIsDownloadedWithCookiesAndOpenedElsewhere() {
        CookieManager.getInstance().setCookie("https://example.org/", "session=abc");
        assertTrue(navigate(REPORT));
        assertTrue(results.isEmpty());
        ShadowDownloadManager downloads = shadowOf(downloadManager);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(REPORT), request.getUri());
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
        assertTrue(request.getDestination().toString().matches("file:///.*/Download/report\\.pdf"));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Uri file = downloadManager.getUriForDownloadedFile(0);
        ResolveInfo ownViewer = new ResolveInfo();
        ownViewer.activityInfo = new ActivityInfo();
        ownViewer.activityInfo.packageName = activity.getPackageName();
        ownViewer.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, file), ownViewer);
        completeDownloads();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new ComponentName[] {new ComponentName(activity.getPackageName(), "Viewer")},
                chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
    }

    @Test
    public void failedOrMissingDownloadShowsAnAlert() {
        completeDownloads();
        assertEquals("No downloads selectable", alert());
        assertTrue(navigate(REPORT));
        shadowOf(shadowOf(downloadManager).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        completeDownloads();
        assertEquals("Downloading failed", alert());
    }

    @Test
    public void onlyDocumentLinksAreDownloads() {
        for (String url : new String[] {REPORT, "https://example.org/a.DOCX", "https://example.org/a.xls?x=1", "https://example.org/a.zip"}) {
            assertTrue(url, DownloadTask.shouldStartDownloadTask(url));
        }
        for (String url : new String[] {"https://example.org/index.html", "https://example.org/files", null}) {
            assertFalse(url, DownloadTask.shouldStartDownloadTask(url));
        }
    }
}
