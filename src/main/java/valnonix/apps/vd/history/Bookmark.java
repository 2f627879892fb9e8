/*
 * Holds one saved bookmark: its id, title, URL, an icon storage key and a thumbnail bitmap. New
 * bookmarks take the caller's bitmap, and stored ones load theirs from IconStorage by key. Both
 * constructors fall back to an icon generated from title and URL when no bitmap is found. Equality
 * and hashing use only the id.
 */
package valnonix.apps.vd.history;

import android.graphics.Bitmap;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.vd.cache.IconStorage;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.IconGenerator;

public class Bookmark {
    /**
     * -1 marks a bookmark with no id yet; the first constructor always starts there.
     */
    private long id = -1;
    private String title;
    private String url;
    private String key;
    private Bitmap bitmap;

    public Bookmark(String title, String url, Bitmap bitmap) {
        // The storage key is derived from the URL hash
        this(-1L, title, url, Integer.toString(url.hashCode()),
                fallbackThumbnail(bitmap, title, url));
    }

    public Bookmark(long id, String title, String url, String key) {
        // Loads the saved thumbnail for this key, so each construction through this path reads
        // IconStorage.
        this(id, title, url, key, loadThumbnail(key, title, url));
    }

    private Bookmark(long id, String title, String url, String key, Bitmap bitmap) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.key = key;
        this.bitmap = bitmap;
    }

    public Bookmark copy() {
        // The copy shares the same Bitmap object rather than duplicating it.
        return new Bookmark(id, title, url, key, bitmap);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        Bookmark item = (Bookmark) object;
        // Two bookmarks that both still have id -1 compare equal, whatever their titles and URLs.
        return ObjectUtils.equal(id, item.id);
    }

    @Override
    public int hashCode() {
        // Casting keeps only the low 32 bits of the id, which stays consistent with equals.
        return (int) id;
    }

    private static Bitmap loadThumbnail(String key, String title, String url) {
        IconStorage storage = new IconStorage();
        Bitmap bitmap = storage.load(key);
        return fallbackThumbnail(bitmap, title, url);
    }

    private static Bitmap fallbackThumbnail(Bitmap bitmap, String title, String url) {
        return bitmap == null ? loadFavicon(title, url) : bitmap;
    }

    private static Bitmap loadFavicon(String title, String url) {
        return IconGenerator.createBookmarkIcon(title, url);
    }
}
