/*
 * Picks out document links and, on a background thread, queues each one with the system
 * DownloadManager. Each request carries the page's cookie header and saves into the public
 * Downloads folder. The url and the cookie arrive as the task's two parameters. If no download
 * service exists, the plugin's error alert is shown and nothing is queued.
 */
package nl.mirenor.cordova.inappbrowser;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.LOG;

/**
 * Hands a document link to the DownloadManager, with the page's cookies; DownloadReceiver opens the result.
 */
public class DownloadTask extends AsyncTask<String, Void, Void> {

    private static final String LOG_TAG = "InAppBrowser";
    /**
     * Entries are lowercase only; the url's extension is lowercased before matching, so "a.DOCX"
     * counts.
     */
    private static final List<String> DOCUMENT_EXTENSIONS = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip");

    private final InAppBrowser inAppBrowser;

    public DownloadTask(InAppBrowser inAppBrowser) {
        this.inAppBrowser = inAppBrowser;
    }

    static boolean shouldStartDownloadTask(String url) {
        // A url with no extension, such as ".../files", yields "" and is refused; a query is
        // ignored, so "a.xls?x=1" gives "xls".
        return url != null && DOCUMENT_EXTENSIONS.contains(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.ROOT));
    }

    /**
     * @param params the url, then the cookies for it
     */
    @Override
    protected Void doInBackground(String... params) {
        Uri uri = Uri.parse(params[0]);
        DownloadManager downloadManager = (DownloadManager) inAppBrowser.cordova.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            inAppBrowser.showErrorAlert("No DownloadManager available");
            return null;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.addRequestHeader("Cookie", params[1]);
        // The file is named after the url's last segment, so .../files/report.pdf is saved as
        // Download/report.pdf.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        LOG.d(LOG_TAG, "Downloading " + uri);
        downloadManager.enqueue(request);
        return null;
    }
}
