/*
 * Describes one media URL found on a page. It holds a file name taken from the URL, an optional
 * master playlist, a byte size filled in after resolving, and a recommended flag. A null playlist
 * makes it regular, a non-null one a playlist entry; the four factories cover each combination
 * with the flag. Equality compares every field, while the hash uses only the URL. That stays
 * consistent because equal entries always share a URL.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.clients;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.media.MasterPlaylist;

public class MediaEntry {
    private String name;
    private String url;
    private boolean recommended;
    public MasterPlaylist playlist;
    private long size;

    private MediaEntry(String url, boolean recommended) {
        this(url, null, recommended);
    }

    private MediaEntry(String url, MasterPlaylist playlist, boolean recommended) {
        this.name = UrlFileUtils.resolveFileName(url);
        this.url = url;
        this.playlist = playlist;
        // 0 means unknown; hasNoSize treats any value at or below 0 the same way.
        this.size = 0L;
        this.recommended = recommended;
    }

    public static MediaEntry recommended(String url) {
        return new MediaEntry(url, true);
    }

    public static MediaEntry recommendedPlaylist(String url, MasterPlaylist playlist) {
        return new MediaEntry(url, playlist, true);
    }

    public static MediaEntry regular(String url) {
        return new MediaEntry(url, false);
    }

    public static MediaEntry playlistEntry(String url, MasterPlaylist playlist) {
        return new MediaEntry(url, playlist, false);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public MasterPlaylist getPlaylist() {
        return playlist;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean hasNoSize() {
        return size <= 0L;
    }

    public boolean isRegular() {
        return playlist == null;
    }

    public boolean isPlaylist() {
        return playlist != null;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public boolean isNotRecommended() {
        return !isRecommended();
    }

    public boolean matchesUrl(String url) {
        // The only identity DownloadQueue uses to find an entry; name, size and flags play no part
        // here.
        return ObjectUtils.equal(this.url, url);
    }

    @Override
    public String toString() {
        // Playlist entries print no size, since resolving records sizes only for regular entries.
        return isPlaylist()
                ? "name: " + name + ", url: " + url + ", isRecommended: " + recommended
                    + ", isM3U8"
                : "name: " + name + ", url: " + url + ", isRecommended: " + recommended
                    + ", size: " + size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaEntry that = (MediaEntry) o;

        // Size takes part in equality, so a resolved copy with a length differs from an unresolved
        // entry for the same URL and replaces it in DownloadQueue.
        return ObjectUtils.equal(name, that.name)
                && ObjectUtils.equal(url, that.url)
                && ObjectUtils.equal(playlist, that.playlist)
                && ObjectUtils.equal(Long.valueOf(size), Long.valueOf(that.size))
                && ObjectUtils.equal(Boolean.valueOf(recommended), Boolean.valueOf(that.recommended));
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashOf(url);
    }
}
