/*
 * Stand-in for the first analytics SDK (UMeng's MobclickAgent), which can't be had: it logs what
 * it is told.
 */
package com.statistics.tracker;

import android.content.Context;
import android.util.Log;

public class EventStatistics {

    private static final String TAG = "EventStatistics";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + " " + label);
    }
}
