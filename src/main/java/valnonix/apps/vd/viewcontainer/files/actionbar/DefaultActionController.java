package valnonix.apps.vd.viewcontainer.files.actionbar;

import android.support.v7.app.ActionBar;

import valnonix.apps.libcommon.toolbar.ToolbarController;

/**
 * Stands in while the storage list is still being read: the action bar shows the plain title.
 */
public class DefaultActionController implements ActionController {

    private ActionBar actionBar;
    private ToolbarController toolbar;

    public DefaultActionController(ActionBar actionBar, ToolbarController toolbar) {
        this.actionBar = actionBar;
        this.toolbar = toolbar;
    }

    @Override
    public void enable() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Leaves the title shown; there is nothing of its own to remove.
     */
    @Override
    public void disable() { }

    /**
     * No roots are known yet, so there is nothing to follow.
     */
    @Override
    public void navigateTo(String path) { }
}
