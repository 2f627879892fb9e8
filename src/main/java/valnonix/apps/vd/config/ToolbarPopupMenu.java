/*
 * Shows a popup menu anchored to a toolbar. The popup is built from a subclass's layout on the
 * first show and reused afterwards. Subclasses supply the layout and pairs of item view id and
 * icon resource. Each item gets one shared click listener, which reports the id to the
 * MenuItemHandler, runs any listener registered with setItemListener, then dismisses the popup.
 * Dismissal in turn fires onDismissed.
 */
package valnonix.apps.vd.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public abstract class ToolbarPopupMenu {
    private PopupWindow popupWindow;
    private Toolbar toolbar;
    private MenuItemHandler itemHandler;
    private MenuClickListener clickListener = new MenuClickListener();
    /**
     * Keyed by view id and read at click time, so a listener can be registered before or after the
     * popup is built.
     */
    private Map<Integer, View.OnClickListener> itemListeners = new HashMap<>();

    public ToolbarPopupMenu(Toolbar toolbar, MenuItemHandler handler) {
        this.itemHandler = handler;
        this.toolbar = toolbar;
    }

    public void show() {
        createPopupWindowIfNeeded();
        // Runs on every show, after the first-time build, so subclasses can refresh item state
        // before the popup appears.
        onPopupShown(popupWindow.getContentView());
        // showAsDropDown places the popup below the anchor. The negative height offset lifts it to
        // the toolbar's top edge, and the width offset pushes it toward the right edge.
        popupWindow.showAsDropDown(toolbar, toolbar.getMeasuredWidth(), -toolbar.getMeasuredHeight());
    }

    protected void setItemListener(int id, View.OnClickListener listener) {
        itemListeners.put(id, listener);
    }

    protected abstract int getLayoutResId();

    /**
     * Each entry is {viewId, iconResId}. An icon of -1 keeps the item's existing drawables.
     */
    protected abstract int[][] getItemIds();

    protected void onPopupShown(View popupWindow) {
        // OVERRIDE
    }

    public void onDismissed() {
        // OVERRIDE
    }

    private void createPopupWindowIfNeeded() {
        if (popupWindow != null) {
            return;
        }

        View layout = createInflater().inflate(getLayoutResId(), null);
        popupWindow = createPopupWindow(layout);
        bindItems(layout);
    }

    private void bindItems(View layout) {
        for (int[] idPair : getItemIds()) {
            bindItem(layout, idPair[0], idPair[1]);
        }
    }

    private void bindItem(View layout, int itemId, int iconId) {
        // Every listed view id must exist in the layout, because the lookup result is used without
        // a null check.
        View item = layout.findViewById(itemId);
        if (iconId != -1 && item instanceof TextView) {
            setItemIcon((TextView) item, iconId);
        }

        item.setOnClickListener(clickListener);
    }

    private void setItemIcon(TextView tv, @DrawableRes int iconResId) {
        Drawable[] drawables = tv.getCompoundDrawables();
        // Replaces only the left drawable and keeps top, right and bottom. AppCompatResources also
        // loads vector drawables on older platform versions.
        drawables[0] = AppCompatResources.getDrawable(tv.getContext(), iconResId);
        tv.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private PopupWindow createPopupWindow(View layout) {
        PopupWindow popupWindow = new PopupWindow(layout, WRAP_CONTENT, WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Focusable plus outside-touchable lets a tap outside close the popup. Older platform
        // versions deliver those outside touches only when a background drawable is set, so a
        // transparent one is used.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onDismissed();
            }
        });
        return popupWindow;
    }

    private LayoutInflater createInflater() {
        // Inflating with the toolbar's popup theme gives the menu the same styling as the
        // toolbar's popups.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(toolbar.getContext(), toolbar.getPopupTheme());
        return LayoutInflater.from(themeWrapper);
    }

    private class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The handler's boolean result is ignored, and the popup is dismissed whatever it
            // returns.
            itemHandler.onMenuItemSelected(v.getId());
            dispatchClick(v);
            popupWindow.dismiss();
        }

        private void dispatchClick(View v) {
            View.OnClickListener listener = itemListeners.get(v.getId());
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }

    public interface MenuItemHandler {
        boolean onMenuItemSelected(int id);
    }
}
