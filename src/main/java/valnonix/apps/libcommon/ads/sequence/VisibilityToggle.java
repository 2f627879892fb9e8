/*
 * Ties an ad manager's active state to a view group's visibility: activate shows a gone view and
 * then resumes, and deactivate hides a visible view and then pauses.
 */
package valnonix.apps.libcommon.ads.sequence;

import android.view.View;
import android.view.ViewGroup;

public abstract class VisibilityToggle extends BaseAdManager {
    private ViewGroup view;

    public VisibilityToggle(ViewGroup view) {
        this.view = view;
    }

    @Override
    public void activate() {
        // Checking the current state makes repeated calls do nothing, and a view left INVISIBLE is
        // changed by neither method.
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
            resume();
        }
    }

    @Override
    public void deactivate() {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            pause();
        }
    }

    protected ViewGroup getView() {
        return view;
    }
}
