/*
 * Shows subscriptions as expandable groups, each with its deal_list as children, and sends every
 * user action to an OnSubscriptionListener. Group headers and deal rows both use the
 * item_subscription layout: getGroupView shows the section part and hides the item part, and
 * getRealChildView does the reverse. While limitFirstGroup is set, getRealChildrenCount caps group
 * 0 at four rows and getRealChildView turns the fourth into a "more" row, so the two methods must
 * agree on that cap. Each header shows a new-deal badge, taking the count from the SubscribeDB
 * record for the subscription when one exists and from the subscription itself otherwise. Tapping
 * the header reports onSubscriptionClick, and a long press on any group whose subscribe_id is not
 * "0" offers a delete popup.
 */
package com.melberex.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.db.SubscribeDB;
import com.melberex.model.DiscountObject;
import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.model.res.ResDiscountObject;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.PopDeleteUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.handmark.pulltorefresh.library.AnimatedExpandableListView;

import java.util.ArrayList;

public class SubscriptionAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
	
	/**
	 * Optional; every call to it checks for null, so actions are dropped when none is set.
	 */
	OnSubscriptionListener listener;
	private ArrayList<SubscriptionKeyWordObject> groups;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Public and read at bind and count time, so a change takes effect at the next refresh of the
	 * list.
	 */
	public boolean limitFirstGroup = true;

	public SubscriptionAdapter(Context context,ArrayList<SubscriptionKeyWordObject> groups){
		this.inflater = LayoutInflater.from(context);
		this.context=context;
		this.groups=groups;
	}
	
	public void setOnSubscriptionListener(OnSubscriptionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * There is no bounds check: both positions must lie within groups and within that group's
	 * deal_list.
	 */
	public DiscountObject getDeal(int groupPosition, int childPosition) {
		return groups.get(groupPosition).deal_list.get(childPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getDeal(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Builds the same holder type as getGroupView and reuses it, so every view it binds must set
	 * the visibility of both the section part and the item part.
	 */
	@Override
	public View getRealChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View v, ViewGroup parent) {
		GroupViewHolder holder;
		if(v==null){
			holder = new GroupViewHolder();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.item_subscription, null);
			holder.sectionLayout = (ViewGroup)v.findViewById(R.id.layoutSection);
			holder.name=(TextView)v.findViewById(R.id.tvName);
			holder.newCount=(TextView)v.findViewById(R.id.tvNewNum);
			holder.itemLayout = (ViewGroup)v.findViewById(R.id.layoutItem);
			holder.arrow = (ImageView)v.findViewById(R.id.ivArrow);
			holder.separator = v.findViewById(R.id.vSeparate);
			holder.image = (ImageView)v.findViewById(R.id.ivImage);
			holder.title = (TextView)v.findViewById(R.id.tvTitle);
			holder.subtitle = (TextView)v.findViewById(R.id.tvSubTitle);
			holder.discount = (TextView)v.findViewById(R.id.tvDiscount);
			holder.storeName = (TextView)v.findViewById(R.id.tvStore);
			holder.agreeLayout = (ViewGroup)v.findViewById(R.id.layoutAgree);
			holder.agreeIcon = (ImageView)v.findViewById(R.id.ivAgree);
			holder.agreeCount = (TextView)v.findViewById(R.id.tvAgree);
			holder.time = (TextView)v.findViewById(R.id.tvTime);
			holder.marketPrice = (TextView)v.findViewById(R.id.tvMarketPrice);
			holder.contentLayout = (ViewGroup)v.findViewById(R.id.layoutContent);
			holder.moreText = (TextView)v.findViewById(R.id.tvMore);
			holder.emptyText = (TextView)v.findViewById(R.id.tvEmpty);
			v.setTag(holder);
		}else{
			holder = (GroupViewHolder) v.getTag();
		}
		// isMore and isLast are written onto the deal itself and recomputed on every bind.
		final DiscountObject object = getDeal(groupPosition, childPosition);
		if(object!=null){
			holder.emptyText.setVisibility(View.GONE);
			// Index 3 is the fourth row, the last one getRealChildrenCount(0) allows for group 0 while
			// limitFirstGroup holds. Other groups never get a more row.
			if(limitFirstGroup && groupPosition ==0 && 3 == childPosition){
				// With exactly four deals the cap is still 4, so the fourth deal is also drawn as
				// the more row.
				object.isMore = true;
			}else{
				object.isMore = false;
			}
			// Compared with the capped count. In a limited first group of ten deals getRealChildrenCount(0) is 4, so
			// the row at index 3 is the last one.
			object.isLast = childPosition ==getRealChildrenCount(groupPosition)-1;
			holder.sectionLayout.setVisibility(View.GONE);
			holder.itemLayout.setVisibility(View.VISIBLE);
			// The last row hides its separator and gets a px15 bottom margin instead of px0, which
			// spaces it from the next group.
			holder.separator.setVisibility(object.isLast?View.GONE:View.VISIBLE);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.itemLayout.getLayoutParams();
			lp.setMargins(0, 0, 0, (int) context.getResources().getDimension(!object.isLast?R.dimen.px0:R.dimen.px15));
			holder.itemLayout.setLayoutParams(lp);
			// The more row shows only tvMore, and tapping it reports onMoreClick with isMore true.
			if(object.isMore){
				holder.moreText.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);
				holder.moreText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(listener!=null)listener.onMoreClick(groupPosition, childPosition, true);
					}
				});
			}else{
				holder.moreText.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.VISIBLE);
				// Only an exactly empty sub_title hides the subtitle and gives the title two
				// lines; otherwise the title gets one.
				if(!"".equals(object.sub_title)){
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setText(object.sub_title);
					holder.title.setLines(1);
					holder.title.setSingleLine(true);
				}else{
					holder.subtitle.setVisibility(View.GONE);
					holder.title.setSingleLine(false);
					holder.title.setLines(2);
				}
				if(object.is_credit_card.equals("1")){
					holder.time.setTextColor(context.getResources().getColor(R.color.tab_color));
				}else{
					holder.time.setTextColor(context.getResources().getColor(R.color.lv_grey));
				}
				 holder.title.setText(object.title);
				 // A like_count of "0" shows as blank, and both agree views are selected only when
				 // is_like is "1".
				 holder.agreeCount.setText("0".equals(object.like_count)?"":object.like_count);
				 holder.agreeIcon.setSelected("1".equals(object.is_like));
				 holder.agreeCount.setSelected("1".equals(object.is_like));
				 // A non-empty price fills the discount slot with market_price beside it;
				 // otherwise the discount text takes that slot.
				 if(!"".equals(object.price)){
					 holder.discount.setText(object.price);
					 holder.marketPrice.setText(object.market_price);
					 holder.marketPrice.setVisibility("".equals(object.price)||"".equals(object.market_price)?View.GONE:View.VISIBLE);
				 }else{
					 holder.discount.setText(object.discount);
					 holder.marketPrice.setText(object.market_price);
					 holder.marketPrice.setVisibility("".equals(object.discount)?View.VISIBLE:View.GONE);
				 }
				 holder.storeName.setText(object.store_name);
				 holder.time.setText(object.post_time);
				 new FinalBitmapUtils().finalBitmapShow(context, holder.image, object.img);
				
				 final GroupViewHolder agreeHolder=holder;
				 // Replaced on every bind, so a recycled row toggles the deal it shows now, not
				 // one it showed before.
				 holder.agreeLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							HtAppcation.likeDiscount(context, object, new IOAuthCallBack() {
								@Override
								public void getIOAuthCallBack(String data) {
						   			// Both callbacks dismiss the dialog first, so it closes on
						   			// success and on failure alike.
						   			DialogUtils.dismiss();
									ResDiscountObject response = JSON.parseObject(data.toString(), ResDiscountObject.class);
									// Only error_code "0" changes the deal; any other code shows
									// error_message as a toast.
									if("0".equals(response.error_code)){
										// The count moves before is_like flips, because the
										// direction comes from the old state: liked with "12"
										// gives "11", not liked with "12" gives "13", and an empty
										// or "0" count becomes "0" or "1".
										if(object.is_like.equals("1")){
											object.like_count = !object.like_count.equals("") && !object.like_count.equals("0") ?String.valueOf(Integer.parseInt(object.like_count)-1):"0";
										}else {
											object.like_count = !object.like_count.equals("") && !object.like_count.equals("0") ?String.valueOf(Integer.parseInt(object.like_count)+1):"1";
										}
										object.is_like = "1".equals(object.is_like) ? "0":"1";
										CommonUtil.animAgree(context, agreeHolder.agreeIcon, agreeHolder.agreeCount, object, true);
										// The owner gets both positions after the deal already
										// holds its new state.
										if(listener!=null)listener.onAgree(groupPosition, childPosition, object);
									}else{
										ToastUtils.show(context, response.error_message);
									}
								}
		
								@Override
								public void getFaileCallBack(String data) {
									DialogUtils.dismiss();
								}
							});
						}
				});
				 // An ordinary deal tap uses the same callback as the more row, told apart by
				 // isMore being false.
				 holder.contentLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(listener!=null)listener.onMoreClick(groupPosition, childPosition, false);
					}
				});
			}
		}else{
			// A null deal shows the empty text in place of the content.
			holder.emptyText.setVisibility(View.VISIBLE);
			holder.contentLayout.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		// In a limited group 0, seven deals give 4 and two deals give 2; every other group shows
		// all of its deals.
		if(limitFirstGroup  && groupPosition ==0){
			return groups.get(groupPosition).deal_list.size()>3?4:groups.get(groupPosition).deal_list.size();
		}else{
			return groups.get(groupPosition).deal_list.size();
		}
	}

	public SubscriptionKeyWordObject getSubscription(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return getSubscription(groupPosition);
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
	public View getGroupView(final int groupPosition, final boolean isExpanded, View v, ViewGroup parent) {
		GroupViewHolder holder;
		if(v==null){
			holder = new GroupViewHolder();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.item_subscription, null);
			holder.sectionLayout = (ViewGroup)v.findViewById(R.id.layoutSection);
			holder.name=(TextView)v.findViewById(R.id.tvName);
			holder.newCount=(TextView)v.findViewById(R.id.tvNewNum);
			holder.itemLayout = (ViewGroup)v.findViewById(R.id.layoutItem);
			holder.arrow = (ImageView)v.findViewById(R.id.ivArrow);
			holder.separator = v.findViewById(R.id.vSeparate);
			holder.image = (ImageView)v.findViewById(R.id.ivImage);
			holder.title = (TextView)v.findViewById(R.id.tvTitle);
			holder.subtitle = (TextView)v.findViewById(R.id.tvSubTitle);
			holder.discount = (TextView)v.findViewById(R.id.tvDiscount);
			holder.storeName = (TextView)v.findViewById(R.id.tvStore);
			holder.agreeLayout = (ViewGroup)v.findViewById(R.id.layoutAgree);
			holder.agreeIcon = (ImageView)v.findViewById(R.id.ivAgree);
			holder.agreeCount = (TextView)v.findViewById(R.id.tvAgree);
			holder.time = (TextView)v.findViewById(R.id.tvTime);
			holder.marketPrice = (TextView)v.findViewById(R.id.tvMarketPrice);
			holder.contentLayout = (ViewGroup)v.findViewById(R.id.layoutContent);
			holder.moreText = (TextView)v.findViewById(R.id.tvMore);
			v.setTag(holder);
		}else{
			holder = (GroupViewHolder) v.getTag();
		}
		final SubscriptionKeyWordObject subscription = getSubscription(groupPosition);
		if(subscription!=null){
			holder.sectionLayout.setVisibility(View.VISIBLE);
			holder.itemLayout.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = ( LinearLayout.LayoutParams) holder.sectionLayout.getLayoutParams();
			// An expanded group with rows sits px1 above its first child; a collapsed or empty
			// group keeps a px15 gap.
			lp.setMargins(0, 0, 0, (int) context.getResources().getDimension(isExpanded && getRealChildrenCount(groupPosition)>0 ?R.dimen.px1:R.dimen.px15));
			holder.sectionLayout.setLayoutParams(lp);
			// A subscribe_id of "0" shows the keyword alone; any other id puts a fixed prefix
			// before it.
			holder.name.setText("0".equals(subscription.subscribe_id)?subscription.keyword : String.format("订阅推送：%s", subscription.keyword));
			holder.arrow.setSelected(isExpanded);
			// Only groups with an id other than "0" can be deleted, so only they get a long-press
			// handler.
			if(!"0".equals(subscription.subscribe_id)){
				final GroupViewHolder sectionHolder=holder;
				holder.sectionLayout.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The popup's only content is this text view, and tapping it closes the
						// popup before reporting onSubscriptionDelete with the group's id.
						TextView text = new TextView(context);
						text.setText("删除");
						text.setGravity(Gravity.CENTER);
						text.setBackgroundResource(R.drawable.bg_tips);
						text.setTextColor(context.getResources().getColor(R.color.white));
						PopDeleteUtils.show(context, sectionHolder.sectionLayout, text);
						text.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								PopDeleteUtils.dismiss();
								if(listener!=null)listener.onSubscriptionDelete(groupPosition, subscription.subscribe_id);
							}
						});
						// Returning true consumes the long press, so no ordinary click follows it.
						return true;
					}
				});
			}else{
				// Cleared because views are recycled; without this, a header reused from a
				// deletable group would keep that group's delete handler.
				holder.sectionLayout.setOnLongClickListener(null);
			}
			// Tapping the header reports the group and its id; expanding and collapsing are left
			// to the list and the owner.
			holder.sectionLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener!=null)listener.onSubscriptionClick(groupPosition,subscription.subscribe_id);
				}
			});
			
			// A stored SubscribeDB record takes precedence over the count that came with the
			// subscription.
			SubscriptionKeyWordObject stored = SubscribeDB.get(subscription.subscribe_id);
			// The badge is hidden first so a recycled header never shows a stale count.
			holder.newCount.setVisibility(View.GONE);
			if(stored!=null){
				// Counts are capped at 30, so 45 shows "30", and zero or less hides the badge.
				int count = stored.deal_show_count>30?30:stored.deal_show_count;
				holder.newCount.setText(count>0?String.valueOf(count):"" );
				holder.newCount.setVisibility(count>0?View.VISIBLE:View.GONE);
			}else{
				int count = subscription.deal_show_count>30?30:subscription.deal_show_count;
				holder.newCount.setText(count>0?String.valueOf(count):"" );
				holder.newCount.setVisibility(count>0?View.VISIBLE:View.GONE);
			}
		}
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Shared by group and child views, which fill different subsets of these fields.
	 */
	private class GroupViewHolder{
		ViewGroup sectionLayout;
		TextView name;
		TextView newCount;
		
		ViewGroup itemLayout;
		ImageView arrow;
		View separator;
		ImageView image;
		TextView title;
		TextView subtitle;
		TextView discount;
		TextView storeName;
		ViewGroup agreeLayout;
		ImageView agreeIcon;
		TextView agreeCount;
		TextView time;
		TextView marketPrice;
		TextView emptyText;
		ViewGroup contentLayout;
		TextView moreText;
	}
	/**
	 * Receives every user action from this adapter; the isMore argument of onMoreClick tells the
	 * more row apart from a deal tap.
	 */
	public interface OnSubscriptionListener{
		void onMoreClick(int groupPositon,int childPosition,boolean isMore);
		void onSubscriptionClick(int groupPosition,String subscriptionId);
		void onAgree(int groupPosition, int childPosition,DiscountObject discount);
		void onSubscriptionDelete(int groupPosition,String subscriptionId);
	}
}
