/*
 * Runs a keyword search over deals and shows the results in a paged XListView. Pressing Enter
 * hides the keyboard, stores the trimmed keyword, resets page to 1 and posts a deals_list request.
 * The callback appends results and turns pull-to-load on only while the server reports further
 * pages. Refresh repeats the search from page 1 and load-more asks for the next page, both using
 * the last keyword searched. Tapping a result opens DiscountDetailActivity on the whole list, and
 * cancel closes the screen.
 */
package com.melberex.app;

import lib.http.client.core.RequestParams;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.DiscountAdapter2;
import com.melberex.model.DiscountObject;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.model.res.ResDiscountPageObject;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.ClearEditText;
import com.melberex.widget.XListView;

import java.util.ArrayList;

/**
 * 优惠乐搜索页面
 *
 */
public class DiscountSearchActivity  extends BaseActivity implements View.OnClickListener{
	
	private Context context;
	private Intent intent;
	private XListView listView;
	private ArrayList<DiscountObject> discounts;
	private DiscountAdapter2 adapter;
	/**
	 * page is the next page to request, and each request asks for 20 items.
	 */
	private int page=1,pageSize = 20;
	private  SubscriptionBrandObject brand;
	private ClearEditText searchEdit;
	private TextView cancelText;
	private String lastKeyword="";
    private String defaultId ="0";
    /**
     * The keyword from the last Enter press; refresh and load-more reuse it even if the box has
     * been edited since.
     */
    private String  searchKeyword="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_discount_search);
 
		initViews();
		initAdapter();
		setListeners();

	}
	
	private void initViews() {	
		
		listView= (XListView) findViewById(R.id.lvList);
		// Auto-load is on, but pull-to-load stays off until a response reports more pages.
		listView.setAutoLoadEnable(true);
		listView.setPullLoadEnable(false);
		listView.headerView.hide();		
		searchEdit = (ClearEditText) findViewById(R.id.etSearch);
		cancelText = (TextView) findViewById(R.id.tvCancel);
	}
	/**
	 * 数据初始化
	 */
	private void initAdapter() {
		if(brand!=null){
			titleView.setText(brand.name);
		}
		intent = new Intent();
		discounts = new ArrayList<DiscountObject>();
		adapter = new DiscountAdapter2(context, discounts);
		adapter.setListener(new DiscountAdapter2.ItemUpdateListener() {
			
			@Override
			public void onAgree(int position, DiscountObject discountObject) {
				// Writes the updated item back into the list that the adapter displays.
				DiscountSearchActivity.this.discounts.set(position, discountObject);
				
			}
		});
		listView.setAdapter(adapter);

	}
	
	private void search(final String keyword){
		// Fresh parameters are built for each call, and only the keyword and paging values are
		// sent.
		RequestParams params = new RequestParams();
		params.put("keyword",keyword);
		params.put("action","deals_list");
		params.put("page", String.valueOf(page));
		params.put("limit", String.valueOf(pageSize));
		
		XUtilsPost.doPost(params, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String json) {
				listView.stopRefresh();
				listView.stopLoadMore();
				// The list is cleared for page 1 before parsing, and the adapter told, so a failed
				// or malformed first-page response shows it empty.
				if(1 == page){
					discounts.clear();
					adapter.notifyDataSetChanged();
				}
				try {
					ResDiscountPageObject responseObject =  
							JSON.parseObject(json.toString(), ResDiscountPageObject.class);	
					 if(responseObject!=null&&"0".equals(responseObject.error_code)){
						if(responseObject.data!=null){
							if(responseObject.data.list.size()>0){
								discounts.addAll(responseObject.data.list);
							}
							// Notified even when no items arrived, so the view matches the list
							// after any page-1 clear.
							adapter.notifyDataSetChanged();
							// For example, with page_count "4", page 1 moves page to 2 and enables
							// pull-to-load; after page 4 the test 4 < 4 fails and it is disabled.
							if(responseObject.data.page_count != null && page < Integer.parseInt(responseObject.data.page_count)){
								page=page+1;
								listView.setPullLoadEnable(true);
							}else{
								listView.setPullLoadEnable(false);
							}
							
						}
						
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void getFaileCallBack(String error) {
				// Only the indicators stop; page is unchanged, so the next load asks for the same
				// page again.
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		});
	}
	

	/**
	 * 设置监听
	 */
	private void setListeners() {

		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {			
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchEdit.setOnKeyListener(new android.view.View.OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN keeps one Enter press from searching twice, once for
				// the down event and once for the up event.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);                 
			        // The keyboard is hidden using the token of whichever view currently has
			        // focus.
			        inputMethodManager.hideSoftInputFromWindow(DiscountSearchActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					searchKeyword = searchEdit.getText().toString().trim();
					// A blank keyword starts no search, and page is reset to 1 only when a new
					// search does start.
					if(!"".equals(searchKeyword)){
						page = 1;
						search(searchKeyword);
					}					
				}
				// Returning false lets the key event continue to the view's own handling.
				return false;
			}
		});
		listView.setXListViewListener(new XListView.OnXListViewListener() {

			@Override
			public void onRefresh() {
				page=1;
			    search(searchKeyword);
			}

			@Override
			public void onLoadMore() {
				// Uses the page already advanced by the last successful response.
				search(searchKeyword);
			}
		});
		//点击列表
		listView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				intent.setClass(context, DiscountDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("object", discounts);
				// Subtracting the header count turns the row position into an index in discounts.
				bundle.putInt("position", position-listView.getHeaderViewsCount());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		cancelText.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
			finish();
			break;
		}
	}
}
