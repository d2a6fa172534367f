/*
 * Keeps a pinch or other multi-touch gesture from crashing the pager. Both touch entry points of
 * ViewPager are wrapped, and an IllegalArgumentException raised while handling an event is
 * swallowed. That event then counts as not handled, so the pager neither intercepts nor consumes
 * it, and later events are handled normally.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that survives multi-touch: ViewPager throws "pointerIndex out of range" when a
 * pointer of a pinch goes away mid-gesture; such an event is dropped here instead.
 */
public class FixedViewPager extends ViewPager {

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event with the child views, just as when the pager
            // chooses not to intercept.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The failed event counts as not consumed, and the gesture carries on with the next
            // event.
            return false;
        }
    }
}
