/*
 * Process-wide static holder for the Application and its default SharedPreferences. init keeps
 * only the first Application it receives and ignores later calls. Until it runs, getPreferences
 * returns null and the resource getters have no application to read from.
 */
package valnonix.apps.libcommon.lifecycle;

import android.app.Application;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

public class AppContext {

    private static SharedPreferences preferences;

    private static Application application;

    public static void init(Application application) {
        if (AppContext.application != null) return;

        AppContext.application = application;
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static String getString(int id) {
        return application.getString(id);
    }

    public static boolean getBoolean(int id) {
        return application.getResources().getBoolean(id);
    }

}
