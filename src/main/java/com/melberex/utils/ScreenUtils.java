package com.melberex.utils;

import android.app.Activity;

public class ScreenUtils {

    /** Display width in px. */
    public static int getScreenWidth(Activity activity) {
        // Values follow the current orientation and swap on rotation.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** Display height in px. */
    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
