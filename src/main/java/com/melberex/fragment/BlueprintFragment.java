/*
 * Shows a pull-to-refresh grid of blueprint entries fetched page by page with a "deals_share_list"
 * POST, and opens BluePrintActivity for a tapped entry. HtAppcation.isLoggedIn() decides whether
 * anything loads. When logged in, updateLoginState turns pulling on and starts a refresh through
 * the handler. When logged out, it turns pulling off, clears the list and shows a login note. The
 * page field is shared between the pull listeners and the response callback, which either advances
 * it or turns pull-up off. A "change_broadcast" intent of type "login_status" or
 * "refresh_slidshow" makes the receiver re-run the login check.
 */
package com.melberex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.BlueprintAdapter2;
import com.melberex.app.BluePrintActivity;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.model.BlueprintObject;
import com.melberex.model.res.ResBlueprintPageObject;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import lib.http.client.core.RequestParams;

import java.util.ArrayList;

public class BlueprintFragment extends BaseFragment {

    private Context mContext;

    private PullToRefreshGridView gridView;
    private TextView emptyText;
    private BlueprintAdapter2 adapter;

    /**
     * The same list is handed to the adapter, so adding or clearing here shows in the grid after
     * notifyDataSetChanged().
     */
    private ArrayList<BlueprintObject> blueprints;

    /**
     * Sent as the limit parameter of each page request.
     */
    int pageSize = 10;
    /**
     * Next page to request. It starts at 1, pull-down resets it to 1, and the response handler
     * advances it only while more pages remain.
     */
    int page = 1;
    private BlueprintReceiver receiver = null;

    /**
     * Returns a fragment with an empty argument bundle.
     */
    public static BlueprintFragment newInstance(int sectionNumber) {
        BlueprintFragment fragment = new BlueprintFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Views are inflated before listeners and the adapter are set. setupAdapter() already checks
     * the login state, so a logged-in user's first load starts from here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        View rootView = inflateViews(inflater);

        if (getArguments() != null) {

        }

        setListeners();

        setupAdapter();

        // Created here, registered in onResume() and unregistered in onDestroyView().
        receiver = new BlueprintReceiver();

        return rootView;
    }

    private View inflateViews(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.fragment_slide_show, null);

        gridView = (PullToRefreshGridView) rootView.findViewById(R.id.id_stickynavlayout_innerscrollview);

        // The empty view comes from its own layout. emptyText is kept so updateLoginState and the
        // response handler can switch its text and icon.
        View emptyView = View.inflate(mContext, R.layout.layout_empty, null);
        emptyText = (TextView) emptyView.findViewById(R.id.tvEmpty);

        gridView.setEmptyView(emptyView);

        return rootView;
    }

    private void setListeners() {

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item object goes into the intent under "object", so BlueprintObject has to
                // be Parcelable or Serializable for putExtra to accept it.
                BlueprintObject blueprint = (BlueprintObject)parent.getItemAtPosition(position);
                Intent intent = new Intent(mContext, BluePrintActivity.class);
                intent.putExtra("object", blueprint);
                intent.putExtra("type", "blueprint");
                BlueprintFragment.this.startActivity(intent);
            }
        });

        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Setting page to 1 makes the response handler clear the list before adding, so a
                // pull-down replaces the grid instead of appending to it.
                page = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-up keeps page as last advanced; after the final page it is turned off.
                loadData();
            }
        });
    }

    private void setupAdapter() {
        blueprints = new ArrayList<>();
        adapter = new BlueprintAdapter2(mContext, blueprints);

        gridView.setAdapter(adapter);

        // Runs only after the adapter exists, because the logged-out branch clears blueprints and
        // notifies the adapter.
        updateLoginState();
    }

    private class BlueprintReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other type on this action is ignored.
            if (intent.getAction().equals("change_broadcast")) {
                String type = intent.getStringExtra("type");
                if("login_status".equals(type) || "refresh_slidshow".equals(type))
                {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * Logged in: message 0 turns pulling on and starts a refresh, and the empty text is blanked
     * until a response decides what to show. Logged out: the grid is emptied and locked, and the
     * empty view shows the login note without the empty-list icon.
     */
    private void updateLoginState()
    {
        if(HtAppcation.isLoggedIn())
        {
            handler.sendEmptyMessage(0);
            emptyText.setText("");
        }
        else{
            emptyText.setCompoundDrawables(null, null, null, null);
            emptyText.setText(R.string.me_show_the_slide_no_login_notes);
            gridView.setMode(PullToRefreshBase.Mode.DISABLED);
            blueprints.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the POST for one page, with user_id sent as "-1". On reply it stops the refresh
     * animation, merges the rows, and updates page and the pull mode.
     */
    private void loadData() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("action", "deals_share_list");
        requestParams.put("user_id", "-1");
        requestParams.put("page", String.valueOf(page));
        requestParams.put("limit", String.valueOf(pageSize));

        XUtilsPost.doPost(requestParams, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                Log.i("tg", result);
                gridView.onRefreshComplete();
                // Only a reply that arrives while page is 1 clears the list, so a pull-up reply
                // for page 2 or later is appended to the rows already shown.
                if (1 == page) {
                    blueprints.clear();
                }

                try {
                    ResBlueprintPageObject resBlueprintPageObject = JSON.parseObject(result.toString(), ResBlueprintPageObject.class);
                    if (resBlueprintPageObject != null) {
                        // Only a reply with error_code "0" and non-null data changes the grid. Any
                        // other reply just stops the refresh indicator, which has already happened
                        // above.
                        if ("0".equals(resBlueprintPageObject.error_code)) {
                            if (resBlueprintPageObject.data != null) {
                                if (resBlueprintPageObject.data.list.size() > 0) {
                                    blueprints.addAll(resBlueprintPageObject.data.list);

                                    adapter.notifyDataSetChanged();
                                } else {
                                    // An empty page swaps in the empty-list icon and hint.
                                    // setCompoundDrawables uses the drawable's existing bounds, so
                                    // they are first set to its minimum size.
                                    Drawable drawable = getResources().getDrawable(R.drawable.ic_sd_empty);
                                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                    emptyText.setCompoundDrawables(null, drawable, null, null);
                                    emptyText.setCompoundDrawablePadding((int)mContext.getResources().getDimension(R.dimen.px15));
                                    emptyText.setText(R.string.me_show_empty_hint);
                                }
                                if (resBlueprintPageObject.data.page_count != null) {
                                    // Example: page_count "3" moves page 1 to 2 to 3 and then
                                    // stops, turning pull-up off so page 3 is not fetched again; a
                                    // non-numeric value throws and the catch drops it silently.
                                    if (page < Integer.parseInt(resBlueprintPageObject.data.page_count)) {
                                        page++;
                                        gridView.setMode(PullToRefreshBase.Mode.BOTH);
                                    } else {
                                        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }

            @Override
            public void getFaileCallBack(String error) {
                // A failed request only stops the indicator. page, the list and the pull mode stay
                // as they were, so the next pull asks for the same page again.
                gridView.onRefreshComplete();

            }
        });
    }

    // 0: enable pulling and start a refresh; 1: re-check the login state
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // BOTH lets the user pull either way. setRefreshing() then runs 200 ms later
                    // and puts the grid into its refreshing state.
                    gridView.setMode(PullToRefreshBase.Mode.BOTH);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setRefreshing();
                        }
                    }, 200);
                    break;
                case 1:
                        updateLoginState();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("change_broadcast");
        // Registered on every onResume() call with the same receiver; one unregister releases it.
        mContext.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onResume(). The receiver is released when the view is
        // torn down.
        mContext.unregisterReceiver(receiver);
    }

}
