/*
 * Shows the current tab's media list in a bottom sheet. The dialog, adapter and list are built on
 * the first show and reused after that. The adapter receives a callback that hides the sheet.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.clients;

import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import valnonix.apps.libcommon.recyclerview.DividerDecoration;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.DownloadAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

public class DownloadSheet {
    private MasterActivity activity;
    private TabManager tabManager;

    private BottomSheetDialog dialog;
    private DownloadAdapter adapter;

    public DownloadSheet(MasterActivity activity, TabManager tabManager) {
        this.activity = activity;
        this.tabManager = tabManager;
    }

    public void show() {
        createDialog();
        dialog.show();
    }

    public void refreshList() {
        // Before the first show there is no adapter, so refresh requests are ignored.
        if (isCreated()) {
            adapter.reload();
        }
    }

    private void createDialog() {
        // Runs on every show but builds only once.
        if (isCreated()) {
            return;
        }

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.browser_vc_downloads, null);

        adapter = new DownloadAdapter(activity, tabManager, new SheetDismissCallback());

        RecyclerView downloadList = dialogView.findViewById(R.id.downloadList);
        downloadList.setLayoutManager(new LinearLayoutManager(activity));
        downloadList.addItemDecoration(new DividerDecoration(activity, R.drawable.divider_browser_download_list));
        downloadList.setAdapter(adapter);

        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(dialogView);
    }

    private boolean isCreated() {
        return dialog != null;
    }

    private class SheetDismissCallback implements DismissCallback {
        @Override
        public void onDismiss() {
            // Hides rather than dismisses, keeping the same dialog for the next show.
            dialog.hide();
        }
    }

    public interface DismissCallback {
        void onDismiss();
    }
}
