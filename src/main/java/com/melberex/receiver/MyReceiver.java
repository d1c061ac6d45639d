/*
 * Receives JPush broadcasts and logs each one with its extras. When the user taps a notification,
 * it parses the notification's JSON extra and launches a discount detail page, a web page or the
 * splash screen. onReceive dispatches on the intent action. Only the opened-notification branch
 * does more than log.
 */
package com.melberex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.melberex.app.DiscountDetailActivity;
import com.melberex.app.SplashActivity;
import com.melberex.app.WebActivity;
import com.melberex.model.JpushObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// dumpExtras runs before the action is checked, so even unhandled actions get their extras
		// logged.
		Log.d("MyReceiver", "onReceive - " + intent.getAction() + ", extras: "+ dumpExtras(bundle));
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d("MyReceiver", "接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d("MyReceiver", "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d("MyReceiver", "接收到推送下来的通知");
			// The notification id is an int extra, which is why dumpExtras also reads this key
			// with getInt rather than as a String.
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d("MyReceiver", "接收到推送下来的通知的ID: " + notifactionId);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d("MyReceiver", "用户点击打开了通知");
			// EXTRA_EXTRA carries the JSON payload sent with the notification; openTargetActivity
			// picks the destination from its type and type_value keys.
			openTargetActivity(context, bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if(JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d("MyReceiver", "用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else {
			Log.d("MyReceiver", "Unhandled intent - " + intent.getAction());
		}

	}

	/**
	 * Opens {@link com.melberex.app.DiscountDetailActivity},
	 * {@link com.melberex.app.WebActivity} or the splash screen,
	 * depending on the "type" of the push payload.
	 * @param context
	 * @param data JSON payload of the notification
	 */
	private void openTargetActivity(Context context, String data){
		Intent intent ;
		Bundle bundle = new Bundle();
		JpushObject jpushObject = new JpushObject();
		try {
			// A key missing from the JSON leaves that JpushObject field as constructed. A
			// JSONException is only printed, and the routing below still runs with whatever was
			// set.
			JSONObject jsonObject = new JSONObject(data);
			if(jsonObject.has("type")){
				jpushObject.type = jsonObject.getString("type");
			}
			if(jsonObject.has("type_value")){
				jpushObject.type_value = jsonObject.getString("type_value");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// type "0" opens the discount detail and type "1" opens WebActivity with type_value as
		// web_url. Any other value, null included, goes to SplashActivity. For example,
		// {"type":"0","type_value":"42"} starts DiscountDetailActivity with id "42" and type "1".
		if(!"".equals(jpushObject.type) && "0".equals(jpushObject.type)){
			intent = new Intent(context, DiscountDetailActivity.class);
			bundle.putString("id",jpushObject.type_value);
			bundle.putString("type","1");

		} else if(!"".equals(jpushObject.type) && "1".equals(jpushObject.type)){
			intent = new Intent(context, WebActivity.class);
			bundle.putString("web_url",jpushObject.type_value);

		} else{
			intent = new Intent(context,SplashActivity.class);

		}
		// The bundle is attached on every path, even when empty as on the splash path.
		intent.putExtras(bundle);
		// A receiver's context is not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK or startActivity throws.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	// 打印所有的 intent extra 数据
	private static String dumpExtras(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			// Only the notification id is read as an int. Other keys are appended only when their
			// value is a String, so non-string extras are left out of the log.
			if(key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)){
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else{
				if(bundle.get(key) instanceof String){
					sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
				}
			}
		}
		// Each entry starts with a newline, so an empty bundle yields an empty string.
		return sb.toString();
	}

}
