/*
 * Listens for the download manager's completion broadcast, looks up the finished download by the
 * id carried in the intent, and reports the outcome to the browser given to the constructor. On
 * success it builds a view intent for the downloaded content and passes it, with a File for the
 * same download, to the browser's openDownloadedFile. On every failure path it asks the browser
 * for an error alert. That browser also supplies the context used to reach the download service,
 * so it must be ready before the receiver is registered.
 */
package nl.mirenor.cordova.inappbrowser;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.apache.cordova.LOG;

/**
 * Opens a downloaded file once the download manager reports the download as complete.
 */
public class DownloadReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "InAppBrowser";

    /**
     * Owning browser; it supplies the context and receives each success and error outcome.
     */
    private InAppBrowser inAppBrowser;

    public DownloadReceiver(InAppBrowser downloadBrowser){

        this.inAppBrowser = downloadBrowser;
    }

    /**
     * Check the Intent launched from the Download Manager to be UI safe to display a dialog.
     *
     * @param context the context in which the receiver is running.
     * @param intent  the intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Other broadcasts delivered to this receiver are ignored.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            return;
        }

        LOG.d(LOG_TAG, "Received intent for download complete");
        DownloadManager.Query query = new DownloadManager.Query();
        // A broadcast without an id yields -1, which matches no download, so the cursor comes back
        // empty and the "No downloads selectable" alert below is shown.
        query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));

        DownloadManager downloadManager = (DownloadManager) this.inAppBrowser.cordova.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if ( downloadManager == null ) {
            this.inAppBrowser.showErrorAlert("No DownloadManager available");
            return;
        }

        Cursor downloadCursor = downloadManager.query(query);

        // An empty result is reported and the cursor closed before returning.
        if (!downloadCursor.moveToFirst()) {
            LOG.e(LOG_TAG, "Unable to move to first");
            this.inAppBrowser.showErrorAlert("No downloads selectable");
            downloadCursor.close();
            return;
        }

        LOG.d(LOG_TAG, "Moved to first");
        int columnIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        // Only a successful status opens the file; any other status logs the status and reason
        // codes and shows a generic alert.
        if (DownloadManager.STATUS_SUCCESSFUL == downloadCursor.getInt(columnIndex)) {
            File downloadedFile = getFile(downloadCursor);
            final String mimeType = downloadCursor.getString(downloadCursor.getColumnIndex
                    (DownloadManager.COLUMN_MEDIA_TYPE));
            final long downloadId = downloadCursor.getLong(downloadCursor.getColumnIndex(DownloadManager.COLUMN_ID));
            // The viewer gets the download manager's Uri, not the file path; the File from getFile
            // is passed along separately.
            final Uri localUri = downloadManager.getUriForDownloadedFile(downloadId);

            final Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(localUri, mimeType);
            // The read grant lets the receiving app open the Uri; NO_HISTORY keeps the viewer out
            // of the back stack.
            view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            this.inAppBrowser.openDownloadedFile(view, downloadedFile);
        }
        else {
            LOG.e(LOG_TAG, "Download not correct, status [" + downloadCursor.getInt(columnIndex) + "] reason [" +
                    downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_REASON)) + "]");
            this.inAppBrowser.showErrorAlert("Downloading failed");
        }
        // Closed on both status branches.
        downloadCursor.close();
    }

    private File getFile(Cursor downloadCursor) {
        int localUriIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
        String localUri = downloadCursor.getString(localUriIndex);
        if (localUri.substring(0, 7).matches("file://"))
        {
            localUri = localUri.substring(7);
        }

        LOG.d(LOG_TAG, "Opening " + localUri);
        return new File(localUri);
    }

}
