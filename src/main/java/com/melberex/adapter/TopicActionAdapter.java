/*
 * Lists topic entries as full-width banner images, one per SpecailListObject, loaded from img_url
 * through FinalBitmapUtils. Each row's height is set at inflation from the screen width, so the
 * context must be an Activity.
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
import com.melberex.model.SpecailListObject;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ScreenUtils;

import java.util.List;

public class TopicActionAdapter extends BaseAdapter {
	private Context context;
	private List<SpecailListObject> items;

	public TopicActionAdapter(Context context, List<SpecailListObject> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the list element, the same as getSpecial.
		return getSpecial(position);
	}

	public SpecailListObject getSpecial(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 用于标记视图中的相应控件
	private class TopicActionViewHolder {
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopicActionViewHolder holder;
		if (convertView == null) {
			holder = new TopicActionViewHolder();
			convertView = View.inflate(context, R.layout.item_topic_action, null);
			// The height is half the screen width plus px15. With a 1080 px screen and px15 at 15
			// px, this gives 540 + 15 = 555 px. The integer division rounds odd widths down before
			// the float is added. AbsListView params are used because the row sits directly in a
			// list.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (ScreenUtils.getScreenWidth((Activity) context) / 2 + context.getResources().getDimension(R.dimen.px15)));
			convertView.setLayoutParams(param);
			holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			convertView.setTag(holder);
		} else {
			holder = (TopicActionViewHolder) convertView.getTag();
		}
		// Loaded on every bind with a fresh FinalBitmapUtils; the item must be non-null.
		new FinalBitmapUtils().finalBitmapShow(context, holder.image, getSpecial(position).img_url);
		return convertView;
	}
}
