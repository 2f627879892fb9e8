package valnonix.apps.vd.viewcontainer.internal;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.math.BigInteger;

import valnonix.apps.libcommon.storage.StorageSize;
import valnonix.apps.vd.R;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.helper.FileSizeFormatter;

/**
 * The storage line of the download screen: free and total space where the downloads go,
 * refreshed with the list. Hidden while that storage cannot be read.
 */
public class StorageSpaceLine {
    private Activity activity;
    private TextView storageText;

    public StorageSpaceLine(Activity activity, View root) {
        this.activity = activity;
        this.storageText = root.findViewById(R.id.downloadStorageText);
    }

    /**
     * Reads the current download root on every call, so a changed download folder shows on the
     * next refresh.
     */
    public void refresh() {
        String path = AppSettings.getDownloadDirectoryRoot();
        BigInteger available = StorageSize.getAvailableBytes(path);
        BigInteger total = StorageSize.getTotalBytes(path);

        // If either size is unknown, the whole line is hidden instead of showing a partial figure.
        // A later refresh that gets both sizes makes it visible again.
        if (available == null || total == null) {
            storageText.setVisibility(View.GONE);
            return;
        }

        storageText.setText(activity.getString(R.string.downloadStorageFreeMsg,
                FileSizeFormatter.formatSizeWithUnit(available.longValue()),
                FileSizeFormatter.formatSizeWithUnit(total.longValue())));
        storageText.setVisibility(View.VISIBLE);
    }
}
