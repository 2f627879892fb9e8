/*
 * Passes charger plug and unplug broadcasts to DownloadController as a power-connected flag.
 */
package valnonix.apps.vd.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.dm.DownloadController;

public class PowerConnectDisconnectReceiver extends BroadcastReceiver{
   	private static final String logTag = PowerConnectDisconnectReceiver.class.getSimpleName();

    public void onReceive(Context ctx, Intent intent) {
        try {
            // An intent without an action returns early, and actions other than the two power ones
            // fall through and change nothing.
            if (intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                DownloadController controller = new DownloadController();
                controller.setPowerConnected(true);
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                DownloadController controller = new DownloadController();
                controller.setPowerConnected(false);
            }
        } catch (Exception e) {
            // Exceptions are logged without the stack trace and not rethrown, so a failure loses
            // only this update.
            Logger.error(logTag, "Exception while handling power intent");
        }
    }
}
