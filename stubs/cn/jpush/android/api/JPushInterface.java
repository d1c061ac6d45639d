/*
 * Stand-in for the JPush push SDK (the real service can't be had): it keeps what the app gives it.
 * A push reaches the app as the broadcast its receiver is registered for, with these actions and
 * extras.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    static boolean debugMode;
    static boolean initialized;
    static String alias;
    static Set<String> tags = new LinkedHashSet<String>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initialized = true;
    }

    /** Session start for JPush's own statistics; nothing to report here. */
    public static void onResume(Context context) {
    }

    /** Session end for JPush's own statistics; nothing to report here. */
    public static void onPause(Context context) {
    }

    /** Push is never stopped by this stand-in, so there is nothing to resume. */
    public static void resumePush(Context context) {
    }

    /**
     * Answers at once on the caller's thread, always with code 0. The real SDK answers later, once
     * its server replies.
     */
    public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
        alias = newAlias;
        if (callback != null) {
            callback.gotResult(0, alias, tags);
        }
    }

    public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
        tags = new LinkedHashSet<String>(newTags);
        if (callback != null) {
            callback.gotResult(0, alias, tags);
        }
    }
}
