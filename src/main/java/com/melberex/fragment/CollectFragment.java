/*
 * Shows the user's saved deals in two swipeable lists, active and expired, inside a
 * pull-to-refresh scroll view. loadData reads the saved deal ids from FavDB, posts them with the
 * current page to the server, and fills both lists from the paged reply, advancing page and the
 * refresh mode as pages run out. A left swipe takes an item off its list at once and shows an undo
 * snackbar; the FavDB delete waits until the snackbar is dismissed, and undo puts the item back.
 * Loads start through the handler, both for the first load and when a "deal_fav" change broadcast
 * arrives.
 */
package com.melberex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.DiscountAdapter2;
import com.melberex.app.DiscountDetailActivity;
import com.melberex.app.R;
import com.melberex.db.FavDB;
import com.melberex.model.DiscountObject;
import com.melberex.model.res.ResDiscountPageObject;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.SlideListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewExtend;

import java.util.ArrayList;

import lib.http.client.core.RequestParams;

public class CollectFragment extends BaseFragment implements View.OnClickListener,
        com.nispok.snackbar.listeners.ActionClickListener {

    private Context context;
    /**
     * One Intent is reused for every detail launch; it is created in setupAdapters, so item clicks
     * depend on that having run.
     */
    private Intent intent;
    private PullToRefreshScrollViewExtend refreshView;
    private SlideListView listView;

    /**
     * Active favorites in listView order; the adapter holds this same list, so changes show after
     * notifyDataSetChanged.
     */
    private java.util.ArrayList<DiscountObject> favList;
    private DiscountAdapter2 adapter;

    private TextView expansionToggle;
    private SlideListView expiredListView;
    /**
     * Expired favorites, filled only from page 1 replies and shown under expansionToggle.
     */
    private ArrayList<DiscountObject> expiredList;
    private DiscountAdapter2 expiredAdapter;
    private TextView emptyView;

    private CollectChangeReceiver receiver;

    /**
     * page is the next page to request: pull-down resets it to 1, and the reply handler advances
     * it only while page_count shows more pages.
     */
    private int page = 1, pageSize = 10;

    /**
     * State of the latest swipe, read by the snackbar callbacks: the position in its list, the
     * item, the swipe side, and which list it came from (0 for favList, 1 for expiredList).
     */
    private int removedPosition = 0;
    private DiscountObject removedItem = null;
    private SlideListView.SwipeSide swipeSide = SlideListView.SwipeSide.LEFT;
    private int removedListIndex = 0;
    com.nispok.snackbar.Snackbar snackbar;
    /**
     * Set by the undo action so that the dismissal which follows does not delete the item; cleared
     * for each new swipe in showUndoSnackbar.
     */
    private boolean undoPending = false;

    /**
     * Message 0 starts a refresh; setupAdapters posts it for the first load and the change
     * receiver posts it on a "deal_fav" change.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The 200 ms delay runs refreshView.setRefreshing() after the current message has been
                    // handled rather than inside it.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Starting the refresh this way runs the pull-down branch of the
                            // refresh listener, so page goes back to 1 before loadData.
                            refreshView.setRefreshing();
                        }
                    }, 200);
                    break;
            }
        }
    };

    public static CollectFragment newInstance(int index) {
        CollectFragment fragment = new CollectFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: the views are found first, listeners are then attached to them, and
     * setupAdapters builds the lists and the shared Intent and queues the first load. The receiver
     * is only created here; onResume registers it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        View view = initViews(inflater);

        if (getArguments()!= null) {
        }

        setListeners();
        setupAdapters();

        receiver = new CollectChangeReceiver();
        return view;
    }

    private View initViews(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_collect, null);

        refreshView = (PullToRefreshScrollViewExtend) view
                .findViewById(R.id.id_stickynavlayout_innerscrollview);
        listView = (SlideListView) view.findViewById(R.id.swipeListView);

        expansionToggle = (TextView) view.findViewById(R.id.tvExpansion);
        expiredListView = (SlideListView) view.findViewById(R.id.swipeExpiredListView);
        // The toggle and the empty text stay hidden until a reply shows expired items or an empty
        // list.
        expansionToggle.setVisibility(View.GONE);

        emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        emptyView.setVisibility(View.GONE);

        return view;
    }

    private void setListeners() {
        expansionToggle.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // favList is passed whole with the tapped position, so the detail screen gets the
                // list as it stands at click time.
                intent.setClass(context, DiscountDetailActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("object", favList);
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        refreshView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                        // Restarting at page 1 makes a non-empty reply replace favList instead of
                        // appending to it.
                        page = 1;
                        loadData();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                        // Uses page as the last reply left it, which is already the next page to
                        // fetch.
                        loadData();
                    }
                });

        listView.setRemoveListener(new SlideListView.RemoveListener() {
            @Override
            public void onRemove(SlideListView.SwipeSide swipeSideValue, int position) {
                // A removal whose snackbar is still showing is committed before this swipe
                // replaces its state.
                if (snackbar != null && snackbar.isShowing()) {
                    commitRemoval();
                }
                // removedItem is read before showUndoSnackbar, which takes it out of favList at
                // this position.
                removedListIndex = 0;
                removedPosition = position;
                swipeSide = swipeSideValue;
                removedItem = favList.get(position);
                showUndoSnackbar();
            }
        });

        expiredListView.setRemoveListener(new SlideListView.RemoveListener() {
            @Override
            public void onRemove(SlideListView.SwipeSide swipeSideValue, int position) {
                if (snackbar != null && snackbar.isShowing()) {
                    commitRemoval();
                }
                removedListIndex = 1;
                removedPosition = position;
                swipeSide = swipeSideValue;
                removedItem = expiredList.get(position);
                showUndoSnackbar();
            }
        });
    }

    @Override
    public void onActionClicked(com.nispok.snackbar.Snackbar snackbar) {
        // Undo sets undoPending before the snackbar's dismissal runs commitRemoval, so the delete
        // is skipped. Only a LEFT swipe took the item out, so only that case saves it back to
        // FavDB and reinserts it at its old index in the list it came from.
        undoPending = true;
        if (swipeSide == SlideListView.SwipeSide.LEFT) {
            FavDB.save(removedItem);

            if (removedListIndex == 0) {
                favList.add(removedPosition, removedItem);
                adapter.notifyDataSetChanged();
            } else {
                expiredList.add(removedPosition, removedItem);
                expiredAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes the swiped item from FavDB, unless undo was pressed. Only a LEFT swipe removes one.
     */
    private void commitRemoval() {
        if (swipeSide == SlideListView.SwipeSide.LEFT && !undoPending) {
            FavDB.delete(removedItem);
        }
    }

    private void showUndoSnackbar() {
        // A LEFT swipe takes the item off the screen at once, while FavDB keeps it until
        // commitRemoval runs on dismissal; any other side leaves the list unchanged.
        if (swipeSide == SlideListView.SwipeSide.LEFT) {
            if (removedListIndex == 0) {
                favList.remove(removedPosition);
                adapter.notifyDataSetChanged();
            } else {
                expiredList.remove(removedPosition);
                expiredAdapter.notifyDataSetChanged();
            }
        }

        // The snackbar is built once and reused. Its callbacks read the fields at the time they
        // fire, so they always act on the most recent swipe; an earlier pending removal was
        // committed by the swipe listener.
        if (snackbar == null) {
            snackbar = com.nispok.snackbar.Snackbar.with(getActivity());
            snackbar.duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_SHORT);
            snackbar.actionListener(this);
            snackbar.dismissOnActionClicked(true);
            snackbar.eventListener(new com.nispok.snackbar.listeners.EventListener() {
                public void onDismiss(com.nispok.snackbar.Snackbar snackbar) {
                    // undoPending is reset for each new swipe.
                    commitRemoval();
                }

                public void onShown(com.nispok.snackbar.Snackbar snackbar) {
                    // Puts the undo icon to the left of the action label each time the snackbar
                    // shows; the view is looked up by the library's action id, and nothing changes
                    // if it is absent.
                    TextView action = (TextView)
                            snackbar.findViewById(R.id.sb__action);
                    if (action != null) {
                        Drawable draw = CollectFragment.this.getResources().getDrawable(R.drawable.ic_undo);
                        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                        action.setCompoundDrawables(draw, null, null, null);
                        action.setCompoundDrawablePadding((int) CollectFragment.this.getResources().getDimension(R.dimen.px10));
                    }
                }

                @Override
                public void onDismissed(com.nispok.snackbar.Snackbar snackbar) {

                }

                @Override
                public void onDismissByReplace(com.nispok.snackbar.Snackbar snackbar) {

                }

                @Override
                public void onShowByReplace(com.nispok.snackbar.Snackbar snackbar) {

                }

                @Override
                public void onShow(com.nispok.snackbar.Snackbar snackbar) {

                }
            });
        }

        // Cleared before showing, so this snackbar's dismissal deletes the item unless undo is
        // pressed first. Text and label follow the side: a LEFT swipe gets the delete-success text
        // and the delete-undo label.
        undoPending = false;
        snackbar.text(swipeSide == SlideListView.SwipeSide.LEFT
                ? R.string.subscription_del_success
                : R.string.subscription_fav_success);
        snackbar.actionLabel(swipeSide == SlideListView.SwipeSide.LEFT
                ? R.string.subscription_del_undo
                : R.string.subscription_fav_undo);
        snackbar.show(getActivity());
    }

    private void setupAdapters() {
        // The shared Intent is made here, before any click can reach the item listener.
        intent = new Intent();

        favList = new ArrayList<DiscountObject>();
        adapter = new DiscountAdapter2(context, favList);
        // Replaces the item at position with the updated object from the adapter, so favList
        // matches what the row shows.
        adapter.setListener(new DiscountAdapter2.ItemUpdateListener() {
            @Override
            public void onAgree(int position, DiscountObject object) {
                favList.set(position, object);
            }
        });
        listView.setAdapter(adapter);
        listView.setDirection(SlideListView.SwipeDirection.LEFT);

        expiredList = new ArrayList<DiscountObject>();
        expiredAdapter = new DiscountAdapter2(context, expiredList);
        // Expired rows are drawn grayed, but swipe and undo work the same way, with
        // removedListIndex 1.
        expiredAdapter.setGrayed(true);
        expiredAdapter.setListener(new DiscountAdapter2.ItemUpdateListener() {
            @Override
            public void onAgree(int position, DiscountObject object) {
                expiredList.set(position, object);
            }
        });
        expiredListView.setAdapter(expiredAdapter);
        expiredListView.setDirection(SlideListView.SwipeDirection.LEFT);

        // Triggers the first load through the handler's delayed refreshView.setRefreshing() call.
        handler.sendEmptyMessage(0);
    }

    private void loadData() {
        // With no saved favorites both lists are emptied at once; the request below is still sent,
        // with deal_ids empty.
        ArrayList<DiscountObject> favs = FavDB.getList();
        if (favs.size() <= 0) {
            refreshView.onRefreshComplete();
            favList.clear();
            expiredList.clear();
            adapter.notifyDataSetChanged();
            expiredAdapter.notifyDataSetChanged();
        }

        // Joins the saved ids with commas: ids 5 and 9 build ",5,9", and replaceFirst drops the
        // leading comma to give "5,9".
        String ids = "";
        for (DiscountObject discount : favs) {
            ids += "," + discount.deal_id;
        }

        ids = ids.replaceFirst(",", "");

        RequestParams params = new RequestParams();
        params.put("action", "deals_list");
        params.put("deal_ids", ids);
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(pageSize));
        params.put("is_collect", "1");

        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                Log.i("tg", result);

                // The spinner stops first, whatever the reply holds.
                refreshView.onRefreshComplete();
                try {
                    ResDiscountPageObject resObj = JSON.parseObject(result
                            .toString(), ResDiscountPageObject.class);
                    if (resObj != null
                            && "0"
                            .equals(resObj.error_code)) {
                        if (resObj.data != null) {
                            // count is compared as text; any value other than "0", null included,
                            // makes listView visible, and "0" leaves it as it was.
                            if (!"0".equals(resObj.data.count)) {
                                listView.setVisibility(View.VISIBLE);
                            }

                            // On page 1, favList is cleared only when the reply has items, so an
                            // empty first page keeps the rows already shown; later pages append.
                            if (resObj.data.list.size() > 0) {
                                if (page == 1) {
                                    favList.clear();
                                }
                                favList.addAll(resObj.data.list);
                                adapter.notifyDataSetChanged();
                            }
                            // The expired list is replaced only from page 1 and only by a
                            // non-empty expired_list.
                            if (page == 1 && resObj.data.expired_list != null
                                    && resObj.data.expired_list.size() > 0) {
                                expiredList.clear();
                                expiredList.addAll(resObj.data.expired_list);
                                expiredAdapter.notifyDataSetChanged();;
                            }
                            // The toggle appears only on the last page with expired items present;
                            // page is compared before it is advanced below. With page_count "3",
                            // the third reply shows it, and the expired list's visibility follows
                            // the toggle's selected state.
                            if (page == Integer
                                    .parseInt(resObj.data.page_count) &&
                                    expiredList.size() > 0) {
                                expansionToggle.setVisibility(View.VISIBLE);
                                expiredListView.setVisibility(expansionToggle.isSelected() ? View.VISIBLE : View.GONE);
                            } else {
                                expansionToggle.setVisibility(View.GONE);
                                expiredListView.setVisibility(View.GONE);
                            }

                            // The page advances only while more pages remain; after the last page
                            // pull-up is turned off, so the last page is not requested again.
                            if (resObj.data.page_count != null
                                    && page < Integer.parseInt(resObj.data.page_count)) {
                                page++;
                                refreshView.setMode(PullToRefreshBase.Mode.BOTH);
                            } else {
                                refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                        }
                    }

                    // Runs for every parsed reply, including one with a non-zero error_code; a
                    // parse failure jumps to the empty catch and skips it.
                    emptyView.setVisibility(favList.isEmpty() ?
                            View.VISIBLE : View.GONE);
                } catch (Exception e) {
                }
            }

            @Override
            public void getFaileCallBack(String result) {
                // Only the spinner stops; page is unchanged, so the next pull asks for the same
                // page again.
                refreshView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume to match the unregister in onPause, so changes are picked up
        // only while this fragment is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("change_broadcast");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Unregisters the receiver that onResume() registered. The two calls must stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvExpansion:
                // Logs the expand tap to two event trackers under the same event name and label.
                com.statistics.tracker.EventStatistics.onEvent(context, "deal_expire",
                        "\u6211\u7684\u6536\u85cf");
                com.analytics.tracker.AnalyticsEvents.onEvent(context, "deal_expire",
                        "\u6211\u7684\u6536\u85cf");
                // The toggle's selected state serves as the expanded flag, and loadData applies
                // the same state again when the last page arrives.
                expansionToggle.setSelected(!expansionToggle.isSelected());
                expiredListView.setVisibility(!expansionToggle.isSelected() ? View.GONE : View.VISIBLE);
                break;
        }
    }

    private class CollectChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "deal_fav" type reloads, through handler message 0 and the same delayed
            // refresh as the first load.
            if (intent.getAction().equals("change_broadcast")) {
                String type = intent.getStringExtra("type");
                if (type.equals("deal_fav")) {
                    handler.sendEmptyMessage(0);
                }
            }

        }
    }

}
