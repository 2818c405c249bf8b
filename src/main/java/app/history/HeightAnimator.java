package app.history;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Collapses a history row: animates its layout height from the current height down to zero.
 */
public final class HeightAnimator {

    private HeightAnimator() {
    }

    /**
     * The layout params are only changed once the animator runs, so callers can still read the
     * original height after this call.
     */
    public static ValueAnimator ofViewHeight(final View view) {
        // The start height is read now. A view not laid out yet has height 0, so nothing visible
        // happens.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Setting the params again requests a layout for each frame. The height stays 0
                // until a rebind restores WRAP_CONTENT.
                params.height = (int) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        return animator;
    }
}
