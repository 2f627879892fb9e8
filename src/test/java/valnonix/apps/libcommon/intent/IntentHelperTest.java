/*
 * Checks IntentHelper.openLink on a Robolectric activity. A resolvable store link and a resolvable
 * web link are each started as ACTION_VIEW with the same URI. Links that nothing resolves start
 * nothing and show the not-found toast that matches their kind.
 */
package valnonix.apps.libcommon.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valnonix.apps.libcommon.R;

@RunWith(RobolectricTestRunner.class)
public class IntentHelperTest
{
    /**
     * Registers a resolve entry for ACTION_VIEW on exactly this URI, so a different URI with the
     * same scheme stays unresolved.
     */
    private static void handle(Activity activity, String uri, String packageName)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void openLinkSendsMarketToStoreAndOthersToBrowser()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With activity checking on, starting an intent that no activity resolves throws instead
        // of being recorded, and that is what sends openLink to its toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        handle(activity, "market://details?id=a.b", "com.android.vending");
        handle(activity, "https://example.com/", "com.browser");

        IntentHelper.openLink(activity, "market://details?id=a.b");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=a.b", started.getDataString());

        IntentHelper.openLink(activity, "https://example.com/");
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getLatestToast());

        // Only the a.b details URI was registered, so this store link fails and shows the store
        // toast.
        IntentHelper.openLink(activity, "market://details?id=c.d");
        assertEquals(activity.getString(R.string.googlePlayNotFound), ShadowToast.getTextOfLatestToast());
        IntentHelper.openLink(activity, "ftp://nothing.example/");
        assertEquals(activity.getString(R.string.webBrowserNotFound), ShadowToast.getTextOfLatestToast());
        // Neither failed link left a started intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
