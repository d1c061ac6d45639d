package com.melberex.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A short toast at the top of the screen, below the title bar.
 */
public class TopToastUtils {

    public static void show(Context context, int resId) {
        Toast toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        // 60 dp from the top, converted to px for the device; each call makes a new Toast.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DensityUtil.dip2px(context, 60));
        toast.show();
    }
}
