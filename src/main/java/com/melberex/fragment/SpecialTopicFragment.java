/*
 * Shows a list of topics under a header grid of accounts, both filled from the special_list action
 * posted through XUtilsPost. onCreateView inflates the list and header, binds adapters to two
 * lists held here, and schedules an automatic refresh after 200 ms. A refresh resets page to 1
 * before loadData runs; load-more asks for the next page only when page is within pageCount and
 * the previous request has answered. The first page replaces the accounts and clears the topics,
 * later pages append topics, and the response's page_count decides whether more pages can be
 * pulled. Taps on either list open a detail activity, and a double tap on the top bar scrolls back
 * to the start.
 */
package com.melberex.fragment;

import lib.http.client.core.RequestParams;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.TopWeiboAdapter;
import com.melberex.adapter.TopicActionAdapter;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.app.SisterClassTopicActivity;
import com.melberex.app.SpecialEventActivity;
import com.melberex.model.SpecailListObject;
import com.melberex.model.TopWeiboObject;
import com.melberex.model.res.ResSpecailListPageObject;
import com.melberex.utils.OnDoubleClickListener;
import com.melberex.utils.ScreenUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.utils.log.FLog;
import com.melberex.widget.FullGirdView;
import com.melberex.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 专题
 */
public class SpecialTopicFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnDoubleClickListener {

    private RelativeLayout headerLayout;
    private XListView listView;
    private FullGirdView gridView;
    private ImageView topImage;
    private View divider;

    Context mContext;

    /**
     * Shared with specialAdapter: loadData changes it in place and then notifies the adapter, so
     * it must not be replaced with a new list.
     */
    private TopicActionAdapter specialAdapter;
    private List<SpecailListObject> specialList;

    private TopWeiboAdapter accountAdapter;
    /**
     * Shared with accountAdapter in the same way; it is changed in place, never reassigned.
     */
    private List<TopWeiboObject> accountList;
    /**
     * False at start and while a request is running; each of the two callbacks sets it to true.
     * onLoadMore checks it, so no second request starts before the first answers and no load-more
     * happens before the first response.
     */
    private boolean loaded = false;

    /**
     * Sent as the limit parameter of each request.
     */
    int pageSize = 20;
    /**
     * The next page to request: reset to 1 on refresh and advanced only after a page arrives while
     * more pages remain.
     */
    int page = 1;
    /**
     * Page total from the last response that reported more pages. It stays 0 until then, which
     * blocks load-more because page 1 is not <= 0.
     */
    int pageCount = 0;

