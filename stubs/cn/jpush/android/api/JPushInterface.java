/*
 * Stand-in for the JPush push SDK (the real service can't be had): it keeps what the app gives it.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    static boolean debugMode;
    static boolean initialized;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initialized = true;
    }
}
