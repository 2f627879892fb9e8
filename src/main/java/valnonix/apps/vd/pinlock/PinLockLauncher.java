package valnonix.apps.vd.pinlock;

import android.content.Context;

import valnonix.apps.libcommon.media.MediaScanner;
import valnonix.apps.libcommon.pinlock.DirectoryCoder;
import valnonix.apps.vd.application.AppConfig;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;

public class PinLockLauncher {

    /**
     * Both methods build a fresh DirectoryCoder over the download directory root. Locking encrypts
     * that directory and unlocking decrypts it.
     */
    public static void lockApp(Context context) {
        MediaScanner scanner = MyApplication.getInstance().getMediaScanner();
        new DirectoryCoder(context, scanner, AppConfig.PIN_LOCK_EXECUTOR, AppSettings.getDownloadDirectoryRoot()).encryptDirectory();
    }

    public static void unlockApp(Context context) {
        MediaScanner scanner = MyApplication.getInstance().getMediaScanner();
        new DirectoryCoder(context, scanner, AppConfig.PIN_LOCK_EXECUTOR, AppSettings.getDownloadDirectoryRoot()).decryptDirectory();
    }

}
