/*
 * Tests of document downloads. A document link is claimed by the client and queued with its
 * cookies for the Downloads folder. A completion broadcast opens the file through a chooser that
 * excludes this app. Missing or failed downloads raise an alert, and only the listed extensions
 * count as downloads.
 */
package nl.mirenor.cordova.inappbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;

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
        // Runs each AsyncTask at once on the calling thread, so a request is queued before
        // navigate returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        downloadManager = activity.getSystemService(DownloadManager.class);
        open("");
    }

    private void completeDownload(long id) {
        // Sends the broadcast the DownloadManager sends when a download ends; idling the looper
        // delivers it to the browser's receiver.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void documentLinkIsDownloadedWithCookiesAndOpenedElsewhere() {
        // The request must carry this cookie of the page's origin as its Cookie header.
        CookieManager.getInstance().setCookie("https://example.org/", "session=abc");
        assertTrue(navigate(REPORT));
        ShadowDownloadManager downloads = shadowOf(downloadManager);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(REPORT), request.getUri());
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
        // Any storage root is allowed before /Download/report.pdf.
        assertTrue(request.getDestination().toString().matches("file:///.*/Download/report\\.pdf"));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Uri file = downloadManager.getUriForDownloadedFile(0);
        // Registers this app as a viewer of the file, so the chooser has a component to exclude:
        // packageName + ".Main".
        installApp(new Intent(Intent.ACTION_VIEW, file), activity.getPackageName());
        completeDownload(0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        // The read grant lets the chosen app open the file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new ComponentName[] {new ComponentName(activity.getPackageName(), activity.getPackageName() + ".Main")},
                chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
    }

    @Test
    public void failedOrMissingDownloadShowsAnAlert() {
        // A completion with no matching request gives "No downloads selectable".
        completeDownload(0);
        assertEquals("No downloads selectable", alert());
        assertTrue(navigate(REPORT));
        assertTrue(navigate("https://example.org/files/slides.pptx"));
        shadowOf(shadowOf(downloadManager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(downloadManager).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        // Request 0 succeeded and request 1 failed; completing id 1 shows "Downloading failed".
        completeDownload(1);
        assertEquals("Downloading failed", alert());
    }

    @Test
    public void onlyDocumentLinksAreDownloads() {
        // An uppercase extension and a query string still count as documents.
        for (String url : new String[] {REPORT, "https://example.org/a.DOCX", "https://example.org/a.xls?x=1", "https://example.org/a.zip"}) {
            assertTrue(url, DownloadTask.shouldStartDownloadTask(url));
        }
        // A page, a path without an extension, and null are not downloads.
        for (String url : new String[] {"https://example.org/index.html", "https://example.org/files", null}) {
            assertFalse(url, DownloadTask.shouldStartDownloadTask(url));
        }
    }
}
