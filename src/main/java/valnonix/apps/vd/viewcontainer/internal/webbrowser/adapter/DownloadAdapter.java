/*
 * Builds the rows of the download sheet from the current tab's media, and starts a download when
 * an entry row is tapped. The constructor and reload both call loadItems, which reads the tab's
 * media and puts recommended entries ahead of the others. Position 0 is always the header, so each
 * entry position is one past its list index. onBindViewHolder fills each entry row and stores its
 * MediaEntry as the row view's tag. The click listener reads that tag back, hands the entry to a
 * DownloadStarter and then calls the dismiss callback.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.file.MimeTypes;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.helper.FileSizeFormatter;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.DownloadSheet;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.DownloadStarter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.MediaEntry;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

/**
 * List adapter for the download sheet: row 0 is a header naming the current tab, and every later
 * row is one MediaEntry taken from the tab's media.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.BaseDownloadViewHolder> {

    /**
     * View type codes returned by getItemViewType. Each holder also stores its code, so
     * onBindViewHolder can pick the holder class to cast to.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ENTRY = 1;

    private MasterActivity activity;
    private TabManager tabManager;
    private DownloadSheet.DismissCallback dismissCallback;
    /**
     * Snapshot of the tab's media in display order. It changes only when the constructor or reload
     * runs, not when the tab's media changes on its own.
     */
    private List<MediaEntry> items;


    public DownloadAdapter(MasterActivity activity, TabManager tabManager, DownloadSheet.DismissCallback dismissCallback) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.dismissCallback = dismissCallback;
        // tabManager must be assigned before this call, because loadItems reads from it.
        this.items = loadItems();
    }

    @Override
    public BaseDownloadViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ENTRY) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_vc_download_list_item, parent, false);
            return new DownloadItemViewHolder(itemView);
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_vc_download_list_header, parent, false);
            return new DownloadHeaderViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(BaseDownloadViewHolder baseHolder, int position) {
        // Branches on the type saved in the holder rather than on position. The two agree because
        // each holder was created for the type getItemViewType returned for that position.
        if (baseHolder.viewType == VIEW_TYPE_ENTRY) {
            MediaEntry item = getItem(position);
            DownloadItemViewHolder holder = (DownloadItemViewHolder) baseHolder;
            holder.item = item;
            holder.nameView.setText(item.getName());
            holder.infoView.setText(describeSize(item));
            holder.recommendedView.setText(recommendedLabel(item));
            holder.iconView.setImageResource(iconResource(item));
            // Holders are reused for other positions, and each has one click listener made when it
            // was created. The tag lets that listener find whichever entry the holder shows now.
            holder.itemView.setTag(item);
        } else {
            DownloadHeaderViewHolder holder = (DownloadHeaderViewHolder) baseHolder;
            holder.headerView.setText(headerText());
        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the header row, so an empty media list still shows a single row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ENTRY;
    }

    private MediaEntry getItem(int position) {
        // Position 0 is the header, so the list index is one less: position 1 maps to index 0.
        // Passing position 0 here would ask for index -1.
        return items.get(position - 1);
    }

    /**
     * Rebuilds the list from the tab's media and redraws every row, including the header.
     */
    public void reload() {
        items = loadItems();
        // A full refresh also redraws the header, whose title and host are read again when it is
        // bound.
        notifyDataSetChanged();
    }

    /**
     * Recommended entries come first, then the ones marked not recommended, each group in list
     * order. An entry for which neither check is true is left out.
     */
    private List<MediaEntry> loadItems() {
        List<MediaEntry> allItems = tabManager.getMedia();
        // Sized to the full media list so that adding both groups never grows the list.
        List<MediaEntry> sortedItems = new ArrayList<>(allItems.size());
        for (MediaEntry item : allItems) {
            if (item.isRecommended()) {
                sortedItems.add(item);
            }
        }
        for (MediaEntry item : allItems) {
            if (item.isNotRecommended()) {
                sortedItems.add(item);
            }
        }
        return sortedItems;
    }

    private String headerText() {
        String tabTitle = tabManager.getTitle();
        String tabHost = UrlUtil.getHost(tabManager.getUrl());
        // With an empty tab title only the host is shown; otherwise the header reads
        // "title - host".
        return tabTitle.isEmpty() ? tabHost : tabTitle + " - " + tabHost;
    }

    private String describeSize(MediaEntry item) {
        // The playlist check comes first, so a playlist shows its own label whether or not its
        // size is known. Only other entries reach the size checks.
        if (item.isPlaylist()) {
            return activity.getString(R.string.browserViewContainerDownloadsM3U8File);
        } else if (item.hasNoSize()) {
            return activity.getString(R.string.browserViewContainerDownloadsUnknownSize);
        } else {
            final String prettySize = FileSizeFormatter.formatSizeWithUnit(item.getSize());
            final String prefix = activity.getString(R.string.browserViewContainerDownloadsSize);
            // Joins the localized prefix and the formatted size with a single space between them.
            return String.format("%s %s", prefix, prettySize);
        }
    }

    private String recommendedLabel(MediaEntry item) {
        // Rows that are not recommended get an empty string, so a reused row doesn't keep the
        // label from the entry it showed before.
        return item.isRecommended() ? activity.getString(R.string.browserViewContainerDownloadsRecommended) : "";
    }

    private int iconResource(MediaEntry item) {
        // A URL with no extension gets the text icon without a file type lookup, as do types that
        // are not audio, image or video.
        String extension = UrlFileUtils.getExtension(item.getUrl());
        if (extension.isEmpty()) {
            return R.drawable.ic_filetype_text_with_bg;
        } else {
            switch (MimeTypes.getFileType(extension)) {
                case AUDIO:
                    return R.drawable.ic_filetype_audio_with_bg;
                case IMAGE:
                    return R.drawable.ic_filetype_image_with_bg;
                case VIDEO:
                    return R.drawable.ic_filetype_video_with_bg;
                default:
                    return R.drawable.ic_filetype_text_with_bg;
            }
        }
    }

    protected abstract class BaseDownloadViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        /**
         * Set once by each subclass constructor to the type that subclass was inflated for.
         */
        public int viewType;

        public BaseDownloadViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            this.viewType = viewType;
        }
    }

    private class DownloadHeaderViewHolder extends BaseDownloadViewHolder {
        public TextView headerView;

        public DownloadHeaderViewHolder(View itemView) {
            super(itemView, VIEW_TYPE_HEADER);
            this.headerView = (TextView) itemView;
        }
    }

    private class DownloadItemViewHolder extends BaseDownloadViewHolder {
        public TextView nameView;
        public TextView infoView;
        public TextView recommendedView;
        public ImageView iconView;
        public MediaEntry item;

        public DownloadItemViewHolder(View itemView) {
            super(itemView, VIEW_TYPE_ENTRY);
            // Set once when the holder is made. The listener reads the entry from the view tag at
            // click time rather than capturing one entry.
            this.itemView.setOnClickListener(new DownloadClickListener());
            this.nameView = itemView.findViewById(R.id.downloadName);
            this.infoView = itemView.findViewById(R.id.downloadInfo);
            this.recommendedView = itemView.findViewById(R.id.downloadRecommended);
            this.iconView = itemView.findViewById(R.id.downloadTypeIcon);
        }
    }


    private class DownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MediaEntry item = (MediaEntry) view.getTag();
            DownloadStarter starter = new DownloadStarter(activity);
            starter.start(item);
            // Called after start returns, so the sheet closes once the download has been handed
            // off.
            dismissCallback.onDismiss();
        }
    }

}
