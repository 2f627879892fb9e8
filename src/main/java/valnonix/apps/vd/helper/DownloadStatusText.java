/*
 * Turns a DownloadItem into the short texts and the color resource the download list shows. The
 * status strings are read from the application instance once, when the class loads, so
 * MyApplication must exist before first use. Progress prefers segment counts from the database
 * over byte counts. Status text checks the stream-download case first, then the numeric status,
 * then the waiting or failure reasons.
 */
package valnonix.apps.vd.helper;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.database.table.SegmentProgressTable;
import valnonix.apps.vd.dm.model.DownloadItem;

public class DownloadStatusText {
    private static final String runningText = getString(R.string.downloadRunning);
    private static final String pendingText = getString(R.string.downloadPending);
    private static final String failedText = getString(R.string.downloadFailed);
    private static final String pausedText = getString(R.string.downloadPaused);
    private static final String successfulText = getString(R.string.downloadSuccessful);

    /**
     * Checks three cases in order. A download with a segment progress row shows a file count built
     * from the first two values. A known size shows a percentage of downloaded over total bytes.
     * Otherwise only the downloaded byte count is shown.
     */
    public static String getProgressText(DownloadItem download) {
        SegmentProgressTable segmentProgress = AppDatabase.getSegmentProgress();
        if (segmentProgress.contains(download.getId())) {
            long[] status = segmentProgress.getProgress(download.getId());
            return SizeFormatter.formatFileCount(status[0], status[1]);
        }

        if (!download.isSizeUnknown()) {
            return SizeFormatter.formatPercentProgress(download.getDownloadedBytes(), download.getTotalBytes());
        }

        return SizeFormatter.formatSizeShort(download.getDownloadedBytes());
    }

    public static String getSizeText(DownloadItem download) {
        String size = "";
        // Only stream downloads with a positive size get a size text; all others, including those
        // of size zero, return the empty string.
        if (download.isStreamDownload() && download.getSize() > 0) {
            size = SizeFormatter.formatSizeShort(download.getSize());
        }

        return size;
    }

    public static String getStatusText(DownloadItem download) {
        // A stream download with no bytes yet reads as pending while it is pending or running.
        if (download.isStreamDownload() && (download.getDownloadedBytes() == 0) && (download.isQueued() || download.isDownloading())) {
            return pendingText;
        }

        int downloadStatus = download.getStatus();
        switch (downloadStatus) {
            case 2:
                return runningText;
            case 1:
                return pendingText;
            case 4:
                return pausedText;
            case 8:
                return successfulText;
            default:
                // Any status other than 1, 2, 4 or 8, including 16, goes to the detailed reasons.
                return getDetailedStatusText(download);
        }
    }

    /**
     * Waiting reasons are checked before failure, so a download waiting for network shows the wait
     * message rather than the failed prefix. Only when none of them applies is the error code
     * turned into a message after the failed text.
     */
    private static String getDetailedStatusText(DownloadItem download) {
        if (download.isWaitingForNetwork()) {
            return DownloadErrorMessages.getWaitingForConnectionMessage();
        } else if (download.isWaitingForBattery()) {
            return DownloadErrorMessages.getBatteryLowMessage();
        } else if (download.isWaitingForStorage()) {
            return DownloadErrorMessages.getNoStorageAccessMessage();
        } else {
            return String.format("%s - %s", failedText,
                    DownloadErrorMessages.getErrorMessage(download.getErrorCode()));
        }
    }

    public static int getStatusColor(DownloadItem download) {
        switch (download.getStatus()) {
            case 2:
                return R.color.downloadRunningColor;
            case 16:
                return R.color.downloadErrorColor;
            case 4:
                return R.color.downloadPausedColor;
            case 8:
                return R.color.downloadFinishedColor;
            case 1:
                return R.color.downloadPausedColor;
            default:
                return R.color.downloadDefaultColor;
        }
    }

    private static String getString(int resourceId) {
        return MyApplication.getInstance().getString(resourceId);
    }
}
