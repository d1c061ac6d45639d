/*
 * Lists deals that match one subscription entry (a keyword, store, brand or product) in a paged
 * XListView with a description header, and lets the user subscribe or unsubscribe. onCreate turns
 * the entry's type into a filter key in params. initAdapter then starts the first load, so params
 * must be ready before it runs. loadDiscounts posts a deals_list request, and its callback appends
 * results, moves page and pageCount forward, fills the header and sets the subscribe button.
 * Further pages load from either the load-more callback or a scroll near the end, both gated by
 * canLoadMore and pageCount. Tapping a row opens DiscountDetailActivity on the whole list;
 * double-tapping the top bar scrolls back to the top.
 */
package com.melberex.app;

import lib.http.client.core.RequestParams;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.DiscountAdapter2;
import com.melberex.model.DiscountObject;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.model.res.ResDiscountPageObject;
import com.melberex.model.res.ResSubscriptObject;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.OnDoubleClickListener;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.utils.log.FLog;
import com.melberex.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 商品列表
 */
public class DiscountListActivity  extends BaseActivity implements View.OnClickListener,OnDoubleClickListener {
	
	private Context context;
	private Intent intent;
	private XListView listView;
	private View topLayout;
	private ImageView brandImage;
	private TextView contentText;
	private ArrayList<DiscountObject> discounts;
	private DiscountAdapter2 adapter;
	/**
	 * page is the next page to request, and each request asks for 50 items.
	 */
	private int page=1,pageSize = 50;
	/**
	 * Holds the server's page count while more pages remain and 0 otherwise; both load triggers
	 * require page <= pageCount.
	 */
	int pageCount=0;
	/**
	 * Set false when a request starts and true when it answers, so the two load triggers cannot
	 * start overlapping requests.
	 */
	private boolean canLoadMore= false;
	/**
	 * Reused for every list request so the filter key set in onCreate persists; loadDiscounts
	 * rewrites the paging keys on each call.
	 */
	RequestParams params;
	private  ProgressBar progressBar;
	private  SubscriptionBrandObject brand;
	private ViewGroup extLayout;
	private String type="";
	/**
	 * Stays "0" until the server reports a subscription; it is sent with subscribe_remove.
	 */
	private String subscribeId="0";
	/**
	 * The deal_ids string from the last response. It is sent as exclude_deal_ids unless a later
	 * page replaces it with recent ids.
	 */
	private String excludeIds="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_discount_list);

