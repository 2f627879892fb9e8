/*
 * Supplies the User-Agent string for HTTP requests. When the default is turned off in app settings
 * it returns the custom value from settings; otherwise it returns a fixed string, chosen once by
 * API level and device type and kept in a static field for the life of the process.
 */
package valnonix.apps.vd.device;

import android.os.Build;

import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;

public class UserAgents {

    private static String cachedUserAgent;

    public static String getUserAgent() {
        // The custom value is read from settings on every call and never cached, so a settings
        // change takes effect at once.
        if (!AppSettings.isDefaultUserAgent()) {
            return AppSettings.getUserAgent();
        }

        initUserAgent();

        return cachedUserAgent;
    }

    private static void initUserAgent() {
        if (cachedUserAgent != null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DeviceInfo info = new DeviceInfo(MyApplication.getInstance());
            if (info.isTablet()) {
                cachedUserAgent = "Mozilla/5.0 (Linux; Android 4.4.2; KYY23 Build/106.0.2a00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Safari/537.36";
            } else {
                cachedUserAgent = "Mozilla/5.0 (Linux; Android 4.4.2; KYY23 Build/106.0.2a00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
            }
        } else {
            cachedUserAgent = "";
        }
    }
}
