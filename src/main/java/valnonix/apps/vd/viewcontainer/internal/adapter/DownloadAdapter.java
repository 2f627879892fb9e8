/*
 * Lists the downloads from AppDatabase in a RecyclerView, sorted by name. Each row shows the name,
 * a status text, a size text and a tinted progress bar. Its pause, resume, restart and cancel
 * buttons pass the row's download to a new DownloadController. reload re-reads and re-sorts the
 * list and rebinds every row. refreshProgress instead rewrites only the rows that are bound now,
 * found through the id-to-holder map, using a fresh copy of each download from the database.
 * Progress comes from segment counts when a segment entry exists and from byte counts otherwise.
 */
package valnonix.apps.vd.viewcontainer.internal.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.progress.ProgressMath;
import valnonix.apps.vd.R;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helper.DownloadStatusText;

public class DownloadAdapter extends RecyclerView.Adapter {

    private List<DownloadItem> downloads;
    /**
     * Maps a download id to the holder bound to it; refreshProgress walks this map, so it must
     * hold only holders that still show that download, hence the removal in bindHolder and the
     * clear in reload.
     */
    private Map<Long, DownloadHolder> holders = new HashMap<>(4);
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((DownloadHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public DownloadAdapter(Context context) {
        this.context = context;
        downloads = loadDownloads();
    }

    public DownloadHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.download_vc_list_item, parent, false);

        return new DownloadHolder(root);
    }

