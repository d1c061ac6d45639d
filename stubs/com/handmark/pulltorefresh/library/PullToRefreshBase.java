/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase (the library isn't served): a vertical
 * LinearLayout holding the refreshable view between a plain text header and footer. Dragging down
 * at the top, or up at the bottom, past a threshold calls the listener as the mode allows; the
 * refreshing state lasts until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library's Mode also has MANUAL_REFRESH_ONLY and defaults to PULL_FROM_START from layout
     * attributes; this stub has neither.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    /** Holds the refreshable view (and an adapter view's empty view). */
    final FrameLayout container;
    private final TextView header;
    private final TextView footer;
    private final int touchSlop;
    private final float threshold;
    /** The layouts cannot name a mode (no attributes), so both directions are on until set. */
    private Mode mode = Mode.BOTH;
    private OnRefreshListener<T> listener;
    private OnRefreshListener2<T> listener2;
    private boolean refreshing;
    /** 0 while not dragging, 1 pulling down from the top, -1 pulling up from the bottom. */
    private int dragging;
    private float startX;
    private float startY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The line is a fixed 60 dp here, 180 px at density 3, whereas the library starts a
        // refresh once the pull, halved by friction, passes the header's height.
        threshold = 60 * getResources().getDisplayMetrics().density;
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        container = new FrameLayout(context);
        container.addView(refreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header = label(context);
        footer = label(context);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(container, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView label(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(0, pad, 0, pad);
        label.setVisibility(GONE);
        return label;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /** Children declared inside the layout go into the refreshable view, as in the library. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!(refreshableView instanceof ViewGroup)) {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup");
        }
        ((ViewGroup) refreshableView).addView(child, index, params);
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
        listener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        listener2 = listener;
        this.listener = null;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Shows the refreshing header and calls the pull-down listener. */
    public final void setRefreshing() {
        if (!refreshing) {
            // This stub always uses the header and the pull-down callback, whereas the library in
            // PULL_FROM_END mode refreshes from the end and calls onPullUpToRefresh.
            refresh(1);
        }
    }

    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    private void refresh(int direction) {
        refreshing = true;
        show(direction, direction > 0 ? "刷新中…" : "加载中…");
        if (listener != null) {
            listener.onRefresh(this);
        } else if (listener2 != null && direction > 0) {
            listener2.onPullDownToRefresh(this);
        } else if (listener2 != null) {
            listener2.onPullUpToRefresh(this);
        }
    }

    private void show(int direction, String text) {
        TextView label = direction > 0 ? header : footer;
        label.setText(text);
        label.setVisibility(VISIBLE);
    }

    /** Follows a gesture; answers whether it has become a pull this view handles. */
    private boolean track(MotionEvent ev) {
        // While refreshing, touches pass on to the list here, whereas the library by default
        // intercepts them until the refresh ends, since its scrolling-while-refreshing option
        // starts off.
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                dragging = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - startY;
                if (dragging == 0 && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - startX)) {
                    if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
                        dragging = 1;
                    } else if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
                        dragging = -1;
                    }
                }
                if (dragging != 0) {
                    boolean past = dy * dragging > threshold;
                    show(dragging, dragging > 0 ? (past ? "松开刷新" : "下拉刷新") : (past ? "松开加载" : "上拉加载"));
                }
                break;
            default:
                break;
        }
        return dragging != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        int action = ev.getActionMasked();
        if (dragging != 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            int direction = dragging;
            dragging = 0;
            if (action == MotionEvent.ACTION_UP && (ev.getY() - startY) * direction > threshold) {
                refresh(direction);
            } else {
                onRefreshComplete();
            }
        }
        return handled && mode != Mode.DISABLED;
    }
}