  		//获取传递过来的参数
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if(extras.containsKey("type")){
				type= extras.getString("type");
			}
			if(extras.containsKey("object")){
				params = new RequestParams();
				brand = (SubscriptionBrandObject)extras.getSerializable("object");
				// The type picks which key carries the entry: keyword sends its name, the others
				// send its id. An unrecognised or absent type adds no filter key.
				if(type.equals("keyword")){
					params.put("keyword", brand.name);
				}
				if(type.equals("store")){
					params.put("store_id", brand.id);
				}
				if(type.equals("brand")){
					params.put("brand_id", brand.id);
				}
				if(type.equals("product")){
					params.put("tag_id", brand.id);
				}
			}
		}
		
		initViews();
		initAdapter();
		setListeners();

	}
	
	private void initViews() {
		//显示顶部标题
		initToolbar();
		//设置返回图标
		leftButton.setImageResource(R.drawable.ic_back);
		leftButton.setVisibility(View.VISIBLE);
		
		listView= (XListView) findViewById(R.id.lvList);
		// The list stays hidden until a successful response makes it visible.
		listView.headerView.hide();		
		listView.setVisibility(View.GONE);
		
		View v=View.inflate(context, R.layout.layout_brand_desc, null);
		extLayout = (ViewGroup) v.findViewById(R.id.extLayout);
		brandImage =(ImageView) v.findViewById(R.id.ivImage);
		contentText = (TextView) v.findViewById(R.id.tvContent);
		//隐藏容器
		extLayout.setVisibility(View.GONE);
		// The header occupies list position 0, which is why item clicks subtract
		// getHeaderViewsCount; it is added before setAdapter runs in initAdapter.
		listView.addHeaderView(v);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		topLayout = findViewById(R.id.layoutTop);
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
				// Writes the updated item back into the list that the adapter also displays.
				DiscountListActivity.this.discounts.set(position, discountObject);
				
			}
		});
		listView.setAdapter(adapter);
		loadDiscounts();

	}
	/**
	 * 加载优惠乐列表数据
	 */
	private void loadDiscounts() {
		if(params==null){
			params = new RequestParams();
		}
		// Cleared before posting and restored only in a callback.
		canLoadMore= false;
		params.put("action","deals_list");
		params.put("page", String.valueOf(page));
		params.put("limit", String.valueOf(pageSize));
		params.put("exclude_deal_ids", excludeIds);
		// For pages after the first, up to five of the last loaded ids are sent, newest first. For
		// example, with ids A, B, C loaded the loop builds ",C,B,A", and replaceFirst strips the
		// leading comma to give "C,B,A".
		if(1!=page&&discounts.size()>0){
			String tempExcludeIds="";
			int temCount= discounts.size();
			if(temCount>5){
				temCount=5;
			}
			for (int i = 0; i < temCount; i++) {
				tempExcludeIds=tempExcludeIds+","+discounts.get(discounts.size()-i-1).deal_id;
			}
			tempExcludeIds = tempExcludeIds.replaceFirst(",", "");
			params.put("exclude_deal_ids", tempExcludeIds);
		}
		XUtilsPost.doPost(params, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String json) {
				progressBar.setVisibility(View.GONE);
				canLoadMore= true;
				listView.stopRefresh();
				listView.stopLoadMore();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				listView.setRefreshTime(format.format(new java.util.Date()));
				try {
					ResDiscountPageObject responseObject =  
							JSON.parseObject(json.toString(), ResDiscountPageObject.class);	
					 if(responseObject!=null&&"0".equals(responseObject.error_code)){
						if(responseObject.data!=null){
							listView.setVisibility(View.VISIBLE);
							// Clearing on page 1 makes a refresh replace the list instead of
							// appending to it.
							if(1 == page){
								discounts.clear();
							}
							if(responseObject.data.deal_ids!=null){
								excludeIds= responseObject.data.deal_ids;
							}
							// The adapter is notified only when items were actually added.
							if(responseObject.data.list.size()>0){
								discounts.addAll(responseObject.data.list);
								adapter.notifyDataSetChanged();
							}
							
							// ext_info supplies the header's text and the image loaded through
							// FinalBitmapUtils.
							if(responseObject.data.ext_info!=null){
								contentText.setText(responseObject.data.ext_info.content);
								new FinalBitmapUtils()
								.finalBitmapShow(context, brandImage, responseObject.data.ext_info.img);
							}
							
							// page advances only while the server reports more pages; after the
							// last page (or without page_count) pageCount drops to 0, ending paging.
							if(responseObject.data.page_count != null && page < Integer.parseInt(responseObject.data.page_count)){
								// For example, with page_count "3", loading page 1 sets page to 2
								// and pageCount to 3; after page 3 the test 3 < 3 fails and
								// pageCount becomes 0.
								page=page+1;
								pageCount=Integer.parseInt(responseObject.data.page_count);
							}else{
								pageCount=0;
								listView.footerView.hide();
							}
							
						}
						
					}
					 // A subscribe_id of "0" shows the subscribe label; any other value shows the
					 // cancel label and is stored for a later unsubscribe.
					 if(responseObject.data.subscribe_id!=null&&"0".equals(responseObject.data.subscribe_id)){
						 rightTextView.setText(R.string.subscription_sure);
					 }else{
						rightTextView.setText(R.string.subscription_cancle);
						subscribeId= responseObject.data.subscribe_id;
					 }
					 rightTextView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}

			@Override
			public void getFaileCallBack(String error) {
				progressBar.setVisibility(View.GONE);
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.footerView.hide();
				canLoadMore= true;
			}
		});
	}

	/**
	 * 设置监听
	 */
	private void setListeners() {
		// Double taps on the top bar reach OnDoubleClick below.
		HtAppcation.setOnDoubleClickListener(topLayout, this);
		//点击容器
		extLayout.setOnClickListener(this);
		//点击列表
		listView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {	
				
				intent.setClass(context, DiscountDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("object", discounts);
				// Subtracting the header count turns the row position into an index in discounts;
				// the whole list is passed so the detail pager can swipe across it.
				bundle.putInt("position", position-listView.getHeaderViewsCount());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
			// 关注/未关注 按钮监听
		rightTextView.setOnClickListener(this);
		listView.setXListViewListener(new XListView.OnXListViewListener() {

			@Override
			public void onRefresh() {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				// 设置标签刷新时间
				listView.setRefreshTime(format.format(new java.util.Date()));
				// Resetting to page 1 makes the callback clear the list, and the request then
				// sends the stored excludeIds.
				page=1;
				loadDiscounts();	
			}

			@Override
			public void onLoadMore() {
				// The same gate as the scroll trigger, so a load already in flight blocks a second
				// one.
				if(page <= pageCount&&canLoadMore){
					listView.footerView.setVisibility(View.VISIBLE);
					listView.footerView.setState(2);
					loadDiscounts();	
				}else {
					listView.footerView.setVisibility(View.GONE);
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//判断滚动到底部显示更多
				if(view.getCount()-view.getLastVisiblePosition()<=9&&page <= pageCount&&canLoadMore){
					listView.footerView.setVisibility(View.VISIBLE);
					listView.footerView.setState(2);
					loadDiscounts();	
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight://取消关注和关注
			// The action is inferred from the button's text: the subscribe label means subscribe,
			// and any other text means unsubscribe.
			toggleSubscribe(rightTextView.getText().toString().trim().equals(getResources().getString(R.string.subscription_sure)));
			break;
		}
	}
	
	private void toggleSubscribe(final boolean subscribe){
		RequestParams subscribeParams = new RequestParams();

		// Subscribing sends the same filter key as the list request does, while unsubscribing
		// sends only the stored subscribeId.
		subscribeParams.put("action",subscribe?"subscribe_add":"subscribe_remove");
		if(subscribe){
			if(type.equals("keyword")){
				subscribeParams.put("keyword", brand.name);
			}
			if(type.equals("store")){
				subscribeParams.put("store_id", brand.id);
			}
			if(type.equals("brand")){
				subscribeParams.put("brand_id", brand.id);
			}
			if(type.equals("product")){
				subscribeParams.put("tag_id", brand.id);
			}
		}else{
			subscribeParams.put("subscribe_id", subscribeId);
		}
		
		
		// The dialog is dismissed in both the success and the failure callback.
		DialogUtils.showLoadingProgress(context, R.string.operating);
		XUtilsPost.doPost(subscribeParams, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String json) {
				DialogUtils.dismiss();
                ResSubscriptObject responseObject =  JSON.parseObject(json.toString(), ResSubscriptObject.class);
                if(responseObject!=null&&"0".equals(responseObject.error_code)){
                	// Only a subscribe that returns an id switches the button to cancel; every
                	// other successful reply, an unsubscribe included, shows the subscribe label.
                	if(subscribe&&responseObject.data!=null&&responseObject.data.subscribe_id!=null){
                		subscribeId=responseObject.data.subscribe_id;
                		rightTextView.setText(R.string.subscription_cancle);
                	}else{
                		rightTextView.setText(R.string.subscription_sure);
                	}
                }
    			FLog.e("======", json);
			}

			@Override
			public void getFaileCallBack(String error) {
				DialogUtils.dismiss();
			}

		});
	}
	
	/**
	 * 单击事件
	 */
	@Override
	public void OnSingleClick(View v) {
	}
	/**
	 * 双击事件
	 */
	@Override
	public void OnDoubleClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTop:
			// Position 0 is the header, so this returns the list to its very top.
			listView.setSelection(0);
			break;
		}
	}
}
