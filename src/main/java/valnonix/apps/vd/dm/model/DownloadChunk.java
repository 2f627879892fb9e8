/*
 * Holds one ranged chunk's identity and progress. Only position and the downloaded size can change
 * after construction; every other value is fixed by the constructor.
 */
package valnonix.apps.vd.dm.model;

/**
 * One ranged part of a plain download, kept in the chunk store so a paused download resumes at
 * position.
 */
public class DownloadChunk {
    private long downloadId;
    private long index;
    private long startPosition;
    private long position;
    private long size;
    private long resumePosition;
    private long downloadedSize;

    /**
     * All seven arguments are long and follow the field order, so the compiler cannot catch two
     * swapped values at a call.
     */
    public DownloadChunk(long downloadId, long index, long startPosition, long position, long size,
                         long resumePosition, long downloadedSize) {
        this.downloadId = downloadId;
        this.index = index;
        this.startPosition = startPosition;
        this.position = position;
        this.size = size;
        this.resumePosition = resumePosition;
        this.downloadedSize = downloadedSize;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public long getIndex() {
        return index;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getSize() {
        return size;
    }

    public long getResumePosition() {
        return resumePosition;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * Set separately from position; nothing here keeps the two values in step.
     */
    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }
}
