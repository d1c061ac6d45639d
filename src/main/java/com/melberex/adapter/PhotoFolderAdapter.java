/*
 * Lists photo folders for a picker, with an extra first row standing for all images, so positions
 * are offset by one from the folder list. Row 0 shows the summed image count of all folders and
 * the first folder's cover, and other rows bind their folder through FolderViewHolder.
 * selectedPosition marks one row with a visible indicator. Covers load from local files with
 * Picasso, cropped to a square of the px100 dimension.
 */
package com.melberex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.app.R;
import com.melberex.model.PhotoFolderObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册文件夹适配器
 *
 */
public class PhotoFolderAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Starts empty, so getCount is 1 and only the all-images row shows until setFolders is called.
	 */
	private List<PhotoFolderObject> photoFolders = new ArrayList<PhotoFolderObject>();

	private LayoutInflater inflater;
	int imageSize;

	@Override
	public Object getItem(int position) {
		return getFolder(position);
	}

	public PhotoFolderAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Pixel size used for both sides of each cover thumbnail.
		imageSize = this.context.getResources().getDimensionPixelOffset(R.dimen.px100);
	}

	/**
	 * A non-empty list replaces the field by reference. Null or empty clears the current list in
	 * place, which also empties a list passed in by an earlier call.
	 */
	public void setFolders(List<PhotoFolderObject> folders) {
		if (folders != null && folders.size() > 0) {
			photoFolders = folders;
		} else {
			photoFolders.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra row for the all-images entry at position 0; for example, 3 folders give 4
		// rows.
		return photoFolders.size() + 1;
	}

	/**
	 * Returns null for position 0; position i maps to folder i - 1, so position 1 gives the first
	 * folder.
	 */
	public PhotoFolderObject getFolder(int i) {
		if (i == 0) {
			return null;
		}
		return photoFolders.get(i - 1);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		FolderViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_photo_folder, viewGroup, false);
			holder = new FolderViewHolder(view);
		} else {
			holder = (FolderViewHolder) view.getTag();
		}
		// holder is null only if a recycled view carries no FolderViewHolder tag; such a row is
		// returned unbound.
		if (holder != null) {
			if (position == 0) {
				holder.name.setText(context.getResources().getString(R.string.photo_pick_all));
				holder.count.setText(getTotalImageCount() + "张");
				// With no folders, the all-images row keeps whatever cover its recycled view had.
				if (photoFolders.size() > 0) {
					PhotoFolderObject cover = photoFolders.get(0);
					com.squareup.picasso.Picasso.with(context).load(new File(cover.cover.path)).error(R.drawable.ic_photo_loading)
							.resize(imageSize, imageSize).centerCrop().into(holder.cover);
				}
			} else {
				holder.bind(getFolder(position));
			}
			if (selectedPosition == position) {
				holder.indicator.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the indicator's space, so the row layout is the
				// same whether or not the row is selected.
				holder.indicator.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	private int getTotalImageCount() {
		int totalCount = 0;
		if (photoFolders != null && photoFolders.size() > 0) {
			for (PhotoFolderObject folder : photoFolders) {
				// Adds up the imageInfos size of each folder; for example, folders of 12 and 5
				// images give 17.
				totalCount += folder.imageInfos.size();
			}
		}
		return totalCount;
	}

	class FolderViewHolder {
		ImageView cover;
		TextView name;
		TextView count;
		ImageView indicator;

		FolderViewHolder(View rootView) {
			this.cover = (ImageView) rootView.findViewById(R.id.cover);
			this.name = (TextView) rootView.findViewById(R.id.name);
			this.count = (TextView) rootView.findViewById(R.id.size);
			this.indicator = (ImageView) rootView.findViewById(R.id.indicator);
			// The holder stores itself as the tag, which getView reads back for recycled rows.
			rootView.setTag(this);
		}

		void bind(PhotoFolderObject folder) {
			this.name.setText(folder.name);
			this.count.setText(folder.imageInfos.size() + "张");
			com.squareup.picasso.Picasso.with(context).load(new File(folder.cover.path)).placeholder(R.drawable.ic_photo_loading)
					.resize(imageSize, imageSize).centerCrop().into(this.cover);
		}

	}

	/**
	 * Redraws only when the position actually changes.
	 */
	public void setSelectedPosition(int position) {
		if (this.selectedPosition != position) {
			this.selectedPosition = position;
			notifyDataSetChanged();
		}
	}

	/**
	 * Defaults to 0, the all-images row.
	 */
	int selectedPosition = 0;// 目前选中的目录
}
