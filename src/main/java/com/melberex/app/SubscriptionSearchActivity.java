/*
 * Searches subscription targets as the user types or presses Enter, shows the results in a grouped
 * expandable list with a pinned header, and subscribes or unsubscribes when a row is tapped. Each
 * search posts a subscribe_tip request, fills the parallel lists groupTitles and groupData from
 * the response, puts a keyword group first and sets a new SubscriptionAdapter2 on the list.
 * Tapping a child posts an add or remove request whose id parameter depends on the group's title.
 * On success it flips the item's subscribe_id and broadcasts a change_broadcast intent. The
 * searching flag allows only one search request at a time.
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
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.SubscriptionAdapter2;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.model.res.ResSearchObject;
import com.melberex.model.res.ResSubscriptObject;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.utils.log.FLog;
import com.melberex.widget.ClearEditText;
import com.melberex.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;

public class SubscriptionSearchActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private ClearEditText searchEditText;
	private PinnedHeaderExpandableListView listView;
	/**
	 * Parallel to groupTitles: group i of this list is named by groupTitles entry i.
	 * toggleSubscription relies on that pairing to choose which id parameter to send.
	 */
	private ArrayList<ArrayList<SubscriptionBrandObject>> groupData;
	private ArrayList<String> groupTitles;
	private SubscriptionAdapter2 adapter;

	/**
	 * True while a subscribe_tip request is pending. searchKeyword drops any call made in that
	 * time, so text typed during a request starts no search until the next edit or Enter.
	 */
	private boolean searching = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription_search);

		context = this;

		// initViews must run first, because initAdapter and bindListeners both dereference
		// listView and searchEditText.
		initViews();
		initAdapter();
		bindListeners();
	}

	private void initViews() {
		leftButton = (ImageButton) findViewById(R.id.btnLeft);
		searchEditText = (ClearEditText) findViewById(R.id.etSearch);
		listView = (PinnedHeaderExpandableListView) findViewById(R.id.explistview);
	}

	private void bindListeners() {
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Hides the keyboard, then searches the trimmed text if it is not blank. Returning
				// false lets the edit text handle the key too.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					String keyword = searchEditText.getText().toString().trim();
					if (!"".equals(keyword)) {
						searchKeyword(keyword);
					}
				}
				return false;
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every edit, clearing the field included, so an empty keyword is posted
				// here even though the Enter path skips it. That search's response adds no keyword
				// group.
				String keyword = s.toString().trim();
				searchKeyword(keyword);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		leftButton.setOnClickListener(this);

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming the click and always expanding means tapping a group header never
				// collapses it.
				listView.expandGroup(groupPosition);
				return true;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				toggleSubscription(groupPosition, childPosition);
				return false;
			}
		});
	}

	private void initAdapter() {
		groupTitles = new ArrayList<String>();
		groupData = new ArrayList<ArrayList<SubscriptionBrandObject>>();
		// The header view is inflated from the group row layout, so the pinned header looks like a
		// group row.
		listView.setHeaderView(getLayoutInflater().inflate(R.layout.item_subscription_group, listView, false));
		adapter = new SubscriptionAdapter2(groupData, groupTitles, getApplicationContext(), listView);
		listView.setAdapter(adapter);
	}

	/**
	 * Builds the result groups in a fixed order: store, category, tips, brand. Any of these is
	 * left out when its list is null or empty. A keyword group is then put in front, and the list
	 * is rebound.
	 */
	private void searchKeyword(final String keyword) {
		if (!searching) {
			searching = true;
			RequestParams params = new RequestParams();
			params.put("action", "subscribe_tip");
			params.put("keyword", keyword);
			XUtilsPost.doPost(params, new IOAuthCallBack() {

				@Override
				public void getIOAuthCallBack(String result) {

					// Reset before parsing, so neither a throw inside the try nor a non-zero
					// error_code leaves later searches blocked.
					searching = false;

					try {
						groupTitles.clear();
						// groupTitles is cleared in place because the current adapter holds that
						// same list, while groupData is replaced by a new list. The earlier
						// adapter therefore keeps its old data.
						groupData = new ArrayList<ArrayList<SubscriptionBrandObject>>();

						ResSearchObject resObject = JSON.parseObject(result.toString(), ResSearchObject.class);
						if (resObject != null) {

							if ("0".equals(resObject.error_code)) {

								if (resObject.data != null) {
									if (resObject.data.store_list != null && resObject.data.store_list.size() > 0) {
										groupTitles.add(getResources().getString(R.string.subscription_search_store));
										groupData.add(resObject.data.store_list);
									}

									if (resObject.data.cat_list != null && resObject.data.cat_list.size() > 0) {
										groupTitles.add(getResources().getString(R.string.subscription_search_category));
										groupData.add(resObject.data.cat_list);
									}

									if (resObject.data.tag_list != null && resObject.data.tag_list.size() > 0) {
										groupTitles.add(getResources().getString(R.string.subscription_search_tips));
										if (!groupData.contains(resObject.data.tag_list)) {
											groupData.add(resObject.data.tag_list);
										}
									}

									if (resObject.data.brand_list != null && resObject.data.brand_list.size() > 0) {
										groupTitles.add(getResources().getString(R.string.subscription_search_brand));
										groupData.add(resObject.data.brand_list);
									}
								}

							}
						}

						// Example: keyword "abc" with store and brand results gives titles
						// [keyword, store, brand] and groupData [[abc], stores, brands], so three
						// groups are shown and expanded. Everything inside the try, including a
						// failed parse, is swallowed without changing the flag again.
						if (!"".equals(keyword)) {
							groupTitles.add(0, getResources().getString(R.string.subscription_keyword_title));
							SubscriptionBrandObject item = new SubscriptionBrandObject();
							item.name = keyword;
							ArrayList<SubscriptionBrandObject> itemList = new ArrayList<SubscriptionBrandObject>();
							itemList.add(item);
							groupData.add(0, itemList);
						}

						// If the keyword group is the only one (no results), just that group is
						// expanded. If there are zero groups (empty keyword and no results), the
						// previous adapter, whose titles are now cleared, shows an empty list.
						if (1 == groupTitles.size()) {
							adapter = new SubscriptionAdapter2(groupData, groupTitles, getApplicationContext(), listView);
							listView.setAdapter(adapter);
							listView.expandGroup(0);
						} else if (groupTitles.size() > 1) {
							adapter = new SubscriptionAdapter2(groupData, groupTitles, getApplicationContext(), listView);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							for (int i = 0; i < adapter.getGroupCount(); i++) {
								listView.expandGroup(i);
							}
						} else {
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {

					}
				}

				@Override
				public void getFaileCallBack(String error) {
					searching = false;
				}
			});
		}
	}

	/**
	 * Example: a store row with subscribe_id "0" posts subscribe_add with store_id. On success,
	 * subscribe_id takes the server's value, so the next tap posts subscribe_remove with that id.
	 * Success there resets it to "0".
	 */
	private void toggleSubscription(final int groupPosition, final int childPosition) {
		final SubscriptionBrandObject item = groupData.get(groupPosition).get(childPosition);

		RequestParams params = new RequestParams();
		// A subscribe_id of "0" marks an item that is not subscribed.
		params.put("action", item.subscribe_id.equals("0") ? "subscribe_add" : "subscribe_remove");
		if (item.subscribe_id.equals("0")) {
			if (groupTitles.get(groupPosition).equals(getResources().getString(R.string.subscription_search_store))) {
				params.put("store_id", item.id);
			} else if (groupTitles.get(groupPosition).equals(getResources().getString(R.string.subscription_search_brand))) {
				params.put("brand_id", item.id);
			} else if (groupTitles.get(groupPosition).equals(getResources().getString(R.string.subscription_search_tips))) {
				params.put("tag_id", item.id);
			} else if (groupTitles.get(groupPosition).equals(getResources().getString(R.string.subscription_search_category))) {
				params.put("cat_id", item.id);
			} else {
				params.put("keyword", item.name);
			}
		} else {
			params.put("subscribe_id", item.subscribe_id);
		}

		// The loading dialog is dismissed in both callbacks, so it closes whether the request
		// succeeds or fails.
		DialogUtils.showLoadingProgress(context, R.string.operating);
		XUtilsPost.doPost(params, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String result) {
				DialogUtils.dismiss();

				ResSubscriptObject resObject = JSON.parseObject(result.toString(), ResSubscriptObject.class);
				if (resObject != null) {

					if ("0".equals(resObject.error_code)) {
						Intent intent = new Intent("change_broadcast");
						intent.putExtra("type", "subscribe_change");
						context.sendBroadcast(intent);

						// resObject.data is read only on the add path, where the new subscribe_id
						// comes from the server. Removal just writes back "0".
						item.subscribe_id = item.subscribe_id.equals("0") ? resObject.data.subscribe_id : "0";
						groupData.get(groupPosition).set(childPosition, item);
						adapter.notifyDataSetChanged();
					}
				}

				// Logs the raw response whatever its error_code.
				FLog.e("======", result);
			}

			@Override
			public void getFaileCallBack(String error) {
				DialogUtils.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left button closes the screen.
		case R.id.btnLeft:
			finish();
			break;

		default:
			break;
		}
	}
}
