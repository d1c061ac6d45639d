/*
 * Lists brand subscriptions under named groups and backs a PinnedHeaderExpandableListView.
 * groupNames and brandLists are parallel lists indexed by group position: the group count comes
 * from the names, and child counts come from the brand lists, or are 0 while those are empty. Each
 * child row is marked chosen or not from its subscribe_id. The pinned-header methods report a
 * state for a position, write the group name into the header view, and store per-group child
 * positions in a SparseIntArray that getVisibleChildCount reads back.
 */
package com.melberex.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.melberex.app.R;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;

public class SubscriptionAdapter2 extends BaseExpandableListAdapter implements
		PinnedHeaderExpandableListView.PinnedHeaderAdapter {

	private ArrayList<String> groupNames;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Must line up with groupNames by index once filled; while it is empty every group reports no
	 * children.
	 */
	private ArrayList<ArrayList<SubscriptionBrandObject>> brandLists;
	private PinnedHeaderExpandableListView listView;
    /**
     * Maps a group position to the child position last passed to setPinnedPosition.
     */
    private SparseIntArray childPositions = new SparseIntArray();
    
	public SubscriptionAdapter2(ArrayList<ArrayList<SubscriptionBrandObject>> brandLists, ArrayList<String> groupNames,Context context, PinnedHeaderExpandableListView listView) {
		this.groupNames = groupNames;
		this.brandLists = brandLists;
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null while brandLists is empty, matching the zero child count in that state.
		return brandLists.size() == 0?null : brandLists.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and group id is 0, and hasStableIds returns false to match.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holdView;
		if (convertView != null) {
			holdView = (ChildViewHolder) convertView.getTag();
		} else {
			holdView = new ChildViewHolder();
			convertView = createChildView();
			holdView.childName = (TextView) convertView.findViewById(R.id.childto);
			holdView.selectLabel = (TextView) convertView.findViewById(R.id.tvSelect);
			convertView.setTag(holdView);
		}
		SubscriptionBrandObject subscription = brandLists.get(groupPosition).get(childPosition);
		holdView.childName.setText(subscription.name);
		// A subscribe_id of "0" shows the subscription_sel text unselected; any other id shows
		// subscription_sel_ok selected.
		holdView.selectLabel.setText(subscription.subscribe_id.equals("0")?R.string.subscription_sel:R.string.subscription_sel_ok);
		holdView.selectLabel.setSelected(!subscription.subscribe_id.equals("0"));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return brandLists.size() == 0 ? 0 : brandLists.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		BrandGroupViewHolder holdView;
		if (convertView != null) {
			holdView = (BrandGroupViewHolder) convertView.getTag();
		} else {
			holdView = new BrandGroupViewHolder();
			convertView = createGroupView();
			holdView.groupName = (TextView) convertView.findViewById(R.id.groupto);
			convertView.setTag(holdView);
		}
		holdView.groupName.setText(groupNames.get(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class BrandGroupViewHolder {
		TextView groupName;
	}
	
	private class ChildViewHolder {
		 TextView childName;
		 TextView selectLabel;
	}

	private View createGroupView() {
		return inflater.inflate(R.layout.item_subscription_group, null);
	}

	private View createChildView() {
		return inflater.inflate(R.layout.item_subscription_child, null);
	}

    @Override
    public int getPinnedState(int groupPosition, int childPosition) {
        // The last child of a group gives 2, and the header of a collapsed group (childPosition
        // -1) gives 0. In a group of five, child 4 gives 2. In an empty group the count minus one
        // is -1, so its header gives 2 even when collapsed.
        if (childPosition == getChildrenCount(groupPosition)-1) {
            return 2;
        } else if(childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            return 0;
        }else{
        	 return 1;
        }
       
    }

    @Override
    public void configurePinnedHeader(View headerView, int groupPosition, int childPos, int alpha) {
    	// Only the group name is applied; the header view must contain a groupto text view, and
    	// childPos and alpha are not used.
    	String group = groupNames.get(groupPosition);
        ((TextView) headerView.findViewById(R.id.groupto)).setText(group);
    }

	@Override
	public void setPinnedPosition(int groupPosition, int childPosition) {
		// Overwrites any earlier position stored for the same group.
		childPositions.put(groupPosition, childPosition);
	}

	@Override
	public int getVisibleChildCount(int groupPosition) {
		 // Groups never passed to setPinnedPosition report 0.
		 return (childPositions.indexOfKey(groupPosition)>=0 ? childPositions.get(groupPosition) : 0);
	}

}
