package com.melberex.utils.log;

import android.util.Log;

/**
 * Error logging gated by {@link FLogLevel}; a null message is logged as "null".
 */
public class FLog {

    public static FLogLevel level = FLogLevel.V;

    public static void e(String tag, String msg) {
        if (level.allows(FLogLevel.E)) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * An int message is logged as its decimal text.
     */
    public static void e(String tag, int msg) {
        e(tag, String.valueOf(msg));
    }
}
