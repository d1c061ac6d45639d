/*
 * Binds SubscriptionBrandObject entries to store rows of item_search_store, keeping a ViewHolder
 * in each row's tag. A row shows the store image when img is not the empty string, and otherwise
 * shows a "more" view in its place. editMode also shows the name and hides the more view.
 * setEditMode does not refresh, so a mode change shows only once rows are bound again.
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

public class StoreSearchAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SubscriptionBrandObject> stores;
	private boolean editMode = false;

    public StoreSearchAdapter(Context context,ArrayList<SubscriptionBrandObject> stores) {
    	this.context = context;
    	this.stores = stores;
    	
	}

    public void setEditMode(boolean editMode) {
    	this.editMode = editMode;
    }
    
	@Override
    public int getCount() {
	    return stores.size();
    }

	@Override
    public Object getItem(int position) {
	    // Returns the position boxed as an Integer, not the store.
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
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_search_store, null);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.ivImage);
            viewHolder.more = (TextView) convertView.findViewById(R.id.tvMore);
            viewHolder.name = (TextView)convertView.findViewById(R.id.tvName);
            
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        SubscriptionBrandObject subscriptionBrand = stores.get(position);
        if ( subscriptionBrand != null ) {
        	// Only the exact empty string counts as having no image; a null img takes the image
        	// branch.
        	if (!"".equals(stores.get(position).img)) {
        		new FinalBitmapUtils().finalBitmapShow(context, viewHolder.image, stores.get(position).img);
        		viewHolder.image.setVisibility(View.VISIBLE);
        		viewHolder.more.setVisibility(View.GONE);
        	}else{
        		// INVISIBLE keeps the image's space in the row.
        		viewHolder.image.setVisibility(View.INVISIBLE);
        		viewHolder.more.setVisibility(View.VISIBLE);
        	}
        	viewHolder.name.setText(subscriptionBrand.name); 
        	viewHolder.name.setVisibility(editMode?View.VISIBLE:View.GONE);
        	// Overrides the more visibility set above, so the more view shows only when not in
        	// edit mode and img is empty. For example, with editMode on and img "", both the image
        	// and more are hidden and only the name shows.
        	viewHolder.more.setVisibility(editMode || !"".equals(stores.get(position).img)?
        			View.GONE:View.VISIBLE);
        }
        
        return convertView;
    }

    private class ViewHolder {
    	ImageView image;
        TextView more;
        TextView name;
    }
}
