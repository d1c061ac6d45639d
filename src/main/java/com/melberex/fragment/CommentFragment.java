/*
 * Lists the logged-in user's comments in a pull-to-refresh list, paged from the server by
 * loadComments. Login state decides what happens: when logged in, handler message 0 enables both
 * pull directions and starts a refresh; when logged out, the list is emptied, pulling is disabled
 * and a login note is shown. A "change_broadcast" of type "refresh_comment" or "login_status" runs
 * that check again through message 1. Tapping a row opens one of three screens, chosen by the
 * comment's type.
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.CommentHistoryAdapter;
import com.melberex.app.DiscountDetailActivity;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.app.SisterClassTopicDetailsActivity;
import com.melberex.app.SpecialEventActivity;
import com.melberex.model.CommentObject;
import com.melberex.model.res.ResCommentPageObject;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import lib.http.client.core.RequestParams;

public class CommentFragment extends BaseFragment {

    private Context context;
    private PullToRefreshListView listView;
    private TextView emptyText;

    private ArrayList<CommentObject> comments;
    private CommentHistoryAdapter adapter;

    /**
     * Message 0 starts a load; message 1 checks login again and is what the receiver sends.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Mode goes back to BOTH here because updateEmptyState sets it to DISABLED
                    // while logged out.
                    listView.setMode(PullToRefreshBase.Mode.BOTH);

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The pull-down branch of the refresh listener then resets page to 1
                            // and loads.
                            listView.setRefreshing();
                        }
                    }, 200);
                    break;

                case 1:
                    updateEmptyState();
                    break;
            }
        }
    };

    private CommentChangeReceiver receiver;

    /**
     * page is the next page to ask for; pull-down resets it to 1, and a reply advances it while
     * more pages remain.
     */
    int pageSize = 10;
    int page = 1;

    public static CommentFragment newInstance(int index) {
        CommentFragment fragment = new CommentFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();

        View view = initViews(inflater);

        setListeners();

        // setupList runs after the listeners are set because it may start the first load at once.
        setupList();

        receiver = new CommentChangeReceiver();
        return view;
    }

    private View initViews(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_comment, null);

        listView = (PullToRefreshListView) view.findViewById(R.id.id_stickynavlayout_innerscrollview);

        // The empty view is a separate layout handed to the list; emptyText inside it carries the
        // login note, the empty hint or nothing.
        View emptyView = View.inflate(context, R.layout.layout_empty, null);
        emptyText = (TextView) emptyView.findViewById(R.id.tvEmpty);
        listView.setEmptyView(emptyView);

        return view;
    }

    private void setListeners() {
        // Pull-down restarts at page 1; pull-up uses the page the last reply left.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                loadComments();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadComments();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reading the item through the parent maps the position past the list's header
                // rows, so no offset is needed.
                CommentObject object = (CommentObject) parent.getItemAtPosition(position);

                Intent intent = new Intent();
                // Type "0" opens deal details, "1" a special event with the comment's img passed
                // as "object", and "2" a topic; each one gets type_value as "id".
                switch (object.type) {
                    case "0":
                        intent.setClass(context, DiscountDetailActivity.class);
                        break;
                    case "1":
                        intent.setClass(context, SpecialEventActivity.class);
                        intent.putExtra("object", object.img);
                        break;
                    case "2":
                        intent.setClass(context, SisterClassTopicDetailsActivity.class);
                        break;
                }
                intent.putExtra("id", object.type_value);
                startActivity(intent);
            }
        });
    }

    private void setupList() {
        comments = new ArrayList<>();
        adapter = new CommentHistoryAdapter(context, comments);
        // The adapter holds comments itself, so changes appear after notifyDataSetChanged.
        listView.setAdapter(adapter);

        updateEmptyState();
    }

    private void updateEmptyState() {
        // Logged in: the text is blanked so nothing shows while loading, and message 0 loads page
        // 1. Logged out: pulling is turned off, the rows are dropped and the note shows without an
        // icon.
        if (HtAppcation.isLoggedIn()) {
            emptyText.setText("");
            handler.sendEmptyMessage(0);
        } else {
            emptyText.setCompoundDrawables(null, null, null, null);
            emptyText.setText(R.string.me_comment_no_login_notes);
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            comments.clear();
            adapter.notifyDataSetChanged();
        }
    }

    private void loadComments() {
        RequestParams params = new RequestParams();
        // type is sent as the fixed value "-1" along with the page and limit.
        params.put("action", "comment_list");
        params.put("type", "-1");
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(pageSize));

        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                Log.i("tg", result);
                // A page 1 reply empties comments before parsing, so it replaces the list rather
                // than appending to it; later pages append.
                listView.onRefreshComplete();
                if (1 == page) {
                    comments.clear();
                }
                try {
                    ResCommentPageObject resObj = JSON.parseObject(result
                            .toString(), ResCommentPageObject.class);
                    if (resObj != null
                            && "0"
                            .equals(resObj.error_code)) {
                        if (resObj.data != null) {
                            // With rows, the empty text is blanked; an empty reply instead puts
                            // the empty icon above the hint text, sized to the icon's own minimum
                            // size.
                            if (resObj.data.list.size() > 0) {
                                comments.addAll(resObj.data.list);
                                adapter.notifyDataSetChanged();

                                emptyText.setText("");
                            } else {
                                Drawable draw = getResources().getDrawable
                                        (R.drawable.ic_comment_empty);
                                draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                                emptyText.setCompoundDrawables(null, draw, null, null);
                                emptyText.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.px15));
                                emptyText.setText(R.string.me_comment_empty_hint);
                            }

                            // The page advances only while page_count shows more pages remain;
                            // after the last page pull-up is turned off, so it is not asked for again.
                            if (resObj.data.page_count != null
                                    && page < Integer.parseInt(resObj.data.page_count)) {
                                page++;
                                listView.setMode(PullToRefreshBase.Mode.BOTH);
                            } else {
                                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void getFaileCallBack(String result) {
                // Only the spinner stops; page stays as it was.
                listView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("change_broadcast");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Releases the receiver that onCreateView() made and onResume() registered; it stays
     * registered while paused, so a login made on another screen still reloads the list.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context.unregisterReceiver(receiver);
    }

    private class CommentChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("change_broadcast")) {
                String type = intent.getStringExtra("type");
                // Both types go through message 1, which reads login state again and reloads page
                // 1 when logged in; equals is called on the constant, so a missing type is
                // ignored.
                if ("refresh_comment".equals(type) || "login_status".equals(type)) {
                    handler.sendEmptyMessage(1);
                }
            }

        }
    }
}
