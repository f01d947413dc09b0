/*
 * Moves a page's fullscreen video into the video layout and hides the page, then undoes this when
 * the video ends. onShowCustomView stores the view and its callback. onHideCustomView needs both
 * to restore the page and tell the WebView the video is gone. The optional listener hears true,
 * then false.
 */
package nl.mirenor.cordova.inappbrowser;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's fullscreen video in the video layout, over the page, and tells when it toggles.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    /**
     * Made INVISIBLE under the video so it keeps its size, then VISIBLE again afterwards.
     */
    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        // MATCH_PARENT makes the video fill the whole video layout.
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        activityNonVideoView.setVisibility(View.INVISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // If no video is shown, or on a second hide after videoView was cleared, nothing happens
        // and the listener is not called.
        if (videoView == null) {
            return;
        }
        activityVideoView.removeView(videoView);
        activityVideoView.setVisibility(View.GONE);
        activityNonVideoView.setVisibility(View.VISIBLE);
        videoView = null;
        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
        }
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }
}
