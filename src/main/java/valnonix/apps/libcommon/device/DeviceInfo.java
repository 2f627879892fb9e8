/*
 * Answers device questions from two Android sources: boolean flags read from app resources, and
 * total RAM from the activity manager's memory info. Each call queries its source again, as
 * nothing is cached.
 */
package valnonix.apps.libcommon.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;

import valnonix.apps.libcommon.ResourceIds;

public class DeviceInfo {

    private ActivityManager activityManager;
    private Resources resources;

    public DeviceInfo(Context context) {
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.resources = context.getResources();
    }

    /**
     * Each flag is read from a boolean resource, so its value follows whichever resource variant
     * the system picks for the current configuration.
     */
    public boolean isPhone() {
        return resources.getBoolean(ResourceIds.BooleanResources.isPhone);
    }

    public boolean isTablet() {
        return resources.getBoolean(ResourceIds.BooleanResources.isTablet);
    }

    public boolean isScreenAtLeast600dp() {
        return resources.getBoolean(ResourceIds.BooleanResources.isScreen600dp);
    }

    public boolean isScreenAtLeast720dp() {
        return resources.getBoolean(ResourceIds.BooleanResources.isScreen720dp);
    }

    /**
     * Fills a fresh MemoryInfo on every call; totalMem is reported in bytes.
     */
    public long getTotalMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        return info.totalMem;
    }

    public boolean isLowMemoryDevice() {
        // The limit is 1,073,741,824 bytes, so a device reporting exactly 1 GiB counts as low
        // memory and one reporting 2 GiB does not.
        return getTotalMemory() <= 1024L * 1024 * 1024;
    }

    /**
     * Devices with at most 1 GB of RAM count as low RAM devices.
     */
    public boolean isLowRamDevice() {
        return isLowMemoryDevice();
    }

}
