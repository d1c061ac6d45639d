/*
 * Shows one topic's weibo posts in a pull-to-refresh list, paged by pageNumber and pageSize.
 * onCreate reads the topic id and title from the launching intent, sets up the title bar, wires
 * item clicks and refresh listeners, then installs the adapter and calls setRefreshing one second
 * later. Pull-down resets to page 1, while pull-up requests the current pageNumber. The response
 * handler clears the list on page 1, appends the results and advances the page. Tapping a post
 * opens the detail screen with that post and its account name.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.WeiboListAdapter;
import com.melberex.model.WeiBoListObject;
import com.melberex.model.res.ResWeiBoPageObject;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import lib.http.client.core.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 闺蜜专题列表
 */
public class SisterClassTopicActivity extends BaseActivity {
	
	private Context context;
	private PullToRefreshListView listView;
	private WeiboListAdapter adapter;
	private List<WeiBoListObject> weiboList;
	
	/**
	 * Sent as "limit" with each page request.
	 */
	private int pageSize = 10;
	/**
	 * Next page to request; a value of 1 makes the next reply replace the list instead of
	 * appending to it.
	 */
	private int pageNumber = 1;
	
	private String topicId;
	private String topicTitle;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sister_class_topic);
		
		context = this;
		
		loadExtras();
		initTitleBar();
		initListView();
		initAdapter();
	}
	
	private void loadExtras() {
		Bundle extras = getIntent().getExtras();
		// Without an "id" extra, topicId and topicTitle both stay null.
		if(extras != null && extras.containsKey("id")) {
			topicId = extras.getString("id");
			topicTitle = extras.getString("title");
		}
	}
	
	private void initTitleBar() {
		initToolbar();
		titleView.setText(topicTitle+"专题");
		leftButton.setImageResource(R.drawable.ic_back);
		leftButton.setVisibility(View.VISIBLE);
		// The list view is looked up here, so initListView and initAdapter have to run after this
		// method.
		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshView);
		
	}
	
	private void initListView() {
		listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				WeiBoListObject object = (WeiBoListObject) parent.getItemAtPosition(position);
				Intent intent = new Intent(context, SisterClassTopicDetailsActivity.class);
				intent.putExtra("title", object.weibo_account_name);
				// The whole object is passed as an extra, which requires WeiBoListObject to be
				// Serializable or Parcelable for putExtra to take it.
				intent.putExtra("object", object);
				startActivity(intent);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageNumber = 1;
				requestWeiboList();
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				requestWeiboList();
			}
		});
	}
	
	private void initAdapter() {
		weiboList = new ArrayList<WeiBoListObject>();
		adapter = new WeiboListAdapter(context, weiboList);
		listView.setAdapter(adapter);
		// onCreate makes no direct request; instead, setRefreshing is called on the list after a
		// one-second delay.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				listView.setRefreshing();
			}
		}, 1000);
	}
	
	
	private void requestWeiboList() {
		RequestParams params = new RequestParams();
		params.put("action", "weibo_list");
		params.put("weibo_account_id", topicId);
		params.put("page", String.valueOf(pageNumber));
		params.put("limit", String.valueOf(pageSize));
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			
			@Override
			public void getIOAuthCallBack(String result) {
				Log.i("tg", result);
				// The refresh indicator is stopped before parsing, so it also ends when parsing
				// fails.
				listView.onRefreshComplete();
				// Page 1 means a fresh load, so the old rows are cleared before any new ones are
				// added.
				if(pageNumber == 1) {
					weiboList.clear();
					adapter.notifyDataSetChanged();
				}
				try {
					ResWeiBoPageObject object = JSON.parseObject(result.toString(), ResWeiBoPageObject.class);
					if(object!=null && "0".equals(object.error_code)) {
						if(object.data!=null) {
							if(object.data.list.size()>0) {
								weiboList.addAll(object.data.list);
								adapter.notifyDataSetChanged();
							}
							// Example: with page_count "3", the page number goes 1→2→3→4 and then
							// stays at 4. Further pull-ups ask for the empty page 4 and add
							// nothing. A page_count that is not a number throws, and the catch
							// below swallows it.
							if(object.data.page_count!=null && pageNumber<=Integer.parseInt(object.data.page_count)) {
								pageNumber++;
							}
						}
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void getFaileCallBack(String msg) {
				// On failure pageNumber stays unchanged, so the next pull-up asks for the same
				// page again.
				listView.onRefreshComplete();
				ToastUtils.show(context, msg);
			}
		});
	}
}
