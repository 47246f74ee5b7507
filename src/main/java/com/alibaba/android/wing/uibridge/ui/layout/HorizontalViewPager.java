/*
 * ViewPager that swallows IllegalArgumentException from its own touch handling. A dropped event
 * returns false, so it is neither intercepted nor consumed, and the next event is handled
 * normally.
 */
package com.alibaba.android.wing.uibridge.ui.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * Horizontal pager for pages of zoomable images. A child that handles pinch zoom itself can leave the pager
 * tracking a pointer that is gone, and ViewPager then throws IllegalArgumentException ("pointerIndex out of
 * range") from its touch handling; such an event is dropped here instead.
 */
public class HorizontalViewPager extends ViewPager {

    public HorizontalViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning false here leaves the event to the child, which is the one handling the
            // pinch.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
