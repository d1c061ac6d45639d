/*
 * Demo screen that shows generated groups and children in an animated expandable list inside a
 * pull-to-refresh container. Tapping a group header expands or collapses it with animation, and an
 * expand listener collapses every other group, so at most one stays open. Group and child rows
 * share one row layout: the adapter shows its section part for groups and its item part for
 * children. A pull-down ends the refresh at once.
 */
package com.melberex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.AnimatedExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshAnimatedExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity {

	private PullToRefreshAnimatedExpandableListView pullRefreshList;
	private AnimatedExpandableListView expandableList;
	private GroupedItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		List<GroupItem> items = new ArrayList<GroupItem>();

		// Creates 99 groups, and group i gets i children. "Group 1" has one child and "Group 99"
		// has 99, for 4950 children in all.
		for (int i = 1; i < 100; i++) {
			GroupItem item = new GroupItem();

			item.name = "Group " + i;

			for (int j = 0; j < i; j++) {
				ChildItem child = new ChildItem();
				child.title = "Awesome item " + j;
				child.subtitle = "Too awesome";

				item.children.add(child);
			}

			items.add(item);
		}

		// setGroups must come before the list queries the adapter, because getGroupCount and the
		// other getters read groups without a null check.
		adapter = new GroupedItemAdapter(this);
		adapter.setGroups(items);

		pullRefreshList = (PullToRefreshAnimatedExpandableListView) findViewById(R.id.pull_refresh_expandable_list);
		expandableList = pullRefreshList.getRefreshableView();
		expandableList.setAdapter(adapter);

		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true stops the list's own expand and collapse, so only the animated
				// calls change the group's state.
				if (expandableList.isGroupExpanded(groupPosition)) {
					expandableList.collapseGroupWithAnimation(groupPosition);
				} else {
					expandableList.expandGroupWithAnimation(groupPosition);
				}
				return true;
			}
		});

		expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Runs after any group expands and collapses all the others without animation,
				// giving accordion behaviour.
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (groupPosition != i) {
						expandableList.collapseGroup(i);
					}
				}
			}
		});

		pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<AnimatedExpandableListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<AnimatedExpandableListView> refreshView) {
				// The first refresh callback calls onRefreshComplete on the list straight away.
				// The second callback does nothing.
				pullRefreshList.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<AnimatedExpandableListView> refreshView) {

			}
		});
	}

	/**
	 * Plain holder for one group: a display name plus its child rows, kept in the order they are
	 * shown.
	 */
	private static class GroupItem {
		String name;

		List<ChildItem> children = new ArrayList<ChildItem>();
	}

	private static class ChildItem {
		String title;
		String subtitle;
	}

	/**
	 * Serves the GroupItem list to the animated list. It uses group and child positions directly
	 * as ids, and it draws both kinds of row from the same item_subscription layout.
	 */
	private class GroupedItemAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		private LayoutInflater inflater;

		private List<GroupItem> groups;

		public GroupedItemAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setGroups(List<GroupItem> groups) {
			this.groups = groups;
		}

		/**
		 * Index errors from List.get pass through to the caller when a position is out of range.
		 */
		public ChildItem getChildItem(int groupPosition, int childPosition) {
			return groups.get(groupPosition).children.get(childPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildItem(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The ids are positions, so they match hasStableIds only while the list set by
			// setGroups is left unchanged.
			return childPosition;
		}

		// Builds the child row view for the animated adapter
		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// On first use, inflates the row without a parent and caches every view lookup in a
			// ViewHolder tag, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.item_subscription, null);
				holder.sectionLayout = (ViewGroup) convertView.findViewById(R.id.layoutSection);
				holder.name = (TextView) convertView.findViewById(R.id.tvName);
				holder.newNum = (TextView) convertView.findViewById(R.id.tvNewNum);
				holder.itemLayout = (ViewGroup) convertView.findViewById(R.id.layoutItem);
				holder.arrow = (ImageView) convertView.findViewById(R.id.ivArrow);
				holder.separator = convertView.findViewById(R.id.vSeparate);
				holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.subTitle = (TextView) convertView.findViewById(R.id.tvSubTitle);
				holder.discount = (TextView) convertView.findViewById(R.id.tvDiscount);
				holder.store = (TextView) convertView.findViewById(R.id.tvStore);
				holder.agreeLayout = (ViewGroup) convertView.findViewById(R.id.layoutAgree);
				holder.agreeImage = (ImageView) convertView.findViewById(R.id.ivAgree);
				holder.agreeText = (TextView) convertView.findViewById(R.id.tvAgree);
				holder.time = (TextView) convertView.findViewById(R.id.tvTime);
				holder.marketPrice = (TextView) convertView.findViewById(R.id.tvMarketPrice);
				holder.contentLayout = (ViewGroup) convertView.findViewById(R.id.layoutContent);
				holder.more = (TextView) convertView.findViewById(R.id.tvMore);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both visibilities are set on every bind, because a reused row keeps whatever
			// visibility it had before. That could otherwise leave a group's section showing on a
			// child row.
			holder.sectionLayout.setVisibility(View.GONE);
			holder.itemLayout.setVisibility(View.VISIBLE);
			ChildItem item = getChildItem(groupPosition, childPosition);
			holder.title.setText(item.title);
			holder.subTitle.setText(item.subtitle);

			return convertView;
		}

		// Number of children in a group for the animated adapter
		@Override
		public int getRealChildrenCount(int groupPosition) {
			return groups.get(groupPosition).children.size();
		}

		public GroupItem getGroupItem(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupItem(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.item_subscription, null);
				holder.sectionLayout = (ViewGroup) convertView.findViewById(R.id.layoutSection);
				holder.name = (TextView) convertView.findViewById(R.id.tvName);
				holder.newNum = (TextView) convertView.findViewById(R.id.tvNewNum);
				holder.itemLayout = (ViewGroup) convertView.findViewById(R.id.layoutItem);
				holder.arrow = (ImageView) convertView.findViewById(R.id.ivArrow);
				holder.separator = convertView.findViewById(R.id.vSeparate);
				holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.subTitle = (TextView) convertView.findViewById(R.id.tvSubTitle);
				holder.discount = (TextView) convertView.findViewById(R.id.tvDiscount);
				holder.store = (TextView) convertView.findViewById(R.id.tvStore);
				holder.agreeLayout = (ViewGroup) convertView.findViewById(R.id.layoutAgree);
				holder.agreeImage = (ImageView) convertView.findViewById(R.id.ivAgree);
				holder.agreeText = (TextView) convertView.findViewById(R.id.tvAgree);
				holder.time = (TextView) convertView.findViewById(R.id.tvTime);
				holder.marketPrice = (TextView) convertView.findViewById(R.id.tvMarketPrice);
				holder.contentLayout = (ViewGroup) convertView.findViewById(R.id.layoutContent);
				holder.more = (TextView) convertView.findViewById(R.id.tvMore);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A group row shows only the section part, holding the group's name. The item part is
			// hidden.
			holder.sectionLayout.setVisibility(View.VISIBLE);
			holder.itemLayout.setVisibility(View.GONE);
			holder.name.setText(getGroupItem(groupPosition).name);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Holds direct references to the views of item_subscription for reuse through the row's tag.
	 * This adapter fills only the section, name, item, title and subtitle views.
	 */
	private class ViewHolder {
		ViewGroup sectionLayout;
		TextView name;
		TextView newNum;

		ViewGroup itemLayout;
		ImageView arrow;
		View separator;
		ImageView image;
		TextView title;
		TextView subTitle;
		TextView discount;
		TextView store;

		ViewGroup agreeLayout;
		ImageView agreeImage;
		TextView agreeText;
		TextView time;
		TextView marketPrice;

		ViewGroup contentLayout;
		TextView more;
	}
}
