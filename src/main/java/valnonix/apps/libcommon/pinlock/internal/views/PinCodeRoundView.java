/*
 * Draws a centred row of circles, one for each PIN digit, outlined when empty and filled for each
 * digit entered. setPinLength changes the count and so the measured width. refresh only changes
 * how many circles are filled, so it just redraws.
 */
package valnonix.apps.libcommon.pinlock.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import valnonix.apps.libcommon.R;

/**
 * A row of one dot per PIN digit; the first dots, as many as digits entered, are filled.
 */
public class PinCodeRoundView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes are in pixels, scaled from dp by the screen density in the constructor.
     */
    private final float dotSize;
    private final float dotGap;

    private int pinLength = 4;
    private int enteredCount;

    public PinCodeRoundView(Context context) {
        this(context, null);
    }

    public PinCodeRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotSize = 14 * density;
        dotGap = 12 * density;
        paint.setColor(getResources().getColor(R.color.pinLockDotColor));
        paint.setStrokeWidth(2 * density);
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
        invalidate();
    }

    /**
     * Fills the first enteredCount dots and empties the rest.
     */
    public void refresh(int enteredCount) {
        this.enteredCount = enteredCount;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stroke width is added so the outer outlines are not clipped. With density 2 and four
        // dots, the view is 4*28 + 3*24 + 4 = 188 px wide and 28 + 4 = 32 px high.
        int width = (int) (pinLength * dotSize + (pinLength - 1) * dotGap + paint.getStrokeWidth());
        int height = (int) (dotSize + paint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dotSize / 2;
        // Centres the row; for the 188 px example, left = (188 - 184) / 2 = 2, which is half the
        // stroke.
        float left = (getWidth() - (pinLength * dotSize + (pinLength - 1) * dotGap)) / 2;
        for (int i = 0; i < pinLength; i++) {
            // enteredCount is not clamped: a count at or above pinLength fills every dot, and zero
            // or less fills none.
            paint.setStyle(i < enteredCount ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(left + i * (dotSize + dotGap) + radius, getHeight() / 2f, radius, paint);
        }
    }
}
