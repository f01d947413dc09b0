/*
 * Adds file upload and fullscreen video handling to the in-app browser's chrome client.
 * openFileChooser stores the web view's callback on the browser and starts a chooser built by
 * createChooser. When the camera permission is held, that chooser also offers photo capture into a
 * new file in the app's pictures directory, or video capture. The browser's onActivityResult later
 * completes the stored callback, using cameraImagePath when the result carries no data. A
 * fullscreen callback set in the constructor toggles window flags through the browser and forces
 * landscape, restoring the saved orientation on exit.
 */
package nl.mirenor.cordova.inappbrowser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;

/**
 * Chrome client adding file upload with camera capture and fullscreen video handling.
 */
public class MireNorChromeClient extends InAppChromeClient {

    private CordovaInterface cordova;
    private static final String LOG_TAG = "MireNorChromeClient";
    private String CAMERA = Manifest.permission.CAMERA;
    private InAppBrowser inAppBrowser;
    /**
     * Saved when video goes fullscreen and restored when it leaves.
     */
    private int originalOrientation;

    public MireNorChromeClient(final InAppBrowser browser, CordovaWebView webView, View contentView, ViewGroup videoLayout) {
        super(webView, contentView, videoLayout);
        inAppBrowser = browser;
        cordova = browser.cordova;
        setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                Activity activity = cordova.getActivity();
                Window window = inAppBrowser.dialog.getWindow();
                if (fullscreen) {
                    inAppBrowser.enableFullScreen(activity, window);
                    originalOrientation = activity.getRequestedOrientation();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    // When the browser itself was opened fullscreen, its window flags stay and
                    // only the orientation is restored.
                    if (!inAppBrowser.fullscreen) {
                        inAppBrowser.disableFullScreen(activity, window);
                    }
                    activity.setRequestedOrientation(originalOrientation);
                }
            }
        });
    }

    @Override
    public void openFileChooser(ValueCallback<Uri[]> filePathCallback, String acceptType, String capture) {
        LOG.d(LOG_TAG, "File Chooser 4.1+");
        // The capture hint is ignored; only the accept type shapes the chooser.
        openFileChooser(filePathCallback, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri[]> filePathCallback, String acceptType) {

        LOG.d(LOG_TAG, "File Chooser 3.0+");
        // Stored on the browser because its onActivityResult answers the callback; the result is
        // routed to getANSBrowser with request code 1.
        inAppBrowser.mUploadCallback = filePathCallback;
        Intent fileChooserIntent = createChooser(acceptType);
        cordova.startActivityForResult(this.inAppBrowser.getANSBrowser(), fileChooserIntent, 1);
    }


    protected Intent createChooser(String acceptType) {
        // Create a "GET_CONTENT" intent to the mimetype defined
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty accept type means any type, which also enables the photo option below.
        if (acceptType == null || acceptType.equals("")) {
            acceptType = "*/*";
        }
        getContentIntent.setType(acceptType);

        // Wrap the 'Get Content' Intent next to an other intent in the chooser
        Intent wrapperIntent = Intent.createChooser(getContentIntent, "Select File");

        // Check if we have permission
        boolean grantedPermission = this.cordova.hasPermission(CAMERA);

        if ( grantedPermission ) {
            if (acceptType.startsWith("*") || acceptType.startsWith("image")) {
                // Add camera intent if we have a camera and accept types are 'All' or 'Images'
                Collection<Intent> cameraIntents = new ArrayList<Intent>();
                Intent takePictureIntent = createPictureIntent();
                // When createPictureIntent returns null, the extra is an empty array and only the
                // picker shows.
                if (takePictureIntent != null) cameraIntents.add(takePictureIntent);
                wrapperIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
            } else if(acceptType.startsWith("video")) {
                Collection<Intent> cameraIntents = new ArrayList<Intent>();
                cameraIntents.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
                wrapperIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
            }
        }
        return wrapperIntent;
    }

    private Intent createPictureIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no activity handles image capture, the plain intent is returned without an output
        // file and is still offered.
        if (takePictureIntent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                LOG.e(LOG_TAG, "Image file creation failed", ex);
            }
            LOG.d(LOG_TAG,"TAKEPICTUREINTENT"+takePictureIntent);
            LOG.d(LOG_TAG,"photoFile"+photoFile);
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The "file:" prefix lets Uri.parse in onActivityResult rebuild a file Uri. It is
                // overwritten each time a chooser with photo capture is built.
                inAppBrowser.setCameraImagePath("file:" + photoFile.getAbsolutePath());
                takePictureIntent.putExtra("PhotoPath", inAppBrowser.getCameraImagePath());

                // The camera writes its output through the app's FileProvider
                Uri photoURI = FileProvider.getUriForFile(this.cordova.getContext(),
                        this.cordova.getActivity().getPackageName() + ".provider",
                        photoFile);
                // The camera writes through a FileProvider content Uri whose authority is the
                // package name plus ".provider"; that provider must be configured for the photo
                // directory, or getUriForFile throws.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // The captured image is picked up in onActivityResult
            }
            else
            {
                // Null tells createChooser to leave the photo option out.
                takePictureIntent = null;
            }
        }
        return takePictureIntent;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile appends random digits and ".jpg" to this prefix, so two captures in the
        // same second still get separate files.
        String uniqueImageName =  "img_"+timeStamp+"_";
        // If external storage is unavailable this can be null, and createTempFile then falls back
        // to the default temporary directory.
        File storageDir = this.cordova.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(uniqueImageName, ".jpg", storageDir);
    }

}
