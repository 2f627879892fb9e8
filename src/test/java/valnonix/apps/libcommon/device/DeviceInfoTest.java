/*
 * Tests DeviceInfo's screen classes against Robolectric's smallest-width qualifier. Below 600dp is
 * a phone, from 600dp a tablet, and from 720dp also a large screen.
 */
package valnonix.apps.libcommon.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
    /**
     * 360dp is below every threshold, so every tablet and size check is false.
     */
    @Test
    @Config(qualifiers = "sw360dp")
    public void phoneBelow600dp()
    {
        DeviceInfo info = new DeviceInfo(RuntimeEnvironment.getApplication());
        assertTrue(info.isPhone());
        assertFalse(info.isTablet() || info.isScreenAtLeast600dp() || info.isScreenAtLeast720dp());
    }

    /**
     * Exactly 600dp already counts as a tablet, so the 600dp check is inclusive, while 720dp is
     * not reached.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletFrom600dp()
    {
        DeviceInfo info = new DeviceInfo(RuntimeEnvironment.getApplication());
        assertTrue(info.isTablet() && info.isScreenAtLeast600dp());
        assertFalse(info.isPhone() || info.isScreenAtLeast720dp());
    }

    /**
     * Exactly 720dp satisfies both size checks, and a tablet is never also a phone.
     */
    @Test
    @Config(qualifiers = "sw720dp")
    public void largeTabletFrom720dp()
    {
        DeviceInfo info = new DeviceInfo(RuntimeEnvironment.getApplication());
        assertTrue(info.isTablet() && info.isScreenAtLeast600dp() && info.isScreenAtLeast720dp());
        assertFalse(info.isPhone());
    }
}
