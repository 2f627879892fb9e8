package valnonix.apps.vd.viewcontainer.files.actionbar;

/**
 * Used when there is only one storage, so there is nothing to choose in the action bar.
 */
public class NullActionController implements ActionController {

    /**
     * All no-ops, so the action bar is left as it is.
     */
    @Override
    public void enable() { }

    @Override
    public void disable() { }

    @Override
    public void navigateTo(String path) { }
}
