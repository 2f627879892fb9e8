/*
 * Checks that an ad request asks AdMob for non-personalised ads unless the stored consent setting
 * allows personalisation.
 */
package valnonix.apps.libcommon.ads.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.vd.application.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class AdRequestFactoryTest {
    @Test
    public void requestIsPersonalisedOnlyWithTheUsersConsent() {
        MyApplication app = MyApplication.getInstance();
        SharedPreferences settings = app.getPreferences();

        // commit() writes synchronously, so the factory built on the next line already reads
        // false.
        settings.edit().putBoolean("userConsentSettingsPersonalizeAds", false).commit();
        AdRequest request = new AdRequestFactory("Test", app.getBannerAd()).build();
        // Without consent, the AdMob extras bundle carries npa set to "1".
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        settings.edit().putBoolean("userConsentSettingsPersonalizeAds", true).commit();
        request = new AdRequestFactory("Test", app.getBannerAd()).build();
        // With consent, no AdMob extras bundle is attached at all, rather than one with a
        // different npa value.
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
