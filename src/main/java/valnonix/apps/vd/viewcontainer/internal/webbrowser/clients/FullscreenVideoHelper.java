/*
 * Swaps the page content for a fullscreen video view handed over by WebChromeClient, and back
 * again. showVideo hides the toolbar and content and places the view in the video container.
 * hideVideo undoes each step and tells the callback the custom view is gone. A non-null videoView
 * marks the showing state.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.clients;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;

public class FullscreenVideoHelper {
    private View videoView;
    private WebChromeClient.CustomViewCallback viewCallback;
    private RelativeLayout contentView;
    private FrameLayout videoContainer;
    private ToolbarController toolbarController;

    public FullscreenVideoHelper(View rootView, ToolbarController toolbarController) {
        this.contentView = rootView.findViewById(R.id.contentView);
        this.videoContainer = rootView.findViewById(R.id.videoPlayerView);
        this.toolbarController = toolbarController;
    }

    public void showVideo(View view, WebChromeClient.CustomViewCallback callback) {
        toolbarController.hide();

        viewCallback = callback;
        videoView = view;

        videoContainer.addView(videoView);
        videoContainer.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        videoContainer.bringToFront();
    }

    public void hideVideo() {
        // Returns early when nothing is shown, so calls after the first do nothing.
        if (!isShowing()) {
            return;
        }

        videoView.setVisibility(View.GONE);
        videoContainer.removeView(videoView);
        videoView = null;
        videoContainer.setVisibility(View.GONE);
        // Called after the view is detached and videoView cleared, so isShowing is already false
        // by this point.
        viewCallback.onCustomViewHidden();
        contentView.setVisibility(View.VISIBLE);
        contentView.bringToFront();

        toolbarController.show();
    }

    public boolean isShowing() {
        return videoView != null;
    }
}
