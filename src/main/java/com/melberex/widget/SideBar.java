/*
 * Draws the entries of the shared letters array down its height in equal cells and turns the touch
 * position into an index into that array. While a finger is down the bar is tinted, the chosen
 * letter highlighted, and each newly entered letter reported once to the listener and shown in the
 * optional label. Lifting or cancelling clears the choice, removes the tint and hides the label.
 */
package com.melberex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A–Z index bar. Touching or dragging over it reports the letter under the finger and shows it
 * in the label set by setTextView.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    /** The letters drawn top to bottom; shared by every SideBar. */
    public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /**
     * Index of the highlighted letter, -1 when none; also stops a drag within one cell from
     * reporting again.
     */
    private int chosen = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each letter gets an equal slice of the height; the baseline formula centres the text
        // vertically in its slice.
        float cell = (float) getHeight() / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == chosen ? 0xFFE8453C : 0xFF333333);
            canvas.drawText(letters[i], getWidth() / 2f, cell * i + (cell - paint.ascent() - paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            setBackgroundColor(Color.TRANSPARENT);
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
        } else {
            setBackgroundColor(0x20000000);
            // Maps Y to a cell: on a 540 px bar with 27 letters, Y = 100 gives (int) (100 / 540 *
            // 27) = 5, so "F". Indexes out of range, as when dragging below the bar, are ignored
            // and the last choice stays.
            int index = (int) (event.getY() / getHeight() * letters.length);
            if (index != chosen && index >= 0 && index < letters.length) {
                chosen = index;
                if (listener != null) {
                    listener.onTouchingLetterChanged(letters[index]);
                }
                if (textView != null) {
                    textView.setText(letters[index]);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
        invalidate();
        // Returning true keeps the whole gesture coming here, moves and the final up included.
        return true;
    }
}
