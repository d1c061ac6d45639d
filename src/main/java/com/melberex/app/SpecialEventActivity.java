/*
 * Shows one special topic whose id and image path come from the launching intent. It posts a
 * request for the topic, widens every image in the returned HTML with Jsoup and loads it into the
 * WebView, fills in the comment and like counts, and then fetches the comment list. A link tapped
 * inside the page opens in WebActivity. Likes are toggled through the server and the shown count
 * is adjusted on the screen. Commenting goes through SendCommentsActivity, and an OK result
 * reloads the comments. specialId, specialInfo and the reused intent are shared by these paths.
 */
package com.melberex.app;

import lib.http.client.core.RequestParams;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.analytics.tracker.AnalyticsEvents;
import com.alibaba.fastjson.JSON;
import com.melberex.adapter.CommentAdapter;
import com.melberex.model.CommentObject;
import com.melberex.model.SpecailObject;
import com.melberex.model.res.BaseReturnObject;
import com.melberex.model.res.ResCommentPageObject;
import com.melberex.model.res.ResSpecailInfoObject;
import com.melberex.utils.ImageLoader;
import com.melberex.utils.PicLoad;
import com.melberex.utils.PopuWindowUtils;
import com.melberex.utils.ShareUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.FullListView;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SpecialEventActivity extends BaseActivity implements OnClickListener {
	/**
	 * Request code for both ways of opening SendCommentsActivity; onActivityResult matches it to
	 * know when to reload comments.
	 */
	private static final int SEND_COMMENT_REQUEST = 6401;
	/**
	 * Format template whose two %s take the topic title and then its url.
	 */
	private static final String SHARE_CONTENT_MODEL = "【专题分享】%s,查看详情请点击%s\n分享自@示例优惠站 手机应用，最及时的折扣信息发布平台，下载地址 http://www.sample-app.example/apps/";

	private Context context;
	private RelativeLayout layoutTop;
	private ProgressBar progressBar;
	private ScrollView layoutContent;
	private LinearLayout layoutAgree;

	private FullListView commentList;
	private TextView messageView, agreeView;
	private WebView webView;

	private CommentAdapter commentAdapter;
	private ArrayList<CommentObject> comments = new ArrayList<CommentObject>();
	private String specialId;
	private String imagePath = null;
	/**
	 * One Intent reused for every launch of the comment screen, so extras from an earlier launch
	 * stay on it; each launch writes id, type and content again.
	 */
	private Intent intent;
	/**
	 * Stays null until a topic info reply succeeds; sharing reads its title and url.
	 */
	private SpecailObject specialInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_event);
		context = this;
		// readIntent must come first because initData sends requests built from specialId.
		readIntent();
		initViews();
		initListeners();
		initData();
	}

	private void initViews() {
		initToolbar();
		leftButton.setImageResource(R.drawable.ic_back);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.ic_share);
		titleView.setText(R.string.topic_action);

		webView = (WebView) findViewById(R.id.wvSpecial);
		messageView = (TextView) findViewById(R.id.tvMessage);
		agreeView = (TextView) findViewById(R.id.tvAgree);
		commentList = (FullListView) findViewById(R.id.lvComment);
		commentList.setFocusable(false);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		layoutAgree = (LinearLayout) findViewById(R.id.layoutAgree);
		layoutContent = (ScrollView) findViewById(R.id.layoutContent);
		layoutTop = (RelativeLayout) findViewById(R.id.layoutTop);

		initWebView();
	}

	private void initData() {
		PicLoad.loadImage(imagePath, new ImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap bitmap, String url) {
			}
		});

		loadSpecialInfo();
		// The adapter wraps the same list that loadComments clears and refills, so
		// notifyDataSetChanged is enough to refresh it.
		commentAdapter = new CommentAdapter(context, comments);
		commentList.setAdapter(commentAdapter);
		intent = new Intent();
	}

	private void initWebView() {
		WebSettings settings = webView.getSettings();
		settings.setSavePassword(false);// 连密码都不让存
		settings.setSaveFormData(false);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		// Each load asks the network rather than the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Bundle bundle = new Bundle();
				bundle.putString("web_url", url);
				bundle.putString("title", "");
				Intent intent = new Intent();
				intent.setClass(context, WebActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// Returning true stops the WebView from opening the URL itself, so it keeps
				// showing the topic HTML while WebActivity opens the link with an empty title.
				return true;
			}
		});
	}

	private void readIntent() {
		Bundle bundle = getIntent().getExtras();
		// With no extras or no "id" key, specialId and imagePath stay null.
		if (bundle != null && bundle.containsKey("id")) {
			specialId = bundle.getString("id");
			Log.i("tg", specialId);
			imagePath = bundle.getString("object");
		}
	}

	// 获得专题信息
	private void loadSpecialInfo() {
		RequestParams params = new RequestParams();
		params.put("action", "special_info");
		params.put("special_id", specialId);
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String resultData) {
				// The progress bar is hidden on both success and failure.
				progressBar.setVisibility(View.GONE);
				try {
					ResSpecailInfoObject resObject = JSON.parseObject(resultData.toString(), ResSpecailInfoObject.class);
					// Success needs error_code "0" and a non-null data.info; only then does the
					// share button appear, so specialInfo is set whenever sharing is possible.
					if (resObject != null && "0".equals(resObject.error_code) && resObject.data != null && resObject.data.info != null) {
						rightButton.setVisibility(View.VISIBLE);
						specialInfo = resObject.data.info;

						// Each img tag gets style "width:100%" so images scale to the WebView
						// width; attr replaces any style the tag already had.
						Document doc = Jsoup.parse(resObject.data.info.content);
						Elements elements = doc.select("img"); // 根据标签属性查询元素

						if (elements.size() != 0) {
							for (Element element : elements) {
								/**
								 * 在此处修改网页中图片的大小
								 */
								element.attr("style", "width:100%");
							}
						}

						String html = doc.toString();
						// Loaded as a UTF-8 string with no base URL.
						webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
						// A count of "0" is shown as empty text, so empty text means zero;
						// toggleLike relies on this.
						messageView.setText("0".equals(resObject.data.info.comments_count) ? "" : resObject.data.info.comments_count);
						agreeView.setText("0".equals(resObject.data.info.like_count) ? "" : resObject.data.info.like_count);
						// Any is_like value other than "0" marks the view selected, and toggleLike
						// reads that state to choose between add and remove.
						agreeView.setSelected("0".equals(resObject.data.info.is_like) ? false : true);

						layoutContent.setVisibility(View.VISIBLE);
						layoutAgree.setVisibility(View.VISIBLE);
						// Comments are fetched only after the topic info has loaded successfully.
						loadComments();
					} else {
						ToastUtils.show(context, resObject.error_message);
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

	private void initListeners() {
		rightButton.setOnClickListener(this);
		agreeView.setOnClickListener(this);
		messageView.setOnClickListener(this);
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter shows.
				CommentObject comment = comments.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("id", specialId);
				bundle.putString("type", "1");
				// Prefills a quote of the tapped comment: user "amy" with content "nice" gives
				// "//@amy：nice" (full-width colon).
				bundle.putString("content", String.format("//@%s：%s", comment.user_name, comment.content));
				intent.putExtras(bundle);
				intent.setClass(context, SendCommentsActivity.class);
				startActivityForResult(intent, SEND_COMMENT_REQUEST);
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRight:
			com.statistics.tracker.EventStatistics.onEvent(context, "share", "专题");
			AnalyticsEvents.onEvent(context, "share", "专题");
			// specialInfo is non-null here because the share button only becomes visible after a
			// successful info load.
			ShareUtils.showSharePopuWindow(context, layoutTop, specialInfo.title, String.format(SHARE_CONTENT_MODEL, specialInfo.title, specialInfo.url), specialInfo.url, imagePath, 1);
			break;
		case R.id.tvAgree:
			toggleLike();
			break;
		case R.id.tvMessage:
			intent.setClass(context, SendCommentsActivity.class);
			intent.putExtra("id", specialId);
			intent.putExtra("type", "1");
			intent.putExtra("content", "");
			startActivityForResult(intent, SEND_COMMENT_REQUEST);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads; a cancelled comment screen leaves the list unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SEND_COMMENT_REQUEST:
				loadComments();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
	}

	private void loadComments() {
		RequestParams params = new RequestParams();
		params.put("action", "comment_list");
		params.put("type", "1");
		params.put("type_value", specialId);
		// Always page 1 with a limit of 50, so each reload replaces the list with at most the
		// first 50 comments.
		params.put("page", String.valueOf(1));
		params.put("limit", String.valueOf(50));
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String resultData) {
				Log.i("tg", resultData);
				// The list is cleared before parsing, and the adapter told, so a bad or empty reply
				// shows an empty list.
				comments.clear();
				commentAdapter.notifyDataSetChanged();
				try {
					ResCommentPageObject resObject = JSON.parseObject(resultData.toString(), ResCommentPageObject.class);
					if (resObject != null && "0".equals(resObject.error_code) && resObject.data != null) {
						// The comment count is updated only when the list is non-empty; otherwise
						// the count from the topic info stays.
						if (resObject.data.list.size() > 0) {
							comments.addAll(resObject.data.list);
							commentAdapter.notifyDataSetChanged();
							messageView.setText("0".equals(resObject.data.count) ? "" : resObject.data.count);
						}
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

	// 点击喜欢
	private void toggleLike() {
		RequestParams params = new RequestParams();
		// The current selected state picks the action: not selected sends an add, selected sends a
		// remove.
		if (!agreeView.isSelected()) {
			params.put("action", "special_like_add");
		} else {
			params.put("action", "special_like_remove");
		}
		params.put("special_id", specialId);
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String resultData) {
				Log.i("tg", resultData);
				try {
					BaseReturnObject resObject = JSON.parseObject(resultData.toString(), BaseReturnObject.class);
					if (resObject != null && "0".equals(resObject.error_code)) {
						// On success the shown count is changed locally rather than reloaded: when
						// adding, empty becomes "1", and "5" becomes "6". When removing, "1"
						// becomes empty and "5" becomes "4".
						if (!agreeView.isSelected()) {
							if (TextUtils.isEmpty(agreeView.getText().toString())) {
								agreeView.setText(String.valueOf(1));
							} else {
								agreeView.setText(String.valueOf(Integer.parseInt(agreeView.getText().toString()) + 1));
							}
						} else {
							if ("1".equals(agreeView.getText().toString())) {
								agreeView.setText("");
							} else {
								agreeView.setText(String.valueOf(Integer.parseInt(agreeView.getText().toString()) - 1));
							}
						}
						// The selection is flipped only after the count, because the branches
						// above read the old state.
						agreeView.setSelected(agreeView.isSelected() ? false : true);
						// The server message is shown as a toast on success as well as on an error
						// code.
						ToastUtils.show(context, resObject.error_message);
					} else {
						ToastUtils.show(context, resObject.error_message);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes the open share popup instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && PopuWindowUtils.getPopupWindowState()) {
			PopuWindowUtils.dismiss();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
