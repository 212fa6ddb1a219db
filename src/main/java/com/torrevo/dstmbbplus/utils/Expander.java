package com.torrevo.dstmbbplus.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view's height open (it ends VISIBLE) or shut (it ends GONE).
 */
public class Expander {
    private static final int DURATION = 300;

    public static void expand(final View v) {
        // Measured at the parent's width, so wrapped text gets its full height.
        int width = v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : 0;
        v.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        animateHeight(v, 1, v.getMeasuredHeight(), View.VISIBLE);
    }

    public static void collapse(final View v) {
        animateHeight(v, v.getHeight(), 0, View.GONE);
    }

    private static void animateHeight(final View v, int from, int to, final int endVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to wrap_content, so the view sizes itself again the next time it shows.
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setVisibility(endVisibility);
            }
        });
        animator.start();
    }
}