    public void bindHolder(DownloadHolder holder, int position) {
        DownloadItem download = getItem(position);

        holder.nameView.setText(download.getName());
        bindTexts(download, holder);

        // Every button reads its download from this tag when clicked, because its listener is
        // created once per holder and the holder is reused for other rows.
        holder.pauseButton.setTag(download);
        holder.resumeButton.setTag(download);
        holder.restartButton.setTag(download);
        holder.cancelButton.setTag(download);

        updateButtons(holder, download);
        // A recycled holder leaves the entry of the download it showed before.
        holders.values().remove(holder);
        holders.put(download.getId(), holder);
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    private DownloadItem getItem(int position) {
        return downloads.get(position);
    }

    private void bindTexts(DownloadItem download, DownloadHolder holder) {
        holder.statusView.setText(formatStatus(download));
        holder.speedView.setText(DownloadStatusText.getSizeText(download));
        updateButtons(holder, download);
        bindProgress(download, holder, DownloadStatusText.getStatusColor(download));
    }

    /**
     * color is a color resource id resolved through the context; SRC_IN paints that color over the
     * drawable's opaque pixels and keeps its shape.
     */
    private void tintProgress(ProgressBar progressBar, int color) {
        int rgb = ContextCompat.getColor(context, color);
        progressBar.getProgressDrawable()
                .setColorFilter(rgb, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Three cases: a download with a segment progress entry gets a determinate bar from its
     * segments; a download that is running with an unknown size and has no entry gets an
     * indeterminate bar; any other download gets a determinate bar from its bytes.
     */
    private void bindProgress(DownloadItem download, DownloadHolder holder, int statusColor) {
        boolean isActive = AppDatabase.getSegmentProgress().contains(download.getId());
        if (isActive) {
           setProgressValues(holder.progressBar, download);
        } else if (download.isDownloading() && download.isSizeUnknown()) {
            holder.progressBar.setIndeterminate(true);
        } else{
            setProgressValues(holder.progressBar, download);
        }
        tintProgress(holder.progressBar, statusColor);
    }

    private void setProgressValues(ProgressBar progressBar, DownloadItem download) {
        // The values come back as an array: index 0 holds the progress and index 1 holds the max.
        // A stream download with segment progress counts its segments, as its size is unknown.
        long[] segments = AppDatabase.getSegmentProgress().getProgress(download.getId());
        int[] progressAndTotal = segments != null ? ProgressMath.scaledRatio(segments[0], segments[1])
                : ProgressMath.scaledRatio(download.getDownloadedBytes(), download.getTotalBytes());
        // A recycled bar may still be indeterminate from the row it showed before, so that state
        // is cleared here.
        progressBar.setIndeterminate(false);
        // Max is set before progress because ProgressBar clamps progress to the current max: with
        // an old max of 100, setting progress 800 first would store 100.
        progressBar.setMax(progressAndTotal[1]);
        progressBar.setProgress(progressAndTotal[0]);
    }

    /**
     * Restart shows only for a failed download; pause shows while downloading or queued; resume
     * shows when paused or failed, so a failed download shows both restart and resume, and cancel
     * stays as the layout sets it.
     */
    private void updateButtons(DownloadHolder holder, DownloadItem download) {
        holder.restartButton.setVisibility(download.isFailed() ? View.VISIBLE : View.GONE);
        holder.pauseButton.setVisibility(download.isDownloading() || download.isQueued() ? View.VISIBLE : View.GONE);
        holder.resumeButton.setVisibility(download.isPaused() || download.isFailed() ? View.VISIBLE : View.GONE);
    }

    /**
     * The progress text is used only while downloading with at least one byte received; at zero
     * bytes the plain status text is shown instead.
     */
    private String formatStatus(DownloadItem download) {
        return (download.isDownloading() && download.getDownloadedBytes() != 0) ?
                DownloadStatusText.getProgressText(download) :
                DownloadStatusText.getStatusText(download);
    }

    public void reload() {
        downloads = loadDownloads();
        holders.clear();
        notifyDataSetChanged();
    }

    /**
     * Writes into the bound views directly without notifying the adapter; a holder whose id is no
     * longer in the database is skipped and keeps its last texts until reload.
     */
    public void refreshProgress() {
        for (Map.Entry<Long, DownloadHolder> entry : holders.entrySet()) {
            boolean isListed = AppDatabase.downloads().contains(entry.getKey());
            if (isListed) {
                bindTexts(AppDatabase.downloads().get(entry.getKey()), entry.getValue());
            }
        }
    }

    /**
     * Sorts the list returned by getAll in place before the adapter uses it.
     */
    private List<DownloadItem> loadDownloads() {
        List<DownloadItem> items  = AppDatabase.downloads().getAll();
        Collections.sort(items, new NameComparator());
        return items;
    }

    protected class DownloadHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView statusView;
        public TextView speedView;
        public ProgressBar progressBar;
        public ImageButton pauseButton;
        public ImageButton resumeButton;
        public ImageButton restartButton;
        public ImageButton cancelButton;

        public DownloadHolder(ViewGroup root) {
            super(root);
            nameView = root.findViewById(R.id.name);
            statusView = root.findViewById(R.id.status);
            speedView = root.findViewById(R.id.speed);
            progressBar = root.findViewById(R.id.progressBar);
            pauseButton = root.findViewById(R.id.pauseButton);
            pauseButton.setOnClickListener(new PauseClickListener());
            resumeButton = root.findViewById(R.id.resumeButton);
            resumeButton.setOnClickListener(new ResumeClickListener());
            restartButton = root.findViewById(R.id.restartButton);
            restartButton.setOnClickListener(new RestartClickListener());
            cancelButton = root.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new CancelClickListener());
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DownloadItem download = (DownloadItem) view.getTag();
            // A new DownloadController is created on each click; no controller state is kept
            // between clicks.
            new DownloadController().pause(download);
        }
    }

    private class ResumeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DownloadItem download = (DownloadItem) view.getTag();
            new DownloadController().resume(download);
        }
    }

    private class RestartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DownloadItem download = (DownloadItem) view.getTag();
            new DownloadController().restart(download);
        }
    }

    private class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DownloadItem download = (DownloadItem) view.getTag();
            new DownloadController().cancel(download);
        }
    }


    private static class NameComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return compareNames((DownloadItem) first, (DownloadItem) second);
        }

        public int compareNames(DownloadItem first, DownloadItem second) {
            // String.compareTo orders by UTF-16 code units, so the sort is case-sensitive:
            // "Zeta.mp4" comes before "alpha.mp4", because uppercase letters have lower codes.
            return first.getName().compareTo(second.getName());
        }
    }
}
