package com.torrevo.dstmbbplus.animations;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the pages beside the current one while the pager is swiped.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen on either side
            page.setAlpha(0);
        } else {
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Pull the shrunk page towards the centre, so it stays beside the current one
            float margin = page.getWidth() * (1 - scale) / 2;
            page.setTranslationX(position < 0 ? margin : -margin);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
