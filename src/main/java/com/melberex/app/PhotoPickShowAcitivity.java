/*
 * Shows a full-screen pager over every external image above 10 KB, newest first, so the user can
 * view images and toggle whether each is selected. The list is rebuilt with the same media-store
 * query and size filter as the picker's grid, so the incoming position points at the same image.
 * The right button mirrors whether the current page's path is in selectedPaths and toggles it,
 * updating the count badge. The left button or back key returns type 0, the complete button type
 * 1, both inside the parameter under extra_parameter.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.adapter.ImagePagerAdapter;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图浏览选择图片
 * 
 */
public class PhotoPickShowAcitivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private Context context;
	
	private PhotoPickParameterObject parameter;
	/**
	 * List received in the parameter; additions and removals made here go back through the
	 * parameter's image list.
	 */
	private ArrayList<String> selectedPaths;
	
	private HackyViewPager viewPager;
	
	private TextView numText;
	private ImageView imageView;
	private TextView completeButton;
	
	/**
	 * Paths of qualifying images in loader order; page n shows paths.get(n).
	 */
	private List<String> paths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_pick_show);
		
		context = this;
		
		loadParameter();
		initViews();
		bindListeners();
		initPaths();
		
		getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
	}
	
	private void loadParameter() {
		Intent intent = getIntent();
		try {
			parameter = (PhotoPickParameterObject)intent.getSerializableExtra("extra_parameter");
			// Failures are swallowed, yet initPaths and the loader then read selectedPaths and
			// parameter directly.
			selectedPaths = parameter.getImage_list();
		} catch (Exception e) {
		}
	}
	
	private void initViews() {
		viewPager = (HackyViewPager)findViewById(R.id.vpView);
		// leftButton and rightButton are fields inherited from BaseActivity, bound here to this
		// layout's views.
		leftButton = (ImageButton)findViewById(R.id.btnLeft);
		rightButton = (ImageButton)findViewById(R.id.btnRight);
		imageView = (ImageView)findViewById(R.id.ivImage);
		numText = (TextView)findViewById(R.id.tvNum);
		completeButton = (TextView)findViewById(R.id.btnComplete);
	}
	
	private void bindListeners() {
		viewPager.setOnPageChangeListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
	}
	
	private void initPaths() {
		// Created empty before the loader starts so onLoadFinished can clear and refill it.
		paths = new ArrayList<String>();
		updateCountBadge();
	}
	
	private void updateCountBadge() {
		if(selectedPaths.size() > 0) {
			numText.setVisibility(View.VISIBLE);
			numText.setText("" + selectedPaths.size());
		} else {
			numText.setVisibility(View.GONE);
		}
	}
	
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		private final String[] projection = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.SIZE };
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(context,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					projection[2] + " DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (cursor != null) {
				// Cleared first so a redelivered cursor does not append the same paths twice.
				paths.clear();
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					do {
						String path = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
						boolean flag_size = cursor.getInt(cursor.getColumnIndexOrThrow(projection[4])) > 10 * 1024 ? true : false;
						
						if(flag_size) {
							paths.add(path);
						}
					} while (cursor.moveToNext());
					
					viewPager.setAdapter(new ImagePagerAdapter(paths));
					// The position must fall inside the filtered list; a grid tap at position 5
					// with the camera cell shown arrives as 4 and opens paths.get(4).
					viewPager.setCurrentItem(parameter.getPosition());
					rightButton.setSelected(selectedPaths.contains(paths.get(parameter.getPosition())));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the button's checked state in step with the page now shown.
		rightButton.setSelected(selectedPaths.contains(paths.get(position)));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnLeft:
				finishWithResult(0);
				finish();
				break;
			case R.id.btnRight:
				// The flipped state then decides whether the current path is added or removed.
				rightButton.setSelected(!rightButton.isSelected());
				toggleSelection(rightButton.isSelected());
				break;
			case R.id.btnComplete:
				finishWithResult(1);
				finish();
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key returns type 0, the same as the left button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(0);
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	private void finishWithResult(int type) {
		// Completing with nothing selected picks the current page, so type 1 always returns at
		// least one path; an empty selection on page 3 returns paths.get(3).
		if(selectedPaths.size() <= 0 && type == 1) {
			selectedPaths.add(paths.get(viewPager.getCurrentItem()));
		}
		
		// The type tells the picker what to do: 0 refreshes its marks, 1 finishes with the
		// selection.
		parameter.setType(type);
		parameter.setImage_list(selectedPaths);
		Intent intent = new Intent();
		intent.putExtra("extra_parameter", parameter);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void toggleSelection(boolean selected) {
		if(selected) {
			selectedPaths.add(paths.get(viewPager.getCurrentItem()));
		} else {
			selectedPaths.remove(paths.get(viewPager.getCurrentItem()));
		}
		updateCountBadge();
	}
}
