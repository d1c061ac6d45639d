package com.melberex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An avatar view that is always drawn round.
 */
public class RoundedImageView extends CircleImageView {

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turned on in the constructor, so every instance draws round.
        setCircle(true);
    }
}
