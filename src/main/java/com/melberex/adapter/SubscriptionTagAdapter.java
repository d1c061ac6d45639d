/*
 * Renders SubscriptionBrandObject entries as text tags with a choose marker. getView inflates
 * item_subscription_tag once per row and caches its two views in a static holder. On each bind it
 * writes the brand name and, only after setSelectable(true), shows isChecked on the tag and the
 * marker.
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
import com.melberex.model.SubscriptionBrandObject;

import java.util.List;

public class SubscriptionTagAdapter extends BaseAdapter {

	private Context context;
	private List<SubscriptionBrandObject> brands;
	private boolean selectable = false;

	/**
	 * Static, so it holds no reference to the adapter; it is kept as the row's tag.
	 */
	static class TagViewHolder {
		TextView tagView;
		ImageView chooseView;
	}

	public SubscriptionTagAdapter(Context context, List<SubscriptionBrandObject> brands) {
		this.context = context;
		this.brands = brands;
	}
	
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public int getCount() {
		return brands.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getBrand(position);
	}

	/**
	 * Typed access to the list; getItem delegates here, so both throw IndexOutOfBoundsException
	 * for a position outside the list.
	 */
	public SubscriptionBrandObject getBrand(int position) {
		return this.brands.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		TagViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_subscription_tag, null);
			holder = new TagViewHolder();
			holder.tagView = (TextView) convertView.findViewById(R.id.tag_btn);
			holder.chooseView = (ImageView) convertView.findViewById(R.id.ivChoose);
			convertView.setTag(holder);
		} else {
			holder = (TagViewHolder) convertView.getTag();
		}

		SubscriptionBrandObject brand = this.getBrand(position);
		// The entry must be non-null, since its name is read directly.
		holder.tagView.setText(brand.name);
		if(selectable) {
			holder.tagView.setSelected(brand.isChecked);
			holder.chooseView.setSelected(brand.isChecked);
		}
		return convertView;
	}

}
