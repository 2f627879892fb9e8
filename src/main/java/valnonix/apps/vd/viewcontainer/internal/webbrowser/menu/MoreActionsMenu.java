/*
 * Builds the browser's extra-actions popup from the toolbar. It lists its items as id and drawable
 * pairs, with -1 where no drawable is given. Each time the popup is shown, the bookmark icon is
 * set from whether the current tab's URL is in the bookmark database, and the desktop-mode
 * checkbox is set from the settings. Clicks on those two items update the same views again through
 * their own listeners.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.menu;

import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import valnonix.apps.vd.R;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.config.ToolbarPopupMenu;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.BookmarkPanel;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

public class MoreActionsMenu extends ToolbarPopupMenu {
    private BookmarkPanel bookmarkPanel;
    private TabManager tabManager;

    public MoreActionsMenu(TabManager tabManager, BookmarkPanel bookmarkPanel, Toolbar toolbar, MenuItemHandler handler) {
        super(toolbar, handler);
        this.tabManager = tabManager;
        this.bookmarkPanel = bookmarkPanel;

        // Only these two items get listeners here, because their look depends on state that a
        // click can change.
        setItemListener(R.id.addRemoveBookmark, new BookmarkClickListener());
        setItemListener(R.id.desktopMode, new DesktopModeClickListener());
    }

    @Override
    protected int[][] getItemIds() {
        return new int[][] {
                { R.id.forward, -1 },
                { R.id.refresh, -1 },
                { R.id.home, -1 },
                { R.id.addRemoveBookmark, -1 },
                { R.id.addTab, R.drawable.ic_menu_popup_browser_tab_add },
                { R.id.addIncognitoTab, R.drawable.ic_menu_popup_browser_tab_incognito },
                { R.id.bookmarks, R.drawable.ic_menu_popup_bookmarks },
                { R.id.search, R.drawable.ic_menu_popup_search },
                { R.id.adBlock, R.drawable.ic_menu_popup_adblock },
                { R.id.desktopMode, R.drawable.ic_menu_popup_desktop },
                { R.id.clearData, R.drawable.ic_menu_popup_delete }
        };
    }

    @Override
    protected void onPopupShown(View contentView) {
        updateBookmarkIcon((ViewGroup) contentView.findViewById(R.id.addRemoveBookmark));
        updateDesktopCheckbox((TextView) contentView.findViewById(R.id.desktopMode));
    }

    private void updateBookmarkIcon(ViewGroup bookmarkButton) {
        // The current tab's URL decides between the bookmarked and the not-bookmarked icon.
        int bookmarkIcon = AppDatabase.getBookmarks().hasBookmark(tabManager.getUrl()) ? R.drawable.ic_menu_popup_bookmarked :
                R.drawable.ic_menu_popup_not_bookmarked;
        getBookmarkIcon(bookmarkButton).setImageResource(bookmarkIcon);
    }

    private ImageView getBookmarkIcon(ViewGroup bookmarkButton) {
        // Relies on the icon being the first child of the bookmark item's layout.
        return (ImageView) bookmarkButton.getChildAt(0);
    }

    private void updateDesktopCheckbox(TextView desktopMode) {
        int desktopModeIcon = AppSettings.isDesktopUserAgent() ? R.drawable.ic_menu_popup_checkbox_checked : R.drawable.ic_menu_popup_checkbox;
        // Replace only the right-hand drawable, keep the others
        Drawable[] compoundDrawables = desktopMode.getCompoundDrawables();
        // Index 2 is the right-hand slot in the left, top, right, bottom order that
        // getCompoundDrawables returns.
        compoundDrawables[2] = AppCompatResources.getDrawable(desktopMode.getContext(), desktopModeIcon);
        desktopMode.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1],
                compoundDrawables[2], compoundDrawables[3]);
    }

    private class BookmarkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Refreshes the bookmark panel, then reads the bookmark state again for the icon.
            bookmarkPanel.refresh();
            updateBookmarkIcon((ViewGroup) view);
        }
    }

    private class DesktopModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reads the desktop user-agent setting again and redraws the checkbox to match.
            updateDesktopCheckbox((TextView) view);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.browser_vc_more_actions_menu;
    }
}
