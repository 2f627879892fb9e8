package valnonix.apps.vd.viewcontainer.internal.webbrowser.emptyview;

import android.view.View;

/**
 * Makes the placeholder shown while the current tab has loaded no URL, and its scaled copy for the
 * tab switcher. Either may be null: then there is no placeholder.
 */
public interface EmptyViewFactory {
    View createView();

    /**
     * The same placeholder sized for the tab switcher; a null result here also means none.
     */
    View createView(int width, int height, float scale);
}
