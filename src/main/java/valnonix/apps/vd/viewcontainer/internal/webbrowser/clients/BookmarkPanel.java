/*
 * Manages the bookmark list that appears in the right drawer. The panel view, adapter and buttons
 * are built lazily, and isCreated (panelView non-null) guards each method that touches them. open
 * builds the view, installs it and opens the drawer. close unlocks the drawer and, if nothing is
 * built yet, attaches DrawerCallback. That callback builds and installs the panel on the first
 * slide of the right drawer, then removes itself. Adapter callbacks, URL changes, favicon arrivals
 * and button clicks all lead back to re-reading the bookmark table and re-tinting the add/remove
 * and mode buttons.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.clients;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import valnonix.apps.libcommon.recyclerview.DividerDecoration;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.database.table.BookmarkTable;
import valnonix.apps.vd.history.Bookmark;
import valnonix.apps.vd.viewcontainer.internal.adapter.BookmarkAdapter;
import valnonix.apps.vd.viewcontainer.internal.adapter.BookmarkAdapter.BookmarkListener;
import valnonix.apps.vd.viewcontainer.internal.adapter.BookmarkAdapter.Mode;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.BitmapComparator;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

public class BookmarkPanel implements BookmarkListener {
    private MasterActivity activity;
    private TabManager tabManager;
    private RecyclerView listView;
    private View emptyView;
    private View panelView;
    private BookmarkAdapter adapter;
    private ViewGroup editButton;
    private ViewGroup addRemoveButton;
    private ViewGroup removeModeButton;
    /**
     * Created once per panel, so registerDrawerListener and unregisterDrawerListener add and
     * remove the same instance.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerCallback();

    public BookmarkPanel(MasterActivity activity, TabManager tabManager) {
        this.activity = activity;
        this.tabManager = tabManager;
    }

    public void open() {
        // Builds and installs the panel view before the drawer is asked to open, so the drawer
        // opens showing this panel.
        openPanel();
        activity.openRightDrawer();
    }

    public void onUrlChanged(final String url) {
        // Before the view exists there is no button to update; openPanel sets the icon from the
        // tab URL when the panel is first shown.
        if (isCreated()) {
            setBookmarkIcon(url);
        }
    }

    public void refresh() {
        if (isCreated()) {
            adapter.reloadItems();
            updateBookmarkIcon();
        }
    }

    /**
     * Runs whether or not the panel exists. The stored icon is updated in the database, and the
     * visible row only once the view is built. Nothing happens when the URL has no bookmark or
     * when BitmapComparator keeps the stored bitmap.
     */
    public void onIconReceived(String origUrl, Bitmap favicon) {
        BookmarkTable bookmarks = AppDatabase.getBookmarks();
        Bookmark bookmark = bookmarks.getBookmark(origUrl);

        if (bookmark != null) {
            if (BitmapComparator.needsReplacement(bookmark.getBitmap(), favicon)) {
                bookmarks.updateIcon(bookmark, favicon);

                if (isCreated()) {
                    adapter.updateItem(bookmark);
                }
            }
        }
    }

    public void close() {
        // Leaves any built view in place; it only unlocks the drawer and arms the lazy build done
        // by DrawerCallback.
        activity.unlockRightDrawer();
        registerDrawerListener();
    }

    /**
     * Back is consumed in order: first to leave an adapter mode, then to close an open drawer.
     * Returning false lets the caller handle it, which also happens when the panel was never
     * built.
     */
    public boolean handleBack() {
        if (!isCreated()) {
            return false;
        } else if (adapter.exitMode()) {
            return true;
        } else if (activity.isRightDrawerOpen()) {
            activity.closeRightDrawer();
            return true;
        }

        return false;
    }

    @Override
    public void onItemRemoved(Bookmark item) {
        // Removing or editing a bookmark can change whether the current tab's URL is bookmarked,
        // so the add/remove icon is evaluated again.
        updateBookmarkIcon();
    }

    @Override
    public void onItemEdited(Bookmark oldItem, Bookmark newItem) {
        updateBookmarkIcon();
    }

    @Override
    public void onModeChanged(Mode mode) {
        updateEditModes(mode);
    }

    private void createView() {
        // A second call returns here, so the adapter, observer and click listeners are attached
        // only once.
        if (isCreated()) {
            return;
        }

        // Inflated without a parent because openPanel hands the view to the activity's drawer.
        panelView = LayoutInflater.from(activity).inflate(R.layout.browser_vc_bookmarks, null);
        emptyView = panelView.findViewById(R.id.browserBookmarkListEmptyView);

        adapter = new BookmarkAdapter(activity, tabManager, this);
        // Keeps the list and empty-placeholder visibility in step whenever the adapter reports a
        // full data change.
        adapter.registerAdapterDataObserver(new ItemChangeObserver());

        listView = panelView.findViewById(R.id.browserBookmarkList);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.addItemDecoration(new DividerDecoration(activity, R.drawable.divider_browser_bookmark_list));
        listView.setAdapter(adapter);

        editButton = panelView.findViewById(R.id.browserBookmarkEditModeButton);
        editButton.setOnClickListener(new EditModeListener());

        addRemoveButton = panelView.findViewById(R.id.browserBookmarkAddRemoveButton);
        addRemoveButton.setOnClickListener(new AddRemoveListener());

        removeModeButton = panelView.findViewById(R.id.browserBookmarkRemoveModeButton);
        removeModeButton.setOnClickListener(new RemoveModeListener());

        activity.unlockRightDrawer();
    }

    private boolean isCreated() {
        return panelView != null;
    }

    private void openPanel() {
        createView();
        updateEmptyState();
        updateBookmarkIcon();

        activity.clearRightDrawer();
        activity.setRightDrawerView(panelView);
    }

    private void onAddRemoveAction() {
        // Toggles the current tab's bookmark through the adapter, then re-reads the table so the
        // icon follows the new state.
        adapter.toggleCurrentTabBookmark();
        updateBookmarkIcon();
    }

    private void updateEmptyState() {
        // Exactly one of the list and the placeholder is visible: a count of 0 shows the
        // placeholder, and any positive count shows the list.
        listView.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private void updateBookmarkIcon() {
        setBookmarkIcon(tabManager.getUrl());
    }

    private void setBookmarkIcon(String url) {
        // The icon shows whether this URL is in the bookmark table. For example, a bookmarked URL
        // gets the bookmarked drawable with the accent tint.
        boolean isBookmark = AppDatabase.getBookmarks().hasBookmark(url);

        // Expects the button's first child to be its ImageView; tintButton relies on the same
        // layout.
        ImageView addRemoveIcon = (ImageView) addRemoveButton.getChildAt(0);

        addRemoveIcon.setImageResource(isBookmark
                ? R.drawable.ic_menu_bookmarked
                : R.drawable.ic_menu_not_bookmarked);
        tintButton(addRemoveButton, isBookmark);
    }

    private void updateEditModes(Mode mode) {
        // At most one mode button gets the accent tint, since mode can equal only one of EDIT and
        // REMOVE. Any other mode leaves both with the inactive tint.
        tintButton(editButton, mode == Mode.EDIT);
        tintButton(removeModeButton, mode == Mode.REMOVE);
    }

    private void tintButton(ViewGroup button, boolean isActive) {
        int tintColor = isActive
                ? R.color.accentColor
                : R.color.popupIconColorTint;
        int color = ContextCompat.getColor(activity, tintColor);

        ImageViewCompat.setImageTintList((ImageView) button.getChildAt(0), ColorStateList.valueOf(color));
    }

    private void registerDrawerListener() {
        // Arms the listener only while the view is unbuilt, because after that the panel has
        // already been installed.
        if (!isCreated()) {
            activity.addDrawerListener(drawerListener);
        }
    }

    private void unregisterDrawerListener() {
        activity.removeDrawerListener(drawerListener);
    }

    public class AddRemoveListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onAddRemoveAction();
        }
    }

    public class EditModeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            adapter.toggleEdit();
        }
    }

    public class RemoveModeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            adapter.toggleRemove();
        }
    }

    private class ItemChangeObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            updateEmptyState();
        }
    }

    private class DrawerCallback implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            // Reacts only to the right drawer. The isCreated check means the build happens once,
            // even though slide events arrive repeatedly during a drag.
            if (activity.isRightDrawerView(drawerView)
                    && !isCreated()) {
                openPanel();
                // Detached after the first build, so later slides do no work here.
                unregisterDrawerListener();
            }
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }
}
