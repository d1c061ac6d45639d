/*
 * Supplies square images for a horizontal Gallery inside a weibo row, one per WeiBoImageObject,
 * and loads each large image URL through FinalBitmapUtils. Cells are sized once at inflation and
 * reused through the holder kept in the view tag.
 */
package com.melberex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.melberex.app.R;
import com.melberex.model.WeiBoImageObject;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ScreenUtils;

import java.util.List;

public class WeiboImageAdapter extends BaseAdapter {
	private Context context;
	private List<WeiBoImageObject> images;

	@Override
	public Object getItem(int position) {
		// Returns the list element, the same as getImage.
		return getImage(position);
	}

	public WeiboImageAdapter(Context context, List<WeiBoImageObject> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	public WeiBoImageObject getImage(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 内部类存储视图控件
	class WeiboImageViewHolder {
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeiboImageViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_top_weibo_image, null);
			holder = new WeiboImageViewHolder();
			//绑定控件
			holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			// Side length is screen width minus the px30 dimension in pixels; for example 1080 −
			// 60 = 1020 px when px30 is 60 px. The context must be an Activity.
			int width = ScreenUtils.getScreenWidth((Activity) context) - (int) context.getResources().getDimension(R.dimen.px30);
			// Gallery.LayoutParams are used because the cell is a direct child of the Gallery, and
			// the same width serves as both sides.
			Gallery.LayoutParams param = new Gallery.LayoutParams(width, width);
			convertView.setLayoutParams(param);
			convertView.setTag(holder);
		} else {
			holder = (WeiboImageViewHolder) convertView.getTag();
		}
		//显示图片
		new FinalBitmapUtils().finalBitmapShow(context, holder.image, images.get(position).img_url_big);
		return convertView;
	}
}
