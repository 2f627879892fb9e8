/*
 * Manages a toolbar and an overlay frame found under one root view. The overlay replaces the
 * toolbar while shown and holds one content view at a time. Custom views added to the toolbar are
 * tracked so they can be removed together.
 */
package valnonix.apps.libcommon.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.ResourceIds;

public class ToolbarController {

    private Toolbar toolbar;
    private FrameLayout overlay;
    private List<View> customViews = new ArrayList<>();
    /**
     * overlayContent is the view currently in the overlay, or null after clearOverlayContent.
     */
    private View root, overlayContent;

    public ToolbarController(View rootView) {
        this.root = rootView;
        toolbar = rootView.findViewById(ResourceIds.Ids.toolbar);
        overlay = rootView.findViewById(ResourceIds.Ids.toolbarOverlay);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
    }

    public boolean isInOverlay(View view) {
        // True only while the overlay is showing and the view is a direct child of it.
        return overlay.getVisibility() == View.VISIBLE && overlay.indexOfChild(view) != -1;
    }

    public void hideOverlay() {
        overlay.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * @param view View to add to the Toolbar
     * @param layoutParams LayoutParams to add for the given view
     */
    public void addCustomView(View view, Toolbar.LayoutParams layoutParams) {
        // A margin of 0 counts as unset and is replaced by the default dimension, so an explicit
        // zero margin cannot be kept. The caller's LayoutParams object is modified in place.
        if (layoutParams.leftMargin == 0) {
            layoutParams.leftMargin = (int) view.getResources().getDimension(ResourceIds.Dimens.toolbarCustomViewLeftMargin);
        }
        if (layoutParams.rightMargin == 0) {
            layoutParams.rightMargin = (int) view.getResources().getDimension(ResourceIds.Dimens.toolbarCustomViewRightMargin);
        }

        toolbar.addView(view, layoutParams);
        // Tracking lets clearCustomViews remove only views added here and leave the toolbar's own
        // children.
        customViews.add(view);
    }

    /**
     * @param view View to add
     * @param layoutParams LayoutParams to add for the given view
     */
    public void replaceCustomView(View view, Toolbar.LayoutParams layoutParams) {
        // Removing first keeps the view from being added twice; adding a view that already has a
        // parent throws IllegalStateException.
        removeCustomView(view);
        addCustomView(view, layoutParams);
    }

    /**
     * @param view View to remove
     */
    public void removeCustomView(View view) {
        toolbar.removeView(view);
        customViews.remove(view);
    }

    public void clearCustomViews() {
        for (View view : customViews) {
            toolbar.removeView(view);
        }
        customViews.clear();
    }

    public void setOverlayContent(View view) {
        // Setting the current content again keeps it in place instead of removing and re-adding
        // it.
        if (overlayContent == view) {
            return;
        }
        // Clearing first keeps the overlay at a single content view.
        clearOverlayContent();
        overlay.addView(view);
        overlayContent = view;
    }

    public void clearOverlayContent() {
        overlay.removeAllViews();
        overlayContent = null;
    }

    public Context getContext() {
        return toolbar.getContext();
    }
}
