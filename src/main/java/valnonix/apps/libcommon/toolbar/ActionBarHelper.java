/*
 * Sets an ActionBar's title visibility. Both calls also turn off the logo and turn on the up
 * indicator, whatever visibility is requested.
 */
package valnonix.apps.libcommon.toolbar;

import android.support.v7.app.ActionBar;

public class ActionBarHelper {

    public static void showTitle(ActionBar actionBar) {
        setTitleVisible(actionBar, true);
    }

    public static void hideTitle(ActionBar actionBar) {
        setTitleVisible(actionBar, false);
    }

    private static void setTitleVisible(ActionBar actionBar, boolean visible) {
        actionBar.setDisplayShowTitleEnabled(visible);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
