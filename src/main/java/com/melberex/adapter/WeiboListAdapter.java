/*
 * Renders weibo posts as list rows with an avatar, name, time, HTML content in a WebView, comment
 * and like counters, and an optional image Gallery. Tapping a gallery image opens
 * SpecialImageShowActivity with all large image URLs and the tapped index, and tapping the comment
 * count opens SendCommentsActivity. Links in the content open in WebActivity instead of inside the
 * row's WebView. Tapping the like count posts a like or unlike request through XUtilsPost, and on
 * success it updates the post object in place and the counter view.
 */
package com.melberex.adapter;

import lib.http.client.core.RequestParams;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.app.R;
import com.melberex.app.SendCommentsActivity;
import com.melberex.app.SpecialImageShowActivity;
import com.melberex.app.WebActivity;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.model.WeiBoListObject;
import com.melberex.model.res.BaseReturnObject;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class WeiboListAdapter extends BaseAdapter {
	private Context context;
	private List<WeiBoListObject> weiboList;

	@Override
	public Object getItem(int position) {
		return getWeibo(position);
	}

	public WeiboListAdapter(Context context, List<WeiBoListObject> weiboList) {
		this.context = context;
		this.weiboList = weiboList;
	}

	@Override
	public int getCount() {
		return weiboList.size();
	}

	public WeiBoListObject getWeibo(int position) {
		return weiboList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 内部类用于标记视图控件
	private class WeiboListViewHolder {
		CircleImageView avatar;
		TextView name;
		TextView time;
		TextView message;
		TextView agree;
		Gallery gallery;
		WebView content;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final WeiBoListObject weibo = getWeibo(position);
		WeiboListViewHolder holder = null;
		if (convertView == null) {
			holder = new WeiboListViewHolder();
			convertView = View.inflate(this.context, R.layout.item_topic_sister_class, null);
			holder.gallery = (Gallery) convertView.findViewById(R.id.viewPager);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.imAvatar);
			holder.avatar.setCircle(true);
			holder.content = (WebView) convertView.findViewById(R.id.tvContent);
			// Done once per inflated row, so the link handler stays on the WebView through
			// recycling.
			initWebView(holder.content); // 初始化webview
			holder.name = (TextView) convertView.findViewById(R.id.tvName);
			holder.time = (TextView) convertView.findViewById(R.id.tvTime);
			holder.message = (TextView) convertView.findViewById(R.id.tvMessage);
			holder.agree = (TextView) convertView.findViewById(R.id.tvAgree);
			convertView.setTag(holder);
		} else {
			holder = (WeiboListViewHolder) convertView.getTag();
		}
		new FinalBitmapUtils().finalBitmapShow(this.context, holder.avatar, weibo.weibo_account_avatar);
		// Reloaded on every bind so that a recycled row's WebView shows this post's HTML.
		holder.content.loadDataWithBaseURL(null, weibo.weibo_content, "text/html", "utf-8", null);
		holder.name.setText(weibo.weibo_account_name);
		holder.time.setText(weibo.post_time);
		// 数量为 0 不显示
		holder.message.setText(weibo.comments_count.equals("0") ? "" : weibo.comments_count);
		// comments_count, like_count and is_like are read without null checks, so each must be
		// set.
		holder.agree.setText(weibo.like_count.equals("0") ? "" : weibo.like_count);
		holder.agree.setSelected(weibo.is_like.equals("1"));
		// 如果图片不为空
		if (weibo.gallery != null && weibo.gallery.size() > 0) {
			// Visibility is set in both branches because a recycled row may come from a post with
			// or without pictures.
			holder.gallery.setVisibility(View.VISIBLE);
			// A fresh adapter is built per bind, using the post's own gallery list.
			WeiboImageAdapter adapter = new WeiboImageAdapter(this.context, weibo.gallery);
			holder.gallery.setAdapter(adapter);
			holder.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PhotoPickParameterObject parameter = new PhotoPickParameterObject();
					ArrayList<String> images = new ArrayList<>();
					// Collects every large URL so the viewer can page through all the images,
					// starting at the tapped one.
					for (int i = 0; i < weibo.gallery.size(); i++) {
						images.add(weibo.gallery.get(i).img_url_big);
					}
					parameter.setImage_list(images);
					parameter.setPosition(position);
					//打开图片展示页面
					Intent intent = new Intent(WeiboListAdapter.this.context, SpecialImageShowActivity.class);
					intent.putExtra("extra_parameter", parameter);
					// The post's buy_url is passed along under the "object" key.
					intent.putExtra("object", weibo.buy_url);
					WeiboListAdapter.this.context.startActivity(intent);
				}
			});
		} else {
			holder.gallery.setVisibility(View.GONE);
		}
		// Final copy so the click listener can update this row's like TextView.
		final WeiboListViewHolder cHolder = holder;
		//给赞添加事件
		holder.agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点赞事件 
				toggleLike(weibo, cHolder.agree);
			}
		});
		//导向发表评论界面
		holder.message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comment screen gets the post's send_id and "type" set to "2".
				Intent intent = new Intent(WeiboListAdapter.this.context, SendCommentsActivity.class);
				intent.putExtra("id", weibo.send_id);
				intent.putExtra("type", "2");
				WeiboListAdapter.this.context.startActivity(intent);
			}
		});
		return convertView;
	}

	private void initWebView(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Bundle bundle = new Bundle();
				bundle.putString("web_url", url);
				bundle.putString("title", "");
				Intent intent = new Intent();
				intent.setClass(WeiboListAdapter.this.context, WebActivity.class);
				intent.putExtras(bundle);
				WeiboListAdapter.this.context.startActivity(intent);
				return true;
			}
		});
	}

	// 点赞
	private void toggleLike(final WeiBoListObject weibo, final TextView agreeView) {
		RequestParams params = new RequestParams();
		// 如果没有赞 点赞
		if ("0".equals(weibo.is_like)) {
			params.put("action", "weibo_like_add");
		} else {
			params.put("action", "weibo_like_remove");
		}
		params.put("send_id", weibo.send_id);
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String json) {
				Log.i("tg", json);
				// Any exception from parsing or from the count arithmetic is caught silently, so a
				// malformed reply changes nothing and shows nothing.
				try {
					BaseReturnObject response = JSON.parseObject(json.toString(), BaseReturnObject.class);
					if (response != null && "0".equals(response.error_code)) {
						if ("0".equals(weibo.is_like)) {
							weibo.is_like = "1";
							// like_count must parse as an integer, or the catch below swallows the
							// failure and the counter stays as it was. For example, "3" becomes
							// "4" on like and "2" on unlike.
							weibo.like_count = String.valueOf(Integer.parseInt(weibo.like_count) + 1);
						} else {
							weibo.is_like = "0";
							weibo.like_count = String.valueOf(Integer.parseInt(weibo.like_count) - 1);
						}
						// Zero shows as empty text, the same rule used when binding.
						if ("0".equals(weibo.like_count)) {
							agreeView.setText("");
						} else {
							agreeView.setText(weibo.like_count);
						}
						//设置按钮选中状态
						if ("0".equals(weibo.is_like)) {
							agreeView.setSelected(false);
						} else {
							agreeView.setSelected(true);
						}
						// The server's message is shown on success too.
						ToastUtils.show(WeiboListAdapter.this.context, response.error_message);
					} else {
						// When the parse yields null, response.error_message throws here and the
						// catch block hides it.
						ToastUtils.show(WeiboListAdapter.this.context, response.error_message);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void getFaileCallBack(String ex) {
				// Failure only shows the message, and the post and the view stay as they were.
				ToastUtils.show(WeiboListAdapter.this.context, ex);
			}
		});
	}
}
