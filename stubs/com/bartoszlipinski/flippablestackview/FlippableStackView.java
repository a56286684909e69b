/*
 * Stand-in for FlippableStackView (com.bartoszlipinski.flippablestackview), which no registry here
 * serves: a small working replacement, written from the app's calls. It is a ViewPager whose pages
 * show as a stack through StackPageTransformer. A new adapter starts at its last page, and the
 * stack is worked through towards page 0, which the callers' reversed indices count on. Set
 * vertical, the pager is swiped up and down: the touch axes are swapped before ViewPager sees them.
 */
package com.bartoszlipinski.flippablestackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class FlippableStackView extends ViewPager {

    private StackPageTransformer.Orientation orientation = StackPageTransformer.Orientation.HORIZONTAL;

    public FlippableStackView(Context context) {
        super(context);
    }

    public FlippableStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initStack(int numberOfStacked, StackPageTransformer.Orientation orientation) {
        initStack(numberOfStacked, orientation, 0.9f, 0.6f, 0.6f, StackPageTransformer.Gravity.CENTER);
    }

    public void initStack(int numberOfStacked, StackPageTransformer.Orientation orientation, float currentPageScale,
                          float topStackedScale, float overlapFactor, StackPageTransformer.Gravity gravity) {
        this.orientation = orientation;
        setOffscreenPageLimit(numberOfStacked + 1);
        setPageTransformer(false, new StackPageTransformer(numberOfStacked, orientation, currentPageScale,
                topStackedScale, overlapFactor, gravity));
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null && adapter.getCount() > 0) setCurrentItem(adapter.getCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (orientation != StackPageTransformer.Orientation.VERTICAL) return super.onInterceptTouchEvent(event);
        MotionEvent swapped = swapAxes(event);
        boolean intercepted = super.onInterceptTouchEvent(swapped);
        swapped.recycle();
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (orientation != StackPageTransformer.Orientation.VERTICAL) return super.onTouchEvent(event);
        MotionEvent swapped = swapAxes(event);
        boolean handled = super.onTouchEvent(swapped);
        swapped.recycle();
        return handled;
    }

    private MotionEvent swapAxes(MotionEvent event) {
        float width = Math.max(getWidth(), 1);
        float height = Math.max(getHeight(), 1);
        MotionEvent swapped = MotionEvent.obtain(event);
        swapped.setLocation(event.getY() / height * width, event.getX() / width * height);
        return swapped;
    }
}
