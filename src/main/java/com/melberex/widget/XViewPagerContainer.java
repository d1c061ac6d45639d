/*
 * Hosts the xviewpager layout in a full-width frame whose height is half the screen width, and can
 * collapse it to zero height.
 */
package com.melberex.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melberex.app.R;

public class XViewPagerContainer extends FrameLayout {
	public FrameLayout viewPager;

	public XViewPagerContainer(Context context) {
		super(context);
		initViewPager(context);
	}

	private void initViewPager(Context context) {
		// The context must be an Activity, since any other context fails this cast.
		WindowManager wm = ((Activity) context).getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		// For example, a 1080-pixel-wide display gives a height of 540.
		LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (width / 2f));
		viewPager = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.xviewpager, null);
		addView(viewPager, layoutParams);
	}

	public void collapse() {
		LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		viewPager.setLayoutParams(layoutParams);
	}

}
