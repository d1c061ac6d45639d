/*
 * Fills a grid with one square image cell per WeiBoImageObject, loading each img_url through
 * FinalBitmapUtils. Cells reuse a ViewHolder kept in the view's tag. The cell size is computed
 * only when a cell is first inflated, and the context must be an Activity for the screen-width
 * cast.
 */
package com.melberex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melberex.app.R;
import com.melberex.model.WeiBoImageObject;
import com.melberex.utils.DensityUtil;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ScreenUtils;

import java.util.List;

/**
 * 用于专题活动 gridview 的适配器
 *
 */
public class TopicActionAdapter2 extends BaseAdapter{

	private Context context;
	private List<WeiBoImageObject> images;
	
	public TopicActionAdapter2(Context context ,List<WeiBoImageObject> images) {
		this.context = context;
		this.images = images;
	}
	
	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return getImage(position);
	}

	public WeiBoImageObject getImage(int position){
		return images.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_topic_action, null);
			// Side length is a third of the screen width less 95 dp; for example, 1080 px at
			// density 3 gives (1080 - 285) / 3 = 265 px. Integer division drops the remainder.
			int imageWidth = (ScreenUtils.getScreenWidth((Activity) context) - 
					DensityUtil.dip2px(context, 95))/3;
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(imageWidth, imageWidth);
			convertView.setLayoutParams(layoutParams);
			holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs on every bind, so a recycled cell is pointed at the current entry's URL.
		new FinalBitmapUtils().finalBitmapShow(context, holder.image, images.get(position).img_url);
		return convertView;
	}

	private class ViewHolder {
		ImageView image;
	}
	
}
