/*
 * Shows one post's detail screen: its HTML body in a WebView, author, time, like and comment
 * counts, an image grid and a paged comment list. onCreate reads either a full post object or only
 * an id from the intent extras, builds the views and adapters, then either fetches the post by id
 * or goes straight to the first comment page. The post fields are bound only when comment page 1
 * arrives, so the post is always shown through fetchCommentList. pageIndex is shared by pull-up
 * paging and by the return from the comment screen, which resets it to 1 to reload everything.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.CommentAdapter;
import com.melberex.adapter.TopicActionAdapter2;
import com.melberex.model.CommentObject;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.model.WeiBoImageObject;
import com.melberex.model.WeiBoListObject;
import com.melberex.model.res.BaseReturnObject;
import com.melberex.model.res.ResCommentPageObject;
import com.melberex.model.res.ResWeiBoInfoObject;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.CircleImageView;
import com.melberex.widget.FullGirdView;
import com.melberex.widget.FullListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewExtend;
import lib.http.client.core.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class SisterClassTopicDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Sent as "limit"; pageIndex is 1-based and always holds the next page to request.
	 */
	private int pageSize = 10;
	private int pageIndex = 1;
	private ProgressBar progressBar;
	/**
	 * Post id sent with the like, post-info and comment-list requests.
	 */
	private String sendId;
	private CommentAdapter commentAdapter;
	private ArrayList<CommentObject> commentItems = new ArrayList<CommentObject>();
	private FullGirdView galleryGrid;
	private FullListView commentListView;
	private TopicActionAdapter2 galleryAdapter;
	/**
	 * Null until the intent extras or the weibo_info response fill it; bindWeiboData and the
	 * gallery click read it without a null check.
	 */
	private WeiBoListObject weiboInfo = null;

	private PullToRefreshScrollViewExtend refreshView;

	private TextView nameView;
	private TextView timeView;
	private TextView messageView;
	private TextView agreeView;
	private String topicTitle;

	private LinearLayout layoutAgree;
	private RelativeLayout layoutContent;
	private List<WeiBoImageObject> galleryItems;
	private WebView contentView;
	private CircleImageView avatarView;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sister_class_topic_details);
		context = this;

		// Order matters: extras must be read before initAdapters, which picks the first request by
		// whether weiboInfo is set, and views must exist before listeners are bound.
		readIntentExtras();
		initViews();
		bindListeners();
		initAdapters();

	}

	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// "object" wins over "id"; if neither key is present, sendId stays null.
			if (bundle.containsKey("object")) {
				weiboInfo = (WeiBoListObject) bundle.getSerializable("object");
				topicTitle = bundle.getString("title");
				sendId = weiboInfo.send_id;
			} else if (bundle.containsKey("id")) {
				sendId = bundle.getString("id");
				topicTitle = "";
			}
		}

	}

	private void initViews() {
		initToolbar();
		// Left blank until bindWeiboData sets the real title.
		titleView.setText("");

		leftButton.setImageResource(R.drawable.ic_back);
		leftButton.setVisibility(View.VISIBLE);

		galleryGrid = (FullGirdView) findViewById(R.id.gvList);
		commentListView = (FullListView) findViewById(R.id.lvList);
		avatarView = (CircleImageView) findViewById(R.id.imAvatar);
		avatarView.setCircle(true);
		contentView = (WebView) findViewById(R.id.tvContent);
		setupWebView(contentView);
		nameView = (TextView) findViewById(R.id.tvName);
		timeView = (TextView) findViewById(R.id.tvTime);
		messageView = (TextView) findViewById(R.id.tvMessage);
		agreeView = (TextView) findViewById(R.id.tvAgree);
		refreshView = (PullToRefreshScrollViewExtend) findViewById(R.id.pullToRefreshView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		layoutAgree = (LinearLayout) findViewById(R.id.layoutAgree);
		layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
	}

	private void bindListeners() {
		agreeView.setOnClickListener(this);
		messageView.setOnClickListener(this);

		refreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					// Pull-down is a no-op; only pull-up loads the next comment page.
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
						fetchCommentList();
					}

				});

		galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				PhotoPickParameterObject parameterObject = new PhotoPickParameterObject();
				ArrayList<String> images_url = new ArrayList<String>();
				// The large-image URLs are built in gallery order, so the clicked position points
				// at the same image in the viewer.
				for (int i = 0; i < weiboInfo.gallery.size(); i++) {
					images_url.add(weiboInfo.gallery.get(i).img_url_big);
				}
				parameterObject.setImage_list(images_url);
				parameterObject.setPosition(position);
				Intent intent = new Intent(context,
						SpecialImageShowActivity.class);
				intent.putExtra("extra_parameter", parameterObject);
				intent.putExtra("object", weiboInfo.buy_url);
				startActivity(intent);
			}
		});
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The clicked position indexes commentItems directly because that list backs the
				// adapter; the quote "//@name：content" prefills the reply, and request code 6401
				// makes onActivityResult reload comments.
				CommentObject item = commentItems.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("id", sendId);
				bundle.putString("type", "2");
				bundle.putString(
						"content",
						String.format("//@%s：%s", item.user_name, item.content));
				Intent intent = new Intent(context, SendCommentsActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 6401);
			}
		});
	}

	private void setupWebView(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Bundle bundle = new Bundle();
				bundle.putString("web_url", url);
				bundle.putString("title", "");
				Intent intent = new Intent();
				intent.setClass(context, WebActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent); // 转向WebView中显示
				return true;
			}
		});
	}

	private void bindWeiboData() {
		contentView.loadDataWithBaseURL(null, weiboInfo.weibo_content,
				"text/html", "utf-8", null);
		nameView.setText(weiboInfo.weibo_account_name);
		timeView.setText(weiboInfo.post_time);
		// A count of "0" is shown as blank text, and toggleLike relies on blank text meaning zero
		// likes.
		messageView
				.setText(weiboInfo.comments_count.equals("0") ? ""
						: weiboInfo.comments_count);
		agreeView
				.setText(weiboInfo.like_count.equals("0") ? ""
						: weiboInfo.like_count);
		// "1" means the user already liked the post; the selected state later picks which like
		// action toggleLike sends.
		agreeView.setSelected(weiboInfo.is_like.equals("1") ? true : false);

		new FinalBitmapUtils().finalBitmapShow(context, avatarView, weiboInfo.weibo_account_avatar);

		// galleryItems is the adapter's own backing list, so it is refilled in place rather than
		// replaced.
		galleryItems.clear();
		galleryItems.addAll(weiboInfo.gallery);
		galleryAdapter.notifyDataSetChanged();

		// topicTitle is "" when opened by id until weibo_info supplies the account name.
		titleView.setText(topicTitle + "专题详情");
	}

	private void initAdapters() {
		// Adapters exist before any request starts, because a response's bindWeiboData writes to
		// galleryItems and galleryAdapter.
		galleryItems = new ArrayList<WeiBoImageObject>();
		galleryAdapter = new TopicActionAdapter2(context, galleryItems);
		galleryGrid.setAdapter(galleryAdapter);

		commentAdapter = new CommentAdapter(context, commentItems);
		commentListView.setAdapter(commentAdapter);

		// With only an id the post must be fetched first, and its success starts the comment load;
		// with a full object only comments are needed.
		if (weiboInfo == null) {
			fetchWeiboInfo();
		} else {
			fetchCommentList();
		}

	}

	private void toggleLike() {

		RequestParams params = new RequestParams();

		// Not selected sends weibo_like_add; selected sends weibo_like_remove.
		if (!agreeView.isSelected()) {
			params.put("action", "weibo_like_add");
		} else {
			params.put("action", "weibo_like_remove");
		}
		params.put("send_id", sendId);
		XUtilsPost.doPost(params, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String response) {
				Log.i("tg", response);
				try {
					BaseReturnObject result = JSON.parseObject(
							response.toString(), BaseReturnObject.class);

					if (result != null && "0".equals(result.error_code)) {

						// The count is adjusted locally using the selection from before the flip
						// below: unselected "" becomes "1", unselected "4" becomes "5", selected
						// "5" becomes "4", selected "1" becomes "".
						if (!agreeView.isSelected()) {
							if (TextUtils.isEmpty(agreeView.getText()
									.toString())) {
								agreeView.setText(String.valueOf(1));
							} else {
								agreeView
										.setText(String.valueOf(Integer
												.parseInt(agreeView.getText()
														.toString()) + 1));
							}
						} else {
							if ("1".equals(agreeView.getText().toString())) {
								agreeView.setText("");
							} else {
								agreeView
										.setText(String.valueOf(Integer
												.parseInt(agreeView.getText()
														.toString()) - 1));
							}
						}
						agreeView.setSelected(!agreeView.isSelected());
						ToastUtils.show(context, result.error_message);
					} else {
						ToastUtils.show(context, result.error_message);
					}
				} catch (Exception e) {
				}

			}

			@Override
			public void getFaileCallBack(String message) {
				ToastUtils.show(context, message);
			}

		});

	}

	/**
	 * Used only when the activity was opened with an id, so weiboInfo is filled here before
	 * comments load.
	 */
	private void fetchWeiboInfo() {
		RequestParams params = new RequestParams();
		params.put("action", "weibo_info");
		params.put("send_id", sendId);
		XUtilsPost.doPost(params, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String response) {
				Log.i("tg", response);
				try {

					ResWeiBoInfoObject result = JSON.parseObject(
							response.toString(), ResWeiBoInfoObject.class);

					if (result != null && "0".equals(result.error_code)
							&& result.data != null) {
						if (result.data != null) {
							weiboInfo = result.data.info;
							// The account name stands in as the title prefix, since no title came
							// with the intent.
							topicTitle = weiboInfo.weibo_account_name;
							fetchCommentList();
						}
					} else {
						// Only the spinner is hidden; the content layouts stay hidden because they
						// are shown only with comment page 1.
						progressBar.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}

			}

			@Override
			public void getFaileCallBack(String message) {
				progressBar.setVisibility(View.GONE);
				ToastUtils.show(context, message);
			}

		});
	}

	private void fetchCommentList() {
		RequestParams params = new RequestParams();
		params.put("action", "comment_list");
		params.put("type", "2");
		params.put("type_value", sendId);
		params.put("page", String.valueOf(pageIndex));
		params.put("limit", String.valueOf(pageSize));

		XUtilsPost.doPost(params, new IOAuthCallBack() {

			@Override
			public void getIOAuthCallBack(String response) {
				Log.i("tg", response);
				// The pull indicator is released first, whatever the response holds.
				refreshView.onRefreshComplete();
				// Page 1 clears the old comments, reveals the content and binds the post before
				// new comments are added; a reload after posting a comment takes this path because
				// pageIndex was reset to 1.
				if (1 == pageIndex) {
					commentItems.clear();
					progressBar.setVisibility(View.GONE);
					layoutContent.setVisibility(View.VISIBLE);
					layoutAgree.setVisibility(View.VISIBLE);
					bindWeiboData();
				}
				ResCommentPageObject res = JSON.parseObject(
						response.toString(), ResCommentPageObject.class);
				if (res != null && "0".equals(res.error_code) && res.data != null) {
					// The comment label is replaced by the server's total count, again blank for
					// "0", only when the page brought comments.
					if (res.data.list.size() > 0) {
						commentItems.addAll(res.data.list);
						commentAdapter.notifyDataSetChanged();
						messageView
								.setText(res.data.count.equals("0") ? ""
										: res.data.count);
					}
					// pageIndex moves past the last page too, so a pull-up there asks for an
					// empty page and no comment is appended twice.
					if ((res.data.page_count != null && pageIndex <= Integer
							.parseInt(res.data.page_count))) {
						pageIndex++;
					}
				}
			}

			@Override
			public void getFaileCallBack(String message) {
				// A failed page releases the pull indicator and spinner but does not reveal the
				// content layouts.
				refreshView.onRefreshComplete();
				progressBar.setVisibility(View.GONE);
				ToastUtils.show(context, message);
			}

		});
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		// The comment label doubles as a button opening the composer, with type "2" matching the
		// type used for comment_list.
		case R.id.tvAgree:
			toggleLike();
			break;
		case R.id.tvMessage:
			intent = new Intent(context, SendCommentsActivity.class);
			intent.putExtra("id", sendId);
			intent.putExtra("type", "2");
			startActivityForResult(intent, 6401);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from the composer reloads; resetting to page 1 makes
		// fetchCommentList clear the list and rebind the post.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 6401:
				pageIndex = 1;
				fetchCommentList();
				break;
			}
		}
	}
}
