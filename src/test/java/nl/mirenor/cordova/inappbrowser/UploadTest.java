/*
 * Drives the in-app browser's file-input handling and its start-up permission request under
 * Robolectric, then feeds answers back through cordova. chooseFile calls the web chrome client's
 * onShowFileChooser with mocked params and checks the chooser intent that gets started. capture
 * takes the first extra intent offered in that chooser. Each test then answers through
 * onActivityResult or onRequestPermissionResult and checks what reaches the page callback or the
 * log.
 */
package nl.mirenor.cordova.inappbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.apache.cordova.LOG;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class UploadTest extends Host {

    /**
     * Order matters: assertArrayEquals compares index by index, and the grant results sent back
     * later line up with these entries by position.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};

    /** Lets the page's file input ask for acceptType; returns the chooser that cordova starts. */
    private Intent chooseFile(String acceptType, ValueCallback<Uri[]> callback) {
        MireNorBrowser browser = browser();
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        when(params.getAcceptTypes()).thenReturn(new String[] {acceptType});
        assertTrue(browser.inAppWebView.getWebChromeClient().onShowFileChooser(browser.inAppWebView, callback, params));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent getContent = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals(acceptType.isEmpty() ? "*/*" : acceptType, getContent.getType());
        return started.intent;
    }

    private Intent capture(Intent chooser) {
        // Reads only the first initial intent, and throws if the chooser offers none, so call it
        // only when a capture option is expected.
        return (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickedFileOrPhotoReachesThePage() {
        open("");
        ValueCallback<Uri[]> callback = mock(ValueCallback.class);
        // Before CAMERA is granted and a capture app is installed, the chooser carries no initial
        // intents, only the content picker.
        assertNull(chooseFile("image/*", callback).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri picked = Uri.parse("content://media/external/images/1");
        // A picked item arrives as the result's data Uri and is handed to the page as a
        // one-element array.
        cordova.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        verify(callback).onReceiveValue(new Uri[] {picked});

        // Granting CAMERA and installing an app that handles ACTION_IMAGE_CAPTURE makes a
        // photo-capture intent the chooser's first extra option.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        callback = mock(ValueCallback.class);
        Intent photo = capture(chooseFile("", callback));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through a provider content Uri, while the PhotoPath extra keeps a
        // file: path.
        assertTrue(output.toString(), output.toString().matches("content://nl\\.mirenor\\.cordova\\.inappbrowser\\.provider/pictures/img_.*\\.jpg"));
        // With RESULT_OK and no data, the page receives the PhotoPath Uri instead of a picked
        // file.
        cordova.onActivityResult(1, Activity.RESULT_OK, null);
        verify(callback).onReceiveValue(new Uri[] {Uri.parse(photo.getStringExtra("PhotoPath"))});
        assertTrue(photo.getStringExtra("PhotoPath").startsWith("file:/"));

        callback = mock(ValueCallback.class);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture(chooseFile("video/mp4", callback)).getAction());
        // A cancelled chooser still answers the callback, passing null so the page's input is
        // released.
        cordova.onActivityResult(1, Activity.RESULT_CANCELED, null);
        verify(callback).onReceiveValue(null);
    }

    @Test
    public void missingPermissionsAreAskedForAtStartAndAnswersLogged() throws Exception {
        // Lowers cordova's log threshold so the permission messages are recorded for ShadowLog.
        LOG.setLogLevel(LOG.VERBOSE);
        browser();
        // Creating the browser alone is enough to trigger the permission request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Grants pair by position: CAMERA granted, RECORD_AUDIO denied, MODIFY_AUDIO_SETTINGS
        // granted.
        cordova.onRequestPermissionResult(request.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        String log = ShadowLog.getLogsForTag("InAppBrowser").toString();
        assertTrue(log.contains("Permission granted for android.permission.CAMERA"));
        assertTrue(log.contains("No permission for android.permission.RECORD_AUDIO"));
    }

    @Test
    public void grantedPermissionsAreNotAskedFor() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        browser();
        // With all three permissions already held, no request is started.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
