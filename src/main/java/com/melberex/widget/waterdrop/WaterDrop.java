/*
 * Draws a filled circle sized to its text, with the text centred in it. Touches are handed to the
 * single WaterDropManager: down starts a drag with raw screen coordinates, moves update it, and up
 * or cancel ends it. Only a release the manager reports as broken calls the drag-complete
 * listener. Dragging works only after WaterDropManager.init has been given an activity.
 */
package com.melberex.widget.waterdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A red badge showing a count. It can be dragged out on a stretching neck; let go beyond the
 * manager's max distance it breaks off and the DragCompleteListener is told, otherwise it snaps
 * back.
 */
public class WaterDrop extends View {
    /**
     * Package-visible so the manager paints the neck in the same colour.
     */
    final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty rather than null, since measuring and drawing read it.
     */
    private String text = "";
    private WaterDropCallbacks.DragCompleteListener dragCompleteListener;

    public WaterDrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(0xFFE8453C);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
        // New text may change the size, so a layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setOnDragCompeteListener(WaterDropCallbacks.DragCompleteListener listener) {
        dragCompleteListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float pad = 6 * getResources().getDisplayMetrics().density;
        // A square whose side is the larger of text height and text width, plus 6 dp: text 20 px
        // wide and 30 px tall at density 2 gives 30 + 12 = 42.
        int size = (int) Math.max(textPaint.descent() - textPaint.ascent(), textPaint.measureText(text)) + (int) pad;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBadge(canvas, getWidth() / 2f, getHeight() / 2f);
    }

    float radius() {
        // Half the smaller side, so the circle fits even when the given size is not square.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** Draws the badge centred on (cx, cy), in place or while dragged. */
    void drawBadge(Canvas canvas, float cx, float cy) {
        canvas.drawCircle(cx, cy, radius(), circlePaint);
        // Subtracting the mean of ascent and descent puts the middle of the text on cy.
        canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        WaterDropManager manager = WaterDropManager.getInstance();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents from taking the gesture once the drag has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                manager.startDrag(this, event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                manager.dragTo(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel passes false, so it is never counted as a break.
                if (manager.release(event.getActionMasked() == MotionEvent.ACTION_UP) && dragCompleteListener != null) {
                    dragCompleteListener.onDragComplete();
                }
                break;
        }
        return true;
    }
}
