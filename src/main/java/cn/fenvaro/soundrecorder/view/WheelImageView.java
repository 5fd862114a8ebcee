package cn.fenvaro.soundrecorder.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * A tape wheel that turns about its centre.
 */
public class WheelImageView extends ImageView {

    private ObjectAnimator animator;

    public WheelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns without end, one turn per period (ms), clockwise or back.
     */
    public void rotate(long period, boolean clockwise) {
        rotateSteps(period, clockwise, ValueAnimator.INFINITE);
    }

    /**
     * Turns the given number of times, one turn per period (ms), then stops.
     */
    public void rotateSteps(long period, boolean clockwise, int turns) {
        stopAnimation();
        float from = getRotation() % 360;
        animator = ObjectAnimator.ofFloat(this, "rotation", from, clockwise ? from + 360 : from - 360);
        animator.setDuration(period);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(turns == ValueAnimator.INFINITE ? turns : turns - 1);
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
