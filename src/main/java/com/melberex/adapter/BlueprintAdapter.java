/*
 * Feeds a list or grid with one cell per blueprint entry, inflating item_blueprint and reusing
 * cells through a holder kept in the view tag. The cell at initialIndex shows only its label and
 * hides the image, and every other cell shows an image loaded by FinalBitmapUtils from the entry's
 * share_img. Because initialIndex stays 0, the first cell works as a labelled slot and the rest as
 * picture cells.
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
import com.melberex.model.BlueprintObject;
import com.melberex.utils.FinalBitmapUtils;

import java.util.ArrayList;

public class BlueprintAdapter extends BaseAdapter {
	private ArrayList<BlueprintObject> blueprints ;
	private Context context;
	/**
	 * Position whose cell shows the label instead of the image; nothing in this class changes it
	 * from 0.
	 */
	private int initialIndex = 0;

	public BlueprintAdapter(Context context, ArrayList<BlueprintObject> blueprints) {
		this.context = context;
		this.blueprints = blueprints;
	}

	@Override
	public int getCount() {
		return blueprints.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class BlueprintViewHolder {
		ImageView image;
		TextView label;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BlueprintViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new BlueprintViewHolder();
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_blueprint, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			viewHolder.label = (TextView) convertView.findViewById(R.id.tvAdd);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (BlueprintViewHolder) convertView.getTag();
		}
		// Both visibilities are set on every bind because a recycled cell keeps the state of its
		// previous position. INVISIBLE keeps the image's space so the cell keeps its size, while
		// GONE drops the label's space.
		viewHolder.image.setVisibility(initialIndex == position ? View.INVISIBLE : View.VISIBLE);
		viewHolder.label.setVisibility(initialIndex == position ? View.VISIBLE : View.GONE);
		BlueprintObject blueprint = blueprints.get(position);
		// Position 0 loads no image, since its image is hidden anyway, and a null entry skips
		// loading, so the cell keeps what it last held.
		if (position > 0 && blueprint != null) {
			new FinalBitmapUtils().finalBitmapShow(context, viewHolder.image, blueprint.share_img);
		}
		return convertView;
	}
}
