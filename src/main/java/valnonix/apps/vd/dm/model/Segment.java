package valnonix.apps.vd.dm.model;

/**
 * One media segment of an HLS download, saved as its own file inside the download's directory.
 */
public class Segment {
    private long downloadId;
    private int index;
    private String url;
    /**
     * A file at this path means the segment is complete; the download itself is written to this
     * path plus ".part".
     */
    private String filePath;

    public Segment(long downloadId, int index, String url, String filePath) {
        this.downloadId = downloadId;
        this.index = index;
        this.url = url;
        this.filePath = filePath;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public int getIndex() {
        return index;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }
}
