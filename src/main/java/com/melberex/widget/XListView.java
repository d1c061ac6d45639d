/*
 * Wraps a ListView with a header added as its first row and a footer as its last, neither
 * selectable. onTouchEvent tracks the finger's raw Y: while the first row is shown, down moves
 * open the header at 1/1.8 of the finger distance and switch its text to ready past its full
 * height; on release it starts a refresh if past that height and animates the header to full
 * height or to zero. The refreshing and loading flags block a second start until stopRefresh or
 * stopLoadMore clears them. The list is its own scroll listener, checks for auto-load there and
 * forwards events to the caller's listener.
 */
package com.melberex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.app.R;

/**
 * A list with pull-down refresh and load-more. Pulling the first row down past the header's
 * height and letting go refreshes; the footer loads more when tapped, or by itself when the end
 * of the list comes into view and auto-load is on. Each stays busy until stopRefresh or
 * stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Fired when a refresh or a load-more begins; the caller ends each with stopRefresh or
     * stopLoadMore.
     */
    public interface OnXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * States shared by the header and footer setState; only the header shows READY.
     */
    private static final int STATE_NORMAL = 0, STATE_READY = 1, STATE_LOADING = 2;
    /**
     * Finger distance is divided by this, so a 90 px pull opens the header by 50 px.
     */
    private static final float DRAG_RATE = 1.8f;

    public final HeaderView headerView;
    public final FooterView footerView;
    private OnXListViewListener listener;
    private OnScrollListener scrollListener;
    /**
     * Pull-to-refresh starts on; load-more and auto-load stay off until enabled.
     */
    private boolean pullRefresh = true, pullLoad, autoLoad, refreshing, loading;
    /**
     * Last raw Y of the finger; -1 between gestures so the next event restarts tracking.
     */
    private float lastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView = new HeaderView(context);
        footerView = new FooterView(context);
        addHeaderView(headerView, null, false);
        addFooterView(footerView, null, false);
        // The footer starts hidden; setPullLoadEnable(true) makes it visible.
        footerView.hide();
        // A tap goes through startLoadMore, which refuses while disabled or already loading.
        footerView.setOnClickListener(v -> startLoadMore());
        // super is needed here because this class's own setOnScrollListener only stores the
        // caller's listener.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(OnXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
        // Only resets the footer's text and spinner; the loading flag is left as it is.
        footerView.setState(STATE_NORMAL);
        footerView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setAutoLoadEnable(boolean enable) {
        autoLoad = enable;
    }

    /** Opens the header as if pulled and refreshes. */
    public void autoRefresh() {
        // Opened to full height first, so stopRefresh later animates it closed from there.
        headerView.setVisibleHeight(headerView.fullHeight());
        startRefresh();
    }

    public void stopRefresh() {
        // Acts only during a refresh, so an extra call does nothing.
        if (refreshing) {
            refreshing = false;
            headerView.setState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        // Unlike stopRefresh, this resets the footer even when no load was running.
        loading = false;
        footerView.setState(STATE_NORMAL);
    }

    public void setRefreshTime(String time) {
        headerView.time.setText(getContext().getString(R.string.xlistview_refresh_time, time));
    }

    private void startRefresh() {
        // Set before the listener runs, so a listener that calls stopRefresh at once finds the
        // flag set and closes the header.
        refreshing = true;
        headerView.setState(STATE_LOADING);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Guards both entry points, footer tap and auto-load from onScroll, so onLoadMore fires
        // once per load until stopLoadMore.
        if (!pullLoad || loading) {
            return;
        }
        loading = true;
        footerView.setState(STATE_LOADING);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void resetHeaderHeight() {
        // The target depends on refreshing at the moment: during a refresh the header settles at
        // full height with its spinner, otherwise it folds to zero, both over 250 ms.
        ValueAnimator a = ValueAnimator.ofInt(headerView.getVisibleHeight(), refreshing ? headerView.fullHeight() : 0);
        a.addUpdateListener(animation -> headerView.setVisibleHeight((Integer) animation.getAnimatedValue()));
        a.setDuration(250).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no stored position the current one is taken, so the first move gives dy = 0 instead
        // of a jump measured from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Acts only while the first row is on screen and no refresh runs; once the header
                // is open it follows upward moves too, so pushing back shrinks it.
                if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0
                        && (headerView.getVisibleHeight() > 0 || dy > 0)) {
                    // Example: header at 0 and the finger 36 px lower gives 36 / 1.8 = 20 px;
                    // setVisibleHeight clamps negative results to 0.
                    headerView.setVisibleHeight((int) (headerView.getVisibleHeight() + dy / DRAG_RATE));
                    headerView.setState(headerView.getVisibleHeight() > headerView.fullHeight() ? STATE_READY : STATE_NORMAL);
                    // Holds the list at the top so the growing header pushes the rows down rather
                    // than scrolling them.
                    setSelection(0);
                }
                break;
            // Every other action, up and cancel included, ends tracking and settles the header.
            default:
                lastY = -1;
                // Checked in this order so resetHeaderHeight sees the refreshing flag startRefresh
                // just set: a pull past full height settles open, a shorter one folds away.
                if (!refreshing && headerView.getVisibleHeight() > 0) {
                    if (pullRefresh && headerView.getVisibleHeight() > headerView.fullHeight()) {
                        startRefresh();
                    }
                    resetHeaderHeight();
                }
                break;
        }
        // The list still receives every event for its own scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    /** Scroll events still reach the caller's listener; the list keeps its own. */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored rather than passed on, so this list stays the platform's only scroll listener and
        // can forward to it.
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last item is visible: with 20 items, first 15 and 5 visible, 15 + 5 >= 20
        // starts a load; an empty list never does.
        if (autoLoad && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Builds the shared layout: spinner then text, centred and bottom-aligned, with 10 dp padding
     * around and 10 dp between spinner and text.
     */
    private static LinearLayout row(Context context, ProgressBar progress, View text) {
        LinearLayout box = new LinearLayout(context);
        box.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        progress.setPadding(0, 0, pad, 0);
        box.addView(progress);
        box.addView(text);
        return box;
    }

    /** Pull-down header: its visible height follows the finger; hide() folds it away. */
    public static class HeaderView extends LinearLayout {
        private final LinearLayout box;
        private final ProgressBar progress;
        private final TextView hint;
        final TextView time;

        HeaderView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            hint = new TextView(context);
            time = new TextView(context);
            time.setTextSize(12);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setGravity(Gravity.CENTER_HORIZONTAL);
            texts.addView(hint);
            texts.addView(time);
            box = row(context, progress, texts);
            // Height 0 keeps the content folded until a pull or autoRefresh opens it.
            addView(box, LayoutParams.MATCH_PARENT, 0);
            setState(STATE_NORMAL);
        }

        public void setState(int state) {
            progress.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
            hint.setText(state == STATE_NORMAL ? R.string.xlistview_header_normal
                    : state == STATE_READY ? R.string.xlistview_header_ready : R.string.xlistview_loading);
        }

        public void hide() {
            setVisibleHeight(0);
        }

        int getVisibleHeight() {
            // Read from the layout params, so it is the requested height even before the next
            // layout pass.
            return box.getLayoutParams().height;
        }

        void setVisibleHeight(int height) {
            box.getLayoutParams().height = Math.max(0, height);
            box.requestLayout();
        }

        /** The height the header needs to show all of its content. */
        int fullHeight() {
            // Measured with no limits so the result is the content's natural height whatever the
            // visible height is.
            box.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return box.getMeasuredHeight();
        }
    }

    /** Load-more footer; while not VISIBLE it takes no room in the list. */
    public static class FooterView extends LinearLayout {
        private final ProgressBar progress;
        private final TextView hint;

        FooterView(Context context) {
            super(context);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            hint = new TextView(context);
            addView(row(context, progress, hint), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            setState(STATE_NORMAL);
        }

        public void setState(int state) {
            progress.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
            hint.setText(state == STATE_LOADING ? R.string.xlistview_loading : R.string.xlistview_footer_normal);
        }

        public void hide() {
            setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, getVisibility() == VISIBLE ? heightMeasureSpec
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
    }
}
