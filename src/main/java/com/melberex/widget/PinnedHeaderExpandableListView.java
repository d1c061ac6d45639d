/*
 * Draws one extra header view over an ExpandableListView for the group at the top of the list.
 * Each layout pass and each scroll calls configureHeaderView with the first visible position,
 * which turns it into group and child, asks the adapter for a state, then measures and places the
 * header and sets headerVisible. dispatchDraw paints the header over the rows only while that flag
 * is set. Nothing is drawn until setHeaderView has given a view and the adapter implements
 * PinnedHeaderAdapter.
 */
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

    /**
     * The adapter set on this list must implement this, or no header is ever drawn.
     */
    public interface PinnedHeaderAdapter {
        /** 0 = no header, 1 = header pinned at the top, 2 = header being pushed up. */
        int getPinnedState(int groupPosition, int childPosition);

        void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);

        void setPinnedPosition(int groupPosition, int childPosition);

        int getVisibleChildCount(int groupPosition);
    }

    private View headerView;
    private boolean headerVisible;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list listens to its own scrolling so the header is recomputed on each scroll.
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The rows have just been placed, so the header is fitted against the new first row.
        configureHeaderView(getFirstVisiblePosition());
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
        // Cleared first so that every early return below leaves the header hidden.
        headerVisible = false;
        if (headerView == null || !(adapter instanceof PinnedHeaderAdapter)) {
            return;
        }
        PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
        // A flat position that maps to no group gives a negative group, and then no header.
        long packed = getExpandableListPosition(position);
        int group = getPackedPositionGroup(packed), child = getPackedPositionChild(packed);
        if (group < 0) {
            return;
        }
        // The adapter learns the top position before it is asked for the state of it.
        pinned.setPinnedPosition(group, child);
        int state = pinned.getPinnedState(group, child), height = headerView.getMeasuredHeight(), y = 0;
        if (state == 0) {
            return;
        }
        View first = getChildAt(0);
        // Example: header 60 px tall and the first row's bottom at 40 px gives y = -20, so the
        // header is drawn 20 px above the top edge.
        if (state == 2 && first != null && first.getBottom() < height) {
            // The last row of the group pushes the header up as it leaves the top.
            y = first.getBottom() - height;
        }
        // Alpha follows the part still shown: height 60 and y = -20 gives 255 * 40 / 60 = 170; y =
        // 0 gives 255, and a zero height gives 255 instead of dividing by zero.
        pinned.configurePinnedHeader(headerView, group, child, height == 0 ? 255 : 255 * (height + y) / height);
        // Measured at the list's width with free height, then laid out at y, which may hang above
        // the top.
        headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerView.layout(0, y, getWidth(), y + headerView.getMeasuredHeight());
        headerVisible = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView(firstVisibleItem);
    }
}
