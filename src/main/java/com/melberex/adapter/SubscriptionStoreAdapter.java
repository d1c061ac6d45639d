/*
 * Shows SubscriptionBrandObject entries as square store logos with a choose marker. getView
 * inflates item_subscription_store once per row and sizes the logo from the screen width. On every
 * bind it copies the brand's isChecked flag to the logo and the marker, then loads brand.img.
 */
package com.melberex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melberex.app.R;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ScreenUtils;

import java.util.ArrayList;

public class SubscriptionStoreAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SubscriptionBrandObject> brands;
	private boolean chooseEnabled = false;
	private boolean checkable = true;
	private class StoreViewHolder{
		ImageView imageView;
		ImageView chooseView;
	}
	
	public void setChooseEnabled(boolean chooseEnabled) {
		this.chooseEnabled = chooseEnabled;
	}
	
	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}
	
	public SubscriptionStoreAdapter(Context context,ArrayList<SubscriptionBrandObject> brands) {
		super();
		this.context = context;
		this.brands = brands;
	}

	@Override
	public int getCount() {
		return brands.size();
	}

	@Override
	public Object getItem(int position) {
		// Hands back the position, not the brand, as the item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		StoreViewHolder holder;
		if (convertView == null) {
			holder = new StoreViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.item_subscription_store,
					null);
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.chooseView = (ImageView) convertView.findViewById(R.id.ivChoose);
			
			// The square's side is a quarter of the screen width, e.g. a 1080 px wide screen gives
			// 270 x 270; the cast requires the adapter to be built with an Activity context.
			int height = ScreenUtils.getScreenWidth((Activity)context) / 4;
			RelativeLayout.LayoutParams reLayoutParams = new RelativeLayout.LayoutParams(
					height, height);
			// RelativeLayout params assume the logo's parent in item_subscription_store is a
			// RelativeLayout; they are set only at inflation, so recycled rows keep this size.
			holder.imageView.setLayoutParams(reLayoutParams);

			convertView.setTag(holder);
		} else {
			holder = (StoreViewHolder) convertView.getTag();
		}

		SubscriptionBrandObject brand = brands.get(position);
		if (brand != null) {
			// Both views take the same flag, so the logo and the marker always agree on selection.
			holder.imageView.setSelected(brand.isChecked);
			holder.chooseView.setSelected(brand.isChecked);
			new FinalBitmapUtils().finalBitmapShow(context, holder.imageView, brand.img);
		}
		
		return convertView;
	}

}
