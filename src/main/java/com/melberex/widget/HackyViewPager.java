package com.melberex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pages of zoomable PhotoViews make ViewPager read a pointer that is already gone during pinch
 * zoom; the IllegalArgumentException that follows is dropped instead of crashing the screen.
 */
public class HackyViewPager extends ViewPager {

    /**
     * A single constructor that takes attributes, so this pager is meant to be created from XML
     * layouts.
     */
    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only IllegalArgumentException is swallowed. Returning false leaves the event to the page
        // under the finger.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Same catch for events the pager handles itself; the lost event counts as not consumed.
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
