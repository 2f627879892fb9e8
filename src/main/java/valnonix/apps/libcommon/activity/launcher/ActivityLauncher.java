/*
 * Contract for starting an activity for a result and handing the result code and returned intent
 * to a callback.
 */
package valnonix.apps.libcommon.activity.launcher;

import android.content.Intent;

public interface ActivityLauncher {
	interface ResultCallback {
		void onResult(int result, Intent intent);
	}

	void launch(Intent intent, int requestCode, ResultCallback callback);
}
