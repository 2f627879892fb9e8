/*
 * A static facade over the library's PinLockManager singleton, which shares this class's simple
 * name and so is written fully qualified. promptPinIfNeeded initializes and configures that
 * singleton once, unless PIN lock is disabled in settings. After that, the lock, refresh and open
 * methods act on its PinLockHandler, and most of them check isInitialized first and do nothing
 * before initialization.
 */
package valnonix.apps.vd.pinlock;

import android.app.Activity;

import valnonix.apps.libcommon.lifecycle.LifecycleTracker;
import valnonix.apps.libcommon.pinlock.PinLockHandler;
import valnonix.apps.libcommon.pinlock.settings.PinLockSettings;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.ExternalDownloadActivity;
import valnonix.apps.vd.activity.PinEnterActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.helper.AppNavigator;

public class PinLockManager {

    public static void promptPinIfNeeded() {
        // With PIN lock disabled, the singleton is not initialized here, so the guarded methods
        // below stay no-ops unless something else initializes it.
        if (PinLockSettings.isDisabled()) {
            return;
        }
        valnonix.apps.libcommon.pinlock.PinLockManager pinlockManager = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance();
        // Initialization runs once; later calls find the manager initialized and skip both steps.
        if (!pinlockManager.isInitialized()) {
            initPinLock(pinlockManager);
            // Runs after init, so the handler it configures is the one the initialized manager
            // returns.
            configurePinNotification(pinlockManager.getPinLock());
        }
    }

    /**
     * Public but does no configuration; a caller using it alone gets none of the logo, timeout or
     * ignored-activity settings.
     */
    public static void initPinLock(valnonix.apps.libcommon.pinlock.PinLockManager pinlockManager) {
        LifecycleTracker eventBus = MyApplication.getInstance().getEventBus();
        pinlockManager.init(MyApplication.getInstance(), PinEnterActivity.class, eventBus);
    }

    public static void resetPinSession() {
        // release is called whether or not the manager was initialized.
        valnonix.apps.libcommon.pinlock.PinLockManager.getInstance().release();
    }

    public static void lockPinSession() {
        valnonix.apps.libcommon.pinlock.PinLockManager pinlockManager = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance();
        if (pinlockManager.isInitialized()) {
            pinlockManager.getPinLock().reset();
        }
    }

    public static boolean isPinSessionActive() {
        valnonix.apps.libcommon.pinlock.PinLockManager pinlockManager = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance();
        return pinlockManager.isInitialized() && pinlockManager.getPinLock().isPinSet();
    }

    public static void refreshPinSession() {
        valnonix.apps.libcommon.pinlock.PinLockManager pinlockManager = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance();
        if (pinlockManager.isInitialized()) {
            // Re-reads the timeout from settings, so a changed setting takes effect without
            // reinitializing.
            pinlockManager.getPinLock().setLockTimeout(PinLockSettings.getTimeout());
        }
    }

    public static void requestNewPinIfUnset(Activity context, int requestCode) {
        valnonix.apps.libcommon.pinlock.PinLockManager pinlockManager = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance();
        // Opens the pin screen only when the manager is initialized and the handler reports no PIN
        // is set.
        if (pinlockManager.isInitialized() && !pinlockManager.getPinLock().isPinSet()) {
            AppNavigator.openNewPinScreenForResult(context, requestCode);
        }
    }

    public static void openChangePin(Activity context) {
        // Unlike the other open methods, this one opens its screen without checking
        // initialization.
        AppNavigator.openChangePinScreen(context);
    }

    public static void openNewPin(Activity context) {
        valnonix.apps.libcommon.pinlock.PinLockManager pinlockManager = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance();
        if (pinlockManager.isInitialized()) {
            AppNavigator.openNewPinScreen(context);
        }
    }

    public static void openUnlockForResult(Activity context, int requestCode) {
        valnonix.apps.libcommon.pinlock.PinLockManager pinlockManager = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance();
        if (pinlockManager.isInitialized()) {
            AppNavigator.openUnlockScreenForResult(context, requestCode);
        }
    }

    private static void configurePinNotification(PinLockHandler pinLock) {
        pinLock.setLogoId(R.drawable.ic_launcher_vd);
        pinLock.setForgotEnabled(true);
        // The timeout is also set by refreshPinSession, which keeps it in step with later setting
        // changes.
        pinLock.setLockTimeout(PinLockSettings.getTimeout());
        pinLock.setIgnoredActivity(ExternalDownloadActivity.class);
    }

}
