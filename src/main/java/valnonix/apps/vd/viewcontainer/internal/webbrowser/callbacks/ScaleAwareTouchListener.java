package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import valnonix.apps.vd.activity.swipe.SwipeListener;

/**
 * Turns vertical one-finger drags into swipe callbacks while a pinch is not in progress. It always
 * returns false, so the view still receives every touch.
 */
public class ScaleAwareTouchListener implements View.OnTouchListener {

    /**
     * A dead zone in pixels. Movement up to this distance from the start produces no delta.
     */
    private static final int touchSlop = valnonix.apps.libcommon.display.DisplayUtil.dpToPx(10);
    private ScaleGestureDetector scaleDetector;
    private SwipeListener gestureListener;

    private int startY;
    private int deltaY;
    private boolean scaling;
    private boolean scaleEnded;

    public ScaleAwareTouchListener(Context context, SwipeListener gestureListener) {
        this.gestureListener = gestureListener;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        resetGesture();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        if (!v.hasFocus()) {
            v.requestFocus();
        }
        // The scale detector sees every event first, so its callbacks set the scaling flags before
        // the move is handled.
        scaleDetector.onTouchEvent(event);
        // Only events for the first pointer drive the swipe logic. Extra pointers going down or up
        // are ignored.
        if (event.getActionIndex() == 0) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                handleDown(event);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                handleMove(event);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                handleUp();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                handleCancel();
            }
        }
        return false;
    }

    private void handleDown(MotionEvent event) {
        startGesture(event);
    }

    private void handleMove(MotionEvent event) {

        // During a pinch, and on the first move after one, the start point is moved to the current
        // position. The finger position at the pinch's end therefore does not count as a swipe.
        if (scaling || scaleEnded) {
            recordStart(event);
            scaleEnded = false;
            return;
        }

        int delta = computeDelta(event);
        if (delta == 0) {
            return;
        }
        // If the listener accepts the delta, it is added up for the final direction. Otherwise the
        // start is reset so that movement does not build up.
        boolean intercepted = gestureListener.onSwipe(delta);
        if (intercepted) {
            deltaY += delta;
        } else {
            // reset gesture start
            recordStart(event);
        }
    }

    private void handleUp() {
        flushScroll();
        resetGesture();
    }

    private void handleCancel() {
        handleUp();
    }

    /**
     * Only the sign of the accumulated distance matters. Zero fires neither callback.
     */
    private void flushScroll() {
        if (deltaY > 0) {
            gestureListener.onSwipeDown();
        }
        if (deltaY < 0) {
            gestureListener.onSwipeUp();
        }
    }

    private int readY(MotionEvent event) {
        return (int) event.getY(0);
    }

    /**
     * The returned delta excludes the slop. With a slop of 10px, a move of +25 gives 15, -25 gives
     * -15, and ±10 gives 0.
     */
    private int computeDelta(MotionEvent event) {
        final int y = readY(event);
        final int diff = y - startY;
        final int absDiff = Math.abs(diff);
        if (absDiff <= touchSlop) {
            return 0;
        }
        // The delta is measured from startY, not from the last event. Each accepted move therefore
        // adds the full distance from the start again.
        return diff >= 0 ? diff - touchSlop : diff + touchSlop;
    }

    private void resetGesture() {
        startY = 0;
        deltaY = 0;
        clearFlags();
    }

    private void startGesture(MotionEvent event) {
        recordStart(event);
        clearFlags();
    }

    private void recordStart(MotionEvent event) {
        startY = readY(event);
        deltaY = 0;
    }

    private void clearFlags() {
        scaling = false;
        scaleEnded = false;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Any pending swipe is delivered before the pinch takes over, so the two gestures do
            // not mix.
            flushScroll();
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            scaleEnded = true;
        }
    }
}
