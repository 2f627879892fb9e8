package valnonix.apps.vd.viewcontainer.internal.webbrowser.emptyview;

import android.view.View;

/**
 * Every new tab loads the start page, so the browser shows no placeholder and the tab switcher
 * always shows screenshots.
 */
public class NoEmptyViewFactory implements EmptyViewFactory {

    @Override
    public View createView() {
        // Null means no placeholder, so the browser never shows one with this factory.
        return null;
    }

    @Override
    public View createView(int width, int height, float scale) {
        // Also null, so the tab switcher falls back to screenshots.
        return null;
    }
}
