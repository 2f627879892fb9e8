package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

/**
 * Makes a tab's URL field; the tab is told through its callback when the field is submitted.
 */
public interface UrlEditFactoryCallback {

    interface UrlEditKeyCallback {
        void onSubmit();
    }

    /**
     * One field per call; keyCallback is the tab's hook for submission.
     */
    UrlEdit create(UrlEditKeyCallback keyCallback);
}
