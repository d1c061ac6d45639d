/*
 * Fills the picture grid under a comment with one square image per ImageObject, loading img_url
 * through Universal Image Loader. Each cell's side is worked out once, when its view is first
 * inflated, so that three squares fit across the screen. The context is cast to Activity to read
 * the screen width, so this adapter needs an Activity context.
 */
package com.melberex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.melberex.app.R;
import com.melberex.model.ImageObject;
import com.melberex.utils.ScreenUtils;

import java.util.ArrayList;

public class CommentGalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ImageObject> images;
	private DisplayImageOptions imageOptions;

	public CommentGalleryAdapter(Context context, ArrayList<ImageObject> images) {
		this.context = context;
		this.images = images;
		// Images are cached on disk only, and resetViewBeforeLoading blanks a recycled cell before
		// its new picture arrives.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_photo_loading).showImageForEmptyUri(R.drawable.ic_photo_loading).showImageOnFail(R.drawable.ic_photo_loading)
				.resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ImageObject.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 内部类用于标记视图中的控件
	private class CommentGalleryViewHolder {
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentGalleryViewHolder holder;
		if (convertView == null) {
			holder = new CommentGalleryViewHolder();
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_comment_gallery, null);
			holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			// Three columns with four px15 gaps, two at the edges and two between. With a 1080 px
			// screen and px15 at 15 px this gives (1080 − 60) / 3 = 340 px per side. The size is
			// set only on new views, and recycled cells keep it.
			int width = (int) ((ScreenUtils.getScreenWidth((Activity) context) - context.getResources().getDimension(R.dimen.px15) * 4) / 3);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, width);
			holder.image.setLayoutParams(param);
			convertView.setTag(holder);
		} else {
			holder = (CommentGalleryViewHolder) convertView.getTag();
		}
		// A null entry skips loading, so the cell keeps whatever it last showed.
		ImageObject image = images.get(position);
		if (image != null) {
			ImageLoader.getInstance().displayImage(image.img_url, holder.image, imageOptions);
		}
		return convertView;
	}
}