    /**
     * Label passed to the statistics tracker on resume and pause.
     */
    private final String pageName = "专题页面";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View view = initView(inflater);
        initAdapters();
        initListeners();
        return view;
    }

    private View initView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_topic, null);
        headerLayout = (RelativeLayout) view.findViewById(R.id.layoutTop);
        listView = (XListView) view.findViewById(R.id.pullToRefreshView);
        listView.headerView.hide();
        // 头布局
        View header = LayoutInflater.from(mContext).inflate(R.layout.layout_topic, null);
        gridView = (FullGirdView) header.findViewById(R.id.gvList);
        topImage = (ImageView) header.findViewById(R.id.ivTopic);
        divider = header.findViewById(R.id.line);
        // Not selectable: a tap on the header row is no topic (its account grid takes its own taps).
        listView.addHeaderView(header, null, false);

        // Auto-load is on, but pull-load starts off; loadData enables pull-load only when a
        // response reports more pages.
        listView.setAutoLoadEnable(true);
        listView.setPullLoadEnable(false);
        listView.footerView.hide();

        initTitleBar(view);
        titleView.setText(R.string.topic_title);
        return view;
    }

    public void initAdapters() {
        specialList = new ArrayList<SpecailListObject>();
        specialAdapter = new TopicActionAdapter(mContext, specialList);
        listView.setAdapter(specialAdapter);

        accountList = new ArrayList<TopWeiboObject>();
        accountAdapter = new TopWeiboAdapter(mContext, accountList);
        gridView.setAdapter(accountAdapter);

        // 延迟200毫秒后自动刷新
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted through a Handler created on the UI thread, so the refresh runs there 200
                // ms later, after onCreateView has returned.
                listView.autoRefresh();
            }
        }, 200);

    }

    private void initListeners() {
        // Double taps on the top bar are routed to OnDoubleClick below.
        HtAppcation.setOnDoubleClickListener(headerLayout, this);
        // Both views share this listener; onItemClick tells them apart by the parent's view id.
        gridView.setOnItemClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setXListViewListener(new XListView.OnXListViewListener() {

            @Override
            public void onRefresh() {
                // Starting again at page 1 makes the response replace the accounts and clear the
                // topics instead of appending.
                page = 1;
                loadData();
            }

            @Override
            public void onLoadMore() {
                if (page <= pageCount && loaded) {
                    loadData();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it = new Intent();
        switch (parent.getId()) {
        case R.id.pullToRefreshView:// 专题列表
            Log.i("tgh", " postion = " + position);
            Log.i("tg", " getHeaderViewsCount = " + listView.getHeaderViewsCount());
            it.setClass(mContext, SpecialEventActivity.class);
            // Positions count the header row, so the header count is subtracted; with one header,
            // tapping the first topic gives position 1 and adapter index 0.
            it.putExtra("id", specialAdapter.getSpecial(position - listView.getHeaderViewsCount()).special_id);
            it.putExtra("object", specialAdapter.getSpecial(position - listView.getHeaderViewsCount()).img_url);

            break;
        case R.id.gvList:// 微博账号
            it.setClass(mContext, SisterClassTopicActivity.class);
            // The grid has no header, so its position indexes the adapter directly.
            it.putExtra("id", accountAdapter.getWeibo(position).weibo_account_id);
            it.putExtra("title", accountAdapter.getWeibo(position).name);

            break;
        default:
            break;
        }
        startActivity(it);
    }

    /**
     * 获取专题列表
     */
    private void loadData() {
        // Cleared first so onLoadMore ignores further triggers until a callback sets it back.
        loaded = false;
        RequestParams params = new RequestParams();
        params.put("action", "special_list");
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(pageSize));
        XUtilsPost.doPost(params, new IOAuthCallBack() {

            @Override
            public void getIOAuthCallBack(String result) {
                // Set before parsing, so a response that fails to parse still allows later loads.
                loaded = true;
                listView.stopRefresh();
                listView.stopLoadMore();
                // Any exception below is caught and only logged, for example a missing list or a
                // non-numeric page_count in Integer.parseInt; changes already made to the lists
                // stay.
                try {
                    ResSpecailListPageObject receiveMsg = JSON.parseObject(
                            result.toString(), ResSpecailListPageObject.class);
                    if (receiveMsg != null) {
                        if ("0".equals(receiveMsg.error_code)) {
                            if (null != receiveMsg.data) {
                                // Only the first page refreshes the refresh time and the header
                                // accounts and empties the topic list; later pages keep both lists
                                // and append topics.
                                if (page == 1) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                                    listView.setRefreshTime(sdf.format(new Date()));
                                    specialList.clear();
                                    specialAdapter.notifyDataSetChanged();
                                    accountList.clear();
                                    accountList.addAll(receiveMsg.data.weibo_account_list);
                                    // 更新UI
                                    accountAdapter.notifyDataSetChanged();
                                    if (accountAdapter.getCount() > 0) {
                                        gridView.setVisibility(View.VISIBLE);
                                        // One column per account puts every account in a single
                                        // row.
                                        gridView.setNumColumns(receiveMsg.data.weibo_account_list.size());
                                        // Spacing is recomputed only for two or more accounts; a
                                        // single account keeps whatever spacing and padding the
                                        // grid already had.
                                        if (accountAdapter.getCount() > 1) {
                                            int spacing = calcGridSpacing(receiveMsg.data.weibo_account_list.size());
                                            FLog.e("tg", calcGridSpacing(receiveMsg.data.weibo_account_list.size()));
                                            gridView.setHorizontalSpacing(spacing);
                                            gridView.setPadding(spacing, 0, spacing, 0);
                                        }
                                    } else {
                                        gridView.setVisibility(View.GONE);
                                    }
                                }
                                if (receiveMsg.data.list.size() > 0) {
                                    specialList.addAll(receiveMsg.data.list);

                                    // 更新UI
                                    specialAdapter.notifyDataSetChanged();
                                }
                                // The top image shows only when there is at least one topic, and
                                // the divider only when both the grid and the topic list have
                                // items.
                                if (specialAdapter.getCount() > 0) {
                                    topImage.setVisibility(View.VISIBLE);
                                } else {
                                    topImage.setVisibility(View.GONE);
                                }
                                if (accountAdapter.getCount() > 0 && specialAdapter.getCount() > 0) {
                                    divider.setVisibility(View.VISIBLE);
                                } else {
                                    divider.setVisibility(View.GONE);
                                }
                                // Example with page_count "3": after page 1, page becomes 2 and
                                // pageCount 3; after page 2, page becomes 3; page 3 fails the
                                // test, so pull-load is turned off and page stays 3. A null
                                // page_count also turns it off.
                                if (null != receiveMsg.data.page_count
                                        && page < Integer.parseInt(receiveMsg.data.page_count)) {
                                    page++;
                                    pageCount = Integer.parseInt(receiveMsg.data.page_count);
                                    listView.setPullLoadEnable(true);
                                } else {
                                    listView.setPullLoadEnable(false);
                                }
                            }

                        }
                    }
                } catch (Exception ex) {
                    Log.i("tg", ex.toString());
                }
            }

            @Override
            public void getFaileCallBack(String result) {
                // On failure, page and both lists are left as they were; pull-load is turned off
                // and loaded is set back to true so later loads are not blocked.
                listView.stopLoadMore();
                listView.stopRefresh();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                listView.setRefreshTime(sdf.format(new Date()));
                listView.setVisibility(View.VISIBLE);
                listView.setPullLoadEnable(false);
                listView.footerView.hide();
                loaded = true;
            }
        });
    }

    /**
     * Splits the width left after the items into size + 1 equal gaps: left padding, size - 1 gaps
     * between items and right padding, matching how the caller applies it. For example, a
     * 1080-pixel screen, a 200-pixel dimension and 4 accounts give (1080 - 800) / 5 = 56. Items
     * wider than the screen give a negative result, and mContext must be an Activity for the cast.
     */
    private int calcGridSpacing(int size) {
        int screenWidth = ScreenUtils.getScreenWidth((Activity) mContext);
        int totalSpacing = (int) (screenWidth - mContext.getResources().getDimension(R.dimen.px75) * size);
        return totalSpacing / (size + 1);
    }

    /**
     * Single taps on the top bar do nothing; only a double tap acts.
     */
    @Override
    public void OnSingleClick(View v) {

    }

    @Override
    public void OnDoubleClick(View v) {
        switch (v.getId()) {
        case R.id.layoutTop:
            // Position 0 is the header row, so this scrolls to the very top, account grid
            // included.
            listView.setSelection(0);
            break;

        default:
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume under the same page name.
        com.statistics.tracker.EventStatistics.onPageEnd(pageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.statistics.tracker.EventStatistics.onPageStart(pageName);
    }

}
