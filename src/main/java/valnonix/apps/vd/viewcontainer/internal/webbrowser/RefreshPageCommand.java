package valnonix.apps.vd.viewcontainer.internal.webbrowser;

import android.content.Intent;

/**
 * The broadcast that makes the open tabs of a host reload (sent by PageRefreshSender.sendRefresh).
 */
public class RefreshPageCommand {
    public static final String ACTION = "webBrowserRefreshPageCommand";
    public static final String EXTRA_HOST_NAME = "webBrowserRefreshPageCommandHostNameParam";

    /**
     * This checks for the host extra, not the action, so any intent carrying the host name counts
     * as a command.
     */
    public static boolean hasCommand(Intent intent) {
        return intent.hasExtra(EXTRA_HOST_NAME);
    }

    /**
     * Returns the host name, or null when the extra is missing.
     */
    public static String fromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_HOST_NAME);
    }
}
