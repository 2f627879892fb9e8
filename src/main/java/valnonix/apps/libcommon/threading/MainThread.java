/*
 * Reports whether the caller is running on the main looper's thread.
 */
package valnonix.apps.libcommon.threading;

import android.os.Looper;

public class MainThread {
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
