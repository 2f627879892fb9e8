/*
 * Checks that the rating prompt turns on at the tenth recorded positive action and stays off once
 * a rating is marked as given.
 */
package valnonix.apps.libcommon.ratelimit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateUsTrackerTest
{
    @Test
    public void asksAfterTenPositiveActionsUntilRatingIsGiven()
    {
        RateUsTracker tracker = new RateUsTracker(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 9; i++)
        {
            tracker.recordPositiveAction();
        }
        assertFalse(tracker.shouldAskForRating());
        tracker.recordPositiveAction();
        // A second tracker on the same application already answers true, so the count is kept
        // outside the tracker instance.
        assertTrue(new RateUsTracker(RuntimeEnvironment.getApplication()).shouldAskForRating());
        tracker.markRatingGiven();
        tracker.recordPositiveAction();
        assertFalse(tracker.shouldAskForRating());
    }
}
