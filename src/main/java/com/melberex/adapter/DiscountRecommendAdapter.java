/*
 * Binds DiscountObject entries to rows of item_discount_recommend, keeping a ViewHolder in each
 * row's tag so recycled rows skip findViewById. Each bind loads the discount image through
 * FinalBitmapUtils, shows the title only when it is non-empty, and sets the price text. The list
 * is held by reference, so changes to it show only after notifyDataSetChanged.
 */
package com.melberex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.app.R;
import com.melberex.model.DiscountObject;
import com.melberex.utils.FinalBitmapUtils;

import java.util.ArrayList;

public class DiscountRecommendAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DiscountObject> discounts;

    public DiscountRecommendAdapter(Context context,ArrayList<DiscountObject> discounts) {
    	this.context = context;
    	this.discounts = discounts;
	}

	@Override
    public int getCount() {
	    return discounts.size();
    }

	/**
	 * Returns the position boxed as an Integer, not the DiscountObject.
	 */
	@Override
    public Object getItem(int position) {
	    return position;
    }

	@Override
    public long getItemId(int position) {
	    return position;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if( convertView == null ) {
            viewHolder = new ViewHolder();
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_discount_recommend, null);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.ivImage);
            viewHolder.title = (TextView)convertView.findViewById(R.id.tvTitle);
            viewHolder.price = (TextView)convertView.findViewById(R.id.tvPrice);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        DiscountObject discount = discounts.get(position);
        // A null entry leaves the row showing whatever its recycled view last held.
        if ( discount != null ) {
        	new FinalBitmapUtils().finalBitmapShow(context, viewHolder.image, discount.img);
        	// Visibility is set in both branches because a recycled row may have had its title
        	// hidden or shown. TextUtils.isEmpty treats null and "" alike.
        	if (!TextUtils.isEmpty(discount.title)) {
        		viewHolder.title.setVisibility(View.VISIBLE);
        		viewHolder.title.setText(discount.title);
			}else {
				viewHolder.title.setVisibility(View.GONE);
			}
        	viewHolder.price.setText(discount.price);
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        TextView title;
        TextView price;
    }
}
