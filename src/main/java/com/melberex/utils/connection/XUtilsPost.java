/*
 * Sends form POST requests through one shared HttpClient, first adding common client fields to the
 * caller's params. The library's success and failure callbacks are turned into IOAuthCallBack
 * calls that carry plain strings.
 */
package com.melberex.utils.connection;

import lib.http.client.HttpClient;
import lib.http.client.core.RequestParams;
import lib.http.client.core.ResponseCallback;

import com.melberex.app.HtAppcation;
import com.melberex.session.AppConstants;
import com.melberex.session.UserSession;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.log.FLog;

public class XUtilsPost {

    private static final String TAG = "XUtilsPost";

    private static HttpClient finalHttp = null;

    public static void doPost(RequestParams params, IOAuthCallBack callback) {
        // Uses the default API endpoint, so both overloads add the same fields.
        doPost("https://www.api-host.example/index.php?m=appApi2", params, callback);
    }

    public static void doPost(String URL, final RequestParams params, final IOAuthCallBack callback) {
        // These puts change the caller's own params object.
        params.put("app_ver", "2.0.2");
        params.put("platform", "android");
        params.put("language", AppConstants.NetworkConstants.country);
        // Logged before the session token is added so it never reaches the log
        FLog.e(TAG, params.toString());
        // Anonymous requests go out without a session token.
        if (HtAppcation.isLoggedIn()) {
            params.put("session_token", UserSession.getInstance().getUser().session_token);
        }
        params.put("client_id", CommonUtil.getImei(HtAppcation.getInstance()));

        FLog.e(TAG, URL);

        // The client is built on the first post and reused afterwards, so these settings are
        // applied once.
        if (finalHttp == null) {
            finalHttp = new HttpClient();
            finalHttp.setCharset("UTF-8");

            finalHttp.setMaxRetries(3);
            finalHttp.setTimeout(30 * 1000);
        }
        finalHttp.post(URL, params, new ResponseCallback<Object>() {
            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
                FLog.e(TAG+"==error",strMsg);
                // A null failure message becomes an empty string, so the callback never receives
                // null.
                if (null == strMsg) strMsg = "";
                callback.getFaileCallBack(strMsg);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                FLog.e(TAG,o.toString());
                // The callback gets the response as its toString() text.
                callback.getIOAuthCallBack(o.toString());
            }
        });
    }

}
