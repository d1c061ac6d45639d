/*
 * Lists the user's keyword subscriptions as expandable groups whose children are matching deals;
 * before that, a first-run guide is shown until the "sp_subscription_first" flag changes. A
 * "subscribe_list" POST fills pageData. showSubscriptions() then copies pageData into the
 * adapter's list, picks one group to expand, marks that group as seen in SubscribeDB and toggles
 * the one-subscription tips header. Deleting a subscription sends "subscribe_remove" and trims
 * pageData and the list together. "change_broadcast" intents tie the screens together: "notice"
 * repaints unread counts, and "subscribe_change", sent after SubscriptionAddActivity returns 6402,
 * reloads the list.
 */
package com.melberex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import lib.http.client.core.RequestParams;
import com.melberex.adapter.SubscriptionAdapter;
import com.melberex.app.DiscountDetailActivity;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.app.SubscriptionAddActivity;
import com.melberex.db.SubscribeDB;
import com.melberex.model.DiscountObject;
import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.model.res.ResKeyWordPageObject;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.OnDoubleClickListener;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.CommonDialog;
import com.melberex.widget.SubscriptionView;
import com.handmark.pulltorefresh.library.AnimatedExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshAnimatedExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

public class SubscriptionFragment extends BaseFragment implements View.OnClickListener, OnDoubleClickListener {

    Context mContext;
    /**
     * One Intent is reused for every activity start. Only its target class is reset each time, so
     * extras put on it earlier are still carried.
     */
    private Intent intent;

    private View rootView;

    private View layoutTop;
    private ViewGroup layoutFirst;

    private ViewGroup layoutContent;
    private PullToRefreshAnimatedExpandableListView pullToRefreshList;
    private AnimatedExpandableListView listView;
    private ProgressBar progressBar;
    private SubscriptionReceiver receiver;

    private ViewGroup layoutEmpty;
    private TextView addText;

    private SubscriptionAdapter adapter;
    /**
     * Backing list of the adapter. initListView swaps in a new list before building the adapter,
     * and later code only changes it in place so the adapter keeps seeing the same list.
     */
    private ArrayList<SubscriptionKeyWordObject> subscriptions = new ArrayList<>();

    private View noneTipsView;
    private ImageButton closeButton;

    private int page = 1;
    private int pageSize = 20;

    /**
     * False from the moment a subscribe_list request is sent until either of its callbacks runs.
     * Pull-down checks it so it never starts a second request while one is pending.
     */
    private boolean loaded = false;

    int expandedGroup = 0;

    public SubscriptionFragment() {
    }

    /**
     * Page name passed to the statistics tracker in onResume and onPause.
     */
    private final String pageTitle = "订阅页面";

    /**
     * Last accepted subscribe_list response. showSubscriptions, onAgree and removeSubscription all
     * read or edit its data.list.
     */
    ResKeyWordPageObject pageData = new ResKeyWordPageObject();
    private String keyword = "";
    /**
     * Group most recently expanded. The expand listener uses it to close that group when another
     * one opens.
     */
    private int expandedGroupIndex = 0;

    /**
     * Cleared when opening a deal detail so that returning from it skips the auto-reload in onResume().
     */
    private boolean needRefresh = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        intent = new Intent();

        View rootView = inflateViews(inflater);

        // 0 means the guide is still pending; the skip button sets it to 1. The guide's onSuccess
        // and the skip button build the list and bind its listeners as this path does.
        int first = (Integer) SPUtils.get(mContext, "sp_subscription_first", 0);
        if (first == 0) {
            showFirstGuide();
        } else {
            initListView();
            bindListeners();
        }

