/*
 * Stand-in for ShareSDK's WechatHandlerActivity (WeChat and its SDK can't be had): the screen
 * WeChat opens in the app. It reads WeChat's request from the intent extras the WeChat SDK uses
 * (command 3 asks the app for a message, 4 shows one; an app-data object carries its extInfo),
 * hands it to the hook an app overrides, and closes.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        WXMediaMessage msg = new WXMediaMessage();
        String type = request.getStringExtra("_wxobject_identifier_");
        if (type != null && type.endsWith("WXAppExtendObject")) {
            WXAppExtendObject appData = new WXAppExtendObject();
            appData.extInfo = request.getStringExtra("_wxappextendobject_extInfo");
            msg.mediaObject = appData;
        }
        int command = request.getIntExtra("_wxapi_command_type", 0);
        if (command == 3) {
            onGetMessageFromWXReq(msg);
        } else if (command == 4) {
            onShowMessageFromWXReq(msg);
        }
        finish();
    }

    /** WeChat asks the app for a message. */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** WeChat shows a message the app sent. */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
