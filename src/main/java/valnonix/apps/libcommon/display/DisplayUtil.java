package valnonix.apps.libcommon.display;

import android.content.res.Resources;

public class DisplayUtil {
    private DisplayUtil() {}

    /**
     * Takes no Context, so it also works in static initialisers: the system density is used.
     */
    public static int dpToPx(int dp) {
        // The result is rounded to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5, which
        // becomes 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
