/*
 * Checks InterstitialManager's static ad chain against the application's state. A show is detected
 * through the last-show time that the time-guarded displayer writes to its preferences. The
 * five-second delay after start is simulated by writing the delay timer's stored start time
 * through reflection. Each test begins with reset(), so the chain is rebuilt on the current test's
 * application.
 */
package valnonix.apps.vd.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.libcommon.throttle.ThrottleTimer;
import valnonix.apps.vd.application.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {
    private MyApplication app;

    @Before
    public void dropTheChainOfAnEarlierTest() {
        app = MyApplication.getInstance();
        // As MasterActivity.onDestroy does: the next call builds a chain on this test's application.
        InterstitialManager.reset();
    }

    @Test
    public void showsOnAPageLoadOnceLoadedAndFiveSecondsAfterStart() throws Exception {
        // MasterActivity.onCreate, then onStart: nothing is loaded yet, the load starts.
        InterstitialManager.resetShowDelay();
        // The first call only starts loading, so nothing is shown until the main looper runs the
        // load.
        InterstitialManager.showAd();
        assertFalse(shown());
        shadowOf(getMainLooper()).idle();
        assertTrue(InterstitialManager.isAdLoaded());

        InterstitialManager.onPageLoadStarted();
        assertFalse("within 5 s of start", shown());

        // The stored start time is moved 5 seconds into the past, so the next page load passes the
        // delay.
        startedSecondsAgo(5);
        InterstitialManager.onPageLoadStarted();
        assertTrue(shown());
        shadowOf(getMainLooper()).idle();
        // A show triggers loading the next ad, which completes once the looper is idled.
        assertTrue("the next ad is preloaded", InterstitialManager.isAdLoaded());
    }

    @Test
    public void heldBackAfterExitAndInTheBackground() {
        // Calling isAdLoaded() alone is enough to build the chain and start a load.
        InterstitialManager.isAdLoaded();
        shadowOf(getMainLooper()).idle();
        assertTrue(InterstitialManager.isAdLoaded());

        // With ads disabled, showAd() shows nothing.
        app.setAdsDisabled(true);
        InterstitialManager.showAd();
        assertFalse("after Exit", shown());

        app.setAdsDisabled(false);
        app.onBackground();
        InterstitialManager.showAd();
        assertFalse("in the background", shown());
        // A show that is held back keeps the loaded ad for later.
        assertTrue(InterstitialManager.isAdLoaded());
    }

    @Test
    public void aResetChainIsBuiltAfreshByTheNextCall() {
        InterstitialManager.isAdLoaded();
        shadowOf(getMainLooper()).idle();
        InterstitialManager.reset();

        // After reset(), the old loaded ad is gone, and this call starts a new load.
        assertFalse(InterstitialManager.isAdLoaded());
        shadowOf(getMainLooper()).idle();
        assertTrue(InterstitialManager.isAdLoaded());
        InterstitialManager.showAd();
        assertTrue(shown());
    }

    private boolean shown() {
        SharedPreferences lastShow =
                app.getSharedPreferences("PrefsTimeGuardedInterstitialDisplayer", Context.MODE_PRIVATE);
        // The key is only present once a show has recorded its time.
        return lastShow.contains("LAST_AD_SHOW_TIME_KEY");
    }

    // The show delay's timer is made once per class load, on the application of the test that
    // loaded the class first, so its own preferences are reached through it.
    private static void startedSecondsAgo(long seconds) throws Exception {
        Field timerField = InterstitialManager.class.getDeclaredField("showDelayPrefs");
        timerField.setAccessible(true);
        Field prefsField = ThrottleTimer.class.getDeclaredField("prefs");
        prefsField.setAccessible(true);
        // Both fields are private. The timer field is static, so it is read with a null receiver,
        // and its prefs field is then read from the timer object.
        SharedPreferences prefs = (SharedPreferences) prefsField.get(timerField.get(null));
        // The stored start time is in seconds, so the milliseconds are divided by 1000 before
        // subtracting the offset.
        prefs.edit().putLong("FIRST_AD_SHOW_ON_PAGE_LOAD_DELAY_KEY",
                System.currentTimeMillis() / 1000L - seconds).commit();
    }
}
