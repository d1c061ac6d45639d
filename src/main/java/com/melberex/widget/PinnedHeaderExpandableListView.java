package com.melberex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the header of the group at the top pinned above the rows; the
 * next group's row pushes it up and out. The adapter fills the header and tells its state.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    public interface PinnedHeaderAdapter {
        /** 0 = no header, 1 = header pinned at the top, 2 = header being pushed up. */
        int getPinnedState(int groupPosition, int childPosition);

        void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);

        void setPinnedPosition(int groupPosition, int childPosition);

        int getVisibleChildCount(int groupPosition);
    }

    private View headerView;
    private boolean headerVisible;
    private int headerWidth, headerHeight;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    private void configureHeaderView(int position) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (headerView == null || !(adapter instanceof PinnedHeaderAdapter) || adapter.getGroupCount() == 0) {
            return;
        }
        PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
        long packed = getExpandableListPosition(position);
        int group = getPackedPositionGroup(packed), child = getPackedPositionChild(packed);
        if (group < 0) {
            headerVisible = false;
            return;
        }
        pinned.setPinnedPosition(group, child);
        switch (pinned.getPinnedState(group, child)) {
            case 0:
                headerVisible = false;
                break;
            case 1:
                pinned.configurePinnedHeader(headerView, group, child, 255);
                headerView.layout(0, 0, headerWidth, headerHeight);
                headerVisible = true;
                break;
            case 2:
                // The last row of the group pushes the header up as it leaves the top.
                View first = getChildAt(0);
                int bottom = first == null ? headerHeight : first.getBottom();
                int y = bottom < headerHeight ? bottom - headerHeight : 0;
                int alpha = headerHeight == 0 ? 255 : 255 * (headerHeight + y) / headerHeight;
                pinned.configurePinnedHeader(headerView, group, child, alpha);
                headerView.layout(0, y, headerWidth, headerHeight + y);
                headerVisible = true;
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView(firstVisibleItem);
    }
}
