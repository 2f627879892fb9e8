/*
 * Checks with Robolectric that a native banner ad bound to the file list's ad row layout adds no
 * view to the row's ad frame when no ad is filled, then releases the ad.
 */
package valnonix.apps.vd.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class NativeBannerAdTest {
    @Test
    public void aFileListAdRowWithNoFillStaysEmpty() {
        // As FileListAdapter's ad rows make, load and release it.
        ViewGroup row = (ViewGroup) LayoutInflater.from(MyApplication.getInstance())
                .inflate(R.layout.file_vc_list_item_ad, null);
        NativeBannerAd ad = new NativeBannerAd(row);
        ad.load();
        // Runs the work queued on the main looper, so any load callback posted there has run
        // before the frame is checked.
        shadowOf(getMainLooper()).idle();

        ViewGroup frame = row.findViewById(R.id.adContainerAdFrame);
        assertEquals(0, frame.getChildCount());
        ad.close();
    }
}
