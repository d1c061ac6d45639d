/*
 * The clear button is a drawable drawn in code and placed in the right compound-drawable slot,
 * with square bounds of 18 dp converted to pixels. Each text change adds or removes it depending
 * on whether the field is empty. While the button shows, a touch in the right padding strip is
 * handled by this view rather than by the text.
 */
package com.melberex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear (×) button at its right end while it holds text; tapping the
 * button empties the field.
 */
public class ClearEditText extends EditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density turns 18 dp into pixels, e.g. 27 px at density 1.5 (18 × 1.5). setBounds is
        // needed because setCompoundDrawables draws with the bounds exactly as they were set.
        int size = (int) (18 * getResources().getDisplayMetrics().density);
        clearDrawable = new ClearDrawable();
        clearDrawable.setBounds(0, 0, size, size);
        updateClearButton();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from the super constructor, before the drawable exists.
        if (clearDrawable != null) {
            updateClearButton();
        }
    }

    private void updateClearButton() {
        Drawable[] d = getCompoundDrawables();
        // The left, top and bottom drawables are passed back unchanged, so only the right one is
        // swapped.
        setCompoundDrawables(d[0], d[1], length() > 0 ? clearDrawable : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getTotalPaddingRight includes the drawable's width and its padding, so the hit zone runs
        // from there to the right edge.
        if (getCompoundDrawables()[2] != null && event.getX() >= getWidth() - getTotalPaddingRight()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            // Every event inside the zone is consumed, so DOWN and MOVE there do not move the
            // cursor; only UP clears the text.
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** A grey disc with a white cross. */
    private static class ClearDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            // The arms of the cross reach 0.4 of the radius from the centre, e.g. 18 px bounds
            // give r = 9 and arms of 3.6 px each way.
            float r = getBounds().width() / 2f, cx = getBounds().centerX(), cy = getBounds().centerY(), a = r * 0.4f;
            paint.setColor(0xFFAAAAAA);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(r / 4);
            canvas.drawLine(cx - a, cy - a, cx + a, cy + a, paint);
            canvas.drawLine(cx - a, cy + a, cx + a, cy - a, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the disc leaves the corners of its square bounds transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
