/*
 * Drives the ad-block screens under Robolectric: abp:subscribe links handled by
 * BrowserWebViewClient, the subscribe dialog, the error monitor and error screen, the settings
 * screen's switches, update policy and manual update, the filter-list screen, and the white-list
 * screen. State lives in the AppDatabase stores and in AdBlockSettings, and TestProcess.freshStart
 * resets it for each test. Helpers find rows by view tag or by the first label in an adapter row,
 * press dialog buttons, and idle the main looper afterwards. nextStarted polls with
 * TestProcess.waitFor until an activity start is queued.
 */
package valnonix.apps.vd.activity.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import valnonix.apps.vd.R;
import valnonix.apps.vd.adblock.AdBlockSettings;
import valnonix.apps.vd.adblock.FilterSubscription;
import valnonix.apps.vd.adblock.MinerBlockManager;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.adblock.monitor.AdBlockErrors;
import valnonix.apps.vd.adblock.monitor.AdBlockErrorMonitor;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.database.table.AdblockSubscriptionsTable;
import valnonix.apps.vd.filters.MinerFilterManager;
import valnonix.apps.vd.helper.AppNavigator;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.BrowserWebViewClient;

/**
 * The ad-block jobs through the screens as the browser and the navigator open them. Lists that
 * would be fetched point at a closed loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockScreensTest {
    /**
     * Base of every list address; encoded() percent-encodes it for use inside abp: links.
     */
    private static final String CLOSED = "http://127.0.0.1:1/";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aSubscribeLinkAsksForNameAndAddressAndAFailedListIsReported() throws Exception {
        // The filters screen hosts the client and the monitor, and the navigator starts the error
        // screen from it.
        final Activity activity = Robolectric.buildActivity(AdBlockSettingsForFiltersActivity.class).setup().get();
        // Only the activity is given; the other three constructor arguments are null in this test.
        BrowserWebViewClient client = new BrowserWebViewClient(activity, null, null, null);
        final List<Intent> errors = new ArrayList<Intent>();
        // The receiver keeps each ad-block error intent and opens the error screen for it.
        AdBlockErrorMonitor monitor = new AdBlockErrorMonitor(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AdBlockErrors.isAdBlockError(intent)) {
                    errors.add(intent);
                    AppNavigator.openAdBlockError(activity, intent);
                }
            }
        });
        monitor.start();

        // A location with no title is consumed but only toasts a failure, and a link with
        // requiresTitle but no requiresLocation still opens no dialog.
        assertTrue(client.shouldOverrideUrlLoading((WebView) null, "abp:subscribe?location=" + encoded("a.txt")));
        assertEquals(activity.getString(R.string.browserViewContainerAdBlockSubscriptionFailed), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading((WebView) null, "abp:subscribe?location=" + encoded("a.txt")
                + "&title=A&requiresTitle=Base");
        assertNull(ShadowDialog.getLatestDialog());

        // A full link pre-fills the dialog with the decoded title and address, e.g. Main%20list
        // becomes "Main list".
        client.shouldOverrideUrlLoading((WebView) null, "abp:subscribe?location=" + encoded("main.txt")
                + "&title=Main%20list&requiresLocation=" + encoded("base.txt") + "&requiresTitle=Base");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.name);
        EditText url = (EditText) dialog.findViewById(R.id.url);
        assertEquals("Main list", name.getText().toString());
        assertEquals(CLOSED + "main.txt", url.getText().toString());

        // Empty fields keep the dialog open and put an error on each input layout.
        name.setText("");
        url.setText("");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.adBlockSubscribeDialogNoNameMsg), error(dialog, R.id.nameInputLayout));
        assertEquals(activity.getString(R.string.adBlockSubscribeDialogNoAddressMsg), error(dialog, R.id.urlInputLayout));

        name.setText("Main");
        url.setText(CLOSED + "main.txt");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        // The required list is subscribed first; neither can be fetched, so each is reported.
        assertTrue(TestProcess.waitFor(() -> errors.size() == 2));
        monitor.stop();
        // Errors arrive base list first, then main list, and a single subscription ends up stored.
        assertEquals(CLOSED + "base.txt", AdBlockErrors.getLocation(errors.get(0)));
        assertEquals(CLOSED + "main.txt", AdBlockErrors.getLocation(errors.get(1)));
        assertEquals(1, AppDatabase.getFilterStore().getAll().size());

        // The error screen opened by the navigator shows a dialog naming main.txt, and its
        // positive button finishes the screen.
        Intent latest = nextStarted(activity);
        assertEquals(AdBlockErrorActivity.class.getName(), latest.getComponent().getClassName());
        ActivityController<AdBlockErrorActivity> errorScreen =
                Robolectric.buildActivity(AdBlockErrorActivity.class, latest).setup();
        AlertDialog errorDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) errorDialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.adBlockSubscribeErrorDialogSummary, CLOSED + "main.txt"),
                message.getText().toString());
        assertFalse(errorScreen.get().isFinishing());
        press(errorDialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(errorScreen.get().isFinishing());
    }

    @Test
    public void anUnknownErrorOnlyClosesTheErrorScreen() {
        // An ACTION intent whose only extra is unrecognised makes the screen finish at once
        // without showing a dialog.
        Intent input = new Intent(AdBlockErrors.ACTION).putExtra("other", 1);
        Activity screen = Robolectric.buildActivity(AdBlockErrorActivity.class,
                AdBlockErrorActivity.newIntent(app, input)).setup().get();
        assertTrue(screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theSettingsScreenSwitchesBlockingChoosesThePolicyAndUpdatesNow() throws Exception {
        dropSubscriptions();
        Activity settings = settingsFor("https://www.news.example/page");

        // Two clicks turn blocking off and back on, and each click is read back as the stored
        // setting.
        click(settings, "adBlockEnable");
        assertFalse(AdBlockSettings.isEnabled());
        click(settings, "adBlockEnable");
        assertTrue(AdBlockSettings.isEnabled());

        // The first click only shows a warning; after it is confirmed, a second click turns miner
        // blocking on and its lists load later, hence the poll.
        click(settings, "minerBlockEnable");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        click(settings, "minerBlockEnable");
        assertTrue(TestProcess.waitFor(() -> MinerFilterManager.getInstance().hasFilterLists()));
        // With the lists loaded, a known miner script URL requested from a news page is blocked.
        assertTrue(new MinerBlockManager().shouldBlockUrl("https://coinhive.com/lib/coinhive.min.js", "https://news.example/"));
        // Turning it off shows no new dialog: the latest dialog is still the warning.
        click(settings, "minerBlockEnable");
        assertSame(warning, ShadowDialog.getLatestDialog());

        // Starts at the wifi-only policy; item 2 of the choice list selects MANUAL.
        assertEquals(AdBlockSettings.UpdatePolicy.AUTOMATIC_ONLY_WIFI, AdBlockSettings.getUpdatePolicy());
        click(settings, "adBlockFilterListUpdatePolicy");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = choice.getListView();
        // performItemClick needs a row view, so the adapter builds one for position 2.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        assertEquals(AdBlockSettings.UpdatePolicy.MANUAL, AdBlockSettings.getUpdatePolicy());

        // With the default network the manual update is scheduled; once both wifi and mobile are
        // marked disconnected, the same click reports no connection.
        click(settings, "adBlockFilterListUpdate");
        assertEquals(settings.getString(R.string.adBlockFilterListManualUpdateScheduledUpdateMsg), ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        click(settings, "adBlockFilterListUpdate");
        assertEquals(settings.getString(R.string.adBlockFilterListManualUpdateNoConnectionMsg), ShadowToast.getTextOfLatestToast());

        click(settings, "adBlockFilterListManage");
        assertEquals(AdBlockSettingsForFiltersActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void removedSubscriptionsAreHiddenAtOnceEasyListAfterAskingAndDroppedWhenTheScreenStops() throws Exception {
        AdblockSubscriptionsTable store = AppDatabase.getFilterStore();
        // With one added subscription the screen lists two rows, one of them EasyList with its
        // attribution link.
        store.addSubscription(new FilterSubscription("Other", CLOSED + "other.txt"));
        ActivityController<AdBlockSettingsForFiltersActivity> screen =
                Robolectric.buildActivity(AdBlockSettingsForFiltersActivity.class).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.activeFilterList);
        assertEquals(2, list.getAdapter().getCount());
        View easyList = row(list, "EasyList");
        assertEquals("https://easylist.to", ((TextView) easyList.findViewById(R.id.filterAttribution)).getText().toString());

        // Removing Other hides its row at once without asking.
        row(list, "Other").findViewById(R.id.removeButton).performClick();
        assertEquals(1, list.getAdapter().getCount());

        // EasyList asks first: Negative keeps the row and Positive hides it, while the store still
        // holds both subscriptions.
        easyList.findViewById(R.id.removeButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, list.getAdapter().getCount());
        // The row is looked up again because row views are rebuilt from the adapter after each
        // change.
        row(list, "EasyList").findViewById(R.id.removeButton).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(2, store.getAll().size());

        // Stopping the screen drops the hidden subscriptions; drain lets that work finish before
        // the store is read.
        screen.pause().stop();
        TestProcess.drain();
        assertTrue(AppDatabase.getFilterStore().getAll().isEmpty());
    }

    @Test
    public void theWhiteListStartsWithThePageHostRefusesNamesWithoutAnInnerDotAndReloadsChangedHosts() throws Exception {
        // Opened for a page URL, the white-list screen gets that page's host prefilled.
        Activity settings = settingsFor("https://www.news.example/page");
        click(settings, "adBlockWhiteList");
        ActivityController<AdBlockSettingsForWhiteListActivity> screen =
                Robolectric.buildActivity(AdBlockSettingsForWhiteListActivity.class, nextStarted(settings)).setup();
        Activity whiteList = screen.get();
        EditText field = (EditText) whiteList.findViewById(R.id.hostnameEdit);
        TextInputLayout layout = (TextInputLayout) whiteList.findViewById(R.id.hostnameEditInputLayout);
        assertEquals("www.news.example", field.getText().toString());

        // Each refused name leaves the same error on the layout, with the name itself as the
        // assert message, and nothing is stored.
        for (String refused : new String[]{"localhost", ".news.example", "news.example.", ""}) {
            field.setText(refused);
            whiteList.findViewById(R.id.addButton).performClick();
            assertEquals(refused, whiteList.getString(R.string.adBlockWhiteInvalidHostNameMessage), String.valueOf(layout.getError()));
        }
        assertTrue(AppDatabase.getWhiteListStore().getAll().isEmpty());

        // A full URL is reduced to its host, so adding it and shop.example gives two rows.
        field.setText("https://www.news.example:8080/page");
        whiteList.findViewById(R.id.addButton).performClick();
        field.setText("shop.example");
        whiteList.findViewById(R.id.addButton).performClick();
        ListView list = (ListView) whiteList.findViewById(R.id.hostList);
        assertEquals(2, list.getAdapter().getCount());
        row(list, "shop.example").findViewById(R.id.removeButton).performClick();
        assertEquals(Arrays.asList("www.news.example"), AppDatabase.getWhiteListStore().getAll());

        screen.pause().stop();
        HashSet<String> reloaded = new HashSet<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("webBrowserRefreshPageCommand".equals(intent.getAction())) {
                reloaded.add(intent.getStringExtra("webBrowserRefreshPageCommandHostNameParam"));
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("www.news.example")), reloaded);
        assertEquals(Arrays.asList("www.news.example"), AppDatabase.getWhiteListStore().getAll());
    }

    private Activity settingsFor(String pageUrl) {
        // The page URL goes through newIntent so the screens can use its host.
        return Robolectric.buildActivity(AdBlockSettingsActivity.class,
                AdBlockSettingsActivity.newIntent(app, pageUrl)).setup().get();
    }

    private static void click(Activity activity, String key) {
        // Fails with the key as the message when no view carries the tag, and idles after the
        // click so dialogs are showing.
        View item = activity.getWindow().getDecorView().findViewWithTag(key);
        assertNotNull(key, item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row the adapter makes for the item whose first text is label.
     */
    private static View row(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            // Filter rows carry their label in filterName and white-list rows in hostname, and
            // whichever of the two exists is read.
            TextView first = (TextView) (view.findViewById(R.id.filterName) != null
                    ? view.findViewById(R.id.filterName) : view.findViewById(R.id.hostname));
            if (label.equals(first.getText().toString())) {
                return view;
            }
        }
        // Throwing makes a missing row fail the test at the call.
        throw new AssertionError("no row " + label);
    }

    private static Intent nextStarted(Activity from) throws Exception {
        // Polls until an activity start is queued, then takes it off the queue.
        assertTrue(TestProcess.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        return shadowOf(from).getNextStartedActivity();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the button's listener and any dialog it dismisses or shows have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(AlertDialog dialog, int layoutId) {
        // String.valueOf turns a null error into "null", so a missing error fails the equality
        // check instead of throwing.
        return String.valueOf(((TextInputLayout) dialog.findViewById(layoutId)).getError());
    }

    private static String encoded(String file) {
        return (CLOSED + file).replace(":", "%3A").replace("/", "%2F");
    }

    private static void dropSubscriptions() {
        // Removes the stored subscriptions one at a time through the store.
        for (FilterSubscription record : AppDatabase.getFilterStore().getAll()) {
            AppDatabase.getFilterStore().removeSubscription(record);
        }
    }
}
