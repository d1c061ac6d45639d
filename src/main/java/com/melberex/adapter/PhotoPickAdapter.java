/*
 * Backs a photo-picking grid with an optional camera cell at position 0, followed by one cell per
 * image. Each image cell loads with Picasso from its local path and is marked by whether it is in
 * selectedImages. Positions shift by one when showCamera is on, and getImage, getCount and
 * getItemViewType all follow that offset. Taps on the check mark go only to OnPhotoSelectListener,
 * so the selection changes only through toggleSelection or setSelectedPaths. Cell size comes from
 * setImageSize, and thumbnails load only once that size is above zero.
 */
package com.melberex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melberex.app.R;
import com.melberex.model.PhotoPickImageObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 异步载入本地图片到列表
 *
 */
public class PhotoPickAdapter extends BaseAdapter {

	private Context context;

	private boolean showCamera = true;

	/**
	 * 是否隐藏勾选框
	 */
	private boolean hideCheckmark = false;

	private List<PhotoPickImageObject> images = new ArrayList<PhotoPickImageObject>();

	/**
	 * 选中的图片
	 */
	private List<PhotoPickImageObject> selectedImages = new ArrayList<PhotoPickImageObject>();

	private LayoutInflater inflater;

	/**
	 * Applied to any cell whose height differs from imageSize. It starts as MATCH_PARENT both ways
	 * until setImageSize replaces it.
	 */
	private AbsListView.LayoutParams layoutParams;

	@Override
	public Object getItem(int i) {
		return getImage(i);
	}

	public PhotoPickAdapter(Context context, boolean showCamera, boolean hideCheckmark) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showCamera = showCamera;
		this.hideCheckmark = hideCheckmark;
		this.layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 照片选择
	 */
	public interface OnPhotoSelectListener {
		void onPhotoSelected(final PhotoPickImageObject image);
	}

	/**
	 * Only one listener is held; setting a new one replaces the old.
	 */
	private OnPhotoSelectListener listener;

	public void setOnPhotoSelectListener(OnPhotoSelectListener onPhotoSelectListener) {
		listener = onPhotoSelectListener;
	}

	/**
	 * Changing this shifts every position by one, hence the redraw.
	 */
	public void setShowCamera(boolean showCamera) {
		if (this.showCamera != showCamera) {
			this.showCamera = showCamera;
			notifyDataSetChanged();
		}
	}

	public boolean isShowCamera() {
		return showCamera;
	}

	/**
	 * Membership uses contains and remove, so it relies on PhotoPickImageObject equality; calling
	 * this twice with the same image selects it and then deselects it.
	 */
	public void toggleSelection(PhotoPickImageObject photoInfo) {
		if (selectedImages.contains(photoInfo)) {
			selectedImages.remove(photoInfo);
		} else {
			selectedImages.add(photoInfo);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the selection with the loaded images whose paths match, ignoring case, and drops
	 * paths not found in the current list. Call it after setImages, because setImages clears the
	 * selection.
	 */
	public void setSelectedPaths(ArrayList<String> sourceImagePaths) {
		selectedImages.clear();
		PhotoPickImageObject photoInfo;
		for (String path : sourceImagePaths) {
			photoInfo = findByPath(path);
			if (photoInfo != null) {
				selectedImages.add(photoInfo);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Linear search that returns the first match, or null when nothing matches or no images are
	 * loaded.
	 */
	private PhotoPickImageObject findByPath(String path) {
		if (images != null && images.size() > 0) {
			for (PhotoPickImageObject photoInfo : images) {
				if (photoInfo.path.equalsIgnoreCase(path)) {
					return photoInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Clears the selection first. A non-empty list is kept by reference; null or empty clears the
	 * current list in place.
	 */
	public void setImages(List<PhotoPickImageObject> imageInfos) {
		selectedImages.clear();
		if (imageInfos != null && imageInfos.size() > 0) {
			images = imageInfos;
		} else {
			images.clear();
		}
		notifyDataSetChanged();
	}

	private int imageSize;

	/**
	 * Ignores repeat values; a new size builds the square layout params that getView applies to
	 * the cells.
	 */
	public void setImageSize(int imageSize) {
		if (this.imageSize != imageSize) {
			this.imageSize = imageSize;
			layoutParams = new AbsListView.LayoutParams(this.imageSize, this.imageSize);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the camera cell and type 1 an image; without the camera, every cell is type 1.
		return showCamera && position == 0 ? 0 : 1;
	}

	@Override
	public int getCount() {
		return showCamera ? images.size() + 1 : images.size();
	}

	public PhotoPickImageObject getImage(int i) {
		if (showCamera) {
			return i == 0 ? null : images.get(i - 1);
		} else {
			return images.get(i);
		}
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		int type = getItemViewType(position);
		// The camera cell is inflated fresh on every call and its tag cleared, so the null-holder
		// check below never reuses it as an image cell.
		if (type == 0) {
			view = inflater.inflate(R.layout.item_photo_pick_camera, viewGroup, false);
			view.setTag(null);
		} else if (type == 1) {
			PickViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.item_photo_pick, viewGroup, false);
				holder = new PickViewHolder(view);
			} else {
				holder = (PickViewHolder) view.getTag();
				if (holder == null) {
					view = inflater.inflate(R.layout.item_photo_pick, viewGroup, false);
					holder = new PickViewHolder(view);
				}
			}
			if (holder != null) {
				// A new listener is set on each bind so it captures this call's position, not the
				// position the recycled view was first built for.
				holder.checkmark.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoPickImageObject photoImageInfo = getImage(position);
						// 选中
						if (listener != null) {
							listener.onPhotoSelected(photoImageInfo);
						}
					}
				});
				holder.bind(getImage(position));
			}
		}
		// Params are replaced only when the height is off, so cells already at imageSize keep
		// theirs.
		if (((AbsListView.LayoutParams) view.getLayoutParams()).height != imageSize) {
			view.setLayoutParams(layoutParams);
		}
		return view;
	}

	class PickViewHolder {
		ImageView image;
		ImageView checkmark;

		PickViewHolder(View rootView) {
			image = (ImageView) rootView.findViewById(R.id.image);
			checkmark = (ImageView) rootView.findViewById(R.id.checkmark);
			rootView.setTag(this);
		}

		void bind(PhotoPickImageObject photoImageInfo) {
			if (photoImageInfo != null) {
				// With hideCheckmark set, the mark is GONE, which also removes its tap target.
				if (!hideCheckmark) {
					checkmark.setVisibility(View.VISIBLE);
					if (selectedImages.contains(photoImageInfo)) {
						checkmark.setSelected(true);
					} else {
						checkmark.setSelected(false);
					}
				} else {
					checkmark.setVisibility(View.GONE);
				}
				File imageFile = new File(photoImageInfo.path);
				// Until setImageSize gives a positive size nothing is loaded, and the cell keeps
				// whatever image it last showed.
				if (imageSize > 0) {
					com.squareup.picasso.Picasso.with(context).load(imageFile).placeholder(R.drawable.ic_photo_loading).error(R.drawable.ic_photo_loading)
							.resize(imageSize, imageSize).centerCrop().into(image);
				}
			}
		}

	}
}
