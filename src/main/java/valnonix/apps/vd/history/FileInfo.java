package valnonix.apps.vd.history;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.libcommon.uri.DomainUtil;
import valnonix.apps.libcommon.uri.UrlUtil;

public class FileInfo {
    private String name;
    private String url;
    private String extension;
    private int type;

    /**
     * The name defaults to the URL's host name.
     */
    public FileInfo(String url) {
        this(UrlUtil.getHost(url), url);
    }

    public FileInfo(String name, String url) {
        // The extension field holds the URL's base domain. Type is -1 when not given.
        this(name, url, DomainUtil.getBaseDomain(url), -1);
    }

    public FileInfo(String name, String url, int type) {
        this(name, url, DomainUtil.getBaseDomain(url), type);
    }

    private FileInfo(String name, String url, String extension, int type) {
        this.name = name;
        this.url = url;
        this.extension = extension;
        this.type = type;
    }

    public FileInfo copy() {
        return new FileInfo(name, url, extension, type);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    public int getOrderNumber() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        FileInfo item = (FileInfo) object;
        // Only url counts for equality and hashing, and name and type are ignored. hashCode needs
        // a non-null url.
        return ObjectUtils.equal(url, item.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

}
