/*
 * Stand-in for ShareSDK (sharing and third-party sign-in services can't be had).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    static Context context;

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
