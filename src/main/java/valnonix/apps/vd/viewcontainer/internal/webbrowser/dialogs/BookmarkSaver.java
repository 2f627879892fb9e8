/*
 * Adds or removes the bookmark for a url in the app database. It can start from the tab manager's
 * current tab, a given tab, or a raw title, url and thumbnail, and each of these entry points
 * passes down to toggleBookmark, which does the lookup and the write.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.graphics.Bitmap;

import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.database.table.BookmarkTable;
import valnonix.apps.vd.history.Bookmark;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.WebBrowserView;

public class BookmarkSaver {

    public static void toggleCurrentTabBookmark(TabManager tabs) {
        toggleTabBookmark(tabs.getCurrentTab());
    }

    public static void toggleTabBookmark(WebBrowserView entry) {
        toggleBookmark(entry.getTitle(), entry.getUrl(), entry.getThumbnail());
    }

    public static void toggleBookmark(String title, String url, Bitmap thumbnail) {
        // An empty title is replaced by the host that UrlUtil extracts from the url; a null title
        // throws here instead of falling back.
        if (title.length() <= 0) {
            title = UrlUtil.getHost(url);
        }

        // Toggles the bookmark: an existing one for this url is removed, otherwise a new one is added
        BookmarkTable table = AppDatabase.getBookmarks();
        Bookmark info = table.getBookmark(url);
        if (info != null) {
            table.removeBookmark(info);
        } else {
            table.addBookmark(new Bookmark(title, url, thumbnail));
        }
    }
}
