/*
 * Tests TimeGuardedDisplayer around an InterstitialDisplayer. It shows only a loaded ad, preloads
 * the next one after a show, and refuses another show until 300 seconds have passed since the last
 * one. The last show time is read from the guard's own preferences file, which the test inspects
 * and backdates directly.
 */
package valnonix.apps.libcommon.ads.display;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.ads.admob.InterstitialDisplayer;
import valnonix.apps.libcommon.ads.config.AdSettings;
import valnonix.apps.libcommon.ads.view.AdSwitchListener;

@RunWith(RobolectricTestRunner.class)
public class TimeGuardedDisplayerTest {
    /**
     * Key of the last show time, stored in seconds, as the backdating below shows.
     */
    private static final String LAST_SHOW = "LAST_AD_SHOW_TIME_KEY";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the guard keeps its time in. Writing here is how the test moves the
     * clock without waiting.
     */
    private final SharedPreferences guardPrefs =
            context.getSharedPreferences("PrefsTimeGuardedInterstitialDisplayer", Context.MODE_PRIVATE);

    @Test
    public void showsOnlyALoadedAdAndAtMostOnceInFiveMinutes() {
        Displayer interstitial = new TimeGuardedDisplayer(context,
                new InterstitialDisplayer(context, testSettings(context), "Test", noSwitch()));

        // Nothing loaded: refused, and a refused show starts no wait.
        assertFalse(interstitial.show());
        // A show refused for lack of an ad must not record a time, or it would block the next real
        // show for 300 s.
        assertFalse(guardPrefs.contains(LAST_SHOW));

        interstitial.load();
        // Lets the load callbacks posted to the main looper run before the ad is shown.
        shadowOf(getMainLooper()).idle();
        assertTrue(interstitial.show());
        shadowOf(getMainLooper()).idle();
        assertTrue("the next ad is preloaded after a show", interstitial.isLoaded());
        assertFalse("a second show within 300 s", interstitial.show());

        // Backdates the last show to now minus exactly 300 s. The elapsed 300 s is enough, so the
        // boundary is inclusive.
        guardPrefs.edit().putLong(LAST_SHOW, System.currentTimeMillis() / 1000L - 300L).commit();
        assertTrue(interstitial.show());
    }

    /**
     * Package-visible so that ChainedDisplayerTest builds its displayers with the same fixed unit
     * id, banner layout and opt-out always off.
     */
    static AdSettings testSettings(Context context) {
        return new AdSettings(context) {
            @Override
            public String getAdUnitId() {
                return "test-unit";
            }

            @Override
            public int getLayoutId() {
                return R.layout.banner_adview_admob;
            }

            @Override
            protected boolean isOptedOut() {
                return false;
            }
        };
    }

    /**
     * A listener that fails the test if the displayer ever asks to switch to another ad source.
     */
    private static AdSwitchListener noSwitch() {
        return new AdSwitchListener() {
            @Override
            public void onSwitchRequested() {
                throw new AssertionError("no switch expected");
            }
        };
    }
}
