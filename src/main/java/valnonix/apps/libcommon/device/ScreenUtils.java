/*
 * Reads orientation from the system-wide Resources configuration, not an app context, and compares
 * it with the portrait constant.
 */
package valnonix.apps.libcommon.device;

import android.content.res.Configuration;
import android.content.res.Resources;

public class ScreenUtils {

    public static int getScreenOrientation() {
        return Resources.getSystem().getConfiguration().orientation;
    }

    public static boolean isPortrait() {
        return getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }

}
