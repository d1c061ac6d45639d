/*
 * Stand-in for ShareSDK's WechatHandlerActivity (WeChat and its SDK can't be had): the screen
 * WeChat opens in the app. With no WeChat there is no request to read, so it just closes; the
 * two hooks are what an app overrides to handle WeChat's requests.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    /** WeChat asks the app for a message. */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** WeChat shows a message the app sent. */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
