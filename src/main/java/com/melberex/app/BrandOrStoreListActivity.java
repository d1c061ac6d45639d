/*
 * Lists brands or stores, picked by the "type" extra with "brand" as the default, and adds a
 * letter side bar and a text filter. The list comes from the local BrandDB or StoreDB cache. If
 * the cache is empty, or cleared because isUpdate reports it stale, the list is fetched from the
 * server and saved back. In subscribe mode, tapping an item toggles a subscription instead of
 * opening DiscountListActivity. subscribedMap, filled from the server and changed by each toggle,
 * tells the adapter which items to mark. dataList is replaced by the filter and indexed by clicks,
 * so it must always be the list the adapter shows.
 */
package com.melberex.app;

import lib.http.client.core.RequestParams;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.BrandIndexAdapter;
import com.melberex.db.BrandDB;
import com.melberex.db.StoreDB;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.model.res.ResBrandPageObject;
import com.melberex.model.res.ResSubscriptObject;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.OnDoubleClickListener;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.utils.log.FLog;
import com.melberex.widget.ClearEditText;
import com.melberex.widget.SideBar;

import java.util.ArrayList;

public class BrandOrStoreListActivity extends BaseActivity implements OnDoubleClickListener {
	/**
	 * Set in onCreate and used by the network callbacks for toasts, dialogs and intents.
	 */
	static Context context;
	private View topLayout;
	private Intent intent;
	private TextView dialogText;
	private ClearEditText filterEdit;
	private ProgressBar progressBar;
	
