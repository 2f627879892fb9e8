/*
 * Turns a current/total pair into progress values, giving zeros whenever total is not positive.
 */
package valnonix.apps.libcommon.progress;

public class ProgressMath
{
    public static int[] scaledRatio(long current, long total)
    {
        int upperBound = total > 0 ? 1_000_000 : 0;
        // For example, 1 of 4 gives {250000, 1000000}.
        int progress = total > 0 ? (int)(((double)current/total) * upperBound) : 0;
        return new int[]{progress, upperBound};
    }

    public static int percent(long current, long total)
    {
        return total > 0 ? (int)((current*100)/total) : 0;
    }
}
