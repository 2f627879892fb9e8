/*
 * Tells whether an activity can still be used: a null or finishing activity counts as gone, and
 * destroyed state is checked only from API 17 on, where isDestroyed exists.
 */
package valnonix.apps.libcommon.activity;

import android.app.Activity;
import android.os.Build;

public class ActivityUtils {
	public static boolean isAlive(Activity activity) {
		return !isFinishedOrDestroyed(activity);
	}

	public static boolean isFinishedOrDestroyed(Activity activity) {
		return activity == null ||
			   activity.isFinishing() ||
			   Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
	}
}
