/*
 * Initializes the library from an Application: it sets the logging tag prefix first, then records
 * the application context and registers lifecycle tracking.
 */
package valnonix.apps.libcommon;

import android.app.Application;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.libcommon.lifecycle.LifecycleTracker;
import valnonix.apps.libcommon.logging.Logger;

public class LibCommon {
	public static void init(Application app, String loggingTagPrefix) {
		Logger.setTagPrefix(loggingTagPrefix);
		AppContext.init(app);
		LifecycleTracker.register(app);
	}
}
