/*
 * Shows a grid of chosen photos in which an entry flagged isAddButton is drawn as an add cell
 * instead of an image. Each image cell decodes a small bitmap from the entry's source path through
 * ImageUtils during binding. Every cell is square, sized to a quarter of the screen width less 50
 * dp. getSourcePaths returns the paths of real images only, and the context must be an Activity
 * because of the cast in getView.
 */
package com.melberex.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melberex.app.R;
import com.melberex.model.PhotoImageObject;
import com.melberex.utils.DensityUtil;
import com.melberex.utils.ImageUtils;
import com.melberex.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoShowAdapter extends BaseAdapter {
	private Context context;


	private List<PhotoImageObject> images = new ArrayList<PhotoImageObject>();
	private int maxCount = 9;

	private LayoutInflater inflater;

	@Override
	public Object getItem(int i) {
		return getImage(i);
	}

	public PhotoShowAdapter(Context context, int maxCount) {
		this.maxCount = maxCount;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return images != null ? images.size() : 0;
	}

	public PhotoImageObject getImage(int i) {
		return images == null ? null : images.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * A null or empty list is ignored and the previous images stay. A non-empty list is kept by
	 * reference.
	 */
	public void setImages(List<PhotoImageObject> images) {
		if (images != null && images.size() > 0 ) {
			this.images = images;
		}
		notifyDataSetChanged();
	}

	/**
	 * For example, entries [photo a, photo b, add button] give the source paths of a and b, in
	 * list order.
	 */
	public ArrayList<String> getSourcePaths(){
		ArrayList<String> sourceImagePaths = new ArrayList<String>();
		for (PhotoImageObject info : images) {
			if (!info.isAddButton) {
				sourceImagePaths.add(info.getSource_image());
			}
		}
		return sourceImagePaths;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the add cell and type 1 a photo cell, which matches the two types from
		// getViewTypeCount.
		return getImage(position).isAddButton() ? 0 : 1;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		int type = getItemViewType(position);
		Log.i("tg", "type = " + type);
		if (type == 0) {
			// The add cell is always inflated fresh and its tag cleared, so if that view is later
			// handed back for a photo row, the null holder leads to a fresh photo layout.
			view = inflater.inflate(R.layout.item_photo_show_add, null);
			view.setTag(null);
		} else if (type == 1){
			ImageViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.item_photo_show, viewGroup, false);
				holder = new ImageViewHolder(view);
			} else {
				holder = (ImageViewHolder) view.getTag();
				if ( holder == null ) {
					view = inflater.inflate(R.layout.item_photo_show, viewGroup, false);
					holder = new ImageViewHolder(view);
				}
				
			}
			if (holder != null) {
				holder.bind(getImage(position));
			}
		}
		
		
		// For example, a 1080 px screen at density 3 gives (1080 - 150) / 4 = 232 px per side.
		// This is applied to every cell on every bind.
		int cellSize = (ScreenUtils.getScreenWidth((Activity)context) - DensityUtil.dip2px(context, 50))/4;
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(cellSize,cellSize);
		view.setLayoutParams(layoutParams);
		return view;
	}

	class ImageViewHolder {
		public ImageView image;

		ImageViewHolder(View rootView) {
			image = (ImageView) rootView.findViewById(R.id.ivImage);
			rootView.setTag(this);
		}

		void bind(PhotoImageObject photoImageInfo) {
			if (photoImageInfo != null) {
				// Decodes at a requested size of 120 by 120, independent of the cell size set in
				// getView.
				image.setImageBitmap(ImageUtils.getSmallBitmap(photoImageInfo.getSource_image(), 120, 120));
			}
		}

	}
}
