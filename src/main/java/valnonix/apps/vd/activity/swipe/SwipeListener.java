package valnonix.apps.vd.activity.swipe;

/**
 * Vertical swipes on a page slide the toolbar; onSwipe reports whether it took the distance.
 */
public interface SwipeListener {
    boolean onSwipe(int deltaPx);

    /**
     * These two carry no distance, only a direction.
     */
    void onSwipeDown();

    void onSwipeUp();
}
