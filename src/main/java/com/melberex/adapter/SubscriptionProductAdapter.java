/*
 * Binds SubscriptionBrandObject entries to product rows that show an image, a name and a choose
 * marker. getView inflates item_subscription_product once per row and caches its views in a holder
 * tag. On each bind it copies the brand's isChecked flag onto both the content layout and the
 * choose marker, so the two show their selected state together.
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
import com.melberex.utils.FinalBitmapUtils;

import java.util.ArrayList;

public class SubscriptionProductAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SubscriptionBrandObject> brands;
	private boolean selectable = false;
	private boolean showChoose = true;
	private class ProductViewHolder{
		ImageView imageView;
		ImageView chooseView;
		TextView nameView;
		ViewGroup layoutContent;
	}
	
	public void setShowChoose(boolean showChoose) {
		this.showChoose = showChoose;
	}
	
	public SubscriptionProductAdapter(Context context,ArrayList<SubscriptionBrandObject> brands) {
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
		// Returns the position boxed as an Integer, not the brand; a caller that needs the brand
		// indexes the list it passed in.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ProductViewHolder holder;
		if (convertView == null) {
			holder = new ProductViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.item_subscription_product,
					null);

			holder.imageView = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.chooseView = (ImageView) convertView.findViewById(R.id.ivChoose); 
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.layoutContent = (ViewGroup) convertView.findViewById(R.id.layoutContent);
			
			convertView.setTag(holder);
		} else {
			holder = (ProductViewHolder) convertView.getTag();
		}

		SubscriptionBrandObject brand = brands.get(position);
		// A null entry is skipped, leaving a reused row with its previous content.
		if (brand != null) {
			holder.layoutContent.setSelected(brand.isChecked);
			holder.chooseView.setSelected(brand.isChecked);
			holder.nameView.setText(brand.name);
			// A new FinalBitmapUtils is created on every bind to load brand.img into this row's
			// image view.
			new FinalBitmapUtils().finalBitmapShow(context, holder.imageView, brand.img);
		}
		
		return convertView;
	}
	
}
