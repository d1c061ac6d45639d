/*
 * Shows one category's paged list of discount items, with an ad banner only for the "-3" category,
 * which is also the default when no NavObject argument is given. Cached JSON in SPUtils, keyed by
 * the category value, fills the list first. When the cache is empty, a network request follows
 * after a 500 ms delay. When the cached day string differs from today, listView.autoRefresh() is
 * called instead. requestDiscounts() shares pageNumber, pageCount, excludeIds and loaded with the
 * refresh, load-more and scroll listeners, which ask for a further page only when loaded is true
 * and pageNumber <= pageCount. A "layout_change" broadcast either switches between card and list
 * layouts or forces a refresh.
 */
package com.melberex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import lib.http.client.core.RequestParams;
import com.melberex.adapter.DiscountAdapter;
import com.melberex.app.DiscountDetailActivity;
import com.melberex.app.R;
import com.melberex.app.SpecialEventActivity;
import com.melberex.app.WebActivity;
import com.melberex.model.AdObject;
import com.melberex.model.DiscountObject;
import com.melberex.model.NavObject;
import com.melberex.model.res.ResAdPageObject;
import com.melberex.model.res.ResDiscountPageObject;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ScreenUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.CommonDialog;
import com.melberex.widget.ImageCycleView;
import com.melberex.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DiscountFragment extends Fragment {

    private Context context;
    private XListView listView;
    private DiscountAdapter adapter;
    /**
     * Backing list handed to DiscountAdapter; it is changed in place, and the whole list is passed
     * to DiscountDetailActivity on an item click.
     */
    private ArrayList<DiscountObject> discounts;
    /**
     * Its type_value is sent as cat_id and is appended to the cache keys "discount" and
     * "discount_time", so each category keeps its own cache.
     */
    private NavObject nav;

    ImageCycleView adBanner;
    /**
     * Positions passed to onPageClick index into this list, so it must match what the banner was
     * last given.
     */
    private List<AdObject> adList;

    private DisplayImageOptions imageOptions;
    /**
     * Shared by the list item-click handler and the banner click handler, which replaces it.
     */
    private Intent intent;
    private LayoutChangeReceiver receiver;

    private ProgressBar progressBar;
    CommonDialog tipDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private String emptyValue = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = initViews(inflater);
        // A missing "object" argument, or no arguments at all, makes the fragment act as the "-3"
        // category, which shows ads.
        if (getArguments() != null)
            nav = (NavObject) getArguments().getSerializable("object");
        if (nav == null) {
            nav = new NavObject();
            nav.type_value = "-3";
        }
        // Listeners are set before initData so they are in place before initData starts any load
        // or refresh.
        setListeners();
        initData();
        return view;
    }

    private View initViews(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_discount, null);
        ScreenUtils.getScreenWidth(this.getActivity());
        listView = (XListView) view.findViewById(R.id.lvList);
        // Turns on XListView's automatic loading.
        listView.setAutoLoadEnable(Boolean.TRUE);
        adBanner = (ImageCycleView) view.findViewById(R.id.viewPager_xviewpager);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        return view;
    }

    private void initData() {
        // The same placeholder drawable is shown while loading, for an empty URI and on failure;
        // images are cached on disk and decoded as RGB_565.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_photo_loading)
                .showImageForEmptyUri(R.drawable.ic_photo_loading)
                .showImageOnFail(R.drawable.ic_photo_loading)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();// 创建配置过得DisplayImageOption对象

        intent = new Intent();
        receiver = new LayoutChangeReceiver();

        adList = new ArrayList<>();
        // Cached ad JSON under "ad" is shown at once, and the server is asked for ads only when
        // the cache gave no items.
        if ("-3".equals(nav.type_value)) {
            String adtext = (String) SPUtils.get(context, "ad", "");
            if (!"".equals(adtext)) {
                ResAdPageObject resAdPageObject = JSON.parseObject(adtext, ResAdPageObject.class);
                if (resAdPageObject.data != null && resAdPageObject.data.list != null) {
                    adList.addAll(resAdPageObject.data.list);
                    adBanner.setImageResources(adList, adClickListener);
                }
            }
            if (adList.size() <= 0)
                requestAds();
        } else {
            // Other categories hide the list's header view.
            listView.headerView.hide();
        }

        discounts = new ArrayList<>();
        adapter = new DiscountAdapter(context, discounts);
        // Applies the saved card/list choice, which is false (list) when it was never saved.
        setCardLayout((boolean) SPUtils.get(context, "sp_layout_card", false));
        adapter.setListener(new DiscountAdapter.DiscountListener() {
            @Override
            public void onLikeChanged(int position, DiscountObject item) {
                // Keeps the fragment's list in step with the adapter after a like toggle at that
                // position.
                discounts.set(position, item);
            }

            @Override
            public void onItemClick(int position) {
                // Sends the whole discounts list plus the clicked index, not a single item.
                intent.setClass(context, DiscountDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("object", discounts);
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                DiscountFragment.this.startActivity(intent);
            }

            @Override
            public void onTimeClick() {
                // The dialog is created once and reused; its content is replaced with a new
                // TextView on each click.
                if (tipDialog == null)
                    tipDialog = new CommonDialog(context);
                TextView textView = new TextView(context);
                textView.setPadding(20, 20, 20, 20);
                textView.setText(R.string.id_tips);
                tipDialog.setContent(textView);
                tipDialog.show();
                tipDialog.setCancelable(false);
            }
        });
        listView.setAdapter(adapter);
        // discounts was just created empty, so this shows the progress bar and hides the list
        // until cached or fetched data arrives.
        if (discounts.size() <= 0) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // Fills discounts from the cache for this category, if one exists.
        loadCachedDiscounts();
        // Day stamps in yyyy-MM-dd form are compared; a stamp saved on an earlier day differs from
        // today's, so a cached list is auto-refreshed once per day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String time_str = (String) SPUtils.get(context, "discount_time" + nav.type_value, "");
        String time_cur = sdf.format(new Date());
        if (discounts.size() <= 0) {
            // Empty cache: fetch after 500 ms by posting loadRunnable to handler.
            handler.postDelayed(loadRunnable, 500);
        } else if (discounts.size() > 0 && !time_cur.equals(time_str)) {// 每天加载一次
            listView.autoRefresh();
        }
    }


    /**
     * Restores the last page-1 response stored by requestDiscounts. When it has a list, excludeIds
     * and pageCount come from it and pageNumber moves from 1 to 2, so the next load-more asks for
     * page 2. loaded becomes true whenever the cached text is non-empty.
     */
    private void loadCachedDiscounts() {
        String discountText = (String) SPUtils.get(context, "discount" + nav.type_value, "");
        if (!"".equals(discountText)) {
            loaded = true;
            ResDiscountPageObject resDiscountsObject = JSON.parseObject(discountText, ResDiscountPageObject.class);
            if (resDiscountsObject.data != null && resDiscountsObject.data.list != null) {
                if (resDiscountsObject.data.deal_ids != null)
                    excludeIds = resDiscountsObject.data.deal_ids;
                discounts.addAll(resDiscountsObject.data.list);
                adapter.notifyDataSetChanged();

                pageCount = Integer.parseInt(resDiscountsObject.data.page_count);
                pageNumber++;// 增加页码
            }
        }
        // Shows the list if the cache produced items, otherwise keeps the progress bar up.
        if (discounts.size() <= 0) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False while a discounts request is in flight; the load-more and scroll triggers check it so
     * they don't start a second request.
     */
    private boolean loaded = false;
    /**
     * Sent as the "limit" parameter.
     */
    int pageSize = 20;
    /**
     * Next page to request, 1-based; advanced after each successful page that has more pages after
     * it.
     */
    int pageNumber = 1;
    /**
     * Total pages reported by the server, set to 0 once the last page is reached.
     */
    int pageCount = 0;
    /**
     * deal_ids from the last response, sent back as exclude_deal_ids and cleared on pull refresh.
     */
    private String excludeIds = "";

    private Handler handler = new Handler();
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            requestDiscounts();
        }
    };

    /**
     * Posts a deals_list request for the current category, page and exclusions. A successful
     * page-1 reply replaces the list and becomes the cache for this category, together with
     * today's date; later pages are appended.
     */
    private void requestDiscounts() {
        // Cleared here and set again in both callbacks, which blocks the load-more and scroll
        // triggers in the meantime.
        loaded = false;
        RequestParams params = new RequestParams();
        params.put("action", "deals_list");
        params.put("cat_id", nav.type_value);
        params.put("page", String.valueOf(pageNumber));
        params.put("limit", String.valueOf(pageSize));
        params.put("exclude_deal_ids", excludeIds);
        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(final String info) {
                // Both callbacks stop the refresh and load-more indicators and set loaded back to
                // true.
                progressBar.setVisibility(View.GONE);
                loaded = true;
                listView.stopRefresh();
                listView.stopLoadMore();
                try {
                    final ResDiscountPageObject discountsObject = JSON.parseObject(info.toString(), ResDiscountPageObject.class);
                    // An error_code of "0" marks success; any other code leaves the list and the
                    // paging state unchanged.
                    if (discountsObject != null && discountsObject != null && "0".equals(discountsObject.error_code)) {
                        if (discountsObject.data != null) {
                            // An empty list keeps the existing items and cache, but the paging
                            // step below still runs.
                            if (discountsObject.data.list.size() > 0) {
                                if (discountsObject.data.deal_ids != null)
                                    excludeIds = discountsObject.data.deal_ids;
                                // Page 1 replaces the list, and only that raw reply is cached, so
                                // loadCachedDiscounts restores at most one page.
                                if (1 == pageNumber) {
                                    discounts.clear();
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                                    listView.setRefreshTime(format.format(new Date()));

                                    SPUtils.put(context, "discount" + nav.type_value, info);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                                    SPUtils.put(context, "discount_time" + nav.type_value, sdf.format(new Date()));
                                }
                                discounts.addAll(discountsObject.data.list);

                                if (nav.type_value.equals("-3")) {
                                    if (1 == pageNumber) {
                                        // For the "-3" category, the page-1 total count is saved
                                        // as sp_discount_count_old and a "change_broadcast" with
                                        // type "notice" is sent.
                                        SPUtils.put(context, "sp_discount_count_old", Integer.parseInt(discountsObject.data.count));
                                        Intent intent = new Intent("change_broadcast");
                                        intent.putExtra("type", "notice");
                                        context.sendBroadcast(intent);
                                    }
                                }
                                if (discounts.size() > 0) {
                                    listView.setVisibility(View.VISIBLE);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // Example: page_count "3" with pageNumber 1 moves to 2 and keeps
                            // pull-load on; at pageNumber 3 pull-load is turned off and pageCount
                            // drops to 0, so the last page is not loaded again.
                            if (discountsObject.data.page_count != null && pageNumber < Integer.parseInt(discountsObject.data.page_count)) {
                                pageNumber++;
                                pageCount = Integer.parseInt(discountsObject.data.page_count);
                                listView.setPullLoadEnable(Boolean.TRUE);
                            } else {
                                pageCount = 0;
                                listView.setPullLoadEnable(Boolean.FALSE);
                            }
                        }

                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void getFaileCallBack(String info) {
                // Pull-load is turned off but pageNumber stays the same. For example, a failure on
                // page 2 with pageCount 3 leaves 2 <= 3 with loaded true, so a later scroll
                // trigger asks for page 2 again.
                progressBar.setVisibility(View.GONE);
                listView.stopRefresh();
                listView.stopLoadMore();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                listView.setRefreshTime(format.format(new Date()));
                listView.setVisibility(View.VISIBLE);
                listView.setPullLoadEnable(Boolean.FALSE);
                loaded = true;
            }
        });
    }

    /**
     * Fetches banner items. A non-empty successful reply is cached as raw JSON under "ad" and
     * replaces adList and the banner's images. A failure shows the message as a toast.
     */
    private void requestAds() {
        RequestParams params = new RequestParams();
        params.put("action", "focus_list");
        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(final String json) {
                final ResAdPageObject resAdPageObject = JSON.parseObject(json.toString(), ResAdPageObject.class);
                if (resAdPageObject != null && resAdPageObject != null && "0".equals(resAdPageObject.error_code)) {
                    if (resAdPageObject.data.list.size() > 0) {
                        SPUtils.put(context, "ad", json);
                        adList.clear();
                        adList.addAll(resAdPageObject.data.list);
                        // The progress bar is hidden here only when both ads and discounts are
                        // present.
                        if (adList.size() > 0 && discounts.size() > 0) {
                            progressBar.setVisibility(View.GONE);
                        }
                        adBanner.setImageResources(adList, adClickListener);
                    }
                }
            }

            @Override
            public void getFaileCallBack(String info) {
                ToastUtils.show(context, info);
            }
        });
    }

    private void setListeners() {

        listView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                listView.setRefreshTime(format.format(new Date()));
                // Pull refresh restarts at page 1 with no exclusions and does not check loaded;
                // the "-3" category also reloads ads.
                pageNumber = 1;
                excludeIds = "";
                requestDiscounts();
                if ("-3".equals(nav.type_value)) {
                    requestAds();
                }
            }

            @Override
            public void onLoadMore() {

                // pageNumber already points at the next page, so pageNumber <= pageCount means one
                // remains; with pageNumber 2 and pageCount 3, page 2 is requested.
                if (pageNumber <= pageCount && loaded) {
                    requestDiscounts();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Triggers a load on any scroll-state change when 9 or fewer rows lie past the
                // last visible one; with getCount 30 and last visible 22, the gap is 8, so the
                // next page is requested if allowed.
                if ((view.getCount() - view.getLastVisiblePosition()) <= 9) {
                    if (pageNumber <= pageCount && loaded) {
                        requestDiscounts();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Loads banner images with imageOptions and handles banner taps.
     */
    ImageCycleView.ImageCycleCallback adClickListener = new ImageCycleView.ImageCycleCallback() {

        @Override
        public void loadImage(AdObject adObject, ImageView imageView) {
            ImageLoader.getInstance().displayImage(adObject.img, imageView, imageOptions);
        }

        @Override
        public void onPageClick(int position, View imageView) {
            // Ad type picks the target: "deals" opens a detail by id, "url" a web page, "special"
            // an event page; other types do nothing. A fresh intent carries no earlier extras.
            AdObject item = adList.get(position);
            intent = new Intent();
            if ("deals".equals(item.type)) {
                intent.setClass(context, DiscountDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.type_value);
                intent.putExtras(bundle);
                DiscountFragment.this.startActivity(intent);
            } else if ("url".equals(item.type)) {
                intent.setClass(context, WebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("web_url", item.type_value);
                bundle.putString("title", item.title);
                intent.putExtras(bundle);
                DiscountFragment.this.startActivity(intent);
            } else if ("special".equals(item.type)) {
                intent.setClass(context, SpecialEventActivity.class);
                intent.putExtra("id", item.type_value);
                intent.putExtra("object", item.img);
                DiscountFragment.this.startActivity(intent);
            }
        }
    };

    /**
     * Called by HomeFragment on tab selection and on the layout toggle; does nothing while the
     * list is empty.
     */
    public void refreshLayout() {
        if (discounts.size() > 0) {
            setCardLayout((boolean) SPUtils.get(context, "sp_layout_card", false));
        }
    }

    public void scrollToTop() {
        listView.setSelection(0);
    }

    /**
     * Hands the same list to the adapter with the chosen layout, then jumps back to the first row.
     */
    private void setCardLayout(boolean layoutCard) {
        adapter.setData(discounts, layoutCard);
        listView.setSelection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("layout_change");
        // The receiver is registered here and unregistered in onDestroy(), so each registration pairs with
        // one removal.
        context.registerReceiver(receiver, filter);
        listView.setPullRefreshEnable(true);
        // The banner cycles only while it has items and is stopped again in onPause.
        if (adList.size() > 0 && adBanner != null) {
            adBanner.startImageCycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adList.size() > 0 && adBanner != null) {
            adBanner.stopImageCycle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(receiver);
    }

    /**
     * Type "switch" re-reads the saved layout. Any other type, such as HomeFragment's "refresh",
     * hides the progress bar, scrolls to the top and auto-refreshes. Every registered
     * DiscountFragment receives the same broadcast.
     */
    private class LayoutChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("layout_change")) {
                if (intent.getStringExtra("type").equals("switch")) {
                    setCardLayout((boolean) SPUtils.get(DiscountFragment.this.context, "sp_layout_card", false));
                } else {
                    progressBar.setVisibility(View.GONE);
                    listView.setSelection(0);
                    listView.autoRefresh();
                }
            }

        }
    }
}
