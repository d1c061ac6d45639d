/*
 * Stand-in for the second analytics SDK (probably Baidu's StatService), which can't be had: it
 * logs what it is told.
 */
package com.analytics.tracker;

import android.content.Context;
import android.util.Log;

public class AnalyticsEvents {

    private static final String TAG = "AnalyticsEvents";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + " " + label);
    }
}
