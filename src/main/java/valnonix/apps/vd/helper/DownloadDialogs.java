/*
 * Starts a download for a URL either through the add-download dialog or directly through a new
 * DownloadController, depending on the show-dialog setting.
 */
package valnonix.apps.vd.helper;

import android.app.Activity;

import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.dialogs.AddDownloadDialog;
import valnonix.apps.vd.dm.DownloadController;

public class DownloadDialogs {
    public static void showDownloadDialog(Activity activity, String url) {
        if (AppSettings.isShowDownloadDialog()) {
            // The file name is resolved from the URL only for the dialog; the direct path hands
            // the controller just the URL.
            String name = UrlFileUtils.resolveFileName(url);
            AddDownloadDialog.createDialogWithUrlAndName(activity, name, url).show();
        } else {
            new DownloadController().addDownload(url);
        }
    }

    public static void showDownloadDialogWithName(Activity activity, String name, String url) {
        // A null or empty name is replaced by one resolved from the URL before either path uses
        // it.
        if (name == null || name.isEmpty()) {
            name = UrlFileUtils.resolveFileName(url);
        }
        if (AppSettings.isShowDownloadDialog()) {
            AddDownloadDialog.createDialogWithUrlAndName(activity, name, url).show();
        } else {
            new DownloadController().addDownload(name, url);
        }
    }
}
