/*
 * Shows the user's keyword subscriptions in a swipeable, pull-to-refresh list filled page by page
 * from "subscribe_list" posts, and lets the user delete keywords, turn email notice on or off per
 * keyword, bind an email first, and open an add screen. A left swipe takes the row out of the list
 * at once and shows an undo snackbar. The "subscribe_remove" post is sent only when that snackbar
 * closes without undo, or when the next swipe arrives first. The swipe fields carry this state
 * between the remove listener, the snackbar callbacks and onActionClicked. Successful changes
 * broadcast "change_broadcast" with type "subscribe_change", which ChangeReceiver turns into a
 * delayed refresh of this list.
 */
package com.melberex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.SubscriptionKeywordAdapter;
import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.model.UserObject;
import com.melberex.model.res.BaseReturnObject;
import com.melberex.model.res.ResKeyWordPageObject;
import com.melberex.model.res.ResSubscriptObject;
import com.melberex.session.UserSession;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.utils.log.FLog;
import com.melberex.widget.ClearEditText;
import com.melberex.widget.CommonDialog;
import com.melberex.widget.SlideListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewExtend;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;
import com.nispok.snackbar.Snackbar;
import lib.http.client.core.RequestParams;

import java.util.ArrayList;

/**
 * 关键词订阅管理
 */
public class SubscriptionActivity extends BaseActivity implements View.OnClickListener, ActionClickListener {
	private Context context;
	private Intent intent;
	private TextView emptyView;
	private SlideListView listView;
	private SubscriptionKeywordAdapter adapter;
	private ArrayList<SubscriptionKeyWordObject> subscriptions; // 关键字集合
	private PullToRefreshScrollViewExtend refreshLayout;
	/**
	 * pageSize is sent as "limit"; pageIndex is the 1-based page the next load asks for, reset to
	 * 1 by pull-down and by onResume on an empty list.
	 */
	int pageSize = 30, pageIndex = 1;
	/**
	 * Built anew each time an unbound user taps the email action, and kept so submitEmail can
	 * close it on success.
	 */
	CommonDialog emailDialog = null;
	/**
	 * Created on the first swipe and reused afterwards; its callbacks read the swipe fields, so
	 * they always act on the latest swipe.
	 */
	Snackbar snackbar;

	private int swipedPosition = 0; // Current index of item in list that
									// is being swiped.
	private SubscriptionKeyWordObject swipedObject = null; // Current
															// object
															// that is
															// being
															// swiped
	private SlideListView.SwipeSide swipeDirection = SlideListView.SwipeSide.LEFT; // Direction of
														// swipe, left or
														// right.
	private boolean undoPending = false; // Whether the last swipe was
											// undone from the snackbar.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription);

		context = this;

		// initViews must run before initData, which uses emptyView, listView and refreshLayout.
		initViews();

		initData();

		setupListeners();

