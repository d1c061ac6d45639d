/*
 * Renders SubscriptionBrandObject entries as buttons from item_tag, each labelled with the brand
 * name. Optional background and text colour resources, set before rows are built, are applied once
 * when each row is inflated. After that, each bind changes only the label and, when selectable,
 * the checked styling.
 */
package com.melberex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.melberex.app.R;
import com.melberex.model.SubscriptionBrandObject;

import java.util.List;

public class SubscriptionTagButtonAdapter extends BaseAdapter {

	private Context context;
	private List<SubscriptionBrandObject> brands;
	/**
	 * Zero means no override; any other value is a drawable resource id applied when a row is
	 * inflated.
	 */
	private int backgroundRes = 0;
	/**
	 * Zero means no override; any other value is a colour resource id, resolved through the
	 * context's Resources.
	 */
	private int textColorRes = 0;
	private boolean selectable = false;

	static class TagButtonViewHolder {
		Button button;
	}

	public SubscriptionTagButtonAdapter(Context context, List<SubscriptionBrandObject> brands) {
		this.context = context;
		this.brands = brands;

	}

	public void setBackgroundRes(int backgroundRes) {
		this.backgroundRes = backgroundRes;
	}

	public void setTextColorRes(int textColorRes) {
		this.textColorRes = textColorRes;
	}

	@Override
	public int getCount() {
		return brands.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getBrand(position);
	}

	public SubscriptionBrandObject getBrand(int position) {
		return this.brands.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		TagButtonViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_tag, null);
			holder = new TagButtonViewHolder();
			holder.button = (Button) convertView.findViewById(R.id.tag_btn);

			// Styling is applied only to newly inflated rows, so calling the setters after rows
			// are shown affects only rows inflated later.
			if (backgroundRes != 0)
				holder.button.setBackgroundResource(backgroundRes);
			if (textColorRes != 0)
				holder.button.setTextColor(context.getResources().getColor(textColorRes));

			convertView.setTag(holder);

		} else {
			holder = (TagButtonViewHolder) convertView.getTag();
		}

		SubscriptionBrandObject brand = this.getBrand(position);
		holder.button.setText(brand.name);
		if(selectable) {
			holder.button.setSelected(brand.isChecked);
			// In the selectable path the per-item colour replaces textColorRes: checked brands use
			// tab_color, and all others use darktext.
			holder.button.setTextColor(this.context.getResources()
					.getColor(brand.isChecked ? R.color.tab_color : R.color.darktext));
			
		}
		return convertView;
	}

}
