/*
 * Stand-in for the app's PullToRefreshAnimatedExpandableListView, a pull-to-refresh wrapper of
 * AnimatedExpandableListView built on Android-PullToRefresh (not served).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshAnimatedExpandableListView extends PullToRefreshAdapterViewBase<AnimatedExpandableListView> {

    public PullToRefreshAnimatedExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshAnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AnimatedExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        return new AnimatedExpandableListView(context, attrs);
    }
}
