package valnonix.apps.vd.viewcontainer.files.actionbar;

/**
 * What the file screen puts into the action bar while it is shown.
 */
public interface ActionController {
    /**
     * enable puts the controls in; disable takes them out again.
     */
    void enable();

    void disable();

    /**
     * Follows a root the screen has loaded, without reporting it back as a selection.
     */
    void navigateTo(String path);
}