		// An "add" type extra opens the add screen straight away by clicking the toolbar button.
		if(getIntent() != null && getIntent().hasExtra("type") && "add".equals(getIntent().getStringExtra("type"))){
			rightButton.performClick();
		}
	}

	/**
	 * 初始化视图
	 */
	private void initViews(){
		initToolbar();
		refreshLayout = (PullToRefreshScrollViewExtend) findViewById(R.id.layoutScroll);
		titleView.setText(R.string.subscription_manage_title);

		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.ic_add_white);

		leftButton.setVisibility(View.VISIBLE);

		emptyView = (TextView) findViewById(R.id.tvEmpty);
		listView = (SlideListView) findViewById(R.id.swipeListView);
		listView.setDirection(SlideListView.SwipeDirection.LEFT);
	}
	private void setupListeners(){
		listView.setRemoveListener(new SlideListView.RemoveListener() {
			@Override
			public void onRemove(SlideListView.SwipeSide direction, int position) {
				// A previous left swipe that was neither undone nor sent yet is committed here,
				// because the fields below are about to be overwritten by the new swipe.
				if (SubscriptionActivity.this.swipedObject != null && swipeDirection == SlideListView.SwipeSide.LEFT && !undoPending) {
					removeSubscription(swipedObject);
				}

				swipedPosition = position;
				swipeDirection = direction;
				// Read before showUndoSnackbar, which removes the row at this same index for a
				// left swipe.
				swipedObject = subscriptions.get(swipedPosition);
				showUndoSnackbar();
			}
		});

		rightButton.setOnClickListener(this);

		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pageIndex = 1;
				loadSubscriptions();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadSubscriptions();
			}
		});
	}

	private void initData(){
		changeReceiver = new ChangeReceiver();
		intent = new Intent();

		subscriptions = new ArrayList<>();
		// The adapter holds this same list, so changes made to subscriptions show after
		// notifyDataSetChanged.
		adapter = new SubscriptionKeywordAdapter(context, subscriptions);
		adapter.setListener(new SubscriptionKeywordAdapter.OnKeywordActionListener() {
			@Override
			public void onEmailClick(final int position) {
				// With no session user or an empty email, a bind dialog is shown instead of the
				// toggle; after binding, the user must tap again to toggle.
				if(UserSession.getInstance().getUser() == null || "".equals(UserSession.getInstance().getUser().email)){ //绑定邮箱
					View view = View.inflate(context, R.layout.layout_email_bind, null);
					final ClearEditText etEmail = (ClearEditText) view.findViewById(R.id.etEmail);
					emailDialog = new CommonDialog(context, view);
					emailDialog.setListener(new CommonDialog.OnDialogClickListener() {
						@Override
						public void onLeftClick() {
							emailDialog.dismiss();
						}

						@Override
						public void onRightClick() {
							String email = etEmail.getText().toString().trim();
							if("".equals(email)){
								ToastUtils.show(context, R.string.register_email_none);
							}else{
								submitEmail(email);
							}
						}
					});
					emailDialog.show();
					return;
				}
				toggleEmailSubscription(position);
			}

			@Override
			public void onDelete(int position) {
				SubscriptionKeyWordObject item = subscriptions.get(position);
				// Unlike a swipe, this deletes with no undo: the request is sent and the row
				// removed at once, without waiting for the reply.
				removeSubscription(item);
				subscriptions.remove(position);
				adapter.notifyDataSetChanged();
			}
		});
		listView.setAdapter(adapter);

		// Hidden until the first load decides between the empty text and the list.
		emptyView.setVisibility(View.GONE);


		// The refresh is started after 200 ms rather than at once in onCreate.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				refreshLayout.setRefreshing();
			}
		}, 200);
	}

	/**
	 * 显示可撤消的SnackBar
	 */
	private void showUndoSnackbar(){
		// Only a left swipe removes the row locally; other directions keep it and only change the
		// snackbar texts.
		if (swipeDirection == SlideListView.SwipeSide.LEFT) {
			subscriptions.remove(swipedPosition);
			adapter.notifyDataSetChanged();
		}

		if (null == snackbar) {
			snackbar = Snackbar.with(context);
			snackbar.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
			snackbar.actionListener(this);
			snackbar.dismissOnActionClicked(true);
			snackbar.eventListener(new EventListener() {
				@Override
				public void onShow(Snackbar snackbar) {
				}
				@Override
				public void onShowByReplace(Snackbar snackbar) {
				}

				@Override
				public void onShown(Snackbar snackbar) {
					TextView tv = (TextView) snackbar.findViewById(R.id.sb__action);
					if(tv != null){
						Drawable drawable = getResources().getDrawable(R.drawable.ic_undo);
						// Bounds are set by hand because setCompoundDrawables draws nothing for a
						// drawable without bounds.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); //设置边界
						tv.setCompoundDrawables(drawable, null, null, null);//画在左边
						tv.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.px10));
					}
				}
				@Override
				public void onDismiss(Snackbar snackbar) {
					// Closing the snackbar is what commits a left-swipe delete, unless its undo
					// action set undoPending first.
					if (swipeDirection == SlideListView.SwipeSide.LEFT && !undoPending) {
						removeSubscription(swipedObject);
					}
				}

				@Override
				public void onDismissByReplace(Snackbar snackbar) {
				}

				@Override
				public void onDismissed(Snackbar snackbar) {
				}
			});
		}

		// Reset for every new swipe so the earlier undo does not cancel this delete.
		undoPending = false;
		snackbar.text(swipeDirection == SlideListView.SwipeSide.LEFT
				? R.string.subscription_del_success
				: R.string.subscription_fav_success);
		snackbar.actionLabel(swipeDirection == SlideListView.SwipeSide.LEFT ? R.string.subscription_del_undo
						: R.string.subscription_fav_undo);
		snackbar.show(this);
	}

	/**
	 * 注册通知邮箱（绑定邮箱）
	 */
	private void submitEmail(final String email){
		RequestParams params = new RequestParams();
		params.put("action", "user_edit");
		params.put("email", email);

		DialogUtils.showLoadingProgress(context, getResources()
				.getString(R.string.operating));

		XUtilsPost.doPost(params, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String JsonStr) {
				DialogUtils.dismiss();
				try {
					// Any exception in parsing or handling the reply is caught and dropped,
					// leaving the dialog open with no message.
					BaseReturnObject result = JSON.parseObject(JsonStr.toString(), BaseReturnObject.class);
					if ("0".equals(result.error_code)) {
						// Storing the email in the session user, created if absent, lets the next
						// email tap go straight to the toggle.
						UserObject userInfo = UserSession.getInstance().getUser();
						if(userInfo == null){
							userInfo = new UserObject();
						}
						userInfo.email = email;
						UserSession.getInstance().setUser(userInfo);
						ToastUtils.show(context, R.string.subscription_oper_success);
						emailDialog.dismiss();
					} else {
						ToastUtils.show(context, result.error_message);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void getFaileCallBack(String Error) {
				DialogUtils.dismiss();
				Log.i("getFaileCallBack", Error);
			}
		});
	}

	/**
	 * 订阅关键词列表
	 */
	private void loadSubscriptions(){
		RequestParams params = new RequestParams();
		params.put("action", "subscribe_list");
		params.put("page", String.valueOf(pageIndex));
		params.put("limit", String.valueOf(pageSize));

		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String response) {
				// Stops the refresh indicator before parsing, whatever the reply holds.
				refreshLayout.onRefreshComplete();

				ResKeyWordPageObject listNode = JSON.parseObject(response.toString(), ResKeyWordPageObject.class);
				// An error code, missing data or an empty list leaves the shown items unchanged,
				// so a pull-up past the last page adds nothing.
				if (listNode != null && "0".equals(listNode.error_code)
						&& listNode.data != null
						&& listNode.data.list != null
						&& listNode.data.list.size() > 0) {
					// Page 1 replaces the list, as after a pull-down; later pages append to it.
					if (1 == pageIndex)
						subscriptions.clear();
					subscriptions.addAll(listNode.data.list);
					adapter.notifyDataSetChanged();

					// pageIndex moves past the last page too, so pulling up there asks for an
					// empty page and adds nothing, e.g. with page_count "2" a pull after page 2
					// asks for page 3.
					if (listNode.data.page_count != null
							&& pageIndex <= Integer.parseInt(listNode.data.page_count))
						pageIndex++;
				}

				// Decided from the whole list, so an empty later page still shows the items
				// already loaded.
				if (subscriptions.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

			}

			@Override
			public void getFaileCallBack(String Error) {
				// A failed request only stops the indicator; pageIndex and the list stay as they
				// were.
				refreshLayout.onRefreshComplete();
			}
		});
	}

	/**
	 * 删除订阅的关键词
	 */
	public void removeSubscription(SubscriptionKeyWordObject data) {
		RequestParams params = new RequestParams();
		params.put("action", "subscribe_remove");
		params.put("subscribe_id", data.subscribe_id);
		// Cleared so the onRemove check in setupListeners does not send this item again on the
		// next swipe.
		swipedObject = null;

		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String JsonStr) {
				DialogUtils.dismiss();

				ResSubscriptObject response = JSON.parseObject(JsonStr.toString(), ResSubscriptObject.class);
				if (response != null && "0".equals(response.error_code)) {
					// This activity's own ChangeReceiver also hears the broadcast and reloads the
					// list.
					Intent intent = new Intent("change_broadcast");
					intent.putExtra("type", "subscribe_change");
					context.sendBroadcast(intent);
					// The row was already taken out locally, so this only switches between the
					// list and the empty text.
					if (subscriptions.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
				} else if (response != null) {
					ToastUtils.show(context, response.error_message);
				}
				FLog.e("======", JsonStr);
			}

			@Override
			public void getFaileCallBack(String Error) {
				DialogUtils.dismiss();
			}
		});
	}

	/**
	 * 切换关键词邮件订阅
	 */
	public void toggleEmailSubscription(final int position) {
		RequestParams params = new RequestParams();
		params.put("action", "subscribe_edit");
		params.put("subscribe_id", subscriptions.get(position).subscribe_id);
		// Sends the opposite of the current flag: "1" sends "0", and any other value, "0"
		// included, sends "1".
		params.put("is_email", subscriptions.get(position).is_email.equals("1") ? "0"
						: "1");

		DialogUtils.showLoadingProgress(context, R.string.operating);

		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String JsonStr) {
				DialogUtils.dismiss();

				ResSubscriptObject response = JSON.parseObject(JsonStr.toString(), ResSubscriptObject.class);
				if (response != null && "0".equals(response.error_code)) {
					ToastUtils.show(context, R.string.subscription_oper_success);
					// The local flag flips only after the server accepts, e.g. "0" becomes "1", so
					// a failed call leaves the row as it was.
					SubscriptionKeyWordObject data = subscriptions.get(position);
					data.is_email = data.is_email.equals("1") ? "0" : "1";
					subscriptions.set(position, data);
					adapter.notifyDataSetChanged();
				} else if (response != null) {
					ToastUtils.show(context, response.error_message);
				}
				FLog.e("======", JsonStr);
			}

			@Override
			public void getFaileCallBack(String Error) {
				DialogUtils.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRight: {
			intent.setClass(context, SubscriptionAddActivity.class);
			// 6401 is matched in onActivityResult together with result code 6402.
			startActivityForResult(intent, 6401);
		}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result code, such as a cancelled add screen, causes no refresh.
		if(requestCode == 6401 && resultCode == 6402){
			Intent intent = new Intent("change_broadcast");
			intent.putExtra("type", "subscribe_change");
			context.sendBroadcast(intent);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					refreshLayout.setRefreshing();
				}
			}, 200);
		}
	}

	@Override
	public void onActionClicked(Snackbar bar) {
		// Set before the snackbar closes, so onDismiss skips the delete for this swipe.
		undoPending = true;
		if (swipeDirection == SlideListView.SwipeSide.LEFT) {
			// Puts the object back at its old index; only a left swipe took it out of the list.
			subscriptions.add(swipedPosition, swipedObject);
			adapter.notifyDataSetChanged();
		}
	}

	private ChangeReceiver changeReceiver;
	private class ChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Needs the "type" extra; for "subscribe_change" the list refresh starts after 200 ms.
			if (intent.getAction().equals("change_broadcast")
					&& intent.getStringExtra("type").equals("subscribe_change")) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						refreshLayout.setRefreshing();
					}
				}, 200);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onResume.
		context.unregisterReceiver(changeReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("change_broadcast");
		context.registerReceiver(changeReceiver, filter);

		// Reloads from page 1 only when nothing is shown, so returning to a filled list keeps its
		// pages.
		if (subscriptions != null && subscriptions.size() <= 0) {
			pageIndex = 1;
			loadSubscriptions();
		}
	}
}
