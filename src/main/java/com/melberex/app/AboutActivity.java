/*
 * Shows the about screen: a titled toolbar, the installed version, and a web view that loads an
 * about page. The page's URL comes from a JSON settings string cached in shared preferences.
 * onCreate looks up the views, attaches the comment button listener, then loads data, in that
 * order because each step uses views found before it. The comment button opens the store listing
 * for this package.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.model.CommonUrlObject;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.SPUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private TextView versionView;
	private TextView commentButton;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_about);
		this.context = this;
		this.initViews();
		this.setListeners();
		this.loadData();
	}

	private void initViews() {
		// initToolbar must run first so that titleView and leftButton exist before they are used
		// below.
		super.initToolbar();
		this.titleView.setText(R.string.setting_about);//标题
		
		this.versionView = (TextView) this.findViewById(R.id.tvVersion);
		this.commentButton = (TextView) this.findViewById(R.id.btnComment);
		this.webView = (WebView) this.findViewById(R.id.wvBody);

		this.leftButton.setImageResource(R.drawable.ic_back);
		this.leftButton.setVisibility(View.VISIBLE);
	}

	private void setListeners() {
		this.commentButton.setOnClickListener(this);
	}

	private void loadData() {
		// The version string is formatted into the about_version resource template.
		versionView.setText(context.getString(R.string.about_version,
				CommonUtil.getSoftWareVersion(context)));

		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setSupportZoom(true); 
		this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		this.webView.getSettings().setUseWideViewPort(true);  
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setVerticalScrollBarEnabled(true);

		// Reads the cached common-settings JSON; an empty string means nothing is stored, and the
		// web view stays blank.
		String content = (String) SPUtils.get(context, "sp_common", "");
		if (!"".equalsIgnoreCase(content)) {
			CommonUrlObject common = JSON.parseObject(content,
					CommonUrlObject.class);
			this.webView.loadUrl(common.about_us);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnComment:
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());  
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(intent);
			break;
		default:
			break;
		}
	}
}
