/*
 * Keeps the logged-in user in a lazily created singleton, caching it in memory and storing it as
 * JSON under the "sp_user" preference key. getUser falls back to the stored JSON when the
 * in-memory copy is gone, and clearUser blanks both.
 */
package com.melberex.session;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melberex.app.HtAppcation;
import com.melberex.model.UserObject;
import com.melberex.utils.SPUtils;

public class UserSession {

    private static UserSession instance;

    private UserObject user;

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }

        return instance;
    }

    private UserSession() {
    }

    public void setUser(UserObject user) {
        // A null user is ignored, so logging out has to go through clearUser.
        if (user != null) {
            this.user = user;
            SPUtils.put(HtAppcation.getInstance(), "sp_user", JSON.toJSONString(user));
        }
    }

    public UserObject getUser() {
        if (this.user != null) {
            return this.user;
        }
        String userJson = (String) SPUtils.get(HtAppcation.getInstance(), "sp_user", "");
        if (TextUtils.isEmpty(userJson)) {
            return null;
        }
        this.user = JSON.parseObject(userJson, new TypeReference<UserObject>() {
        });
        return this.user;
    }

    public void clearUser() {
        this.user = null;
        SPUtils.put(HtAppcation.getInstance(), "sp_user", "");
    }

    public boolean isLoggedIn() {
        // getUser() runs first so that user is loaded from preferences before session_token is
        // read; a stored user with an empty token counts as logged out.
        return this.getUser() != null && !TextUtils.isEmpty(user.session_token);
    }
}
