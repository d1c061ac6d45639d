/*
 * Signs a user in with e-mail and password, registers a new account, requests a password reset, or
 * signs in through Sina Weibo, WeChat or QQ via ShareSDK. E-mail login, registration and reset
 * post through XUtilsPost with an "action" parameter, and each JSON reply is parsed. An error_code
 * of "0" means success. Login, registration and platform sign-in then store the user in
 * UserSession, send a "change_broadcast" of type "login_status", and finish with RESULT_OK. A
 * platform sign-in first authorizes with ShareSDK, then passes the collected profile to the
 * handler, which binds it through HtAppcation.bindPlatform. Both forms live in one layout, and the
 * toolbar's right button flips between them.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.melberex.model.PlatformObject;
import com.melberex.model.res.BaseReturnObject;
import com.melberex.model.res.ResUserObject;
import com.melberex.session.UserSession;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.animation.AnimationFactory;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.PairCallback;

import lib.http.client.core.RequestParams;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener, PairCallback {

	/**
	 * Same object as the activity, kept so the anonymous callbacks below can pass it wherever a
	 * Context is needed.
	 */
	private Context context;

	private TextView loginButton;

	private TextView registerButton;

	private TextView sinaWeiboButton;

	private TextView qqButton;

	private TextView wxButton;

	private TextView registerSinaWeiboButton;

	private TextView registerQqButton;

	private TextView registerWxButton;

	private TextView forgetButton;

	private EditText mailInput;

	private EditText passwordInput;

	private EditText registerMailInput;

	private EditText registerPasswordInput;

	private LinearLayout loginLayout;

	private LinearLayout registerLayout;

	/**
	 * Holds the login and register forms; onClick flips it when the toolbar's right button is
	 * tapped.
	 */
	private ViewAnimator flipper;

	/**
	 * Order matters: the layout must be set before initViews looks up its views, and bindListeners
	 * needs those views to be non-null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		initViews();
		bindListeners();
	}

	private void initViews() {
		initToolbar();
		loginLayout = (LinearLayout) findViewById(R.id.layoutLogin);
		registerLayout = (LinearLayout) findViewById(R.id.layoutRegister);
		// Starts in login mode: the title reads login and the right toolbar button offers
		// register. onClick swaps both texts each time the mode flips. These three toolbar fields
		// are inherited, not declared here.
		leftButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.login_title);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText(R.string.register_title);
		sinaWeiboButton = (TextView) findViewById(R.id.btnSinaWeiBo);
		qqButton = (TextView) findViewById(R.id.btnQQ);
		loginButton = (TextView) findViewById(R.id.btnLogin);
		wxButton = (TextView) findViewById(R.id.btnWx);
		forgetButton = (TextView) findViewById(R.id.btnForget);
		mailInput = (EditText) findViewById(R.id.etMail);
		passwordInput = (EditText) findViewById(R.id.etPassword);
		registerMailInput = (EditText) findViewById(R.id.etRegisterMail);
		registerPasswordInput = (EditText) findViewById(R.id.etRegisterPassword);
		registerButton = (TextView) findViewById(R.id.btnRegister);
		registerSinaWeiboButton = (TextView) findViewById(R.id.btnRegisterSinaWeiBo);
		registerQqButton = (TextView) findViewById(R.id.btnRegisterQQ);
		registerWxButton = (TextView) findViewById(R.id.btnRegisterWx);
		flipper = (ViewAnimator) findViewById(R.id.viewFlipper);
	}

	/**
	 * Each platform has a button on both forms, and both share this listener; onClick sends each
	 * pair to the same platform.
	 */
	private void bindListeners() {
		loginButton.setOnClickListener(this);
		sinaWeiboButton.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		wxButton.setOnClickListener(this);
		forgetButton.setOnClickListener(this);
		rightTextView.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		registerSinaWeiboButton.setOnClickListener(this);
		registerWxButton.setOnClickListener(this);
		registerQqButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:
			// The right button's selected flag records the mode: true means the register form is
			// showing. On the first tap false becomes true, the title reads register and the
			// button offers login. The next tap swaps them back.
			rightTextView.setSelected(!rightTextView.isSelected());
			if (rightTextView.isSelected()) {
				rightTextView.setText(R.string.login_title);
				titleView.setText(R.string.register_title);
			} else {
				titleView.setText(R.string.login_title);
				rightTextView.setText(R.string.register_title);
			}
			AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 200);
			break;
		case R.id.btnLogin:
			// Disabled before the request so a second tap cannot send a duplicate login. login()
			// re-enables it on every validation failure and in both network callbacks.
			loginButton.setClickable(false);
			login();
			break;
		case R.id.btnForget:
			// The activity is passed as the PairCallback, so the address typed into that dialog
			// comes back through onPair.
			DialogUtils.ShowInputEamileDialog(context, this);
			break;
		case R.id.btnSinaWeiBo:
		case R.id.btnRegisterSinaWeiBo:
			loginWithPlatform(SinaWeibo.NAME);
			break;
		case R.id.btnWx:
		case R.id.btnRegisterWx:
			loginWithPlatform(Wechat.NAME);
			break;
		case R.id.btnQQ:
		case R.id.btnRegisterQQ:
			loginWithPlatform(QQ.NAME);
			break;
		case R.id.btnRegister:
			register();
			break;
		default:
			break;
		}

	}

	/**
	 * Looks up the ShareSDK platform by name, attaches a new listener and starts authorization.
	 * The outcome arrives in PlatformAuthListener.onComplete.
	 */
	private void loginWithPlatform(String platformName) {
		Platform plat = ShareSDK.getPlatform(context, platformName);
		plat.setPlatformActionListener(new PlatformAuthListener());
		plat.authorize();
	}

	/**
	 * Closes the e-mail dialog and sends the reset request for the address; value is not used
	 * here.
	 */
	@Override
	public void onPair(String address, String value) {
		DialogUtils.dissmissDialogcallback();
		sendPasswordReset(address);

	}

	/**
	 * Receives ShareSDK's authorization outcome. Only onComplete acts; errors and cancellation are
	 * ignored. No progress dialog is shown until the handler runs, so nothing is left open.
	 */
	class PlatformAuthListener implements PlatformActionListener {

		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
		}

		@Override
		public void onComplete(Platform platform, int arg1, HashMap<String, Object> res) {
			// Copies the stored user id, token, nickname and icon into a PlatformObject and codes
			// plattype as "0" for Weibo, "1" for WeChat and "2" for QQ. Any other platform name
			// leaves plattype unset. The object is then posted to the handler as message 0x00.
			if(platform != null){
				Log.e("tg", platform.getName());
				Log.e("tg", platform.getDb().getUserId());
				Log.e("tg", platform.getDb().getUserName());
				Log.e("tg", platform.getDb().getUserIcon());
				PlatformObject object = new PlatformObject();
				object.userid = platform.getDb().getUserId();
				object.token = platform.getDb().getToken();
				object.nickname = platform.getDb().getUserName();
				object.icon = platform.getDb().getUserIcon();
				switch(platform.getName()){
					case "SinaWeibo":
						// Weibo logins are identified by their token
						object.plattype = "0";
						object.userid = platform.getDb().getToken();
						break;
					case "Wechat":
						object.plattype = "1";
						break;
					case "QQ":
						object.plattype = "2";
						break;
				}
				// Posting through the handler moves the dialog and the bind request onto the
				// thread that created the handler, the one that built the activity.
				Message msg = new Message();
				msg.what = 0x00;
				msg.obj = object;
				handler.sendMessage(msg);
			}
			
			// The raw profile map is only logged. An e-mail entry, when present, is logged too and
			// not used further.
			if(res != null){
				Log.e("tg", res.toString());
				if(res.containsKey("email")){
					Log.i("tg", (String)res.get("email"));
				}
			}
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {

		}

	}
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper. It
	 * handles only message 0x00, a finished platform authorization.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0x00:
				final PlatformObject item = (PlatformObject)msg.obj;
				DialogUtils.showLoadingProgress(context, getResources().getString(R.string.login_progress));
				// bindPlatform gets null as its first argument plus the platform object. Its
				// callback uses the same success rule as login(): error_code "0".
				HtAppcation.bindPlatform(null,item, new IOAuthCallBack() {
					
					@Override
					public void getIOAuthCallBack(String json) {
						DialogUtils.dismiss();
						// A parse failure or null reply is swallowed. The dialog is already
						// dismissed, so the screen stays usable, just without a message.
						try {
							ResUserObject resObj = JSON.parseObject(json.toString(),
									ResUserObject.class);
							if ("0".equals(resObj.error_code)) {
								UserSession.getInstance().setUser(resObj.data);
								// Stores plattype ("0", "1" or "2") and the user id; for Weibo
								// that id is the token set in onComplete.
								SPUtils.put(HtAppcation.getInstance(), "sp_login_type", item.plattype);
								SPUtils.put(HtAppcation.getInstance(), "sp_login_id", item.userid);
								Intent changeIntent = new Intent(
										"change_broadcast");
								changeIntent.putExtra("type", "login_status");
								HtAppcation.getInstance().sendBroadcast(
										changeIntent);
								ToastUtils.show(HtAppcation.getInstance(),
										R.string.login_success);
								setResult(RESULT_OK);
								finish();
							} else {
								ToastUtils.show(HtAppcation.getInstance(),
										resObj.error_message);
							}

						} catch (Exception e) {
						}
					}
					
					@Override
					public void getFaileCallBack(String error) {
						DialogUtils.dismiss();
						ToastUtils.show(HtAppcation.getInstance(),
								error);
					}
				});
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Validates before posting, in this order: e-mail non-empty, password non-empty, password at
	 * least 6 characters after trimming. For example, " abc12 " trims to five characters and is
	 * rejected. Each rejection shows a toast and re-enables the login button that onClick
	 * disabled.
	 */
	private void login() {

		final String email = mailInput.getText().toString().trim();

		final String password = passwordInput.getText().toString().trim();

		if (TextUtils.isEmpty(email)) {

			loginButton.setClickable(true);
			ToastUtils.show(context, R.string.register_email_none);

		} else if (TextUtils.isEmpty(password)) {

			loginButton.setClickable(true);
			ToastUtils.show(context, R.string.register_password_none);

		} else if (password.length() < 6) {

			loginButton.setClickable(true);
			ToastUtils.show(context, R.string.register_password_short);

		} else {
			// The request carries action "user_login" with the trimmed e-mail and password.
			RequestParams params = new RequestParams();
			params.put("action", "user_login");
			params.put("email", email);
			params.put("password", password);
			DialogUtils.showLoadingProgress(context, getResources().getString(R.string.login_progress));
			XUtilsPost.doPost(params, new IOAuthCallBack() {
				
				@Override
				public void getIOAuthCallBack(String json) {
					// Dismissing and re-enabling happen before parsing, so neither depends on the
					// reply being valid JSON.
					DialogUtils.dismiss();
					loginButton.setClickable(true);
					try {
						
						ResUserObject resObj = JSON.parseObject(json.toString(),ResUserObject.class);
						if("0".equals(resObj.error_code)){
							UserSession.getInstance().setUser(resObj.data);
							SPUtils.put(context, "sp_username", email);
							// Only the e-mail is kept: the stored session token signs the user in again, so the
							// password never stays on the device (an older copy is cleared).
							SPUtils.put(context, "sp_password", "");
							// MainActivity's ChangeReceiver ignores this type; it redraws badges
							// only for "notice".
							Intent changeIntent = new Intent("change_broadcast");
					    	changeIntent.putExtra("type", "login_status");
					    	HtAppcation.getInstance().sendBroadcast(changeIntent);
							ToastUtils.show(HtAppcation.getInstance(), R.string.login_success);
							// Tells an activity that started this one for a result that the user
							// is now signed in.
							setResult(RESULT_OK);
							finish();
						}else{
							ToastUtils.show(context, resObj.error_message);
						}
					} catch (Exception e) {
					}
				}
				
				// A network failure is only logged here, while register() also shows it in a
				// toast.
				@Override
				public void getFaileCallBack(String error) {
					DialogUtils.dismiss();
					loginButton.setClickable(true);
					Log.i("getFaileCallBack",error);
				}
			});
		}
	}
	
	/**
	 * Posts action "user_find_password" for the address from the forgot-password dialog. On
	 * error_code "0" it shows a notes dialog whose button only dismisses it. A server error
	 * message is toasted, and a network failure is only logged.
	 */
	private void sendPasswordReset(final String mail){
		RequestParams params = new RequestParams();
		params.put("action","user_find_password");
		params.put("email",mail);
		DialogUtils.showLoadingProgress(context, getResources().getString(R.string.operating));
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			
			@Override
			public void getIOAuthCallBack(String json) {
				DialogUtils.dismiss();
				try {
					final BaseReturnObject resObj = JSON.parseObject(json.toString(),BaseReturnObject.class);
					if("0".equals(resObj.error_code)){
						DialogUtils.ShowBaseNotesDialog(context, R.layout.layout_email_notes, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								DialogUtils.dismiss();
								
								
							}
						}, null);
					}else{
						ToastUtils.show(context, resObj.error_message);
					}
				} catch (Exception e) {
				}	
				
			}
			
			@Override
			public void getFaileCallBack(String error) {
				DialogUtils.dismiss();
				Log.i("getFaileCallBack",error);
				
			}
		});
	}

	/**
	 * Same checks as login(), in the same order, but compares against "" instead of
	 * TextUtils.isEmpty. The two agree because getText().toString() is not null.
	 */
	private void register() {

		final String email = registerMailInput.getText().toString().trim();

		final String password = registerPasswordInput.getText().toString()
				.trim();

		if ("".equals(email)) {

			ToastUtils.show(context, R.string.register_email_none);

		} else if ("".equals(password)) {

			ToastUtils.show(context, R.string.register_password_none);

		} else if (password.length() < 6) {

			ToastUtils.show(context, R.string.register_password_short);

		} else {
			// The progress dialog opens before the params are built, and every callback path
			// dismisses it first.
			DialogUtils.showLoadingProgress(context, R.string.register_progress);
			RequestParams params = new RequestParams();
			// Action "user_register" with the trimmed fields. A successful reply already carries
			// the user, so the new account is signed in without a second request.
			params.put("action", "user_register");
			params.put("email",email);
			params.put("password",password);
			XUtilsPost.doPost(params, new IOAuthCallBack() {
				
				@Override
				public void getIOAuthCallBack(String json) {
					Log.i("getIOAuthCallBack",json);
					DialogUtils.dismiss();
					try {
						ResUserObject resObj = JSON.parseObject(json.toString(),ResUserObject.class);
						if("0".equals(resObj.error_code)){
							UserSession.getInstance().setUser(resObj.data);
							SPUtils.put(context, "sp_username", email);
							// Only the e-mail is kept: the stored session token signs the user in again, so the
							// password never stays on the device (an older copy is cleared).
							SPUtils.put(context, "sp_password", "");
							Intent changeIntent = new Intent("change_broadcast");
					    	changeIntent.putExtra("type", "login_status");
					    	HtAppcation.getInstance().sendBroadcast(changeIntent);
							// Success shows the register message instead of the login one, then
							// closes with RESULT_OK as login() does.
							ToastUtils.show(context, R.string.register_success);
							setResult(RESULT_OK);
							finish();
						}else{
							ToastUtils.show(context, resObj.error_message);
						}
					} catch (Exception e) {
					}
				}
				
				@Override
				public void getFaileCallBack(String error) {
					// Unlike login(), the failure text is shown to the user as well as logged.
					DialogUtils.dismiss();
					ToastUtils.show(context, error);
					Log.i("getFaileCallBack",error);
				}
			});
			
		}
	}

}
