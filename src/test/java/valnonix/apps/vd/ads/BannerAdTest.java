/*
 * Checks that BannerAd and LifecycleAdapter show a loaded banner in its container on resume, hide
 * it on pause, and remove it on destroy.
 */
package valnonix.apps.vd.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.libcommon.ads.lifecycle.LifecycleAdapter;
import valnonix.apps.libcommon.ads.lifecycle.LifecycleListener;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    @Test
    public void bannerInAScreensContainerPausesResumesAndGoesWithIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container starts hidden, so becoming VISIBLE later shows that the banner made it
        // visible.
        container.setVisibility(View.GONE);

        // As BaseViewContainer.initBannerAd joins them.
        BannerAd banner = new BannerAd(container, "Files");
        banner.load();
        LifecycleListener lifecycle = new LifecycleAdapter(activity, banner);
        lifecycle.onResume();
        // Idling the main looper lets the ad load complete before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        AdView adView = (AdView) container.getChildAt(0);
        assertTrue("a loaded banner shows as a bar", adView.getMinimumHeight() > 0);

        lifecycle.onPause();
        assertEquals(View.GONE, container.getVisibility());
        lifecycle.onResume();
        assertEquals(View.VISIBLE, container.getVisibility());
        // Resuming again reuses the same AdView instead of adding a new one.
        assertEquals(adView, container.getChildAt(0));

        banner.destroy();
        // destroy() takes the AdView out of the container.
        assertEquals(0, container.getChildCount());
    }
}
