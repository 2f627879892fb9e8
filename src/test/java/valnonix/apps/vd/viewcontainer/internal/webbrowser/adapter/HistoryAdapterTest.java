/*
 * Fills AppDatabase's bookmarks and history, loads them into a HistoryAdapter with refresh(), and
 * inspects results by creating and binding each row by hand and reading its url and title
 * TextViews. Filtering results are posted to the main thread, so one test idles the main looper
 * until the listener's onItemsAvailable fires, and another calls only the private filter's
 * performFiltering by reflection.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import valnonix.apps.vd.R;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.history.Bookmark;
import valnonix.apps.vd.history.HistoryEntry;

/**
 * Suggestions: a page that is both bookmarked and in the history is listed once, as the bookmark.
 * Needs the app core (the data registry).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAdapterTest {

    @Test
    public void pageBookmarkedAndVisitedIsSuggestedOnce() {
        String both = "https://docs.suggest.example/";
        AppDatabase.getBookmarks().addBookmark(new Bookmark("Docs", both, null));
        // The shared address goes into both stores; a second, history-only page checks that
        // dropping the duplicate leaves other rows in place.
        AppDatabase.getHistory().addPage(new HistoryEntry(both));
        AppDatabase.getHistory().addPage(new HistoryEntry("https://blog.suggest.example/"));

        HistoryAdapter adapter = newAdapter();
        // refresh() reads the stores; rows are counted only after it.
        adapter.refresh();

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        int rowsOfBoth = 0;
        int rowsOfBlog = 0;
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Each position is created with its own view type, since the list may mix row kinds.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
            adapter.bindViewHolder((HistoryAdapter.HistoryViewHolder) holder, position);
            String url = ((TextView) holder.itemView.findViewById(R.id.url)).getText().toString();
            // Rows are counted per address; each must appear exactly once.
            rowsOfBoth += url.equals(both) ? 1 : 0;
            rowsOfBlog += url.equals("https://blog.suggest.example/") ? 1 : 0;
        }
        assertEquals(1, rowsOfBoth);
        assertEquals(1, rowsOfBlog);
    }

    @Test
    public void matchInATitleThatGrowsWhenLowerCasedIsHighlightedWhereItIs() throws Exception {
        // "İ" lower-cases to two chars (i plus a combining dot) outside a Turkish locale, so
        // "durumu" is at index 14 of the 20-char title but at 15 of its lower-cased copy; a span
        // placed by the lower-cased index would start one letter late.
        AppDatabase.getHistory().addPage(new HistoryEntry("İstanbul hava durumu", "https://weather.suggest.example/"));
        // A one-element array so the anonymous listener can set the flag.
        final boolean[] published = {false};
        HistoryAdapter adapter = new HistoryAdapter(RuntimeEnvironment.getApplication(), new HistoryAdapter.HistoryListener() {
            @Override public void onUrlClicked(String url) { }
            @Override public void onSearchSelected(String query) { }
            @Override public void onItemsAvailable() { published[0] = true; }
            @Override public void onItemsEmpty() { }
        });
        adapter.refresh();
        adapter.filter("durumu");
        // Up to 500 waits of 10 ms, 5 s in all, idling the looper each time so posted results get
        // published.
        for (int i = 0; i < 500 && !published[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Row 1 is read; the test expects the matched page there.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(1));
        adapter.bindViewHolder((HistoryAdapter.HistoryViewHolder) holder, 1);
        Spanned title = (Spanned) ((TextView) holder.itemView.findViewById(R.id.title)).getText();
        ForegroundColorSpan highlight = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        // The first color span must cover exactly the query's letters in the original title.
        assertEquals("durumu", title.subSequence(title.getSpanStart(highlight), title.getSpanEnd(highlight)).toString());
    }

    /**
     * Robolectric runs a filter's two steps at once, so the worker-thread step is called alone, as
     * the worker would run it before the result is posted to the UI thread.
     */
    @Test
    public void workerStepOfAClearedQueryLeavesTheShownRowsAlone() {
        AppDatabase.getHistory().addPage(new HistoryEntry("https://query.suggest.example/"));
        HistoryAdapter adapter = newAdapter();
        adapter.refresh();
        adapter.filter("query");
        // Row count while the query's results are shown.
        int rows = adapter.getItemCount();

        Filter filter = ReflectionHelpers.getField(adapter, "filter");
        // performFiltering is private, so reflection calls it with an empty query; publishResults
        // never runs, so any change in the count could only come from this step.
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ReflectionHelpers.ClassParameter.from(CharSequence.class, ""));
        assertEquals(rows, adapter.getItemCount());
    }

    /**
     * A listener that ignores every callback, for tests that don't wait on results.
     */
    private static HistoryAdapter newAdapter() {
        return new HistoryAdapter(RuntimeEnvironment.getApplication(), new HistoryAdapter.HistoryListener() {
            @Override public void onUrlClicked(String url) { }
            @Override public void onSearchSelected(String query) { }
            @Override public void onItemsAvailable() { }
            @Override public void onItemsEmpty() { }
        });
    }
}
