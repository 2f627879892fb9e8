/*
 * Reads the battery state from the sticky battery-changed broadcast on every call, with nothing
 * cached. From it the class answers whether the device is charging and what the charge is in
 * percent, and compares that percent with the user's threshold from AppSettings. isUnpluggedAndLow
 * can read the broadcast twice, and skips the level read when the device is plugged. When no
 * status is available, fallback extras make every check report a charged, plugged device.
 */
package valnonix.apps.vd.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;

public class BatteryStatus {
    /**
     * Wireless charging only counts from API 17, where its constant exists; older devices accept
     * only AC and USB.
     */
    private final static List<Integer> pluggedTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
            Arrays.asList(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB,
                    BatteryManager.BATTERY_PLUGGED_WIRELESS) :
            Arrays.asList(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB);

    public static boolean isPlugged() {
        Bundle extras = getBatteryExtras();
        // The -1 default is not in pluggedTypes, so a missing plugged extra counts as unplugged.
        int plugged = extras.getInt(BatteryManager.EXTRA_PLUGGED, -1);
        return pluggedTypes.contains(plugged);
    }

    public static int getLevelPercent() {
        Bundle extras = getBatteryExtras();
        int level = extras.getInt(BatteryManager.EXTRA_LEVEL, 0);
        int scale = extras.getInt(BatteryManager.EXTRA_SCALE, 1);
        // Integer math truncates: level 199 on scale 200 gives 99, and the scale default of 1
        // keeps a missing scale from dividing by zero.
        return level * 100 / scale;
    }

    public static boolean isBelowThreshold() {
        // Strict comparison: a level equal to the threshold is not below it, so isAboveThreshold
        // is true then.
        return getLevelPercent() < AppSettings.getBatteryThreshold();
    }

    public static boolean isAboveThreshold() {
        return !isBelowThreshold();
    }

    public static boolean isUnpluggedAndLow() {
        return !isPlugged() && isBelowThreshold();
    }

    private static Bundle getBatteryExtras() {
        Context context = getAppContext();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and only returns the last sticky battery intent, or
        // null if there is none.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        Bundle extras = batteryStatus != null ? batteryStatus.getExtras() : null;
        return extras != null ? extras : getDefaultExtras();
    }

    // Assumes a full, plugged-in battery when the status can't be read
    private static Bundle getDefaultExtras() {
        Bundle extras = new Bundle();
        extras.putInt(BatteryManager.EXTRA_LEVEL, 100);
        extras.putInt(BatteryManager.EXTRA_SCALE, 100);
        extras.putInt(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        return extras;
    }

    private static Context getAppContext() {
        return MyApplication.getInstance();
    }

}
