/*
 * Settings screen that shows the image cache size, the email binding state and a push toggle, and
 * routes every tapped control through one onClick switch. onCreate runs initViews, initListeners
 * and initData in that order, since listeners and data both need the views found first. A single
 * CommonDialog made in initData is reused by the email and cache flows, each of which replaces its
 * content and listener before showing it. bindEmail posts the new email and, on a zero error code,
 * updates the session user and redraws the email status; logout blanks the stored login values,
 * broadcasts the change and closes the screen.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.db.SubscribeDB;
import com.melberex.model.UserObject;
import com.melberex.model.res.BaseReturnObject;
import com.melberex.session.UserSession;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.FileSizeUtils;
import com.melberex.utils.FileUtils;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.ImageLoader;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.ClearEditText;
import com.melberex.widget.CommonDialog;
import lib.http.client.core.RequestParams;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{

	private Context context; 
	
	/**
	 * One Intent reused by the third-party button; setClass overwrites its target on each tap
	 * before it is started.
	 */
	private Intent jumpIntent;
	
	private ImageView pushSwitch;	//消息推送
	private TextView cacheSizeText; 	//缓存尺寸
	private Button clearButton;	//清除缓存
	private Button feedbackButton;	//意见反馈	
	private Button aboutButton;
	private Button logoutButton;
	
	private ViewGroup emailLayout;
	private TextView emailStatusText;
	private Button thirdPlatButton;
	
	/**
	 * Shared by the email and cache dialogs; each flow swaps in its own content view and listener,
	 * so only the last set listener is active.
	 */
	CommonDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		context = this;
		initViews();	
		initListeners();
		// initData runs last because it writes into the views that initViews looks up.
		initData();
	}
	
	private void initViews() {
		initToolbar();
		leftButton.setImageResource(R.drawable.ic_back);
		leftButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.setting_title);
		
		pushSwitch = (ImageView)findViewById(R.id.btnSwitch);
		cacheSizeText = (TextView)findViewById(R.id.tvSize);
		clearButton = (Button)findViewById(R.id.btnClear);
		feedbackButton = (Button)findViewById(R.id.btnFeedBack);
		aboutButton = (Button)findViewById(R.id.btnAbout);
		logoutButton = (Button)findViewById(R.id.btnLogout);
		emailLayout = (ViewGroup)findViewById(R.id.layoutEmail);
		emailStatusText = (TextView)findViewById(R.id.tvEmail);
		thirdPlatButton = (Button) findViewById(R.id.btnThirdPlat);
	}

	private void initListeners() {
		pushSwitch.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		thirdPlatButton.setOnClickListener(this);
	}

	private void initData() {
		jumpIntent = new Intent();
		dialog = new CommonDialog(context);
		
		// Measured from the image loader directory, the same path the clear action deletes and
		// then measures again.
		cacheSizeText.setText(FileSizeUtils.getAutoFileOrFilesSize(ImageLoader.getDirectPath()));
		//判断是否登录
		logoutButton.setVisibility(HtAppcation.isLoggedIn()?View.VISIBLE:View.GONE);
		UserObject user = UserSession.getInstance().getUser();
		Drawable drawable;
		// No session user or an empty email counts as unbound: unselected text, arrow icon and
		// bind label; otherwise selected text, finish icon and bound label. bindEmail repeats this
		// block after a successful bind.
		if(user == null || "".equals(user.email)) {
			emailStatusText.setSelected(false);
			drawable = getResources().getDrawable(R.drawable.ic_m_arrow);
			emailStatusText.setText(R.string.setting_bind);
		} else {
			emailStatusText.setSelected(true);
			drawable = getResources().getDrawable(R.drawable.ic_finish);
			emailStatusText.setText(R.string.setting_binded);
		}
		// setCompoundDrawables needs the drawable's bounds set beforehand, so the bounds are set
		// to its minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		emailStatusText.setCompoundDrawables(null, null, drawable, null);
		
		// "0" is passed as the fallback value. A stored "0" shows the switch selected and "1"
		// unselected; any other value leaves the switch in its inflated state.
		String status = (String) SPUtils.get(context, "sp_push_key", "0");
		switch (status) {
		case "0":
			pushSwitch.setSelected(true);
			break;
		case "1":
			pushSwitch.setSelected(false);
			break;
		}
		
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnThirdPlat:
			// Guests are sent to the login screen; logged-in users go to the binding screen.
			if(!HtAppcation.isLoggedIn()) {
				jumpIntent.setClass(context, LoginActivity.class);
			} else {
				jumpIntent.setClass(context, BindActivity.class);
			}
			startActivity(jumpIntent);
			break;
		case R.id.layoutEmail:
			// Unbound users get the bind layout; bound users get the update layout, whose tip text
			// shows the current email. Both confirm through bindEmail, which dismisses the dialog
			// only on success, so an empty entry or a server error leaves it open with the input
			// intact.
			if(UserSession.getInstance().getUser() == null || "".equals(UserSession.getInstance().getUser().email)) {
				View emailView = View.inflate(context, R.layout.layout_email_bind, null);
				final ClearEditText emailInput = (ClearEditText)emailView.findViewById(R.id.etEmail);
				dialog.setContent(emailView);
				dialog.setListener(new CommonDialog.OnDialogClickListener() {
					
					@Override
					public void onRightClick() {
						String email = emailInput.getText().toString().trim();
						// The input is trimmed first, so whitespace alone counts as empty and
						// shows a toast without sending any request.
						if("".equals(email)) {
							ToastUtils.show(context, R.string.register_email_none);
						} else {
							bindEmail(email);
						}
					}
					
					@Override
					public void onLeftClick() {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				View emailView = View.inflate(context, R.layout.layout_email_update, null);
				final ClearEditText emailInput = (ClearEditText)emailView.findViewById(R.id.etEmail);
				TextView emailText = (TextView)emailView.findViewById(R.id.tvEmail);
				String bindText = String.format(getResources().getString(R.string.bundle_email_update_tips),
								UserSession.getInstance().getUser().email);
				emailText.setText(bindText);
				dialog.setContent(emailView);
				dialog.setListener(new CommonDialog.OnDialogClickListener() {
					
					@Override
					public void onRightClick() {
						String email = emailInput.getText().toString().trim();
						if("".equals(email)) {
							ToastUtils.show(context, R.string.register_email_none);
						} else {
							bindEmail(email);
						}
					}
					
					@Override
					public void onLeftClick() {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			break;
		case R.id.btnFeedBack:
			// Builds a send intent to a fixed feedback address, with a subject and a body filled
			// from the app version, hardware version, SDK number and device model, then lets the
			// user pick a mail app through a chooser.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			intent.putExtra(Intent.EXTRA_CC, "");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_feedback_theme));
			intent.putExtra(
					Intent.EXTRA_TEXT,
					getString(R.string.setting_feedback_text, CommonUtil.getSoftWareVersion(context),
							CommonUtil.getHardWareVersion(), CommonUtil.getSDKVersionNumber(), CommonUtil.getHardWareMode()));
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.setting_send_email)));
			break;
		case R.id.btnClear:
			View cacheView = View.inflate(context, R.layout.layout_clear_cache, null);
			dialog.setContent(cacheView);
			dialog.setListener(new CommonDialog.OnDialogClickListener() {
				
				@Override
				public void onRightClick() {
					// The dialog is dismissed first; the cache directory is then deleted and
					// measured again, so the shown size reflects whatever remains.
					dialog.dismiss();
					FileUtils.deleteDir(ImageLoader.getDirectPath());
					cacheSizeText.setText(FileSizeUtils.getAutoFileOrFilesSize(ImageLoader.getDirectPath()));
				}
				
				@Override
				public void onLeftClick() {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		case R.id.btnAbout:
			startActivity(new Intent(context, AboutActivity.class));
			break;
		case R.id.btnSwitch:
			// Toggle, then persist: selected is stored as "0" and unselected as "1", the same
			// mapping initData reads back.
			pushSwitch.setSelected(!pushSwitch.isSelected());
			SPUtils.put(context, "sp_push_key", pushSwitch.isSelected()?"0":"1");
			break;
		case R.id.btnLogout:
			logout();
			break;
		}
	}
	
	private void bindEmail(final String email) {
		RequestParams params = new RequestParams();
		params.put("action", "user_edit");
		params.put("email", email);
		DialogUtils.showLoadingProgress(context, getResources().getString(R.string.operating));
		// Both callbacks dismiss the loading dialog first, so it closes on a reply as well as on a
		// failure.
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			
			@Override
			public void getIOAuthCallBack(String result) {
				DialogUtils.dismiss();
				try {
					BaseReturnObject  object = JSON.parseObject(result.toString(), BaseReturnObject.class);
					// Only an error_code of "0" counts as success; any other code shows the
					// server's message and leaves the email dialog open.
					if("0".equals(object.error_code)) {
						UserObject user = UserSession.getInstance().getUser();
						// With no session user, a new UserObject is made so the email can still be
						// stored in the session.
						if(user==null) {
							user = new UserObject();
						}
						user.email = email;
						UserSession.getInstance().setUser(user);
						
						Drawable drawable;
						if(user == null || "".equals(user.email)) {
							emailStatusText.setSelected(false);
							drawable = getResources().getDrawable(R.drawable.ic_m_arrow);
							emailStatusText.setText(R.string.setting_bind);
						} else {
							emailStatusText.setSelected(true);
							drawable = getResources().getDrawable(R.drawable.ic_finish);
							emailStatusText.setText(R.string.setting_binded);
						}
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						emailStatusText.setCompoundDrawables(null, null, drawable, null);
						
						ToastUtils.show(context, R.string.subscription_oper_success);
						dialog.dismiss();
					} else {
						ToastUtils.show(context, object.error_message);
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void getFaileCallBack(String msg) {
				DialogUtils.dismiss();
				// A failure is only logged; no toast is shown and the email dialog stays open.
				Log.i("getFaileCallBack", msg);
			}
		});
	}

	private void logout() {
		// Clears the session, blanks the stored login id, type, username and password, and clears
		// the subscription store before telling the user.
		UserSession.getInstance().clearUser();
		SPUtils.put(context, "sp_login_id", "");
		SPUtils.put(context, "sp_login_type", "");
		SPUtils.put(context, "sp_username", "");
		SPUtils.put(context, "sp_password", "");
		SubscribeDB.clear();
		ToastUtils.show(context, R.string.setting_logout_success);
		
		// Any receiver registered for "change_broadcast" gets type "login_status"; the screen then
		// finishes.
		Intent logintent = new Intent("change_broadcast");
		logintent.putExtra("type", "login_status");
		sendBroadcast(logintent);
		finish();
	}
	
}
