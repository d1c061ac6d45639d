/*
 * Pages horizontally through deal details, one DiscountDetailFragment per deal, in a ViewPager.
 * Its input is either a serialized deal list under "object" with a starting "position", or a
 * single "id", optionally with a "type", which becomes a one-item list. The page listener keeps
 * currentPosition in step with the selected page. The back key first closes any popup shown
 * through PopuWindowUtils before normal handling applies.
 */
package com.melberex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.melberex.adapter.FragmentListAdapter;
import com.melberex.fragment.DiscountDetailFragment;
import com.melberex.model.DiscountObject;
import com.melberex.utils.PopuWindowUtils;

import java.util.ArrayList;

/**
 * 商品详细页面
 */
public class DiscountDetailActivity extends BaseActivity{


	private ViewPager viewPager;
	private ArrayList<Fragment> fragments;
	/**
	 * Index of the page to show. It is taken from "position" for list input, stays 0 for id input,
	 * and is updated whenever the user changes page.
	 */
	private int currentPosition=0;
	private ArrayList<DiscountObject> discounts;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_detail);
		//获取传递过来的参数
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If both keys are present, "object" is used and "id" is ignored.
			if(extras.containsKey("object")){
				discounts = (ArrayList<DiscountObject>)extras.getSerializable("object");
				currentPosition = extras.getInt("position");
			}else if(extras.containsKey("id")){
				discounts = new ArrayList<DiscountObject>();
				DiscountObject goodsData =new DiscountObject();
    			// Only deal_id and is_push are filled, which are the two values each fragment is
    			// built from.
    			goodsData.deal_id = extras.getString("id");
    			if(extras.containsKey("type")){
    				goodsData.is_push=extras.getString("type");
    			}
    			discounts.add(goodsData); 
			}
		}
		
		findViews();
		setPageListener();
		setupPager();
	}
	/**
	 * find view by id
	 */
	private void findViews() {
		viewPager = (ViewPager) findViewById(R.id.vpDetails_goodsdetails_activity);
	}
	/**
	 * 滑动翻页监听
	 */
	private void setPageListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageSelected(int position) { 
				currentPosition = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
		});
	}
	/**
	 * 构建适配viewPager数据
	 */
	private void setupPager() {
		fragments = new ArrayList<Fragment>();
		// A null or empty list leaves the adapter with no pages.
		if(discounts!=null&&discounts.size()>0){
			for (DiscountObject discountObject : discounts) {
				fragments.add(DiscountDetailFragment.newInstance(discountObject.deal_id,discountObject.is_push));
			}
		}
 
		viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), fragments));
		// Called after setAdapter so that the index refers to pages that already exist.
		viewPager.setCurrentItem(currentPosition);
	}
	/**
	 * 返回键时先关闭弹出窗口
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnFlag;
		// The key is consumed to dismiss the popup only when it is BACK and a popup is reported as
		// showing; every other case goes to the default handling.
		if (!(keyCode == KeyEvent.KEYCODE_BACK && PopuWindowUtils.getPopupWindowState())) {
			returnFlag = super.onKeyDown(keyCode, event);
		} else {
			PopuWindowUtils.dismiss();
			returnFlag = true;
		}
		return returnFlag;
	}


}
