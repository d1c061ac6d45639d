/*
 * Full-screen image pager. It reads a serialized parameter object holding the image list and the
 * starting position, along with an optional buy URL. The title shows the current page as
 * "n/total", and each page change also stores the new position back into the parameter. A buy
 * button appears only when the URL is non-empty and opens it in WebActivity.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melberex.adapter.ImagePagerAdapter;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.widget.HackyViewPager;

import java.util.ArrayList;

public class SpecialImageShowActivity extends BaseActivity implements OnPageChangeListener, OnClickListener {

	private Context context;
	private HackyViewPager viewPager;
	private TextView buyButton;
	private PhotoPickParameterObject parameter;

	private ArrayList<String> imageList;
	private String buyUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_image_show);
		context = this;
		readParameters();
		initViews();
		initListeners();
		setupPager();
	}

	private void readParameters() {
		Intent intent = getIntent();
		// If reading throws, the fields keep their defaults.
		try {
			this.parameter = (PhotoPickParameterObject) intent.getSerializableExtra("extra_parameter");
			this.imageList = this.parameter.getImage_list();
			// getStringExtra returns null when the extra is absent, which replaces "" here;
			// TextUtils.isEmpty treats null as empty, so the button still hides.
			buyUrl = intent.getStringExtra("object");
		} catch (Exception e) {
		}
	}

	private void initViews() {
		// The inherited leftButton and titleView are bound to views in this layout.
		leftButton = (ImageButton) findViewById(R.id.btnLeft);
		titleView = (TextView) findViewById(R.id.tvTitle);
		viewPager = (HackyViewPager) findViewById(R.id.vpView);
		buyButton = (TextView) findViewById(R.id.btnBuy);
	}

	private void initListeners() {
		leftButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
	}

	private void setupPager() {
		ImagePagerAdapter adapter = new ImagePagerAdapter(this.imageList);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(this.parameter.getPosition());
		// Positions are zero-based and the title is one-based: position 2 of 5 images shows "3/5".
		titleView.setText((this.parameter.getPosition() + 1) + "/" + imageList.size());

		if (!TextUtils.isEmpty(buyUrl)) {
			buyButton.setVisibility(View.VISIBLE);
		} else {
			buyButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnBuy:
			Bundle bundle = new Bundle();
			bundle.putString("web_url", buyUrl);
			bundle.putString("title", "");
			Intent intent = new Intent();
			intent.setClass(context, WebActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		// Uses the adapter count, which matches imageList.size() used when the pager was set up.
		titleView.setText((position + 1) + "/" + viewPager.getAdapter().getCount());

		this.parameter.setPosition(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
