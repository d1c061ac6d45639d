/*
 * Stand-in for ShareSDK's Platform (the sign-in and share services can't be had). Signing in or
 * asking for the user always succeeds with the identity this stand-in holds for the platform, and
 * sharing always succeeds; each answers through the PlatformActionListener on the main thread.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    /** What a share sends: title, text, url, image path and so on, by ShareSDK's key names. */
    public static class ShareParams {
        final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = new HashMap<String, Object>(params);
        }
    }

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    /** Asks for a user; null means the signed-in user, which signs in first. */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    public void share(ShareParams params) {
        Log.i("ShareSDK", name + " share " + params.params);
        complete(ACTION_SHARE, new HashMap<String, Object>(params.params));
    }

    private void signIn(int action) {
        db.signIn(name);
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("id", db.getUserId());
        user.put("nickname", db.getUserName());
        user.put("icon", db.getUserIcon());
        complete(action, user);
    }

    private void complete(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener target = listener;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onComplete(Platform.this, action, res);
            }
        });
    }
}
