/*
 * Stand-in for PullToRefreshScrollViewExtend, a variant of Android-PullToRefresh's (not served)
 * PullToRefreshScrollView whose ScrollView leaves horizontal drags to its children.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollViewExtend extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollViewExtend(Context context) {
        super(context);
    }

    public PullToRefreshScrollViewExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context, attrs) {
            private float downX;
            private float downY;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = ev.getX();
                    downY = ev.getY();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                        && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    return false;
                }
                return super.onInterceptTouchEvent(ev);
            }
        };
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView scroll = getRefreshableView();
        View child = scroll.getChildAt(0);
        return child == null || scroll.getScrollY() >= child.getHeight() - scroll.getHeight();
    }
}
