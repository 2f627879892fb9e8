/*
 * Forwards every connectivity broadcast to DownloadController, logging any exception instead of
 * letting it escape onReceive.
 */
package valnonix.apps.vd.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.dm.DownloadController;

public class ConnectivityChangeReceiver extends BroadcastReceiver{
   	private static final String logTag = ConnectivityChangeReceiver.class.getSimpleName();

    public ConnectivityChangeReceiver() {
        super();
    }

    /**
     * The intent is not inspected; every delivery triggers the same call.
     */
    public void onReceive(Context ctx, Intent intent) {
        try {
            new DownloadController().onConnectivityChanged();
        } catch (Exception e) {
            Logger.error(logTag, "Exception while handling connectivity intent");
        }
    }
}
