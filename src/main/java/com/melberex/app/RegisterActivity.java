/*
 * Lets a new user sign up either with an e-mail and password posted to the server, or by
 * authorizing a social platform through ShareSDK and binding that account. Every click goes
 * through onClick. The platform path runs authorize, then PlatformAuthListener.onComplete, which
 * packs the account data into a PlatformObject and posts it to handler, whose case 0 calls
 * HtAppcation.bindPlatform. On an error_code of "0", both paths store the returned user in
 * UserSession, broadcast a login-status change, return RESULT_OK and close the screen.
 */
package com.melberex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.melberex.model.PlatformObject;
import com.melberex.model.res.ResUserObject;
import com.melberex.session.UserSession;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.PairCallback;

import lib.http.client.core.RequestParams;

import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements OnClickListener,
		PairCallback {
	private TextView sinaWeiboButton, qqButton, registerButton, wechatButton;
	private EditText emailEdit, passwordEdit;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		initViews();
		bindListeners();
	}

	private void initViews() {
		// initToolbar runs before the inherited leftButton, rightTextView and titleView are used
		// below.
		initToolbar();
		leftButton.setImageResource(R.drawable.ic_back);
		leftButton.setVisibility(View.VISIBLE);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText(R.string.login_title);
		titleView.setText(R.string.register_title);
		sinaWeiboButton = (TextView) findViewById(R.id.btnSinaWeiBo);
		qqButton = (TextView) findViewById(R.id.btnQQ);
		registerButton = (TextView) findViewById(R.id.btnRegister);
		emailEdit = (EditText) findViewById(R.id.etMail);
		passwordEdit = (EditText) findViewById(R.id.etPassword);
		wechatButton = (TextView) findViewById(R.id.btnWx);
	}

	private void bindListeners() {
		registerButton.setOnClickListener(this);
		sinaWeiboButton.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		wechatButton.setOnClickListener(this);
		// The toolbar's right text acts as a link to the login screen; onClick matches it by its
		// id, tvRight.
		rightTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:
			// finish() takes this screen off the back stack, so Back from the login screen does
			// not return here.
			startActivity(new Intent(context,LoginActivity.class));
			finish();
			break;

		case R.id.btnSinaWeiBo:
			authorize(SinaWeibo.NAME);
			break;
		case R.id.btnWx:
			authorize(Wechat.NAME);
			break;
		case R.id.btnQQ:
			authorize(QQ.NAME);
			break;
		case R.id.btnRegister:

			submitRegister();
			break;
		}
	}

	/** 授权 */
	private void authorize(String platformName) {
		// Each call looks up the platform by name, attaches a new listener and starts
		// authorization. The result arrives later in PlatformAuthListener.
		Platform plat = ShareSDK.getPlatform(context, platformName);
		plat.setPlatformActionListener(new PlatformAuthListener());
		plat.authorize();
	}

	/**
	 * Receives ShareSDK authorization results. Only onComplete acts, turning the platform's stored
	 * account data into a PlatformObject for handler.
	 */
	class PlatformAuthListener implements PlatformActionListener {

		@Override
		public void onComplete(Platform platform, int arg1,
				HashMap<String, Object> arg2) {

			// 输出授权信息
			if (platform != null) {
				Log.e("tg", platform.getName());
				Log.e("tg", platform.getDb().getUserId());
				Log.e("tg", platform.getDb().getUserName());
				final PlatformObject po = new PlatformObject();
				po.userid = platform.getDb().getUserId();
				po.token = platform.getDb().getToken();
				po.nickname =platform.getDb().getUserName();
				po.icon = platform.getDb().getUserIcon();
				// Maps the platform name to the plattype code passed to bindPlatform. A name not
				// listed here leaves plattype unset.
				switch (platform.getName()) {
				case "SinaWeibo":
					po.plattype = "0";// 新浪微博
					po.userid = platform.getDb().getToken();
					break;
				case "QQ":
					po.plattype = "2";// qq
					break;

				case "Wechat":
					po.plattype = "1";// 微信
					break;
				}
				// The data is posted to handler rather than used here, so the bind call and the UI
				// changes run on the thread that created handler.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = po;
				handler.sendMessage(msg);
			}

		}

		@Override
		public void onError(Platform platform, int arg1, Throwable arg2) {

		}

		@Override
		public void onCancel(Platform arg0, int arg1) {

		}

	}

	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity, the
	 * main thread. what 0 carries a PlatformObject from PlatformAuthListener; what 1 opens the
	 * bundle dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				final PlatformObject platformObj = (PlatformObject) msg.obj;
				HtAppcation.bindPlatform(null, platformObj, new IOAuthCallBack() {

					@Override
					public void getIOAuthCallBack(String result) {
						DialogUtils.dismiss();
						try {
							ResUserObject res = JSON.parseObject(result
									.toString(), ResUserObject.class);
							// error_code "0" means success. Any other code shows the server's
							// error_message and keeps the screen open.
							if ("0".equals(res.error_code)) {
								UserSession.getInstance().setUser(res.data);
								SPUtils.put(HtAppcation.getInstance(),"sp_login_type", platformObj.plattype);
								SPUtils.put(HtAppcation.getInstance(),"sp_login_id", platformObj.userid);
								// change_broadcast with type login_status notifies receivers
								// registered for that action that the login state changed.
								Intent intent = new Intent("change_broadcast");
								intent.putExtra("type", "login_status");
								HtAppcation.getInstance().sendBroadcast(intent);
								ToastUtils.show(HtAppcation.getInstance(), R.string.register_success);
								// RESULT_OK lets a caller that started this screen for a result
								// see that sign-up succeeded.
								setResult(Activity.RESULT_OK);
								finish();
							} else {
								ToastUtils.show(HtAppcation.getInstance(),res.error_message);
							}
						} catch (Exception e) {

						}

					}

					@Override
					public void getFaileCallBack(String result) {
						DialogUtils.dismiss();
						ToastUtils.show(HtAppcation.getInstance(), result);

					}
				});

				break;
			case 1:
				showBundleDialog();
				break;
			}
		}
	};

	/**
	 * Called with the name and value entered in the input dialog that showBundleDialog opens. It
	 * closes that dialog and echoes both values in a toast.
	 */
	@Override
	public void onPair(String name, String value) {
		DialogUtils.dissmissDialogcallback();
		ToastUtils.show(context, " name = " + name + " , value = " + value);
	}

	/**
	 * Shows a two-button notes dialog. The first listener only closes it; the second closes it and
	 * opens the input dialog, whose result comes back through onPair.
	 */
	private void showBundleDialog() {
		DialogUtils.ShowBaseNotesDialog(context, R.layout.layout_bundle_dialog, new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.dismiss();
			}
		}, new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.dismiss();
				DialogUtils.ShowInputBundleDialog(context,RegisterActivity.this);
			}
		});
	}
	
	/**
	 * Validates before sending anything, one message per tap in this order: trimmed e-mail
	 * non-empty, trimmed password non-empty, password at least 6 characters. For example, " abc12
	 * " trims to "abc12" with length 5, so only the too-short toast appears and no request is
	 * made.
	 */
	private void submitRegister(){
		final String email = emailEdit.getText().toString().trim();
		final String password = passwordEdit.getText().toString().trim();
		if("".equals(email)){
			ToastUtils.show(context, R.string.register_email_none);
		}else if("".equals(password)){
			ToastUtils.show(context, R.string.register_password_none);
		}else if(password.length()<6){
			ToastUtils.show(context, R.string.register_password_short);
		}else{
			// The loading dialog is dismissed in both the success and the failure callback.
			DialogUtils.showLoadingProgress(context,R.string.register_progress);
			RequestParams params = new RequestParams();
			params.put("action", "user_register");
			params.put("email", email);
			params.put("password", password);
			XUtilsPost.doPost(params, new IOAuthCallBack() {
				
				@Override
				public void getIOAuthCallBack(String result) {
					Log.i("getIOAuthCallBack", result);
					DialogUtils.dismiss();
					try {
						ResUserObject res = JSON.parseObject(result
								.toString(), ResUserObject.class);
						if ("0".equals(res.error_code)) {
							// On success the returned user becomes the session user and the e-mail
							// is remembered under sp_username.
							UserSession.getInstance().setUser(res.data);
							SPUtils.put(context,"sp_username", email);
							// Only the e-mail is kept: the stored session token signs the user in again, so the
							// password never stays on the device (an older copy is cleared).
							SPUtils.put(context,"sp_password", "");
							Intent intent = new Intent("change_broadcast");
							intent.putExtra("type", "login_status");
							HtAppcation.getInstance().sendBroadcast(intent);
							ToastUtils.show(context, R.string.register_success);
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							ToastUtils.show(context,res.error_message);
						}
					} catch (Exception e) {

					}
					
				}
				
				@Override
				public void getFaileCallBack(String result) {
					DialogUtils.dismiss();
					ToastUtils.show(context, result);
					Log.i("getFaileCallBack", result);	
				}
			});
		}
	}
}
