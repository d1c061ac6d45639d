package com.melberex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows can be swiped sideways. A row dragged past a third of the width slides out
 * and the RemoveListener is told its side and position; the data is left to the listener.
 */
public class SlideListView extends ListView {

    /** The side a row was swiped to. */
    public enum SwipeSide { LEFT, RIGHT }

    /** The directions a row may be swiped in. */
    public enum SwipeDirection { LEFT, RIGHT, BOTH }

    public interface RemoveListener {
        void onRemove(SwipeSide side, int position);
    }

    /**
     * A drag must move further sideways than this before it can become a swipe.
     */
    private final int touchSlop;
    private SwipeDirection direction = SwipeDirection.BOTH;
    private RemoveListener removeListener;
    private float downX, downY;
    private int downPosition;
    private View row;
    private boolean swiping;

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Every row at full height: both callers put the list inside a scroll view. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size a MeasureSpec's 30 size bits hold. With AT_MOST,
        // ListView measures every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    public void setDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down is recorded here as well, because a clickable row can take the down before
        // onTouchEvent sees it. Returning true once a swipe starts sends the rows a cancel.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDown(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (swiping || startSwipe(ev)) {
                    float dx = ev.getX() - downX;
                    // Dragging back past the start in a direction that isn't allowed holds the row
                    // at 0.
                    row.setTranslationX(allowed(dx) ? dx : 0);
                    // Fades linearly with distance: half the width gives alpha 0.5.
                    row.setAlpha(1 - Math.min(1f, Math.abs(row.getTranslationX()) / getWidth()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // A cancel releases with dx 0, so the row always slides back.
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP ? ev.getX() - downX : 0);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void touchDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downPosition = pointToPosition((int) downX, (int) downY);
        // The row under the finger at down, or null when the down hits no row.
        row = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
        swiping = false;
    }

    private boolean allowed(float dx) {
        // With LEFT only dx < 0 is allowed. With RIGHT, dx >= 0 is allowed, so 0 counts as right.
        return direction == SwipeDirection.BOTH || (dx < 0) == (direction == SwipeDirection.LEFT);
    }

    /** Turns the gesture into a swipe once it moves mostly sideways, in an allowed direction. */
    private boolean startSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        // Header rows never swipe. Sideways movement must pass the slop and exceed twice the
        // vertical: dx 30 with dy 10 starts a swipe, dy 16 does not.
        if (swiping || row == null || removeListener == null || downPosition < getHeaderViewsCount()
                || Math.abs(dx) <= touchSlop || Math.abs(dx) <= 2 * Math.abs(dy) || !allowed(dx)) {
            return false;
        }
        swiping = true;
        // Neither the parents nor the list itself may scroll or click for this gesture any more.
        requestDisallowInterceptTouchEvent(true);
        // ListView gets a cancel, so its press, click and scroll tracking for this gesture ends.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private void release(float dx) {
        final View v = row;
        // The row must travel more than a third of the width: on a 900 px list, more than 300 px.
        if (!allowed(dx) || Math.abs(dx) <= getWidth() / 3f) {
            v.animate().translationX(0).alpha(1).setDuration(200);
            return;
        }
        final SwipeSide side = dx < 0 ? SwipeSide.LEFT : SwipeSide.RIGHT;
        // Headers are subtracted, so the position counts adapter items only.
        final int position = downPosition - getHeaderViewsCount();
        v.animate().translationX(dx < 0 ? -getWidth() : getWidth()).alpha(0).setDuration(200).withEndAction(() -> {
            // The row view is recycled, so it is put back before the listener changes the data.
            v.setTranslationX(0);
            v.setAlpha(1);
            removeListener.onRemove(side, position);
        });
    }
}
