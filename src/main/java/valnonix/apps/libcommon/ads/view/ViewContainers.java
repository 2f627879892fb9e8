/*
 * Helpers that put one ad view into a container or empty it.
 */
package valnonix.apps.libcommon.ads.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewContainers {

    public static void setContent(ViewGroup container, View view){
        // The rebuild is skipped when the view is already the first child, which avoids a needless
        // remove and re-add on repeated calls. The view must have no other parent here, which is
        // why BannerManager clears the old container first.
        if (container.getChildCount() == 0 || container.getChildAt(0) != view) {
            container.removeAllViews();
            container.addView(view);
        }
    }

    public static void clearContent(ViewGroup container){
        container.removeAllViews();
    }
}
