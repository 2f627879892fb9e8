/*
 * Checks that AdBlockErrorMonitor registers its receiver on start() and unregisters it on stop(),
 * and that the subscribe-error broadcast carries the failed list's location and a known error.
 */
package valnonix.apps.vd.adblock.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The failed-subscription broadcast reaches the receiver between start and stop only.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockErrorMonitorTest {

    @Test
    public void theSubscribeErrorReachesTheReceiverOnlyWhileStarted() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        AdBlockErrorMonitor monitor = new AdBlockErrorMonitor(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        // Calling stop() before any start() must not throw.
        monitor.stop();

        monitor.start();
        AdBlockErrors.sendSubscribeError(context, "https://lists.example/a.txt");
        // Broadcasts are delivered on the main looper, so it is idled before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        Intent intent = received.get(0);
        assertTrue(AdBlockErrors.isAdBlockError(intent));
        assertTrue(AdBlockErrors.isKnownError(AdBlockErrors.getError(intent)));
        assertEquals("https://lists.example/a.txt", AdBlockErrors.getLocation(intent));
        // An intent with an unrelated action is not recognised as an ad-block error.
        assertFalse(AdBlockErrors.isAdBlockError(new Intent("webBrowserRefreshPageCommand")));

        monitor.stop();
        AdBlockErrors.sendSubscribeError(context, "https://lists.example/b.txt");
        shadowOf(Looper.getMainLooper()).idle();
        // Once stopped, the second broadcast is not delivered, so the count stays at 1.
        assertEquals(1, received.size());
    }
}
