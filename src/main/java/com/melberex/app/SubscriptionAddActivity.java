/*
 * Loads the user's subscription options (keywords, brands, stores and tags) from the server, lets
 * the user tick or untick items in four grids, and posts every ticked item in one batch request.
 * onCreate wires views, then listeners, then adapters; the adapter step posts a delayed refresh,
 * the pull-down handler calls loadSubscriptionData, and its response fills the four lists and
 * calls refreshSelection. refreshSelection turns the ticked items into comma-joined strings and a
 * count, which drive the add button's label and enabled state. The add button sends those strings
 * through submitSubscriptions. The lists, joined strings and checkedCount are shared by the click
 * handlers, the loader and the submitter.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.SubscriptionProductAdapter;
import com.melberex.adapter.SubscriptionStoreAdapter;
import com.melberex.adapter.SubscriptionTagAdapter;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.model.res.ResDiscountPageObject;
import com.melberex.model.res.ResSearchObject;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.ClearEditText;
import com.melberex.widget.FullGirdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewExtend;

import java.util.ArrayList;

import lib.http.client.core.RequestParams;

public class SubscriptionAddActivity extends BaseActivity implements View.OnClickListener {
	
	private Context context;
	private ImageButton backButton;
	
	private PullToRefreshScrollViewExtend scrollView;
	private ClearEditText searchInput;
	
	private ViewGroup keywordLayout;
	private FullGirdView keywordGrid;
	private ArrayList<SubscriptionBrandObject> keywordList;
	private SubscriptionTagAdapter keywordAdapter;
	
	private ViewGroup brandLayout;
	private FullGirdView brandGrid;
	private ArrayList<SubscriptionBrandObject> brandList;
	private SubscriptionStoreAdapter brandAdapter;
	private TextView brandMore;
	
	private ViewGroup storeLayout;
	private FullGirdView storeGrid;
	private ArrayList<SubscriptionBrandObject> storeList;
	private SubscriptionStoreAdapter storeAdapter;
	private TextView storeMore;
	
	private ViewGroup tagLayout;
	private FullGirdView tagGrid;
	private ArrayList<SubscriptionBrandObject> tagList;
	private SubscriptionProductAdapter tagAdapter;
	
	private TextView addButton;
	
	/**
	 * One Intent is reused for every navigation in onClick; putExtras merges into it, so extras
	 * set by an earlier click stay on it for later ones.
	 */
	private Intent intent;
	private Bundle bundle;
	
	/**
	 * Total ticked items across all four lists, rebuilt from scratch by each refreshSelection
	 * call.
	 */
	int checkedCount = 0;
	/**
	 * Each string holds ticked values with a leading comma, e.g. ",12,15", which
	 * submitSubscriptions strips before sending.
	 */
	private String keywords = "", storeIds = "", brandIds = "", tagIds = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;
		setContentView(R.layout.activity_subscription_add);
		
		// initViews must run first, since the listener and adapter steps both use the fields it
		// assigns.
		initViews();
		setListeners();
		initAdapters();
	}

	private void initViews() {
		scrollView = (PullToRefreshScrollViewExtend) findViewById(R.id.layoutScroll);
		backButton = (ImageButton) findViewById(R.id.btnLeft);
		
		searchInput = (ClearEditText) findViewById(R.id.etSearch);
		
		keywordGrid = (FullGirdView) findViewById(R.id.gvTagList);
		storeGrid = (FullGirdView) findViewById(R.id.gvStoreList);
		brandGrid = (FullGirdView) findViewById(R.id.gvBrandList);
		
		brandLayout = (ViewGroup) findViewById(R.id.layoutBrand);
		keywordLayout = (ViewGroup) findViewById(R.id.layoutSearch);
		storeLayout = (ViewGroup) findViewById(R.id.layoutStore);
		storeMore = (TextView) findViewById(R.id.tvStoreMore);
		brandMore = (TextView) findViewById(R.id.tvBrandMore);
		
		tagLayout = (ViewGroup) findViewById(R.id.layoutProduct);
		tagGrid = (FullGirdView) findViewById(R.id.gvProductList);
		
		addButton = (TextView) findViewById(R.id.btnAdd);
		
		// These sections and the add button stay hidden until a successful load finds data for
		// them.
		keywordLayout.setVisibility(View.GONE);
		brandLayout.setVisibility(View.GONE);
		storeLayout.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		
	}
	
	private void initAdapters() {
		intent = new Intent();
		
		keywordList = new ArrayList<SubscriptionBrandObject>();
		keywordAdapter = new SubscriptionTagAdapter(context, keywordList);
		// Only the keyword adapter is made selectable; the store and brand adapters get
		// chooseEnabled true and checkable false instead.
		keywordAdapter.setSelectable(true);
		keywordGrid.setAdapter(keywordAdapter);
		
		storeList = new ArrayList<SubscriptionBrandObject>();
		storeAdapter = new SubscriptionStoreAdapter(context, storeList);
		storeAdapter.setChooseEnabled(true);
		storeAdapter.setCheckable(false);
		storeGrid.setAdapter(storeAdapter);
		
		brandList = new ArrayList<SubscriptionBrandObject>();
		brandAdapter = new SubscriptionStoreAdapter(context, brandList);
		brandAdapter.setChooseEnabled(true);
		brandAdapter.setCheckable(false);
		brandGrid.setAdapter(brandAdapter);
		
		tagList = new ArrayList<SubscriptionBrandObject>();
		tagAdapter = new SubscriptionProductAdapter(context, tagList);
		tagAdapter.setShowChoose(false);
		tagGrid.setAdapter(tagAdapter);
		
		// start the first load shortly after the layout is up
		new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Putting the view into the refreshing state reaches onPullDownToRefresh, so this
                // is the only path to the first load.
                scrollView.setRefreshing();
            }
        }, 200);
	}
	
	private void setListeners() {
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadSubscriptionData();
			}

			// Pull-up is left empty, so there is no paging; every load replaces whole lists.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}
		});
		
		backButton.setOnClickListener(this);
		searchInput.setOnClickListener(this);
		storeMore.setOnClickListener(this);
		brandMore.setOnClickListener(this);
		addButton.setOnClickListener(this);
		
		keywordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SubscriptionBrandObject selectedItem = keywordList.get(position);
				// The flag is flipped in place on the shared object, so the set call below stores
				// the same reference back.
				selectedItem.isChecked = !selectedItem.isChecked;
				keywordList.set(position, selectedItem);
				
				// The tapped cell's views are updated directly instead of calling
				// notifyDataSetChanged, so the grid is not redrawn.
				TextView tagName = (TextView) view.findViewById(R.id.tag_btn);
				tagName.setSelected(selectedItem.isChecked);
				ImageView ivChoose = (ImageView) view.findViewById(R.id.ivChoose);
				ivChoose.setSelected(selectedItem.isChecked);
				
				refreshSelection();
			}
		});
		
		brandGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SubscriptionBrandObject selectedItem = brandList.get(position);
				selectedItem.isChecked = !selectedItem.isChecked;
				brandList.set(position, selectedItem);
				
				// Brand and store cells mark the image as selected, whereas keyword cells mark the
				// tag text and product cells mark layoutContent.
				ImageView pic = (ImageView) view.findViewById(R.id.ivImage);
				pic.setSelected(selectedItem.isChecked);
				ImageView ivChoose = (ImageView) view.findViewById(R.id.ivChoose);
				ivChoose.setSelected(selectedItem.isChecked);
				
				refreshSelection();
			}
		});
		
		storeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SubscriptionBrandObject selectedItem = storeList.get(position);
				selectedItem.isChecked = !selectedItem.isChecked;
				storeList.set(position, selectedItem);
				
				ImageView pic = (ImageView) view.findViewById(R.id.ivImage);
				pic.setSelected(selectedItem.isChecked);
				ImageView ivChoose = (ImageView) view.findViewById(R.id.ivChoose);
				ivChoose.setSelected(selectedItem.isChecked);
				
				refreshSelection();
			}
		});
		
		tagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SubscriptionBrandObject selectedItem = tagList.get(position);
				selectedItem.isChecked = !selectedItem.isChecked;
				tagList.set(position, selectedItem);
				
				ViewGroup layoutContent = (ViewGroup) view.findViewById(R.id.layoutContent);
				layoutContent.setSelected(selectedItem.isChecked);
				ImageView ivChoose = (ImageView) view.findViewById(R.id.ivChoose);
				ivChoose.setSelected(selectedItem.isChecked);
				
				refreshSelection();
			}
		});
	}
	
	private void loadSubscriptionData() {
		RequestParams params = new RequestParams();
		params.put("action", "subscribe_info");
		
		// Sends action subscribe_info; both callbacks end the refresh indicator, so a failed
		// request does not leave it spinning.
		XUtilsPost.doPost(params, new IOAuthCallBack() {
						@Override
						public void getIOAuthCallBack(String result) {
							scrollView.onRefreshComplete();
							
							ResSearchObject resdata = JSON.parseObject(result.toString(), ResSearchObject.class);
							
							if (resdata != null) {
								// An error_code of "0" is the only success case; any other code,
								// or a null data block, leaves every section as it was.
								if ("0".equals(resdata.error_code) && resdata.data != null) {
									// A missing or empty keyword_list skips this block, so a
									// refresh that lacks a section keeps that section's earlier
									// items and visibility.
									if (resdata.data.keyword_list != null && resdata.data.keyword_list.size() > 0) {
										if (!keywordList.isEmpty())
											keywordList.clear();
										keywordList.addAll(resdata.data.keyword_list);
										for (int i = 0; i < keywordList.size(); i ++) {
											SubscriptionBrandObject item = keywordList.get(i);
											// A subscribe_id of "0" means not yet subscribed; any
											// other value, including null, starts the item ticked,
											// e.g. "0" gives false and "17" gives true.
											item.isChecked = !("0".equals(item.subscribe_id));
											keywordList.set(i, item);
										}
										keywordAdapter.notifyDataSetChanged();
										keywordLayout.setVisibility(View.VISIBLE);
									}
									
									if (resdata.data.brand_list != null && resdata.data.brand_list.size() > 0) {
										if (!brandList.isEmpty())
											brandList.clear();
										brandList.addAll(resdata.data.brand_list);
										for (int i = 0; i < brandList.size(); i ++) {
											SubscriptionBrandObject item = brandList.get(i);
											item.isChecked = !("0".equals(item.subscribe_id));
											brandList.set(i, item);
										}
										brandAdapter.notifyDataSetChanged();
										brandLayout.setVisibility(View.VISIBLE);
									}
									
									if (resdata.data.store_list != null && resdata.data.store_list.size() > 0) {
										if (!storeList.isEmpty())
											storeList.clear();
										storeList.addAll(resdata.data.store_list);
										for (int i = 0; i < storeList.size(); i ++) {
											SubscriptionBrandObject item = storeList.get(i);
											item.isChecked = !("0".equals(item.subscribe_id));
											storeList.set(i, item);
										}
										storeAdapter.notifyDataSetChanged();
										storeLayout.setVisibility(View.VISIBLE);
									}
									
									if (resdata.data.tag_list != null && resdata.data.tag_list.size() > 0) {
										if (!tagList.isEmpty())
											tagList.clear();
										tagList.addAll(resdata.data.tag_list);
										for (int i = 0; i < tagList.size(); i ++) {
											SubscriptionBrandObject item = tagList.get(i);
											item.isChecked = !("0".equals(item.subscribe_id));
											tagList.set(i, item);
										}
										tagAdapter.notifyDataSetChanged();
										tagLayout.setVisibility(View.VISIBLE);
									}
									
									// Shown after any successful response, even one in which all
									// four lists were empty.
									addButton.setVisibility(View.VISIBLE);
									
									// Runs after the lists are filled so the button label counts
									// the items that came back already subscribed.
									refreshSelection();
								}
							}
						}

						@Override
						public void getFaileCallBack(String result) {
							scrollView.onRefreshComplete();
						}
					});
	}
	
	/**
	 * Rebuilds the joined strings and the count from the isChecked flags; it is called after every
	 * toggle and after every load.
	 */
	private void refreshSelection() {
		checkedCount = 0;
		
		// A string is reset only when its list is non-empty; with an empty list the string keeps
		// its last value and adds nothing to the count.
		if (keywordList != null && keywordList.size() > 0) {
			keywords = "";
			for (SubscriptionBrandObject item : keywordList) {
				if (item.isChecked) {
					checkedCount ++;
					// Keywords are joined by name, while brands, stores and tags are joined by id;
					// ticking names "a" and "b" gives ",a,b" and adds 2 to the count.
					keywords += "," + item.name;
				}
			}
		}
		if (brandList != null && brandList.size() > 0) {
			brandIds = "";
			for (SubscriptionBrandObject item : brandList) {
				if (item.isChecked) {
					checkedCount ++;
					brandIds += "," + item.id;
				}
			}
		}
		if (storeList != null && storeList.size() > 0) {
			storeIds = "";
			for (SubscriptionBrandObject item : storeList) {
				if (item.isChecked) {
					checkedCount ++;
					storeIds += "," + item.id;
				}
			}
		}
		if (tagList != null && tagList.size() > 0) {
			tagIds = "";
			for (SubscriptionBrandObject item : tagList) {
				if (item.isChecked) {
					checkedCount ++;
					tagIds += "," + item.id;
				}
			}
		}
		// With a positive count the format string gets the count, e.g. 3 ticked items fill the
		// template with 3; at zero the empty label is shown and the button is disabled.
		addButton.setText(checkedCount > 0 ? String.format(getResources().getString(R.string.subscription_add), checkedCount) : getResources().getString(R.string.subscription_add_empty));
		addButton.setSelected(checkedCount > 0);
		addButton.setEnabled(checkedCount > 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			   break;
		case R.id.etSearch:
			intent.setClass(context, SubscriptionSearchActivity.class);
			startActivity(intent);
			   break;
		case R.id.btnAdd:
			submitSubscriptions();
			   break;
		case R.id.tvBrandMore:
			// Brand and store "more" links open the same list screen, told apart by the type
			// extra, with subscribe set to true.
			bundle = new Bundle();
			bundle.putString("type", "brand");
			bundle.putBoolean("subscribe", true);
			intent.putExtras(bundle);
			intent.setClass(context, BrandOrStoreListActivity.class);
			startActivity(intent);
			   break;
		case R.id.tvStoreMore:
			bundle = new Bundle();
			bundle.putString("type", "store");
			bundle.putBoolean("subscribe", true);
			intent.putExtras(bundle);
			intent.setClass(context, BrandOrStoreListActivity.class);
			startActivity(intent);
			   break;
		default:
			break;
		}
	}
	
	private void submitSubscriptions() {
		RequestParams params = new RequestParams();
		// Sends action subscribe_batch_add; a list with nothing ticked goes as an empty string.
		params.put("action", "subscribe_batch_add");
		// the joined lists start with a comma; drop it
		params.put("keywords", keywords.replaceFirst(",", ""));
		// replaceFirst removes only the leading comma, e.g. ",12,15" becomes "12,15", and an empty
		// string stays empty.
		params.put("brand_ids", brandIds.replaceFirst(",", ""));
		params.put("store_ids", storeIds.replaceFirst(",", ""));
		params.put("tag_ids", tagIds.replaceFirst(",", ""));
		
		// The progress dialog is dismissed in both callbacks, so it never outlives the request.
		DialogUtils.showLoadingProgress(context, R.string.operating);
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String result) {
				DialogUtils.dismiss();
				
				ResDiscountPageObject resdata = JSON.parseObject(result.toString(), ResDiscountPageObject.class);
				
				if (resdata != null) {
					if ("0".equals(resdata.error_code)) {
						ToastUtils.show(context, R.string.subscription_add_success);
						// Reports result code 6402 to the launching screen before closing.
						setResult(6402);
						finish();
					} else {
						// A non-zero error_code shows the server's message and keeps the screen
						// open so the user can retry.
						ToastUtils.show(context, resdata.error_message);
					}
				}
			}

			@Override
			public void getFaileCallBack(String result) {
				DialogUtils.dismiss();
			}
		});
	}
}
