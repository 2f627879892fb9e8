/*
 * Counts positive user actions in a private preferences file and suggests asking for a rating once
 * ten have been recorded, unless a rating has been marked as given. Both values persist across
 * runs, and the count only grows.
 */
package valnonix.apps.libcommon.ratelimit;

import android.content.Context;
import android.content.SharedPreferences;

public class RateUsTracker
{
    private static final long POSITIVE_ACTION_THRESHOLD = 10;
    private static final String POSITIVE_ACTION_KEY = "POSITIVE_ACTION_KEY";
    private static final String WAS_RATING_GIVEN_KEY = "WAS_RATING_GIVEN_KEY";
    private SharedPreferences preferences;

    public RateUsTracker(Context context)
    {
        preferences = context.getSharedPreferences("RateUs", Context.MODE_PRIVATE);
    }

    public void recordPositiveAction()
    {
        incrementPositiveActions();
    }

    public boolean shouldAskForRating()
    {
        // The threshold is inclusive, so the tenth recorded action makes this true.
        return !wasRatingGiven() && getPositiveActionCount() >= POSITIVE_ACTION_THRESHOLD;
    }

    public void markRatingGiven()
    {
        preferences.edit().putBoolean(WAS_RATING_GIVEN_KEY, true).apply();
    }

    private boolean wasRatingGiven()
    {
        return preferences.getBoolean(WAS_RATING_GIVEN_KEY, false);
    }

    private void incrementPositiveActions()
    {
        // apply writes to disk asynchronously, but the in-memory value updates at once, so the
        // next read sees the new count.
        preferences.edit().putLong(POSITIVE_ACTION_KEY, getPositiveActionCount() + 1).apply();
    }

    private long getPositiveActionCount()
    {
        return preferences.getLong(POSITIVE_ACTION_KEY, 0);
    }
}
