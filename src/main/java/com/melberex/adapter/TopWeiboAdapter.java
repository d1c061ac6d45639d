/*
 * Shows a list of top accounts, each row holding an avatar and a name, and loads the avatars with
 * Universal Image Loader. getItem and getWeibo both return the list element. The list field is
 * public, so outside code can replace or edit it and must then call notifyDataSetChanged for the
 * list to follow.
 */
package com.melberex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.melberex.app.R;
import com.melberex.model.TopWeiboObject;
import com.melberex.widget.RoundedImageView;

import java.util.List;

public class TopWeiboAdapter extends BaseAdapter {
	public List<TopWeiboObject> topWeibos;
	private Context context;
	private DisplayImageOptions imageOptions;

	@Override
	public Object getItem(int position) {
		return getWeibo(position);
	}

	public TopWeiboAdapter(Context context, List<TopWeiboObject> topWeibos) {
		this.context = context;
		this.topWeibos = topWeibos;
		// Avatars are cached both in memory and on disk. The same placeholder drawable shows while
		// loading, for an empty URI and on failure.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_photo_loading).showImageForEmptyUri(R.drawable.ic_photo_loading).showImageOnFail(R.drawable.ic_photo_loading)
				.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
	}

	@Override
	public int getCount() {
		return topWeibos.size();
	}

	public TopWeiboObject getWeibo(int position) {
		return topWeibos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 用于标记视图中的控件
	private class TopWeiboViewHolder {
		RoundedImageView avatar;
		TextView nameText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fetched before the view is checked. The item must be non-null, because name and avatar
		// are read without a check.
		final TopWeiboObject weibo = getWeibo(position);
		TopWeiboViewHolder holder = null;
		if (convertView == null) {
			holder = new TopWeiboViewHolder();
			convertView = View.inflate(context, R.layout.item_top_weibo, null);
			holder.avatar = (RoundedImageView) convertView.findViewById(R.id.ivImage);
			holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		} else {
			holder = (TopWeiboViewHolder) convertView.getTag();
		}
		holder.nameText.setText(weibo.name);
		// Runs on every bind, so a recycled row's avatar is replaced by this account's one.
		ImageLoader.getInstance().displayImage(weibo.avatar, holder.avatar, imageOptions);
		return convertView;
	}
}
