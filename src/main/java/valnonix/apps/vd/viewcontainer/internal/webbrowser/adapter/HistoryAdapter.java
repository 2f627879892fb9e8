/*
 * Shows saved bookmarks and browsing history as one searchable list, with an optional top row that
 * offers the typed query as a search. refresh loads both stores, drops repeated URLs and sorts the
 * rest into allItems. filter passes the query to SearchFilter, which works on copies of the lists
 * taken under the adapter's lock. It records where the query matched each title and URL, and hands
 * the matching items back to setVisibleItems. The search row shows only while a non-empty query is
 * stored, so headerCount shifts every item position by zero or one. Taps on rows report the URL or
 * the query to the HistoryListener.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valnonix.apps.vd.R;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.history.Bookmark;
import valnonix.apps.vd.history.HistoryEntry;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private static final int VIEW_TYPE_SEARCH_QUERY = 0;
    private static final int VIEW_TYPE_HISTORY_URL = 1;

    /**
     * Bookmarks sort before other entries; inside each group, entries are ordered by getBaseDomain.
     */
    private static Comparator<ListItem> SORT_ORDER = new Comparator<ListItem>() {
        // Example: a bookmark always sorts before a plain history entry, whatever their domains.
        // Two plain entries, or two bookmarks, are ordered by comparing their base domains.
        public int compare(ListItem first, ListItem second) {
            if (first.isBookmarked() && !second.isBookmarked()) {
                return -1;
            } else if (!first.isBookmarked() && second.isBookmarked()) {
                return 1;
            }
            return first.getEntry().getBaseDomain().compareTo(second.getEntry().getBaseDomain());
        }
    };

    private HistoryListener listener;
    private ForegroundColorSpan highlightSpan;
    private StyleSpan boldSpan;
    /**
     * Every loaded item, sorted; visibleItems holds the items the list shows. Both fields are
     * swapped and read under the adapter's lock, because Filter runs performFiltering off the UI
     * thread.
     */
    private List<ListItem> allItems = new ArrayList<>();
    private List<ListItem> visibleItems = new ArrayList<>();
    private SearchFilter filter = new SearchFilter();

    public HistoryAdapter(Context context, HistoryListener listener) {
        this.listener = listener;
        // This one pair of span objects is created here and reused for every highlighted row.
        this.highlightSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.accentColor));
        this.boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HISTORY_URL) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_vc_history_content_item, parent, false);
            return new HistoryItemViewHolder(itemView);
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_vc_history_search_item, parent, false);
            return new SearchViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder baseHolder, int position) {
        if (baseHolder.viewType == VIEW_TYPE_HISTORY_URL) {
            HistoryItemViewHolder holder = (HistoryItemViewHolder) baseHolder;
            ListItem item = getItem(position);
            bindTitle(holder.titleView, item);
            bindUrl(holder.urlView, item);
            bindIcon(holder.iconView, item);
            // The click listener reads this URL back from the tag, so it reports the entry the row
            // shows at the time of the tap.
            holder.itemView.setTag(item.getEntry().getUrl());
        } else {
            SearchViewHolder holder = (SearchViewHolder) baseHolder;
            // This branch runs only when headerCount is 1, so the stored query is non-null and
            // non-empty here.
            String searchQuery = filter.getQuery();
            holder.queryView.setText(searchQuery);
            holder.itemView.setTag(searchQuery);
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? VIEW_TYPE_SEARCH_QUERY : VIEW_TYPE_HISTORY_URL;
    }

    private ListItem getItem(int position) {
        // Example: with a query set, position 1 reads visibleItems index 0. With no query,
        // position 0 reads index 0.
        return visibleItems.get(position - headerCount());
    }

    private int headerCount() {
        return filter.hasQuery() ? 1 : 0;
    }

    private void bindTitle(TextView titleView, ListItem item) {
        applyHighlight(titleView, item.getTitleRange(), item.getEntry().getName());
    }

    private void bindUrl(TextView urlView, ListItem item) {
        applyHighlight(urlView, item.getUrlRange(), item.getEntry().getUrl());
    }

    private void bindIcon(ImageView iconView, ListItem item) {
        int icon = item.isBookmarked() ? R.drawable.ic_menu_bookmarked : R.drawable.ic_history_default_icon;
        iconView.setImageResource(icon);
    }


    private void applyHighlight(TextView view, Pair<Integer, Integer> range, String text) {
        // A null range means the last filter found no match in this text, or no query is active,
        // so plain text is set.
        if (range != null) {
            Spannable titleSpan = new SpannableString(text);
            // Start is inclusive and end exclusive, the same convention as the Matcher indexes
            // that findRange stores.
            titleSpan.setSpan(highlightSpan, range.first, range.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleSpan.setSpan(boldSpan, range.first, range.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(titleSpan);
        } else {
            view.setText(text);
        }
    }

    public void refresh() {
        synchronized (HistoryAdapter.this) {
            // Clearing the query hides the search row. It also means the next filter call can't
            // treat its text as a refinement of a query that was run against the old items.
            filter.reset();
            allItems = buildItems();
            // After this line both fields refer to one list, until a filter result replaces
            // visibleItems.
            visibleItems = allItems;
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (HistoryAdapter.this) {
            filter.reset();
            allItems.clear();
            visibleItems.clear();
        }
        notifyDataSetChanged();
    }

    public void filter(CharSequence query) {
        // Runs asynchronously through Filter: performFiltering runs off the UI thread, then
        // publishResults runs on it.
        filter.filter(query);
    }

    private void setVisibleItems(List<ListItem> items) {
        synchronized (HistoryAdapter.this) {
            // The field is replaced with a new list rather than edited, under the same lock that
            // copyItems uses.
            visibleItems = items;
        }
        notifyDataSetChanged();
    }

    private void copyItems(List<ListItem> allTo, List<ListItem> visibleTo) {
        synchronized (HistoryAdapter.this) {
            allTo.clear();
            // Copies into the caller's lists, so filtering can iterate them without holding the
            // lock.
            allTo.addAll(allItems);
            visibleTo.clear();
            visibleTo.addAll(visibleItems);
        }
    }

    private List<ListItem> buildItems() {
        // A HashSet drops entries with the same URL before sorting; bookmarks go in first, so a
        // bookmarked page is listed once, as a bookmark.
        Set<ListItem> items = new HashSet<>();
        for (Bookmark item : AppDatabase.getBookmarks().getAll()) {
            // Each bookmark is wrapped in a HistoryEntry built from its title and URL, so both
            // kinds share one row shape and one sort.
            items.add(new ListItem(new HistoryEntry(item.getTitle(), item.getUrl()), true));
        }
        for (HistoryEntry item : AppDatabase.getHistory().getAll()) {
            items.add(new ListItem(item, false));
        }
        List<ListItem> newList = new ArrayList<>(items);
        Collections.sort(newList, SORT_ORDER);
        return newList;
    }

    /**
     * onItemsAvailable and onItemsEmpty are called after each published filter result. The other
     * two methods are called when a row is tapped.
     */
    public interface HistoryListener {
        void onUrlClicked(String url);

        void onSearchSelected(String query);

        void onItemsAvailable();

        void onItemsEmpty();
    }

    protected class HistoryViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public int viewType;

        public HistoryViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            this.viewType = viewType;
        }
    }

    private class HistoryItemViewHolder extends HistoryViewHolder {
        public TextView titleView;
        public TextView urlView;
        public ImageView iconView;

        public HistoryItemViewHolder(View itemView) {
            super(itemView, VIEW_TYPE_HISTORY_URL);
            this.titleView = itemView.findViewById(R.id.title);
            this.urlView = itemView.findViewById(R.id.url);
            this.iconView = itemView.findViewById(R.id.icon);
            this.itemView.setOnClickListener(new UrlClickListener());
        }
    }

    private class SearchViewHolder extends HistoryViewHolder {
        public TextView queryView;

        public SearchViewHolder(View itemView) {
            super(itemView, VIEW_TYPE_SEARCH_QUERY);
            this.queryView = itemView.findViewById(R.id.searchQuery);
            this.itemView.setOnClickListener(new SearchClickListener());
        }
    }

    private class UrlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String url = (String) view.getTag();
            listener.onUrlClicked(url);
        }
    }

    private class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String query = (String) view.getTag();
            listener.onSearchSelected(query);
        }
    }

    private class SearchFilter extends Filter {

        /**
         * Lower-cased text of the last published query. It is null before any filter runs and
         * after reset.
         */
        private String queryText;

        public void reset() {
            clearQuery();
        }

        public boolean hasQuery() {
            return queryText != null && !queryText.isEmpty();
        }

        public String getQuery() {
            return queryText;
        }


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ListItem> allItems = new ArrayList<>();
            List<ListItem> visibleItems = new ArrayList<>();
            // Works on copies taken under the lock, so later changes to the adapter's lists don't
            // disturb this pass.
            copyItems(allItems, visibleItems);

            FilterResults results = new FilterResults();
            // An empty query shows every item with no highlights. The query itself is left to
            // publishResults, which sets it to the empty constraint on the UI thread.
            if (constraint == null || constraint.length() == 0) {
                clearHighlights(allItems);
                results.values = allItems;
                results.count = allItems.size();
                return results;
            } else {
                String query = constraint.toString().toLowerCase();
                // A new query that extends the last one is a refinement, e.g. "ab" then "abc". Any
                // text containing "abc" also contains "ab", so only the rows shown now need
                // checking.
                List<ListItem> filteredList = isRefinement(query) ? visibleItems : allItems;
                List<ListItem> newFilteredList = new ArrayList<>(filteredList.size());
                for (ListItem entry : filteredList) {
                    boolean matchedTitle = matchTitle(entry, query);
                    // Both matches are computed and neither is skipped, because each call also
                    // stores that field's highlight range on the item.
                    boolean matchedUrl = matchUrl(entry, query);

                    if (matchedTitle || matchedUrl) {
                        newFilteredList.add(entry);
                    }
                }
                results.values = newFilteredList;
                results.count = newFilteredList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.values != null) {
                String query = constraint.toString().toLowerCase();
                // queryText is set before the count check below, so headerCount already reflects
                // the new query.
                queryText = query;
                setVisibleItems((List<ListItem>) results.values);
                // With a non-empty query the search row counts, so onItemsAvailable fires even
                // when nothing matched. onItemsEmpty is reached only when there is no query and no
                // items.
                if (results.count + headerCount() > 0) {
                    listener.onItemsAvailable();
                } else {
                    listener.onItemsEmpty();
                }
            }
        }

        private boolean matchTitle(ListItem entry, String query) {
            // The query is already lower-cased; findRange ignores case.
            String targetText = entry.getEntry().getName();
            Pair<Integer, Integer> result = findRange(targetText, query);
            entry.setTitleRange(result);
            return result != null;
        }

        private boolean matchUrl(ListItem entry, String query) {
            String targetText = entry.getEntry().getUrl();
            Pair<Integer, Integer> result = findRange(targetText, query);
            entry.setUrlRange(result);
            return result != null;
        }

        private Pair<Integer, Integer> findRange(String targetText, String query) {
            // The match is found in the text itself, ignoring case, so its indexes fit the text
            // that is highlighted.
            Matcher matcher = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(targetText);
            // Pattern.quote makes characters such as '.' in the query match literally. Only the
            // first match is found, so a query that appears twice in the text is highlighted once.
            if (matcher.find()) {
                return new Pair<>(matcher.start(), matcher.end());
            } else {
                return null;
            }
        }

        private void clearHighlights(List<ListItem> items) {
            for (ListItem entry : items) {
                entry.clearHighlights();
            }
        }

        private boolean isRefinement(String newQuery) {
            // If the stored query is an empty string, as after an empty filter, every new query
            // counts as a refinement. That works because the list then shown held every item.
            return this.queryText != null && newQuery.startsWith(this.queryText);
        }

        private void clearQuery() {
            this.queryText = null;
        }

    }


    private static class ListItem {

        private HistoryEntry entry;
        private boolean bookmarked;
        /**
         * Matched character span in the entry's name, or null when the last filter did not match
         * it there. bindTitle reads this range.
         */
        private Pair<Integer, Integer> titleRange;
        private Pair<Integer, Integer> urlRange;

        public ListItem(HistoryEntry entry, boolean bookmarked) {
            this.entry = entry;
            this.bookmarked = bookmarked;
        }

        public HistoryEntry getEntry() {
            return entry;
        }

        public boolean isBookmarked() {
            return bookmarked;
        }

        public Pair<Integer, Integer> getTitleRange() {
            return titleRange;
        }

        public void setTitleRange(Pair<Integer, Integer> titleRange) {
            this.titleRange = titleRange;
        }

        public Pair<Integer, Integer> getUrlRange() {
            return urlRange;
        }

        public void setUrlRange(Pair<Integer, Integer> urlRange) {
            this.urlRange = urlRange;
        }

        public void clearHighlights() {
            setTitleRange(null);
            setUrlRange(null);
        }

        @Override
        public boolean equals(Object other) {
            // Equality and the hash use only the URL, which lets the HashSet in buildItems merge a
            // bookmark and a history entry for the same page. String.valueOf turns a null URL into
            // "null", so two null URLs count as equal.
            return other instanceof ListItem
                    && String.valueOf(entry.getUrl()).equals(String.valueOf(((ListItem) other).entry.getUrl()));
        }

        @Override
        public int hashCode() {
            return String.valueOf(entry.getUrl()).hashCode();
        }
    }


}
