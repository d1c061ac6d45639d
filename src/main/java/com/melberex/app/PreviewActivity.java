/*
 * Pages through the image paths passed in the parameter under an n/total title and lets the user
 * delete the current image. Deleting removes the file through FileUtils and drops its path from
 * the list; when one or no image is left, the list is cleared instead and the screen returns. The
 * left button and back key return the remaining list inside the parameter under extra_parameter.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melberex.adapter.ImagePagerAdapter;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.utils.FileUtils;
import com.melberex.widget.HackyViewPager;

import java.util.ArrayList;

public class PreviewActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private Context context;
	
	private ArrayList<String> paths;
	
	private HackyViewPager viewPager;
	
	private PhotoPickParameterObject parameter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		
		context = this;
		
		loadParameter();
		initViews();
		bindListeners();
		
		setupPager();
	}
	
	private void loadParameter() {
		Intent intent = getIntent();
		try {
			parameter = (PhotoPickParameterObject)intent.getSerializableExtra("extra_parameter");
			// paths is the list the parameter returns; returnResult writes it back after any
			// deletions.
			paths = parameter.getImage_list();
		} catch (Exception e) {
		}
	}
	
	private void initViews() {
		// These fields are inherited from BaseActivity and bound here to this layout's views.
		leftButton = (ImageButton)findViewById(R.id.btnLeft);
		titleView = (TextView)findViewById(R.id.tvTitle);
		rightTextView = (TextView)findViewById(R.id.tvRight);
		viewPager = (HackyViewPager)findViewById(R.id.vpView);
	}
	
	private void bindListeners() {
		leftButton.setOnClickListener(this);
		rightTextView.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
	}
	
	private void setupPager() {
		viewPager.setAdapter(new ImagePagerAdapter(paths));
		viewPager.setCurrentItem(parameter.getPosition());
		
		// The title is 1-based: position 0 of 4 images reads 1/4.
		titleView.setText((parameter.getPosition() + 1) + "/" + paths.size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			returnResult();
			finish();
			break;
		case R.id.tvRight:
			// With one or no path left the list is emptied without deleting a file, and the empty
			// list is returned.
			if(paths.size() <= 1) {
				paths.clear();
				returnResult();
				finish();
			} else {
				// Otherwise the file is deleted and its path removed, remove(Object) dropping the
				// first equal string; the title keeps the stored position with the new size, so
				// deleting at 2/3 shows 2/2.
				FileUtils.deleteFile(paths.get(viewPager.getCurrentItem()));
				paths.remove(paths.get(viewPager.getCurrentItem()));
				titleView.setText((parameter.getPosition() + 1) + "/" + paths.size());
				viewPager.getAdapter().notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		titleView.setText((position + 1) + "/" + viewPager.getAdapter().getCount());
		// Stored so the title after a deletion uses the page now shown.
		parameter.setPosition(position);
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			returnResult();
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	private void returnResult() {
		// Only sets the result; each caller calls finish afterwards.
		parameter.setImage_list(paths);
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_parameter", parameter);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
	}
}
