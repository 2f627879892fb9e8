/*
 * Starts a download for one media entry. A playlist entry opens a selection dialog over the
 * playlist's media, and the picked item's URL goes to DownloadController. Any other entry opens
 * the standard download dialog for its URL.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.clients;

import android.app.Activity;
import android.app.Dialog;

import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.dialogs.AddDownloadDialog;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.helper.DownloadDialogs;
import valnonix.apps.vd.m3u8.MediaListParser.MediaItem;

public class DownloadStarter {
    private Activity activity;

    public DownloadStarter(Activity activity) {
        this.activity = activity;
    }

    public void start(final MediaEntry entry) {
        // isPlaylist and isRegular test the same field in opposite ways, so exactly one branch
        // runs for every entry.
        if (entry.isPlaylist()) {
            openMediaSelection(entry);
        } else if (entry.isRegular()) {
            openDownloadDialog(entry);
        }
    }

    private void openMediaSelection(final MediaEntry entry) {
        Dialog disambiguator = AddDownloadDialog.createMediaSelectionDialog(
                activity,
                entry.getPlaylist(),
                new AddDownloadDialog.SelectionCallback() {
                    @Override
                    public void onMediaSelected(MediaItem mediaItem) {
                        // A playlist item's URL may be relative, so it is resolved against the
                        // entry's own URL first.
                        new DownloadController()
                                .addDownload(UrlUtil.resolveIfRelative(entry.getUrl(), mediaItem.url));
                    }
                }
        );

        disambiguator.show();
    }

    private void openDownloadDialog(MediaEntry entry) {
        DownloadDialogs.showDownloadDialog(activity, entry.getUrl());
    }
}
