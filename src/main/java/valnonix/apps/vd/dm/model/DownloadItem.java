/*
 * Carries one row of the downloads table, with status checks that compare the stored status and
 * error code. The error codes link to DownloadController's waiting constants, and a total of 0 or
 * less means the size is unknown.
 */
package valnonix.apps.vd.dm.model;

import valnonix.apps.vd.dm.DownloadController;

/**
 * One download as kept in the downloads table. Status values: 1 queued, 2 running, 4 paused,
 * 8 successful, 16 failed; a failed download with code 2004, 2005 or 2006 waits for the network,
 * the battery or the storage.
 */
public class DownloadItem {
    private long id;
    private String name;
    private String url;
    private String filePath;
    private int status;
    private int errorCode;
    private long totalBytes;
    private long size;
    private long downloadedBytes;
    private boolean streamDownload;

    /**
     * A new download: queued, nothing received, total size unknown (-1).
     */
    public DownloadItem(long id, String name, String url, String filePath, boolean streamDownload) {
        this(id, name, url, filePath, 1, 0, -1L, 0L, 0L, streamDownload);
    }

    /**
     * Full form for rows read back from the table; the arguments follow the field order.
     */
    public DownloadItem(long id, String name, String url, String filePath, int status, int errorCode,
                        long totalBytes, long size, long downloadedBytes, boolean streamDownload) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.filePath = filePath;
        this.status = status;
        this.errorCode = errorCode;
        this.totalBytes = totalBytes;
        this.size = size;
        this.downloadedBytes = downloadedBytes;
        this.streamDownload = streamDownload;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The url has no setter, so it stays as constructed.
     */
    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * The remote length stored for the file, which a resumed download compares with the server's.
     */
    public long getSize() {
        return size;
    }

    /**
     * Kept apart from totalBytes; nothing here ties the two values together.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public boolean isStreamDownload() {
        return streamDownload;
    }

    /**
     * Each status check tests for equality, so at most one of them is true for a given status, and
     * status 8 matches none of them.
     */
    public boolean isQueued() {
        return status == 1;
    }

    public boolean isDownloading() {
        return status == 2;
    }

    public boolean isPaused() {
        return status == 4;
    }

    public boolean isFailed() {
        return status == 16;
    }

    /**
     * Both the default -1 and 0 count as unknown.
     */
    public boolean isSizeUnknown() {
        return totalBytes <= 0;
    }

    /**
     * Needs the failed status as well, so a queued or running item that still holds 2004 from an
     * earlier failure is not waiting.
     */
    public boolean isWaitingForNetwork() {
        return isFailed() && errorCode == DownloadController.WAITING_FOR_NETWORK;
    }

    public boolean isWaitingForBattery() {
        return isFailed() && errorCode == DownloadController.WAITING_FOR_BATTERY;
    }

    public boolean isWaitingForStorage() {
        return isFailed() && errorCode == DownloadController.WAITING_FOR_STORAGE;
    }

    /**
     * Checks the error code alone, not the status; 2011 is the code SinglePartDownloader reports
     * when a stream brings no bytes.
     */
    public boolean isRemoteFileEmpty() {
        return errorCode == 2011;
    }
}
