/*
 * Drives ExternalDownloadActivity with the intents other apps send. A shared or viewed link opens
 * the add-download dialog filled with its URL and file name, while other intents finish the
 * activity without a dialog. An HLS master playlist served from a local HTTP server leads to a
 * quality chooser, whose choice lands in the download list. Before each test, downloads are
 * pointed at a temporary folder.
 */
package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import valnonix.apps.vd.R;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.dm.model.DownloadItem;

@RunWith(RobolectricTestRunner.class)
public class ExternalDownloadActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        AppSettings.setDownloadDirectoryRoot(folder.getRoot().getAbsolutePath());
        // Binding to port 0 lets the system pick a free port; base is built from the port the
        // server actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A master playlist with two variant streams, so the chooser is expected to list exactly
        // two entries.
        final byte[] variants = ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\nhd.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nsd.m3u8\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/variants.m3u8", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, variants.length);
                OutputStream out = exchange.getResponseBody();
                out.write(variants);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    @Test
    public void linkSharedFromAnotherAppOpensTheAddDownloadDialog() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/media/clip.mp4");
        ExternalDownloadActivity activity = Robolectric.buildActivity(ExternalDownloadActivity.class, send).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://example.com/media/clip.mp4", text(dialog, R.id.url));
        // Expected to be the last path segment of the shared link.
        assertEquals("clip.mp4", text(dialog, R.id.filename));
        assertFalse(activity.isFinishing());

        // closing the dialog closes the activity behind it
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The main looper is idled so that work posted by the button click runs before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewedLinkFillsTheDialogAndOtherIntentsFinishAtOnce() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a/movie.mp4"));
        Robolectric.buildActivity(ExternalDownloadActivity.class, view).setup();
        assertEquals("https://example.com/a/movie.mp4", text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.url));

        // Clears the recorded dialogs, so the null check below sees only dialogs from the next two
        // launches.
        ShadowDialog.reset();
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "x");
        // An image share and a plain MAIN intent are each expected to finish during setup.
        assertTrue(Robolectric.buildActivity(ExternalDownloadActivity.class, image).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ExternalDownloadActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharedM3u8LinkReachesTheQualityChooser() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, base + "/variants.m3u8");
        ExternalDownloadActivity activity = Robolectric.buildActivity(ExternalDownloadActivity.class, send).setup().get();
        Dialog addDialog = ShadowDialog.getLatestDialog();

        ((AlertDialog) addDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The chooser appears only after the playlist has been fetched from the local server, so
        // the test polls for up to ten seconds. Between 10 ms sleeps it idles the main looper,
        // until a dialog other than the add dialog is the latest.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == addDialog && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(addDialog, chooser);
        assertTrue(chooser.isShowing());
        // One row for each variant in the playlist.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertFalse(activity.isFinishing());

        // Accepts the preselected row. The expected download is the 800000-bandwidth sd variant,
        // resolved against the playlist's location as base + "/sd.m3u8".
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        List<String> urls = new ArrayList<String>();
        // Collects the URL of each listed download; the list is printed as the failure message.
        for (DownloadItem item : new DownloadController().getDownloads()) {
            urls.add(item.getUrl());
        }
        assertTrue(urls.toString(), urls.contains(base + "/sd.m3u8"));
    }

    /**
     * Reads the text of an EditText in the dialog by its id; it throws if the view is missing or
     * is not an EditText.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }
}
