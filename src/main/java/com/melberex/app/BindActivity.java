/*
 * Lets the user link or unlink Sina Weibo, WeChat and QQ accounts to the current user. On create
 * it reads the session user's login_types and marks each platform's label as bound or not. Tapping
 * a bound platform sends an unbind request. Tapping an unbound one starts authorisation through
 * ShareUtils; its listener fills the shared platformInfo and signals the handler, which then sends
 * the bind request. A successful response replaces the session user and flips the tapped
 * platform's label; the codes "0", "1" and "2" identify the platforms throughout.
 */
package com.melberex.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.melberex.model.PlatformObject;
import com.melberex.model.UserObject;
import com.melberex.model.res.ResUserObject;
import com.melberex.session.UserSession;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ShareUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;

import java.util.HashMap;

import lib.http.client.core.RequestParams;

public class BindActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private ViewGroup sinaLayout;
	private ViewGroup wxLayout;
	private ViewGroup qqLayout;
	private TextView sinaText;
	private TextView wxText;
	private TextView qqText;
	/**
	 * Shared by the auth listener and the handler; refreshBindState creates it, so
	 * refreshBindState must run before any authorisation completes.
	 */
	private PlatformObject platformInfo;
	UserObject user = UserSession.getInstance().getUser();

	/**
	 * Bound to the thread that creates the activity, so bindPlatform and its view updates run
	 * there rather than inside the auth callback.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0: // 登录成功
				bindPlatform(true, platformInfo.plattype, platformInfo);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_bind);
		this.context = this;
		this.initViews();
		this.setListeners();
		this.refreshBindState();
	}

	private void initViews() {
		super.initToolbar();
		this.titleView.setText(R.string.bundle_title);//标题

		this.leftButton.setImageResource(R.drawable.ic_back);
		this.leftButton.setVisibility(View.VISIBLE);

		this.sinaLayout = (ViewGroup) this.findViewById(R.id.layoutSina);
		this.wxLayout = (ViewGroup) this.findViewById(R.id.layoutWx);
		this.qqLayout = (ViewGroup) this.findViewById(R.id.layoutQQ);

		this.sinaText = (TextView) this.findViewById(R.id.tvSina);
		this.wxText = (TextView) this.findViewById(R.id.tvWx);
		this.qqText = (TextView) this.findViewById(R.id.tvQQ);
	}

	private void setListeners() {
		this.sinaLayout.setOnClickListener(this);
		this.wxLayout.setOnClickListener(this);
		this.qqLayout.setOnClickListener(this);
	}

	private void refreshBindState() {
		platformInfo = new PlatformObject();
		if (user != null && user.login_types != null && user.login_types.length > 0) {
			String out = JSON.toJSONString(user.login_types);
			Log.i("tg", out);
			// Substring tests on the JSON text of login_types, e.g. ["0","2"] marks Sina and QQ as
			// bound and WeChat as not.
			this.sinaText.setSelected(out.contains("0"));
			this.qqText.setSelected(out.contains("2"));
			this.wxText.setSelected(out.contains("1"));

		}
		// Labels follow the selected state; with no user or an empty login_types, all three show
		// the bind label.
		this.sinaText.setText(this.sinaText.isSelected() ? R.string.setting_binded : R.string.setting_bind);
		this.qqText.setText(this.qqText.isSelected() ? R.string.setting_binded : R.string.setting_bind);
		this.wxText.setText(this.wxText.isSelected() ? R.string.setting_binded : R.string.setting_bind);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutSina:
			// A selected label means bound, so this branch always passes false and unbinds;
			// otherwise authorisation starts and binding continues through the handler.
			if (this.sinaText.isSelected())
				this.bindPlatform(this.sinaText.isSelected() ? false : true, "0", null);
			else
				ShareUtils.getUserInfo(context, SinaWeibo.NAME, new PlatformAuthListener());
			break;
		case R.id.layoutWx:
			if (this.wxText.isSelected())
				this.bindPlatform(this.wxText.isSelected() ? false : true, "1", null);
			else ShareUtils.getUserInfo(context, Wechat.NAME, new PlatformAuthListener());
			break;
		case R.id.layoutQQ:
			if (this.qqText.isSelected())
				this.bindPlatform(this.qqText.isSelected() ? false : true, "2", null);
			else ShareUtils.getUserInfo(context, QQ.NAME, new PlatformAuthListener());
			break;
		default:
			break;
		}
	}

	private void bindPlatform(boolean isBind, final String loginType, PlatformObject info) {
		RequestParams params = new RequestParams();
		params.put("action", isBind ? "user_bind" : "user_unbind");

		if (info != null) {
			params.put("login_id", info.userid);
			params.put("user_name", info.nickname);
			params.put("avatar", info.icon);
			params.put("login_type", info.plattype);
			params.put("is_bind", "1");
		} else {
			// Unbinding the type stored as sp_login_type is refused with a toast, and no request
			// is sent.
			if(loginType.equals(SPUtils.get(context, "sp_login_type", ""))) {
				ToastUtils.show(context, R.string.bundle_unbundle_tips);
				return;
			}
			params.put("login_type", loginType);
		}
		// The loading dialog is dismissed in both callbacks below.
		DialogUtils.showLoadingProgress(context, R.string.progressing);
		XUtilsPost.doPost(params, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String result) {
				DialogUtils.dismiss();
				try {
					ResUserObject resInfo = JSON.parseObject(result.toString(), ResUserObject.class);
					// 判断返回错误码
					if ("0".equals(resInfo.error_code)) {
						UserSession.getInstance().setUser(resInfo.data);
						// Flips only the tapped platform: a bind sets its label selected and an
						// unbind clears it, using the same codes as onClick ("0" Sina, "2" QQ, "1"
						// WeChat).
						if (loginType.equals("0")) sinaText.setSelected(sinaText.isSelected() ? false : true);
						else if (loginType.equals("2")) qqText.setSelected(qqText.isSelected() ? false : true);
						else if(loginType.equals("1")) wxText.setSelected(wxText.isSelected() ? false : true);
						
						sinaText.setText(sinaText.isSelected() ? R.string.setting_binded : R.string.setting_bind);
						qqText.setText(qqText.isSelected() ? R.string.setting_binded : R.string.setting_bind);
						wxText.setText(wxText.isSelected() ? R.string.setting_binded : R.string.setting_bind);
					} else {
						ToastUtils.show(context, resInfo.error_message);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void getFaileCallBack(String result) {
				DialogUtils.dismiss();
				Log.i("getFaileCallBack", result);
			}
		});
	}

	class PlatformAuthListener implements PlatformActionListener {

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			if (platform != null) {
				// Fills the activity's single platformInfo; an unrecognised platform name leaves
				// plattype at its previous value.
				platformInfo.userid = platform.getDb().getUserId();
				platformInfo.token = platform.getDb().getToken();
				platformInfo.nickname = platform.getDb().getUserName();
				platformInfo.icon = platform.getDb().getUserIcon();
				switch (platform.getName()) {
				case "SinaWeibo":
					platformInfo.plattype = "0";
					break;
				case "QQ":
					platformInfo.plattype = "2";
					break;
				case "Wechat":
					platformInfo.plattype = "1";
					break;
				default:
					break;
				}

					// Message 0 makes the handler call bindPlatform(true, ...) with the data just
					// stored.
					handler.sendEmptyMessage(0);

			}
			// Only logs the raw response and any email field; nothing here affects binding.
			if (res != null) {
				Log.e("tg", res.toString());
				if (res.containsKey("email")) {
					Log.i("tg", (String) res.get("email"));
				}
			}
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
		}

		@Override
		public void onCancel(Platform platform, int action) {
		}
	}
}
