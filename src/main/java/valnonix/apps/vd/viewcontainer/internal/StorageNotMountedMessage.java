package valnonix.apps.vd.viewcontainer.internal;

import android.view.View;

import valnonix.apps.libcommon.storage.StorageInfo;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;

/**
 * The first banner of the file and download screens: external storage is not mounted writable,
 * unless the user chose not to see that again.
 */
public class StorageNotMountedMessage {

    private StorageNotMountedMessage() {
    }

    /**
     * The opt-out is checked first, so the storage is not queried once the user has cancelled the
     * message.
     */
    public static boolean isNeeded() {
        return !AppSettings.isStorageNotMountedMsgCancelled()
                && !new StorageInfo(MyApplication.getInstance()).isExternalWritable();
    }

    public static void show(final MessageContainer container) {
        container.showMessageWithAction(R.string.storageNotMountedMsg, R.id.cancelButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the opt-out before dismissing, so the next isNeeded call already
                        // sees it.
                        AppSettings.cancelStorageNotMountedMsg();
                        container.dismissMessage();
                    }
                });
    }
}