	private ListView listView;
	private BrandIndexAdapter adapter;
	private SideBar sideBar;
	/**
	 * Anything other than "brand" is treated as a store in initData and the filter.
	 * toggleSubscribe, however, adds an id only for exactly "brand" or "store".
	 */
	private String type = "brand";
	private ViewGroup searchLayout;
	private boolean subscribeMode = false;
	/**
	 * Maps an item id to its server subscription id; an item counts as subscribed exactly when its
	 * id is a key here.
	 */
	private SparseIntArray subscribedMap;
	private ArrayList<SubscriptionBrandObject> dataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_store);
		context = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("type")) {
				type = extras.getString("type");
			}
			if (extras.containsKey("subscribe")) {
				subscribeMode = extras.getBoolean("subscribe");
			}
		}

		initViews();
		initData();
		bindListeners();
	}

	private void initViews() {
		initToolbar();
		topLayout = findViewById(R.id.layoutTop);
        leftButton.setImageResource(R.drawable.ic_back);
        leftButton.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.lvList);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);
		// The side bar and search box stay hidden until a list is available, either from the cache
		// or from the server callback.
		sideBar.setVisibility(View.GONE);
		filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
		searchLayout = (ViewGroup) findViewById(R.id.layoutSearch);
		searchLayout.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	private void initData() {
		subscribedMap = new SparseIntArray();
		titleView.setText(("brand".equals(type) ? R.string.search_brand_list : R.string.search_store_list));
		intent = new Intent();
		dataList = new ArrayList<SubscriptionBrandObject>();
		adapter = new BrandIndexAdapter(context, dataList);
		adapter.setShowSelected(subscribeMode);
		listView.setAdapter(adapter);

		if (type.equals("brand")) {
			// A stale cache is cleared, so getList returns nothing below and the list is fetched
			// again.
			if (BrandDB.isUpdate()) {
				BrandDB.clear();
			}
			dataList.addAll(BrandDB.getList());
			// With nothing cached, the server fetch takes over; the spinner stays up until its
			// callback.
			if (dataList.size() <= 0) {
				loadBrandOrStoreList(true);
			} else {
				searchLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				ArrayList<String> chars = BrandDB.getChars();
				String[] array = new String[chars.size()];
				chars.toArray(array);
				// SideBar.letters is static, so the letters set here apply to the side bar drawn
				// next.
				SideBar.letters = array;
				sideBar.setVisibility(View.VISIBLE);
			}
			filterEdit.setHint(R.string.search_brand_hint);
		} else {
			if (StoreDB.isUpdate()) {
				StoreDB.clear();
			}
			dataList.addAll(StoreDB.getList());
			if (dataList.size() <= 0) {
				loadBrandOrStoreList(false);
			} else {
				searchLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				ArrayList<String> chars = StoreDB.getChars();
				String[] array = new String[chars.size()];
				chars.toArray(array);
				SideBar.letters = array;
				sideBar.setVisibility(View.VISIBLE);
			}
			filterEdit.setHint(R.string.search_store_hint);
		}
		
		// The subscribed ids are requested alongside the list; the adapter receives them
		// separately through setSelectedIds.
		if(subscribeMode) {
			loadSubscribeIds();
		}
	}
	
	private void loadSubscribeIds() {
		RequestParams params = new RequestParams();
		params.put("action", "subscribe_ids");
		// "0" asks for store subscriptions, "1" for any other type.
		params.put("type", ((type.equals("store")) ? "0" : "1"));
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String res) {
				try {
					ResBrandPageObject response = JSON.parseObject(res.toString(), ResBrandPageObject.class);
					if ("0".equals(response.error_code)) {
						if ((response.data != null) && (response.data.subscribe_ids != null) && (response.data.subscribe_ids.size() > 0)) {
				            int count = response.data.subscribe_ids.size();
				            for(int i = 0 ; i < count ; i++) {
				            	SubscriptionBrandObject subscription = response.data.subscribe_ids.get(i);
				            	try{
						            // Ids that do not parse are skipped one at a time; for
						            // example, id "12" with subscribe_id "340" stores 12→340.
						            subscribedMap.put(Integer.parseInt(subscription.id), Integer.parseInt(subscription.subscribe_id));
				            	}catch(Exception e) {
				            	}
				            }
				            adapter.setSelectedIds(subscribedMap);
						}
					} else {
						ToastUtils.show(context, response.error_message);
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void getFaileCallBack(String error) {
				Log.i("getFaileCallBack", error);
			}
	    });
	}

	private void loadBrandOrStoreList(final boolean isBrand) {
		RequestParams params = new RequestParams();
		params.put("action", ((isBrand) ? "brand_list" : "store_list"));
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String res) {
				// Search and spinner change as soon as any reply arrives, even an error reply.
				searchLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				try {
					ResBrandPageObject response = JSON.parseObject(res.toString(), ResBrandPageObject.class);
					if ("0".equals(response.error_code)) {
						if (response.data != null && response.data.list != null
								&& response.data.list.size() > 0) {
							// Clearing before saving makes the cache hold exactly the server's
							// list.
							if (isBrand) {
								BrandDB.clear();
								BrandDB.save(response.data.list);
							} else {
								StoreDB.clear();
								StoreDB.save(response.data.list);
							}
							// Added to the list the adapter already holds, so notifyDataSetChanged
							// is enough to show it.
							dataList.addAll(response.data.list);
							adapter.notifyDataSetChanged();
							String[] array = new String[response.data.char_list.size()];
							response.data.char_list.toArray(array);
							SideBar.letters = array;
							sideBar.setVisibility(View.VISIBLE);
						}
					} else {
						ToastUtils.show(context, response.error_message);
					}
				} catch (Exception e) {	}
			}

			@Override
			public void getFaileCallBack(String error) {
				Log.i("getFaileCallBack", error);
			}
		});
	}

	private void bindListeners() {
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Jumps to the first item filed under the touched letter; -1 means no item has
				// that letter, so the list does not move.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});

		filterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				String filterStr = s.toString().trim();
				if (type.equals("brand")) {
					// An empty or whitespace-only filter restores the full cached list; otherwise
					// the untrimmed text is passed to the query. dataList points to the new list,
					// so later clicks index the filtered rows.
					dataList = (filterStr.length() <= 0) ? BrandDB.getList() : BrandDB
							.getList(s.toString());
					adapter.setBrands(dataList);
				} else {
					dataList = (filterStr.length() <= 0) ? StoreDB.getList() : StoreDB
							.getList(s.toString());
					adapter.setBrands(dataList);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) {
				// In browse mode the tapped item and type go to DiscountListActivity. In subscribe
				// mode the tap toggles that item's subscription instead.
				if(!subscribeMode) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("object", dataList.get(position));
					bundle.putString("type", type);
					intent.putExtras(bundle);
					intent.setClass(context, DiscountListActivity.class);
					startActivity(intent);
				}else {
					toggleSubscribe(position);
				}
			}
		});
		
		// A double tap on the top bar is routed to OnDoubleClick, which scrolls the list back to
		// the top.
		HtAppcation.setOnDoubleClickListener(topLayout, this);
	}
	
	private void toggleSubscribe(final int position) {
		RequestParams params = new RequestParams();
		final SubscriptionBrandObject brandObject = dataList.get(position);
		// Adding or removing is decided by whether the id is in subscribedMap. For example, item
		// 12 absent sends subscribe_add with brand_id "12"; with 12→340 present it sends
		// subscribe_remove with subscribe_id "340".
		final boolean isAdd = (subscribedMap.indexOfKey(Integer.parseInt(brandObject.id)) < 0);
		params.put("action", isAdd ? "subscribe_add" : "subscribe_remove");
		if(isAdd) {
			if(type.equals("store")) {
			    params.put("store_id", brandObject.id);
			}
			if(type.equals("brand")) {
			    params.put("brand_id", brandObject.id);
			}
		}else {
			params.put("subscribe_id", String.valueOf(subscribedMap.get(Integer.parseInt(brandObject.id))));
		}
		
		DialogUtils.showLoadingProgress(context, R.string.operating);
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String res) {
				DialogUtils.dismiss();
				ResSubscriptObject response = JSON.parseObject(res.toString(), ResSubscriptObject.class);
				if ((response != null) && "0".equals(response.error_code)) {
					if(isAdd) {
						// If the server returns no subscription id, no entry is kept, so the
						// item does not show as subscribed.
						if((response.data != null) && (response.data.subscribe_id != null)) {
						    subscribedMap.put(Integer.parseInt(brandObject.id), Integer.parseInt(response.data.subscribe_id));
						}else {
						    subscribedMap.delete(Integer.parseInt(brandObject.id));
						}
					}else {
					    // Dropping the entry makes the adapter show the item as not subscribed.
					    subscribedMap.removeAt(subscribedMap.indexOfKey(Integer.parseInt(brandObject.id)));
					}
					adapter.setSelectedIds(subscribedMap);
				}
				FLog.e("======", res);
			}
			
			@Override
			public void getFaileCallBack(String error) {
				// On failure the map is left as it was, so the item keeps its previous mark.
				DialogUtils.dismiss();
			}
		});
	}

	@Override
	public void OnSingleClick(View v) {
	}

	@Override
	public void OnDoubleClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTop:
			listView.setSelection(0);
			break;
		default:
			break;
		}
	}
}
