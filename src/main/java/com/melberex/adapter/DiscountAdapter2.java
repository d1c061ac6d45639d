/*
 * Shows one deal per row, building each new row by nesting item_discount inside item_slide and
 * keeping its child views in an ItemViewHolder stored as the row's tag, so recycled rows skip the
 * lookups. getView rebinds the holder from the deal at the position and picks one of two image
 * paths: the PicLoad path with a grayscale filter when grayed is set, and FinalBitmapUtils
 * otherwise. The agree callback changes the shared DiscountObject itself, so the list the caller
 * passed in holds the new like state afterwards.
 */
package com.melberex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.model.DiscountObject;
import com.melberex.model.res.ResDiscountObject;
import com.melberex.utils.BitmapUtils;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ImageLoader;
import com.melberex.utils.PicLoad;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;

import java.util.ArrayList;

/**
 * Adapter for a flat list of DiscountObject rows. Each row is item_discount placed inside the
 * layoutContent container of item_slide. Tapping the agree area toggles the like through
 * HtAppcation.likeDiscount and updates the row in place.
 */
public class DiscountAdapter2 extends BaseAdapter {
	
	/**
	 * Held by reference and read on every getCount and getView, so changes the owner makes show
	 * after notifyDataSetChanged.
	 */
	private ArrayList<DiscountObject> discounts;
	private Context context;
	/**
	 * Read at inflation for the text colours and at bind time for images, so it should be set
	 * before the first rows are built; rows inflated earlier keep their original colours.
	 */
	private boolean grayed=false;
	/**
	 * Optional; when null, a successful like only updates the row.
	 */
	ItemUpdateListener listener;
	
	public DiscountAdapter2(Context context,ArrayList<DiscountObject> discounts) {
		this.context=context;
		this.discounts=discounts;
	}
	
	public void setListener(ItemUpdateListener listener) {
		this.listener = listener;
	}
	
	public void setGrayed(boolean grayed) {
		this.grayed=grayed;
	}
	
	@Override
	public int getCount() {
		return discounts.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup group) {
		ItemViewHolder holder;
		// A new row inflates both layouts and finds every child once; a recycled row gets its
		// holder back from the tag set at the end of this branch.
		if(v==null){
			holder = new ItemViewHolder();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.item_slide, null);
			View discountView = inflater.inflate(R.layout.item_discount, null);
			 holder.container=(ViewGroup)v.findViewById(R.id.layoutContent); 
			 holder.container.addView(discountView);
			 holder.image = (ImageView)discountView.findViewById(R.id.ivImage);
			 holder.title = (TextView)discountView.findViewById(R.id.tvTitle);
			 holder.subtitle = (TextView)discountView.findViewById(R.id.tvSubTitle);
			 holder.discount = (TextView)discountView.findViewById(R.id.tvDiscount);
			 holder.storeName = (TextView)discountView.findViewById(R.id.tvStore);
			 holder.agreeLayout = (ViewGroup)discountView.findViewById(R.id.layoutAgree);
			 holder.agreeIcon = (ImageView)discountView.findViewById(R.id.ivAgree);
			 holder.agreeCount = (TextView)discountView.findViewById(R.id.tvAgree);
			 holder.time = (TextView)discountView.findViewById(R.id.tvTime);
			 holder.marketPrice = (TextView)discountView.findViewById(R.id.tvMarketPrice);
			 if(grayed){
				 holder.title.setTextColor(context.getResources().getColor(R.color.light_grey));
				 holder.discount.setTextColor(context.getResources().getColor(R.color.light_grey));
				}
			v.setTag(holder);
		}else{
			holder = (ItemViewHolder) v.getTag();
		}
		final DiscountObject discount = discounts.get(position);
		// A null entry returns the view without binding it.
		if(discount==null)return v;
		// Only an exactly empty sub_title hides the subtitle; the title then gets two lines to use
		// the freed space, otherwise one.
		if(!"".equals(discount.sub_title)){
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(discount.sub_title);
			holder.title.setLines(1);
			holder.title.setSingleLine(true);
		}else{
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setSingleLine(false);
			holder.title.setLines(2);
		}
		
