package com.melberex.utils;

import android.content.Context;
import android.os.SystemClock;

import com.melberex.app.R;

/**
 * Back twice to leave: the first press only warns, a second one within two seconds closes every
 * activity.
 */
public class PressExit {

    /**
     * Milliseconds of uptime, which wall-clock changes don't affect.
     */
    private static final long EXIT_WINDOW = 2000;
    /** Time of the warning press, 0 when none is pending. */
    private static long lastPress;

    public static void pressAgainExit(Context context) {
        long now = SystemClock.uptimeMillis();
        if (lastPress > 0 && now - lastPress <= EXIT_WINDOW) {
            // Reset, so a later press warns again instead of exiting at once.
            lastPress = 0;
            ExitApp.getInstance().exit();
        } else {
            lastPress = now;
            ToastUtils.show(context, R.string.press_exit);
        }
    }
}
