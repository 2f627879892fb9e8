/*
 * Slides a container vertically by moving its top margin between 0, fully shown, and minus its
 * measured height, fully hidden. scrollBy follows scroll deltas directly, while slideIn and
 * slideOut animate to the end position over 250 ms. The container's layout params must be
 * MarginLayoutParams.
 */
package valnonix.apps.libcommon.toolbar;

import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class ToolbarSlider {

    private ViewGroup container;

    public ToolbarSlider(ViewGroup container) {
        this.container = container;
    }

    public void slideIn() {
        animateTo(0, new LinearOutSlowInInterpolator());
    }

    public void slideOut() {
        animateTo(-getContentHeight(), new FastOutLinearInInterpolator());
    }

    public boolean scrollBy(int dy) {
        if (dy == 0) {
            return false;
        }

        int currentTopPosition = getTopMargin();
        int newTopPosition = currentTopPosition + dy;

        // Clamps to the allowed range. With a 56-pixel height, a margin of -20 and a dy of -50
        // give -70, which is clamped to -56.
        if (newTopPosition < -getContentHeight()) {
            newTopPosition = -getContentHeight();
        }
        if (newTopPosition >= 0) {
            newTopPosition = 0;
        }
        // Returns true only when the margin actually changed; for example, it returns false when
        // the margin is already 0 and dy is positive.
        if (newTopPosition != currentTopPosition) {
            setTopMargin(newTopPosition);
            return true;
        } else {
            return false;
        }
    }

    private void animateTo(int position, Interpolator interpolator) {
        final int start = getTopMargin();
        final int end = position;
        final int distance = end - start;
        // Already at the target, so no animation is started.
        if (distance == 0) {
            return;
        }

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame places the margin along the path: from -56 to 0, an interpolated time
                // of 0.5 gives -28.
                setTopMargin(start + (int)(distance * interpolatedTime));
            }
        };
        animation.setDuration(250);
        animation.setInterpolator(interpolator);
        container.startAnimation(animation);
    }

    private void setTopMargin(int top) {
        MarginLayoutParams params = (MarginLayoutParams) container.getLayoutParams();
        params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin);
        container.setLayoutParams(params);
    }

    private int getTopMargin() {
        MarginLayoutParams params = (MarginLayoutParams) container.getLayoutParams();
        return params.topMargin;
    }

    private int getContentHeight() {
        int contentHeight = container.getMeasuredHeight();
        if (contentHeight == 0) {
            // Measure unconstrained when the view has not been laid out yet
            container.measure(0, 0);
            contentHeight = container.getMeasuredHeight();
        }
        return contentHeight;
    }
}
