package valnonix.apps.vd.config;

import android.view.ViewGroup;

/**
 * Layout params for the views the browser adds in code.
 */
public class ViewLayouts {
    /** A tab's WebView fills the browser's content frame. */
    public static final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /** A tab-switcher item keeps the size its layout gives it. */
    public static final ViewGroup.LayoutParams TAB_LAYOUT_PARAMS = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
}