        // Created now but registered only in onResume().
        receiver = new SubscriptionReceiver();
        return rootView;
    }

    private View inflateViews(LayoutInflater inflater) {
        // Kept in a field because initListView may run later, after the guide, and looks up its
        // views in this tree.
        rootView = inflater.inflate(R.layout.fragment_subscription, null);
        initTitleBar(rootView);
        titleView.setText(R.string.subscription_title);

        layoutTop = rootView.findViewById(R.id.layoutTop);
        layoutFirst = (ViewGroup) rootView.findViewById(R.id.layoutFirst);
        layoutContent = (ViewGroup) rootView.findViewById(R.id.layoutContent);

        return rootView;
    }

    /**
     * Switches from the guide area to the list and starts the first load. The progress bar stays
     * visible until a subscribe_list callback hides it.
     */
    private void initListView() {
        layoutFirst.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);

        pullToRefreshList = (PullToRefreshAnimatedExpandableListView) rootView.findViewById(R.id.mListView);
        listView = pullToRefreshList.getRefreshableView();
        listView.setGroupIndicator(null);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        layoutEmpty = (ViewGroup) rootView.findViewById(R.id.layoutEmpty);
        addText = (TextView) rootView.findViewById(R.id.tvAdd);
        addText.setOnClickListener(this);

        // The title bar's right button becomes the add button, and its clicks go to onClick.
        rightButton.setImageResource(R.drawable.ic_add_white);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        // Tips header for when only one subscription exists. It is inflated once here, and
        // showSubscriptions and removeSubscription add or remove it.
        noneTipsView = View.inflate(mContext, R.layout.layout_subscription_none_tips, null);
        closeButton = (ImageButton) noneTipsView.findViewById(R.id.btnClose);

        subscriptions = new ArrayList<>();
        adapter = new SubscriptionAdapter(mContext, subscriptions);
        adapter.setOnSubscriptionListener(new SubscriptionAdapter.OnSubscriptionListener() {
            @Override
            public void onAgree(int keyIndex, int dealIndex, DiscountObject discountObject) {
                // keyIndex indexes pageData's list. After showSubscriptions both lists hold the
                // same objects, so the adapter sees the updated deal too, and it survives the next
                // rebuild from pageData.
                pageData.data.list.get(keyIndex).deal_list.set(dealIndex, discountObject);
            }

            @Override
            public void onSubscriptionClick(final int groupPosition, String subscribeid) {
                // Tapping an open group closes it with animation. Tapping a closed group opens it
                // as described below.
                if (listView.isGroupExpanded(groupPosition)) {// 关闭
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {// 打开
                    for (int i = 0; i < subscriptions.size(); i++) {
                        if (groupPosition != i && listView.isGroupExpanded(i)) {
                            listView.collapseGroup(i);
                        }
                    }
                    // Opening a group counts as reading it: its deal_show_count is set to zero and
                    // saved. A "notice" broadcast then lets receivers, this fragment's included,
                    // repaint unread counts.
                    SubscriptionKeyWordObject subscribeObj = subscriptions.get(groupPosition);
                    subscribeObj.deal_show_count = 0;
                    SubscribeDB.save(subscribeObj);

                    listView.expandGroupWithAnimation(groupPosition);
                    Intent intent = new Intent("change_broadcast");
                    intent.putExtra("type", "notice");
                    mContext.sendBroadcast(intent);

                    // After 200 ms, groupHandler scrolls the list to the group that was just
                    // opened.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = groupPosition;
                    groupHandler.sendMessageDelayed(msg, 200);
                }
            }

            @Override
            public void onSubscriptionDelete(final int groupPosition, final String subscribeid) {
                // A subscribe_id of "0" gets no dialog and cannot be removed from here.
                if (!"0".equals(subscribeid)) {
                    // setMessage shows the dialog; the listener is set while it is up.
                    final CommonDialog dialog = new CommonDialog(mContext);
                    dialog.setMessage(String.format("确认删除订阅推送：%s？", subscriptions.get(groupPosition).keyword));
                    // Both buttons close the dialog, but only the right one goes on to call
                    // removeSubscription.
                    dialog.setListener(new CommonDialog.OnDialogClickListener() {
                        @Override
                        public void onLeftClick() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onRightClick() {
                            dialog.dismiss();
                            removeSubscription(groupPosition, subscribeid);
                        }
                    });
                }
            }

            @Override
            public void onMoreClick(int keyIndex, int dealIndex, boolean isMore) {

                DiscountObject model = subscriptions.get(keyIndex).deal_list.get(dealIndex);

                // When isMore is set, the groups are rebuilt from pageData with the adapter's
                // first-group limit off, and no new request is sent. Otherwise the deal's detail
                // page opens with its deal_id.
                if (isMore) {
                    adapter.limitFirstGroup = false;
                    showSubscriptions("");
                } else {
                    needRefresh = false;

                    intent.setClass(mContext, DiscountDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", model.deal_id);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
            }
        });
        listView.setAdapter(adapter);

        // If SubscribeDB has an unread subscription, that one is requested with is_top "1". With
        // none, the whole list is loaded with id "-1".
        SubscriptionKeyWordObject unread = SubscribeDB.getRandUnread();
        if (unread != null) {
            loadSubscriptions(unread.subscribe_id, "1");
        } else {
            reloadSubscriptions("-1");
        }
    }

    /**
     * Puts the guide view into layoutFirst and sets the title bar's right text to the skip label.
     * Finishing the guide builds the list. Cancelling it shows the skip text and sends its clicks
     * to onClick.
     */
    private void showFirstGuide() {
        rightText.setText(R.string.subscription_pass);

        SubscriptionView subscriptionView = new SubscriptionView(mContext);
        subscriptionView.setOnSubscribeListener(new SubscriptionView.OnSubscribeListener() {
            @Override
            public void onSuccess() {
                layoutFirst.removeAllViews();
                rightText.setVisibility(View.GONE);
                initListView();
                bindListeners();
            }

            @Override
            public void onCancel() {
                rightText.setVisibility(View.VISIBLE);
                rightText.setOnClickListener(SubscriptionFragment.this);
            }
        });
        layoutFirst.addView(subscriptionView);
    }

    /**
     * Has to run after initListView(), because listView, pullToRefreshList and closeButton are
     * assigned there.
     */
    private void bindListeners() {
        HtAppcation.setOnDoubleClickListener(layoutTop, this);
        // Keeps one group open: the previously expanded group and every other group are collapsed,
        // and the new group is scrolled into view.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (expandedGroupIndex != groupPosition) {
                    listView.collapseGroup(expandedGroupIndex);
                }
                expandedGroupIndex = groupPosition;
                listView.setSelectedGroup(groupPosition);

                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        listView.collapseGroup(i);
                    }
                }
            }
        });
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<AnimatedExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<AnimatedExpandableListView> refreshView) {
                // Ignored while a request is pending, so a pull-down during loading only shows the
                // indicator until that request's callback stops it.
                if (loaded) {
                    page = 1;
                    reloadSubscriptions("-1");
                }
            }

            // Pull-up does nothing, since loadSubscriptions sends no page parameter.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<AnimatedExpandableListView> refreshView) {
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This stored flag stops showSubscriptions and removeSubscription from adding the
                // tips header again.
                SPUtils.put(mContext, "sp_subscribe_close", "1");
                listView.removeHeaderView(noneTipsView);
            }
        });
    }

    @Override
    public void OnSingleClick(View view) {

    }

    /**
     * A double-tap on the top bar scrolls the list back to its first row, but only once the guide
     * flag is non-zero.
     */
    @Override
    public void OnDoubleClick(View view) {
        int first = (Integer) SPUtils.get(mContext, "sp_subscription_first", 0);
        if (first != 0) {
            switch (view.getId()) {
                case R.id.layoutTop:
                    listView.setSelection(0);
                    break;
                default:
                    break;
            }
        }
    }

    // Selects the group given in arg1; the follow-up message (what = 1) is not handled
    Handler groupHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // arg1 carries the group position set in onSubscriptionClick.
                    listView.setSelectedGroup(msg.arg1);

                    Message msg2 = new Message();
                    msg2.what = 1;
                    msg2.arg1 = msg.arg1;

                    groupHandler.sendMessageDelayed(msg2, 200);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends subscribe_remove while a loading dialog is shown. The response body is not read:
     * reaching the success callback removes the subscription from SubscribeDB, from pageData (the
     * first entry with that id) and from the adapter list at position.
     */
    public void removeSubscription(final int position, final String subscribeid) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("action", "subscribe_remove");
        requestParams.put("subscribe_id", subscribeid);

        DialogUtils.showLoadingProgress(mContext, getResources().getString(R.string.operating));
        XUtilsPost.doPost(requestParams, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                DialogUtils.dismiss();

                SubscribeDB.delSubscription(subscribeid);
                for (int i = 0; i < pageData.data.list.size(); i++) {
                    if (pageData.data.list.get(i).subscribe_id.equals(subscribeid)) {
                        pageData.data.list.remove(i);
                        break;
                    }
                }

                // position indexes subscriptions, which follows the adapter's group order.
                subscriptions.remove(position);
                if (listView.isGroupExpanded(position)){
                    listView.collapseGroup(position);
                }
                adapter.notifyDataSetChanged();

                // Example: deleting one of two subscriptions leaves one, so the tips header is
                // added unless it is already there or was closed. Any other count removes an
                // existing header.
                if (pageData.data.list != null && pageData.data.list.size() == 1) {
                    if (listView.getHeaderViewsCount() == 0 && !"1".equals(SPUtils.get(mContext, "sp_subscribe_close", ""))) {
                        listView.addHeaderView(noneTipsView);
                    }
                } else {
                    if (1 == listView.getHeaderViewsCount()) {
                        listView.removeHeaderView(noneTipsView);
                    }
                }
            }

            // On failure the dialog closes and nothing is removed.
            @Override
            public void getFaileCallBack(String error) {
                DialogUtils.dismiss();
            }
        });
    }

    /**
     * Rebuilds the groups from pageData without sending a request. strKeyword is only stored in
     * keyword.
     */
    private void showSubscriptions(String strKeyword) {
        keyword = strKeyword;
        subscriptions.clear();
        if (pageData.data.list != null && pageData.data.list.size() > 0) {
            subscriptions.addAll(pageData.data.list);
            // The group whose id matches is opened; without a match the first one is.
            int expandPisition = 0;
            for (int i = 0; i < subscriptions.size(); i++) {
                SubscriptionKeyWordObject subcription = subscriptions.get(i);
                // Example: with ids a, b and c and data.subscribe_id "b", index 1 is opened. An id
                // such as "-1" that matches none leaves index 0. When several ids match, the last
                // one wins.
                if (subcription.subscribe_id.equals(pageData.data.subscribe_id)) {
                    subcription.deal_show_count = 0;
                    SubscribeDB.save(subcription);
                    expandPisition = i;
                }

                // A group without deals gets one null entry, so it still has one child row.
                if (subcription.deal_list == null || subcription.deal_list.size() == 0) {
                    subcription.deal_list = new ArrayList<>();
                    subcription.deal_list.add(null);
                    subscriptions.set(i, subcription);
                }
            }

            // Sent each time the list is rebuilt from a non-empty pageData, so unread counts shown
            // elsewhere are refreshed.
            Intent intent = new Intent("change_broadcast");
            intent.putExtra("type", "notice");
            mContext.sendBroadcast(intent);

            // The group chosen to open is marked seen and saved.
            SubscriptionKeyWordObject subscribeObj = subscriptions.get(expandPisition);
            subscribeObj.deal_show_count = 0;
            SubscribeDB.save(subscribeObj);

            listView.expandGroup(expandPisition);
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (expandPisition != i && listView.isGroupExpanded(i)) {
                    listView.collapseGroup(i);
                }
            }
        }

        if (pageData.data.list != null && pageData.data.list.size() == 1) {
            if (listView.getHeaderViewsCount() == 0 && !"1".equals(SPUtils.get(mContext, "sp_subscribe_close", ""))) {
                listView.addHeaderView(noneTipsView);
            }
        } else {
            if (1 == listView.getHeaderViewsCount()) {
                listView.removeHeaderView(noneTipsView);
            }
        }

        adapter.notifyDataSetChanged();

        // With no groups, the empty layout replaces the list.
        if (subscriptions.size() > 0) {
            pullToRefreshList.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.VISIBLE);
            pullToRefreshList.setVisibility(View.GONE);
        }
    }

    /**
     * keywordid is sent as subscribe_id. is_top is sent only when top is non-empty, so
     * reloadSubscriptions leaves it out.
     */
    private void loadSubscriptions(String keywordid, String top) {
        loaded = false;

        RequestParams requestParams = new RequestParams();
        requestParams.put("action", "subscribe_list");
        requestParams.put("subscribe_id", keywordid);
        if (!TextUtils.isEmpty(top)) {
            requestParams.put("is_top", top);
        }

        XUtilsPost.doPost(requestParams, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                pullToRefreshList.onRefreshComplete();

                progressBar.setVisibility(View.GONE);

                DialogUtils.dismiss();

                // Set before parsing, so pull-down works again even if the body cannot be parsed.
                loaded = true;

                try {
                    ResKeyWordPageObject resKeyWordPageObject = JSON.parseObject(result.toString(), ResKeyWordPageObject.class);
                    // The list is cleared only after a successful parse, so a parse exception
                    // leaves the shown groups as they were.
                    subscriptions.clear();

                    // pageData is replaced only by an error_code "0" reply that has data. Any
                    // other reply rebuilds the groups from the previous pageData.
                    if (resKeyWordPageObject != null) {
                        if ("0".equals(resKeyWordPageObject.error_code)) {
                            if (resKeyWordPageObject.data != null) {
                                pageData = resKeyWordPageObject;
                            }
                        }
                    }

                    showSubscriptions("");
                } catch (Exception ex) {
                }
            }

            // Failure also allows pull-down again and stops both indicators before the network
            // toast is shown.
            @Override
            public void getFaileCallBack(String error) {
                loaded = true;

                pullToRefreshList.onRefreshComplete();
                progressBar.setVisibility(View.GONE);
                DialogUtils.dismiss();

                ToastUtils.show(mContext, R.string.network_error);
            }
        });
    }

    private void reloadSubscriptions(String keywordid) {
        loadSubscriptions(keywordid, "");
    }

    /**
     * Reloads 200 ms after resume, but only when needRefresh is set, SubscribeDB reports new deals
     * and a list is already shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        com.statistics.tracker.EventStatistics.onPageStart(pageTitle);

        IntentFilter filter = new IntentFilter();
        filter.addAction("change_broadcast");
        mContext.registerReceiver(receiver, filter);

        if (needRefresh && SubscribeDB.getToalNewCount() > 0 && subscriptions != null && subscriptions.size() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SubscriptionKeyWordObject unread = SubscribeDB.getRandUnread();
                    if (unread != null) {
                        loadSubscriptions(unread.subscribe_id, "1");
                    } else {
                        reloadSubscriptions("-1");
                    }
                    // loadSubscriptions has already set loaded to false by this point, so a
                    // pull-down callback caused by setRefreshing() does not send a second request.
                    pullToRefreshList.setRefreshing();
                }
            }, 200);
        }

        // Reset after the check, so clearing needRefresh skips the auto-reload for exactly one
        // resume.
        needRefresh = true;
    }

    /**
     * Ends the page timing started in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        com.statistics.tracker.EventStatistics.onPageEnd(pageTitle);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Skip button on the guide: stores the flag so later visits go straight to the list,
            // then builds the list.
            case R.id.tvRight:
                SPUtils.put(mContext, "sp_subscription_first", 1);
                layoutFirst.removeAllViews();
                rightText.setVisibility(View.GONE);
                initListView();
                bindListeners();
                break;
            // Both add entry points use request code 6401, which onActivityResult checks.
            case R.id.btnRight:
                intent.setClass(mContext, SubscriptionAddActivity.class);
                startActivityForResult(intent, 6401);
                break;
            case R.id.tvAdd:
                intent.setClass(mContext, SubscriptionAddActivity.class);
                startActivityForResult(intent, 6401);
                break;
            default:
                break;
        }
    }

    private class SubscriptionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("change_broadcast")) {
                String type = intent.getStringExtra("type");
                // subscribe_change reloads the whole list after 200 ms. notice only repaints, and
                // only when the adapter exists and SubscribeDB has new deals.
                if (type.equals("subscribe_change")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefreshList.setRefreshing();
                            reloadSubscriptions("-1");
                        }
                    }, 200);
                } else if (type.equals("notice")) {
                    if (SubscribeDB.getToalNewCount() > 0 && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered in onDestroy(), matching the register call in onResume().
        mContext.unregisterReceiver(receiver);
    }

    /**
     * A 6402 result from the add screen becomes a subscribe_change broadcast, and this fragment's
     * receiver answers it with a full reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 6401:
                if (resultCode == 6402) {
                    Intent intent = new Intent("change_broadcast");
                    intent.putExtra("type", "subscribe_change");
                    mContext.sendBroadcast(intent);
                }
                break;
        }
    }
}
