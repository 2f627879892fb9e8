/*
 * Picks the user-facing text for a failed download. An empty remote file counts as a network
 * failure and is resolved from the current connection state; any other failure is mapped from the
 * download's error code.
 */
package valnonix.apps.vd.dm.error;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helper.ConnectionUtil;
import valnonix.apps.vd.helper.DownloadErrorMessages;

public class NetworkErrorMessages {
    /**
     * Resolved once when the class is initialized, so MyApplication must already exist by then.
     */
    private static final String connectionDownMessage
        = getString(R.string.notificationDownloadErrorConnectionDown);
    private static final String wifiDownMessage
        = getString(R.string.notificationDownloadErrorWifiDown);


    public static String getErrorMessage(DownloadItem download) {
        if (download.isRemoteFileEmpty()) {
            return getNetworkErrorMessage();
        } else {
            return DownloadErrorMessages.getErrorMessage(download.getErrorCode());
        }
    }

    private static String getNetworkErrorMessage() {
        if (!ConnectionUtil.isOnline()) {
            return connectionDownMessage;
        } else if (ConnectionUtil.isAnyNetworkAllowed() || ConnectionUtil.isWifiConnected()) {
            return DownloadErrorMessages.getConnectionLostMessage();
        } else {
            return wifiDownMessage;
        }
    }

    private static String getString(int id) {
        return MyApplication.getInstance().getString(id);
    }
}
