package valnonix.apps.vd.pinlock;

import android.content.Context;

import valnonix.apps.libcommon.media.MediaScanner;
import valnonix.apps.libcommon.pinlock.DirectoryHider;
import valnonix.apps.vd.application.AppConfig;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;

public class PinLockLauncher {

    /**
     * Both methods build a fresh DirectoryHider over the download directory root. Locking hides
     * the files of that directory and unlocking unhides them.
     */
    public static void lockApp(Context context) {
        MediaScanner scanner = MyApplication.getInstance().getMediaScanner();
        new DirectoryHider(context, scanner, AppConfig.PIN_LOCK_EXECUTOR, AppSettings.getDownloadDirectoryRoot()).hideDirectory();
    }

    public static void unlockApp(Context context) {
        MediaScanner scanner = MyApplication.getInstance().getMediaScanner();
        new DirectoryHider(context, scanner, AppConfig.PIN_LOCK_EXECUTOR, AppSettings.getDownloadDirectoryRoot()).unhideDirectory();
    }

}
