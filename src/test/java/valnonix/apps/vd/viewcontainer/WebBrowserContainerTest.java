/*
 * Builds MasterActivity with Robolectric, takes its browser container from a private field, and
 * drives it through the address field, menu item ids, broadcasts and direct calls on the shadow
 * WebView's clients. Results are read from the shadow of the current tab's WebView (last loaded
 * URL, reload count, user agent), from AppDatabase's history and bookmarks, from ShadowLog and
 * from started intents. The current tab is taken as the first child of browserViewContainer, so
 * helpers follow whichever tab the container shows. Posted work runs only when a test idles the
 * main looper; the media test also waits on a local HTTP server's request count first.
 */
package valnonix.apps.vd.viewcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valnonix.apps.vd.R;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.device.UserAgents;
import valnonix.apps.vd.history.Bookmark;
import valnonix.apps.vd.history.HistoryEntry;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.RefreshPageCommand;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;

/**
 * The browser screen's jobs driven through its container, with the WebView clients called as a
 * page would call them. Needs MasterActivity (the main screen issue) and the app core.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserContainerTest {
    private MasterActivity activity;
    /**
     * The container under test; helpers find the current tab and the tab strip through its view,
     * so it must point at the activity whose state is being checked.
     */
    private WebBrowserContainer browser;

    @Before
    public void setUp() throws Exception {
        // Called before the activity is built, so whatever process-wide state it prepares is in
        // place when MasterActivity is created.
        TestProcess.freshStart();
        // setup() runs create, start and resume and makes the activity visible, so the browser's
        // views and first tab exist before each test.
        activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // Reflection is needed because the activity keeps the container in a private field named
        // browserView.
        browser = ReflectionHelpers.getField(activity, "browserView");
    }

    @Test
    public void opensOnTheStartPageThenLoadsTypedAddressOrSearchWords() {
        // The first tab has already been given the configured start page by the time setup()
        // returns.
        assertEquals(AppSettings.getBrowserStartPage(), shadowOf(currentPage()).getLastLoadedUrl());

        submit("example.com");
        String loaded = shadowOf(currentPage()).getLastLoadedUrl();
        assertTrue(loaded, loaded.matches("https?://example\\.com/?"));

        submit("cute cats");
        loaded = shadowOf(currentPage()).getLastLoadedUrl();
        // Words with a space are searched rather than loaded as an address; only the engine name
        // and one word are checked, not the exact URL.
        assertTrue(loaded, loaded.contains("google") && loaded.contains("cats"));
    }

    @Test
    public void theLaunchedScreenShowsTheAddressField() {
        // Searched recursively because the field sits at some depth inside the toolbar container.
        assertNotNull(findUrlEdit(activity.findViewById(R.id.toolbarContainer)));
    }

    @Test
    public void tabsOutliveAStopOfTheMainScreenAndTheWhiteListsRefreshReachesThem() {
        // A second activity with its own controller, so the lifecycle can be stepped by hand;
        // browser is re-pointed so currentPage reads this activity's tab.
        ActivityController<MasterActivity> main = Robolectric.buildActivity(MasterActivity.class).setup();
        browser = ReflectionHelpers.getField(main.get(), "browserView");
        WebView page = currentPage();
        page.loadUrl("https://ads.refresh.example/page");
        // Paused, stopped and started again but not resumed, so the refresh below arrives while
        // the screen is between onStart and onResume.
        main.pause().stop().start();
        new PageRefreshSender().sendRefresh("ads.refresh.example");
        main.resume();
        // Idling the main looper delivers anything the refresh or the resume posted before the
        // checks run.
        shadowOf(Looper.getMainLooper()).idle();

        // The same WebView object at the same URL with exactly one reload shows the tab was kept
        // across the stop, not rebuilt, and was refreshed once.
        assertSame(page, currentPage());
        assertEquals("https://ads.refresh.example/page", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void searchWordsAreEncoded() {
        // Spaces become %20 rather than +, and & and + are escaped, so "fish & chips c++" gives
        // q=fish%20%26%20chips%20c%2B%2B.
        submit("fish & chips c++");
        assertEquals("https://www.google.com/search?q=fish%20%26%20chips%20c%2B%2B",
                shadowOf(currentPage()).getLastLoadedUrl());
    }

    @Test
    public void theStartPageKeepsItsCase() {
        // commit() writes synchronously, so the tab opened next reads this mixed-case address.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("browserStartPage", "https://example.org/Docs/ReadMe.html").commit();
        // A new tab loads the start page, and the assertion compares it exactly, so any change of
        // case in the path or file name would fail.
        browser.onMenuItemSelected(R.id.addTab);
        assertEquals("https://example.org/Docs/ReadMe.html", shadowOf(currentPage()).getLastLoadedUrl());
    }

    @Test
    public void visitedPageIsKeptWithItsTitleExceptInIncognitoTabs() {
        // A visit in a normal tab is stored with the title the Chrome client reported after the
        // history update.
        visit(currentPage(), "https://news.history.example/a", "Morning news");
        HistoryEntry entry = historyEntry("https://news.history.example/a");
        assertEquals("Morning news", entry.getName());

        // Opening an incognito tab makes it the current page for the second visit.
        browser.onMenuItemSelected(R.id.addIncognitoTab);
        visit(currentPage(), "https://secret.history.example/", "Secret");
        assertNull(historyEntry("https://secret.history.example/"));
    }

    @Test
    public void visitedPageIsKeptUnderTheAddressItWasLoadedUnder() {
        // Looked up with equals, so the stored address must keep its escapes, %2B included, rather
        // than a decoded c++.
        String search = "https://search.history.example/search?q=c%2B%2B";
        visit(currentPage(), search, "c++ - Search");
        assertEquals("c++ - Search", historyEntry(search).getName());
    }

    @Test
    public void popupOpensInANewBlankTabThatTakesThePopupsPage() {
        // commit() makes the setting visible before onCreateWindow reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("browserPopupHandling", "OPEN_IN_NEW_TAB").commit();
        WebView opener = currentPage();
        // The transport is the holder onCreateWindow must fill with the new WebView; the message
        // carrying it targets the main looper, as a real resultMsg would.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);

        // Arguments: not a dialog, started by a user gesture; true means the client took the
        // window.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message));

        WebView popup = currentPage();
        assertNotSame(opener, popup);
        assertSame(popup, transport.getWebView());
        // The popup tab loads nothing itself; a null last URL rules out the start page being
        // loaded into it.
        assertNull(shadowOf(popup).getLastLoadedUrl());
        // Two tabs: the opener's and the popup's.
        assertEquals(2, tabCount());
    }

    @Test
    public void anInjectedScriptsConsoleErrorIsLoggedOnce() {
        // Cleared so the count of one is not spoiled by logs written during setUp.
        ShadowLog.clear();
        // The source id is empty and the line number 3; the expected text shows such a message
        // logged under the injected-script label, at error level.
        shadowOf(currentPage()).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom", "", 3, ConsoleMessage.MessageLevel.ERROR));

        // Exactly one entry under this tag rules out a second log of the same message.
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("VD_JS_BrowserChromeClient");
        assertEquals(1, logged.size());
        assertEquals(Log.ERROR, logged.get(0).type);
        assertEquals("injected script - boom", logged.get(0).msg);
    }

    @Test
    public void refreshBroadcastReloadsOnlyTabsOfThatHost() {
        currentPage().loadUrl("https://ads.refresh.example/page");
        activity.sendBroadcast(new Intent(RefreshPageCommand.ACTION)
                .putExtra(RefreshPageCommand.EXTRA_HOST_NAME, "other.example"));
        // The broadcast is only delivered once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // A host that differs from the page's host must not reload it.
        assertEquals(0, shadowOf(currentPage()).getReloadInvocations());

        activity.sendBroadcast(new Intent(RefreshPageCommand.ACTION)
                .putExtra(RefreshPageCommand.EXTRA_HOST_NAME, "ads.refresh.example"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the matching host reloads, and only once.
        assertEquals(1, shadowOf(currentPage()).getReloadInvocations());
    }

    @Test
    public void adBlockSettingsOpenForThePageAddressNotItsTitle() {
        // The title and the address differ, so the check can tell which one was passed on.
        visit(currentPage(), "https://shop.adblock.example/item", "Great offers");
        browser.onMenuItemSelected(R.id.adBlock);

        Intent started;
        boolean hasPage = false;
        // Every started activity is drained and every string extra scanned for the host, so the
        // check does not depend on which intent or extra key carries the address.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without extras are skipped, since getExtras() gives null for them.
            if (started.getExtras() == null) {
                continue;
            }
            for (String key : started.getExtras().keySet()) {
                Object value = started.getExtras().get(key);
                hasPage |= value instanceof String && ((String) value).contains("shop.adblock.example");
            }
        }
        assertTrue(hasPage);
    }

    @Test
    public void userAgentSettingReachesOpenTabs() {
        // Flips the stored user-agent choice; the open tab is checked with no menu action or
        // looper idle in between.
        AppSettings.toggleUserAgent();

        assertEquals(UserAgents.getUserAgent(), currentPage().getSettings().getUserAgentString());
        // Exactly one reload, so the new agent takes effect on the page already shown.
        assertEquals(1, shadowOf(currentPage()).getReloadInvocations());
    }

    @Test
    public void mediaFoundInABackgroundTabLeavesTheCurrentTabsDownloadButtonAlone() throws Exception {
        // Counts responses sent by the local server, raised only after a response is closed, so
        // settle can wait until each media check has been answered.
        final AtomicInteger checks = new AtomicInteger();
        // Port 0 lets the system pick a free port on loopback; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "video/mp4");
                // Length -1 sends headers with no body; the Content-Type alone marks the URL as
                // video.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                checks.incrementAndGet();
            }
        });
        server.start();
        try {
            String media = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The first tab becomes a background tab once a second one is added.
            WebView background = currentPage();
            browser.onMenuItemSelected(R.id.addTab);
            WebView current = currentPage();

            // Two media requests in the current tab; settle waits until both have reached the
            // server.
            shadowOf(current).getWebViewClient().shouldInterceptRequest(current, media + "a.mp4");
            shadowOf(current).getWebViewClient().shouldInterceptRequest(current, media + "b.mp4");
            settle(checks, 2);
            FloatingActionButton button = (FloatingActionButton) browser.getView().findViewById(R.id.downloadButton);
            // Media found in the current tab shows its download button.
            assertEquals(View.VISIBLE, button.getVisibility());
            // Clicking marks the found media as seen, and the button's tint then equals the seen
            // color.
            button.performClick();
            int seen = ContextCompat.getColor(activity, R.color.browserDownloadButtonColorTint);
            assertEquals(seen, button.getBackgroundTintList().getDefaultColor());

            // New media in the background tab must leave this tint as it is, not put the current
            // tab's button back into the unseen state.
            shadowOf(background).getWebViewClient().shouldInterceptRequest(background, media + "c.mp4");
            settle(checks, 3);
            assertEquals(seen, button.getBackgroundTintList().getDefaultColor());
        } finally {
            // stop(0) closes at once even if a check is still open; it sits in finally so a
            // failing assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void aPagesIconLeavesABookmarkRowRecycledForAnotherPage() {
        // Both bookmarks start with no icon.
        AppDatabase.getBookmarks().addBookmark(new Bookmark("News", "https://news.mark.example/", null));
        AppDatabase.getBookmarks().addBookmark(new Bookmark("Mail", "https://mail.mark.example/", null));
        // Opening the bookmark list builds the RecyclerView whose adapter is taken below.
        browser.onMenuItemSelected(R.id.bookmarks);
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.browserBookmarkList)).getAdapter();
        // one row shows the first bookmark, then is recycled for the second
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        // The row's tag holds the bookmark it was last bound to.
        Bookmark first = (Bookmark) holder.itemView.getTag();
        adapter.onBindViewHolder(holder, 1);
        Bookmark second = (Bookmark) holder.itemView.getTag();
        // The second bookmark's icon after binding, kept to check later that it is the same
        // object.
        Bitmap secondIcon = second.getBitmap();

        WebView page = currentPage();
        // The page now shows the first bookmark's address, so an icon for it belongs to the first
        // bookmark only.
        page.loadUrl(first.getUrl());
        // wider than the bookmark's stored icon, so it replaces it
        shadowOf(page).getWebChromeClient().onReceivedIcon(page, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

        // The second bookmark and the recycled row, now bound to it, still show its old icon: the
        // icon meant for the first page did not land on the row that showed it earlier.
        assertSame(secondIcon, second.getBitmap());
        ImageView icon = holder.itemView.findViewById(R.id.bookmarkIcon);
        assertSame(secondIcon, ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    /** Waits (at most 5 s) for the HEAD checks, then lets their results reach the main thread. */
    private void settle(AtomicInteger checks, int expected) throws InterruptedException {
        // A 5 s deadline: if the server has not reached the expected count by then, the method
        // goes on and the assertions report the failure.
        long end = System.currentTimeMillis() + 5000;
        while (checks.get() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The server count rises before the app has handled the reply, so the looper is idled 20
        // times 10 ms apart, about 200 ms, to run results posted from worker threads.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void visit(WebView page, String url, String title) {
        // Same order as a real load: the URL, then the history update (not a reload), then the
        // title.
        page.loadUrl(url);
        shadowOf(page).getWebViewClient().doUpdateVisitedHistory(page, url, false);
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, title);
    }

    private HistoryEntry historyEntry(String url) {
        // Linear scan of the whole history; the first exact URL match wins, or null if there is
        // none.
        for (HistoryEntry entry : AppDatabase.getHistory().getAll()) {
            if (url.equals(entry.getUrl())) {
                return entry;
            }
        }
        return null;
    }

    private void submit(String text) {
        UrlEdit urlEdit = findUrlEdit(activity.findViewById(R.id.toolbarContainer));
        urlEdit.setText(text);
        // Only a key-down Enter is sent; the tests rely on the field acting on that alone.
        urlEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Depth-first in child order, returning the first UrlEdit met; null when the tree has none.
     */
    private UrlEdit findUrlEdit(View view) {
        if (view instanceof UrlEdit) {
            return (UrlEdit) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                UrlEdit found = findUrlEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private WebView currentPage() {
        // Assumes the container holds the shown tab's WebView as its first child; any other view
        // there would fail the cast.
        return (WebView) ((ViewGroup) browser.getView().findViewById(R.id.browserViewContainer)).getChildAt(0);
    }

    private int tabCount() {
        // Counts views in the portrait tab strip, one per tab as the popup test expects.
        return ((ViewGroup) browser.getView().findViewById(R.id.tabsPortraitContainer)).getChildCount();
    }
}
