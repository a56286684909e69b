/*
 * Stand-in for FlippableStackView (com.bartoszlipinski.flippablestackview), which no registry here
 * serves: lays the pages of a FlippableStackView as a stack. The current page is scaled by
 * currentPageScale and placed by gravity; up to numberOfStacked pages of lower index lie behind it,
 * each smaller down to topStackedScale and showing past the one in front, less as overlapFactor
 * goes to 1; pages of higher index slide away along the orientation.
 */
package com.bartoszlipinski.flippablestackview;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class StackPageTransformer implements ViewPager.PageTransformer {

    public enum Orientation { VERTICAL, HORIZONTAL }

    public enum Gravity { TOP, CENTER, BOTTOM }

    private final int numberOfStacked;
    private final Orientation orientation;
    private final float currentPageScale;
    private final float topStackedScale;
    private final float overlapFactor;
    private final Gravity gravity;

    StackPageTransformer(int numberOfStacked, Orientation orientation, float currentPageScale,
                         float topStackedScale, float overlapFactor, Gravity gravity) {
        this.numberOfStacked = Math.max(numberOfStacked, 1);
        this.orientation = orientation;
        this.currentPageScale = currentPageScale;
        this.topStackedScale = topStackedScale;
        this.overlapFactor = overlapFactor;
        this.gravity = gravity;
    }

    @Override
    public void transformPage(View page, float position) {
        float size = orientation == Orientation.VERTICAL ? page.getHeight() : page.getWidth();
        float free = size * (1 - currentPageScale);
        float currentShift = gravity == Gravity.TOP ? -free / 2 : gravity == Gravity.BOTTOM ? free / 2 : 0;
        // The stack shows below a page held at the top, else above it (left of it when horizontal).
        int stackSide = gravity == Gravity.TOP ? 1 : -1;

        float scale;
        float shift;
        if (position >= 0) {
            scale = currentPageScale;
            shift = currentShift - stackSide * position * size;
            page.setAlpha(1);
        } else {
            float depth = Math.min(-position, numberOfStacked);
            scale = currentPageScale + (topStackedScale - currentPageScale) * depth / numberOfStacked;
            float room = gravity == Gravity.CENTER ? free / 2 : free;
            shift = currentShift + stackSide * (size * (currentPageScale - scale) / 2
                    + depth / numberOfStacked * room * (1 - overlapFactor));
            page.setAlpha(-position > numberOfStacked ? 0 : 1);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Each page is held where the current page is; the shift alone moves it.
        if (orientation == Orientation.VERTICAL) {
            page.setTranslationX(-position * page.getWidth());
            page.setTranslationY(shift);
        } else {
            page.setTranslationX(-position * page.getWidth() + shift);
            page.setTranslationY(0);
        }
    }
}
