/*
 * Shows the bookmarks stored in AppDatabase as a RecyclerView list that works in one of three
 * modes. In NORMAL a row click opens the bookmark in the current tab and closes the right drawer.
 * In EDIT or REMOVE each row shows an action button that opens an edit dialog or deletes the
 * bookmark. A change of mode or a reload clears the id-to-holder map and rebinds every row, so
 * bindActionIcon paints the icon of the current mode. The map also lets updateItem change the icon
 * of a visible row without rebinding the list. BookmarkListener is told of mode changes, edits and
 * removals.
 */
package valnonix.apps.vd.viewcontainer.internal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.dialog.Dialogs.NoOpDialogCallbacks;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.history.Bookmark;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.BookmarkSaver;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.DialogFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

public class BookmarkAdapter extends RecyclerView.Adapter {

    private MasterActivity activity;
    private TabManager tabManager;
    private List<Bookmark> items;
    private BookmarkListener listener;
    /**
     * Maps a bookmark id to the holder that shows it now; bindHolder fills it and resetHolders
     * empties it, so it only covers rows bound since the last reload or mode change.
     */
    private Map<Long, BookmarkHolder> holders = new HashMap<>();
    private Mode mode = Mode.NORMAL;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((BookmarkHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public BookmarkAdapter(MasterActivity activity,
                           TabManager tabManager,
                           BookmarkListener listener) {
        this.activity = activity;
        this.items = loadBookmarks();
        this.tabManager = tabManager;
        this.listener = listener;
    }

    public BookmarkHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.browser_vc_bookmarks_list_item, parent, false);
        return new BookmarkHolder(root);
    }

    public void bindHolder(BookmarkHolder holder, int position) {
        Bookmark item = getItem(position);

        holder.item = item;
        holder.icon.setImageBitmap(item.getBitmap());
        holder.title.setText(item.getTitle());
        bindActionIcon(holder);

        // The click listeners are created once per holder, so they read the bookmark from the view
        // tag to act on whatever row the holder shows at click time.
        holder.root.setTag(item);
        holder.actionButton.setTag(item);

        // A recycled holder leaves the entry of the bookmark it showed before.
        holders.values().remove(holder);
        holders.put(item.getId(), holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private Bookmark getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns true only when EDIT or REMOVE was left; in NORMAL it returns false and the listener
     * is not called.
     */
    public boolean exitMode() {
        if (mode != Mode.NORMAL) {
            setMode(Mode.NORMAL);
            return true;
        }
        return false;
    }

    // Bookmarks the current tab, or removes its bookmark when it has one, then reloads the list.
    public void toggleCurrentTabBookmark() {
        BookmarkSaver.toggleCurrentTabBookmark(tabManager);
        reloadItems();
    }

    public void toggleEdit() {
        // From NORMAL or REMOVE this goes to EDIT; from EDIT it goes back to NORMAL.
        setMode(mode != Mode.EDIT ? Mode.EDIT : Mode.NORMAL);
    }

    public void toggleRemove() {
        setMode(mode != Mode.REMOVE ? Mode.REMOVE : Mode.NORMAL);
    }

    public void reloadItems() {
        items = loadBookmarks();
        resetHolders();
    }

    /**
     * Rows that are not bound are skipped; holder.item is the same object as the entry in items,
     * so setting its bitmap also keeps the new icon when the row is rebound later.
     */
    public void updateItem(Bookmark item) {
        if (holders.containsKey(item.getId())) {
            BookmarkHolder holder = holders.get(item.getId());
            holder.item.setBitmap(item.getBitmap());
            holder.icon.setImageBitmap(item.getBitmap());
        }
    }

    private List<Bookmark> loadBookmarks() {
        return AppDatabase.getBookmarks().getAll();
    }

    private void bindActionIcon(BookmarkHolder holder) {
        switch(mode) {
            case EDIT:
                holder.showActionIcon(R.drawable.ic_menu_edit);
                break;
            case REMOVE:
                holder.showActionIcon(R.drawable.ic_menu_delete);
                break;
            case NORMAL:
                holder.hideActionIcon();
                break;
        }
    }

    /**
     * Does nothing when the mode is unchanged, so the listener only hears real changes, and it
     * hears them before the rows are rebound with the new action icon.
     */
    private void setMode(Mode newMode) {
        if (mode != newMode) {
            mode = newMode;
            listener.onModeChanged(newMode);
            resetHolders();
        }
    }

    /**
     * The map is cleared before the rebind because its old entries can point at holders that are
     * about to show other bookmarks.
     */
    private void resetHolders() {
        holders.clear();
        notifyDataSetChanged();
    }

    protected class BookmarkHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public Bookmark item;
        public ImageView icon;
        public TextView title;
        public ViewGroup actionButton;

        public BookmarkHolder(ViewGroup root) {
            super(root);

            this.root = root;
            root.setOnClickListener(new ItemClickListener());

            this.icon = root.findViewById(R.id.bookmarkIcon);
            this.title = root.findViewById(R.id.bookmarkText);
            this.actionButton = root.findViewById(R.id.bookmarkActionButton);
            this.actionButton.setOnClickListener(new ActionClickListener());
        }

        /**
         * Expects the action button's first child to be the ImageView that takes the icon.
         */
        public void showActionIcon(int icon) {
            actionButton.setVisibility(View.VISIBLE);
            ((ImageView) actionButton.getChildAt(0)).setImageResource(icon);
        }

        public void hideActionIcon() {
            actionButton.setVisibility(View.GONE);
            ((ImageView) actionButton.getChildAt(0)).setImageDrawable(null);
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // In EDIT and REMOVE a click on the row body does nothing; only the action button
            // responds.
            switch(mode) {
                case NORMAL:
                    openBookmark((Bookmark) view.getTag());
                    return;
            }
        }

        private void openBookmark(Bookmark item) {
            tabManager.loadUrl(item.getUrl());
            activity.closeRightDrawer();
        }
    }

    private class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Bookmark item = (Bookmark) view.getTag();
            switch(mode) {
                case EDIT:
                    editBookmark(item);
                    return;
                case REMOVE:
                    removeBookmark(item);
                    return;
            }
        }

        private void editBookmark(final Bookmark item) {
            // The copy keeps the bookmark's values from before the dialog changes item, so the
            // listener gets the old copy and the edited item as a pair.
            final Bookmark copy = item.copy();
            NoOpDialogCallbacks callbacks = new NoOpDialogCallbacks() {
                @Override
                public void onShow() {
                    // Runs from the dialog's onShow callback; it reloads the list from the
                    // database and then reports the edit.
                    reloadItems();
                    listener.onItemEdited(copy, item);
                }
            };

            DialogFactory.createBookmarkEditDialog(activity, item, callbacks).show();
        }

        private void removeBookmark(Bookmark item) {
            // Deletes first, then tells the listener, then reloads so the removed row leaves the
            // list.
            AppDatabase.getBookmarks().removeBookmark(item);
            listener.onItemRemoved(item);
            reloadItems();
        }
    }


    public interface BookmarkListener {
        void onItemEdited(Bookmark oldItem, Bookmark newItem);
        void onItemRemoved(Bookmark item);
        void onModeChanged(Mode mode);
    }

    public enum Mode {
        NORMAL,
        EDIT,
        REMOVE
    }
}
