package valnonix.apps.libcommon.ads.display;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.libcommon.ads.admob.InterstitialDisplayer;

@RunWith(RobolectricTestRunner.class)
public class ChainedDisplayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyANoFillMovesOnToTheNextSourceUntilTheChainRunsOut() {
        // A double-brace subclass, so add and advanceListener, inherited members of
        // ChainedDisplayer, are reachable in the initializer.
        ChainedDisplayer chain = new ChainedDisplayer() {
            {
                add(new InterstitialDisplayer(context, TimeGuardedDisplayerTest.testSettings(context), "First", advanceListener));
                add(new InterstitialDisplayer(context, TimeGuardedDisplayerTest.testSettings(context), "Second", advanceListener));
            }
        };

        // A network error leaves the first source in place, with nothing loaded.
        MobileAds.failNextLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        chain.load();
        // Idling the main looper delivers the load callbacks before the assertions run.
        shadowOf(getMainLooper()).idle();
        // A network error does not advance the chain, unlike a no fill.
        assertFalse(chain.isLoaded());

        // No fill on the first source: the second one loads at once.
        MobileAds.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        chain.load();
        shadowOf(getMainLooper()).idle();
        assertTrue(chain.isLoaded());

        // The second source's preload after its show gets no fill: the chain has run out.
        MobileAds.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        // The show starts the next preload, and the failure armed above applies to that preload.
        assertTrue(chain.show());
        shadowOf(getMainLooper()).idle();
        // Both sources have now returned no fill, so this load finds nothing left to try.
        chain.load();
        shadowOf(getMainLooper()).idle();
        assertFalse(chain.isLoaded());
        // With nothing loaded, show refuses rather than waiting for a load.
        assertFalse(chain.show());
    }
}
