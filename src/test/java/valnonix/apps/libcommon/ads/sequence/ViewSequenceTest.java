/*
 * Tests two screens' banner sequences that share one banner view. A no-fill load leaves the screen
 * holding the view empty. resume brings the view into another screen. Destroying one sequence
 * removes the view only from its own container.
 */
package valnonix.apps.libcommon.ads.sequence;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.ads.admob.BannerAd;
import valnonix.apps.libcommon.ads.config.AdSettings;

@RunWith(RobolectricTestRunner.class)
public class ViewSequenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noFillEmptiesTheBannerAndItsDestroyLeavesTheOtherScreensBanner() {
        FrameLayout filesContainer = new FrameLayout(context);
        FrameLayout browserContainer = new FrameLayout(context);
        ViewSequence filesBanner = banner(filesContainer);
        ViewSequence browserBanner = banner(browserContainer);

        // The shared banner moves into the browser screen, which gets the no fill.
        MobileAds.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        filesBanner.load();
        // The second load happens after the first, so the single failed load set up above is the
        // one the browser screen sees.
        browserBanner.load();
        shadowOf(getMainLooper()).idle();
        // After the no-fill callback runs, the browser's container is left with no child.
        assertEquals(0, browserContainer.getChildCount());

        // Resuming the files screen puts the shared view back into its container, where it is
        // taken as sharedView.
        filesBanner.resume();
        View sharedView = filesContainer.getChildAt(0);
        // The browser no longer holds the view, so its destroy must leave the files container's
        // child in place.
        browserBanner.destroy();
        assertEquals(0, browserContainer.getChildCount());
        assertSame(sharedView, filesContainer.getChildAt(0));

        // Destroying the screen that holds the view empties its container.
        filesBanner.destroy();
        assertEquals(0, filesContainer.getChildCount());
    }

    /**
     * Each call wraps one BannerAd for the given container in its own ViewSequence. Settings fix
     * the unit id and layout, and the user is never opted out.
     */
    private ViewSequence banner(final ViewGroup container) {
        final AdSettings settings = new AdSettings(context) {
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
        return new ViewSequence() {
            {
                addChild(new BannerAd(container, settings, "Test_AdMob", listener));
            }
        };
    }
}
