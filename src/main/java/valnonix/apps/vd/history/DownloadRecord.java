package valnonix.apps.vd.history;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.vd.storage.cache.FilterCache;

public class DownloadRecord {
    /**
     * An id of -1 marks a record with no stored id.
     */
    private long id = -1;
    private String url;
    private String name;
    private String path;
    private long createdAt;
    private long ttl;

    public DownloadRecord(String remotePath, String localPath) {
        this(-1L, remotePath, "", localPath);
    }

    public DownloadRecord(long recordId, String remotePath, String name, String localPath) {
        // Default time to live: four days, in seconds
        this(recordId, remotePath, name, localPath, 0, 345600L);
    }

    /**
     * createdAt and ttl are in seconds. With the default createdAt of 0 the record already counts
     * as expired until touchCreatedAt is called.
     */
    public DownloadRecord(long recordId, String remotePath, String name, String localPath, long createdAt, long ttl) {
        this.id = recordId;
        this.url = remotePath;
        this.name = name;
        this.path = localPath;
        this.createdAt = createdAt;
        this.ttl = ttl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void touchCreatedAt() {
        this.createdAt = currentTimeSeconds();
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getTtl() {
        return ttl;
    }

    public boolean hasName() {
        return name != null && !name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public boolean isExpired() {
        // Expiry is inclusive. For example, a record created at 1000 with a ttl of 345600 is
        // expired from 346600 on.
        return (createdAt + ttl) <= currentTimeSeconds();
    }

    /**
     * Both this lookup and getCacheKey use a new FilterCache keyed by the remote URL.
     */
    public boolean existsOnDisk() {
        return new FilterCache().hasFilter(url);
    }

    public String getCacheKey() {
        return new FilterCache().loadFilter(url);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        DownloadRecord item = (DownloadRecord) object;
        // Identity is the id alone, so all records still holding -1 are equal to one another.
        return ObjectUtils.equal(id, item.id);
    }

    @Override
    public int hashCode() {
        // Truncating the long id keeps hashCode consistent with equals.
        return (int) id;
    }
}