		// Credit-card deals get the tab_color on their time text, all others lv_grey.
		if(discount.is_credit_card.equals("1")){
			holder.time.setTextColor(context.getResources().getColor(R.color.tab_color));
		}else{
			holder.time.setTextColor(context.getResources().getColor(R.color.lv_grey));
		}
		 holder.title.setText(discount.title);
		 // A like_count of "0" shows as blank, and both agree views are selected only when is_like
		 // is "1".
		 holder.agreeCount.setText("0".equals(discount.like_count)?"":discount.like_count);
		 holder.agreeIcon.setSelected("1".equals(discount.is_like));
		 holder.agreeCount.setSelected("1".equals(discount.is_like));
		 // A non-empty price takes the discount slot with market_price beside it; otherwise the
		 // discount text fills that slot.
		 if(!"".equals(discount.price)){
			 holder.discount.setText(discount.price);
			 holder.marketPrice.setText(discount.market_price);
			 holder.marketPrice.setVisibility(("".equals(discount.price)||"".equals(discount.market_price))?View.GONE:View.VISIBLE);
		 }else{
			 holder.discount.setText(discount.discount);
			 holder.marketPrice.setText(discount.market_price);
			 holder.marketPrice.setVisibility("".equals(discount.discount)?View.VISIBLE:View.GONE);
		 }
		 holder.storeName.setText(discount.store_name);
		 holder.time.setText(discount.post_time);
		 if(grayed){
				// The url goes into the tag before loading starts, so the callback can check that
				// the row still shows this deal.
				holder.image.setTag(discount.img);
				Bitmap bitmap = PicLoad.loadImage(discounts.get(position).img, new ImageLoader.ImageCallback() {
					ItemViewHolder rowHolder = holder;
					@Override
					public void imageLoaded(Bitmap image, String imageUrl) {
						// The tag holds the url the row shows now, so a row reused for
						// another deal keeps that deal's image.
						if(imageUrl.equals(rowHolder.image.getTag()))
							rowHolder.image.setImageBitmap(grayed?BitmapUtils.bitmap2Gray(image):image);
					}
				});
				// A non-null return is drawn at once; later delivery goes through the callback
				// above.
				if(bitmap!=null){
					holder.image.setImageBitmap(grayed?BitmapUtils.bitmap2Gray(bitmap):bitmap);
				}
		}else{
			// Unless grayed is set, images are drawn in colour through FinalBitmapUtils.
			new FinalBitmapUtils().finalBitmapShow(context, holder.image, discount.img);
		}
		 
		 // Final copy that the nested callbacks can reach.
		 final ItemViewHolder agreeHolder = holder;
		 // Set again on every bind, replacing the listener for whatever deal the row showed
		 // before, so a tap acts on the current deal and position.
		 holder.agreeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HtAppcation.likeDiscount(context, discount, new IOAuthCallBack() {
						@Override
						public void getIOAuthCallBack(String data) {
				   			// Both callbacks call DialogUtils.dismiss first, so the dialog closes
				   			// whatever the outcome.
				   			DialogUtils.dismiss();
							ResDiscountObject response = JSON.parseObject(data.toString(), ResDiscountObject.class);
							// Only error_code "0" changes the deal; any other code shows
							// error_message and leaves it untouched.
							if("0".equals(response.error_code)){
								// The count is changed before is_like flips, because the direction
								// depends on the old value: liked with "5" gives "4", not liked
								// with "5" gives "6"; an empty or "0" count becomes "0" when
								// unliking and "1" when liking.
								if(discount.is_like.equals("1")){
									discount.like_count = !discount.like_count.equals("") && !discount.like_count.equals("0") ?String.valueOf(Integer.parseInt(discount.like_count)-1):"0";
								}else {
									discount.like_count = !discount.like_count.equals("") && !discount.like_count.equals("0") ?String.valueOf(Integer.parseInt(discount.like_count)+1):"1";
								}
								discount.is_like = "1".equals(discount.is_like) ? "0":"1";
								// animAgree gets the updated deal and redraws the row's icon and
								// count.
								CommonUtil.animAgree(context, agreeHolder.agreeIcon, agreeHolder.agreeCount, discount, true);
								// The owner is told only after the deal already holds its new
								// state.
								if(listener!=null)listener.onAgree(position, discount);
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
		return v;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}
	/**
	 * Caches the child views of one row so rebinding avoids findViewById.
	 */
	private class ItemViewHolder{
		ViewGroup container;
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
	}
	/**
	 * Called after a successful like toggle, with the deal already updated.
	 */
	public interface ItemUpdateListener{
		void onAgree(int position,DiscountObject discount);
	}
}
