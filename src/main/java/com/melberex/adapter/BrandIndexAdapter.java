/*
 * Shows SubscriptionBrandObject entries as an index list and implements SectionIndexer, using the
 * code of the upper-cased first char of each brand's character as the section number. A row shows
 * its catalog header only when it is the first row of its section, so each letter gets a single
 * header only when the list is sorted by that character. When showSelected is on, each row's
 * select view is shown and marked by whether the brand id is a key in selectedIds. setSelectedIds
 * and setBrands refresh the list; setShowSelected does not.
 */
package com.melberex.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melberex.app.R;
import com.melberex.model.SubscriptionBrandObject;

import java.util.ArrayList;

public class BrandIndexAdapter extends BaseAdapter implements SectionIndexer {

	private Context context;
	private ArrayList<SubscriptionBrandObject> brands;
	private SparseIntArray selectedIds;
	private boolean showSelected = false;

    public BrandIndexAdapter(Context context,ArrayList<SubscriptionBrandObject> brands) {
    	this.context = context;
    	this.brands = brands;
    	
	}

    /**
     * Does not call notifyDataSetChanged, so the new mode shows only when rows are bound again.
     */
    public void setShowSelected(boolean showSelected) {
    	this.showSelected = showSelected;
    }
    
	/**
	 * Only the keys of selectedIds are looked up; its values are never read here. Passing null
	 * leaves each select view in whatever selected state its recycled row had.
	 */
	public void setSelectedIds(SparseIntArray selectedIds){
		this.selectedIds = selectedIds;
		notifyDataSetChanged();
	}

	public void setBrands(ArrayList<SubscriptionBrandObject> brands){
		this.brands = brands;
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
	    return brands.size();
    }

	/**
	 * Returns the position boxed as an Integer, not the brand object.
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
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_search_brand, null);
            viewHolder.catalog = (TextView)convertView.findViewById(R.id.catalog);
            viewHolder.contentLayout = (ViewGroup)convertView.findViewById(R.id.layoutContent); 
            viewHolder.name = (TextView)convertView.findViewById(R.id.tvName);
            viewHolder.select = (TextView)convertView.findViewById(R.id.tvSelect);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        SubscriptionBrandObject subscriptionBrand = brands.get(position);
        viewHolder.name.setText(subscriptionBrand.name);
        
        if ( showSelected ) {
        	if ( selectedIds != null) {
        		// Brand ids must parse as integers, or parseInt throws. The lookup is by key in
        		// selectedIds.
        		viewHolder.select.setSelected(selectedIds.indexOfKey(Integer.parseInt(subscriptionBrand.id)) >= 0);
			}
        }
        
        // Example: for characters "A", "A", "B", row 1 has section 'A' (65) and
        // getPositionForSection(65) returns 0, so its header is hidden; row 2 is the first 'B' and
        // shows "B".
        final int section = getSectionForPosition(position);
        if(position == getPositionForSection(section)){
            viewHolder.catalog.setVisibility(View.VISIBLE);
            viewHolder.catalog.setText(subscriptionBrand.character);
        }else{
            viewHolder.catalog.setVisibility(View.GONE);
        }
        // Set on every bind, because a recycled row may come from the other mode.
        viewHolder.select.setVisibility(showSelected?View.VISIBLE:View.GONE);
        return convertView;
    }

    private class ViewHolder {
    	ViewGroup contentLayout;
        TextView catalog;
        TextView name;
        TextView select;
    }

	/**
	 * Returning null gives the indexer no section labels; only the mapping between positions and
	 * sections is supplied.
	 */
	@Override
    public Object[] getSections() {
	    return null;
    }
	
	@Override
    public int getPositionForSection(int section) {
	    // Linear scan from the top, so the first matching row wins and each header check in
	    // getView costs up to getCount steps. Returns -1 when no row has that section, and an
	    // empty character string throws on charAt(0).
	    for (int i = 0; i < getCount(); i++) {
	        String sortStr = brands.get(i).character;   
	        // Upper-cases before comparing, as getSectionForPosition does, so a lowercase
	        // character finds its own header.
	        char firstChar = sortStr.toUpperCase().charAt(0);
	        if (firstChar == section) {
	            return i;
	        }
	    }
	    return -1;
    }

	@Override
    public int getSectionForPosition(int position) {
		// The section is the char's code value; for example, 'b' becomes 'B', which is 66. An
		// empty character string throws here.
		return brands.get(position).character.toUpperCase().charAt(0);
    }
}
