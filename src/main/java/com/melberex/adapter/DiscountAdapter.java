/*
 * Binds a list of DiscountObject entries to rows that show either one discount per row or two side
 * by side, switching between the two layouts inside a single inflated row view. Each row is
 * inflated once, with a RowHolder of three ItemHolders (the list cell and the left and right grid
 * cells), and is rebound on every getView call, so each bind must overwrite whatever a recycled
 * row last showed. Clicks on an item, clicks on the time of a credit-card item and successful like
 * toggles are reported to the DiscountListener set through setListener. Tapping the like area
 * sends the request through HtAppcation.likeDiscount, and on error code "0" the model's like
 * fields are updated in place before they are animated.
 */
package com.melberex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.model.DiscountObject;
import com.melberex.model.res.ResDiscountObject;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class DiscountAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read colours and dimensions, and pass to the like request and to
     * toasts.
     */
    private Context context;
    /**
     * Read directly by getCount and getView, so it must not be null; setData replaces it, and the
     * like callbacks change its objects in place.
     */
    private ArrayList<DiscountObject> discounts;
    /**
     * Built once and shared by every displayImage call: the loading drawable is shown while
     * loading, for an empty URI and on failure, results are cached in memory and on disk, and
     * RGB_565 uses two bytes per pixel instead of four.
     */
    private DisplayImageOptions imageOptions;

    /**
     * False shows one item per row; true pairs items, which changes both the row count from
     * getCount and the data index getView reads.
     */
    private boolean gridMode = false;
    /**
     * May be null; the like and time-click paths check it before calling.
     */
    private DiscountListener listener;

    /**
     * Starts in list mode; callers switch to grid through setData.
     */
    public DiscountAdapter(Context context, ArrayList<DiscountObject> discounts) {
        this.context = context;
        this.discounts = discounts;
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_photo_loading).showImageForEmptyUri(R.drawable.ic_photo_loading).showImageOnFail(R.drawable.ic_photo_loading).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
    }

    /**
     * The row callbacks read this field when they fire, not when they are bound, so a listener set
     * after binding still receives later clicks.
     */
    public void setListener(DiscountListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the list and the layout mode together and asks the attached view to rebind, because
     * the row count depends on both.
     */
    public void setData(ArrayList<DiscountObject> discounts, boolean gridMode) {
        this.discounts = discounts;
        this.gridMode = gridMode;
        notifyDataSetChanged();
    }

    /**
     * Odd sizes round up: 5 items give 3 rows, and the last row shows only a left cell. An empty
     * list gives 0 rows in either mode.
     */
    @Override
    public int getCount() {
        // In grid mode each row holds two items.
        return gridMode ? (discounts.size() % 2 == 0 ? discounts.size() / 2 : discounts.size() / 2 + 1) : discounts.size();
    }

    /**
     * Returns the row position boxed as an Integer, not a DiscountObject; in grid mode that is the
     * row index, not a data index.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * The id is the row position, so it changes whenever items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binding sets text, visibility and listeners on recycled views. The credit-card time colour,
     * click listener and hidden like count are reset for other items, so a reused row keeps none.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder = null;
        // Only a fresh row is inflated and searched with findViewById; a recycled one carries its
        // RowHolder in the tag set at the end of this block.
        if (convertView == null) {
            holder = new RowHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_discount_list, null);
            holder.listLayout = (ViewGroup) convertView.findViewById(R.id.viewList);
            holder.gridLayout = (ViewGroup) convertView.findViewById(R.id.layoutGrid);
            holder.leftItem = convertView.findViewById(R.id.viewLeft);
            holder.rightItem = convertView.findViewById(R.id.viewRight);
            // The list cell and both grid cells contain views with the same ids, so each
            // ItemHolder searches only inside its own container.
            ItemHolder listItemHolder = new ItemHolder();
            listItemHolder.image = (ImageView) holder.listLayout.findViewById(R.id.ivImage);
            listItemHolder.title = (TextView) holder.listLayout.findViewById(R.id.tvTitle);
            listItemHolder.subTitle = (TextView) holder.listLayout.findViewById(R.id.tvSubTitle);
            listItemHolder.discount = (TextView) holder.listLayout.findViewById(R.id.tvDiscount);
            listItemHolder.storeName = (TextView) holder.listLayout.findViewById(R.id.tvStore);
            listItemHolder.agreeLayout = (ViewGroup) holder.listLayout.findViewById(R.id.layoutAgree);
            listItemHolder.agreeIcon = (ImageView) holder.listLayout.findViewById(R.id.ivAgree);
            listItemHolder.likeCount = (TextView) holder.listLayout.findViewById(R.id.tvAgree);
            listItemHolder.time = (TextView) holder.listLayout.findViewById(R.id.tvTime);
            listItemHolder.marketPrice = (TextView) holder.listLayout.findViewById(R.id.tvMarketPrice);
            // The strike-through is applied once here at inflation and stays on the reused
            // TextView, so binding only sets the text and visibility.
            listItemHolder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.listHolder = listItemHolder;

            ItemHolder leftItem = new ItemHolder();
            leftItem.image = (ImageView) holder.leftItem.findViewById(R.id.ivImage);
            leftItem.title = (TextView) holder.leftItem.findViewById(R.id.tvTitle);
            leftItem.subTitle = (TextView) holder.leftItem.findViewById(R.id.tvSubTitle);
            leftItem.discount = (TextView) holder.leftItem.findViewById(R.id.tvDiscount);
            leftItem.storeName = (TextView) holder.leftItem.findViewById(R.id.tvStore);
            leftItem.agreeLayout = (ViewGroup) holder.leftItem.findViewById(R.id.layoutAgree);
            leftItem.likeCount = (TextView) holder.leftItem.findViewById(R.id.tvAgree);
            leftItem.agreeIcon = (ImageView) holder.leftItem.findViewById(R.id.ivAgree);
            leftItem.time = (TextView) holder.leftItem.findViewById(R.id.tvTime);
            leftItem.marketPrice = (TextView) holder.leftItem.findViewById(R.id.tvMarketPrice);
            leftItem.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.leftHolder = leftItem;

            ItemHolder rightItem = new ItemHolder();
            rightItem.image = (ImageView) holder.rightItem.findViewById(R.id.ivImage);
            rightItem.title = (TextView) holder.rightItem.findViewById(R.id.tvTitle);
            rightItem.subTitle = (TextView) holder.rightItem.findViewById(R.id.tvSubTitle);
            rightItem.discount = (TextView) holder.rightItem.findViewById(R.id.tvDiscount);
            rightItem.storeName = (TextView) holder.rightItem.findViewById(R.id.tvStore);
            rightItem.agreeLayout = (ViewGroup) holder.rightItem.findViewById(R.id.layoutAgree);
            rightItem.likeCount = (TextView) holder.rightItem.findViewById(R.id.tvAgree);
            rightItem.agreeIcon = (ImageView) holder.rightItem.findViewById(R.id.ivAgree);
            rightItem.time = (TextView) holder.rightItem.findViewById(R.id.tvTime);
            rightItem.marketPrice = (TextView) holder.rightItem.findViewById(R.id.tvMarketPrice);
            rightItem.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.rightHolder = rightItem;

            // Stored as the tag so the else branch can restore all three holders without searching
            // again.
            convertView.setTag(holder);
        } else
            holder = (RowHolder) convertView.getTag();

        // Exactly one of the two layouts is shown, and both visibilities are set on each bind
        // because a recycled row may have last been bound in the other mode.
        if (!gridMode) {
            holder.gridLayout.setVisibility(View.GONE);
            holder.listLayout.setVisibility(View.VISIBLE);
            // In list mode the row position is the data index.
            final DiscountObject discount = discounts.get(position);
            if (discount != null) {
                // Each bind installs a new click listener that captures this position, replacing
                // the one from the row's previous item.
                holder.listLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(position);
                    }
                });
                holder.listHolder.title.setText(discount.title);
                // A count of "0" shows as empty text, and both the count and the icon take their
                // selected state from is_like being "1".
                holder.listHolder.likeCount.setText("0".equals(discount.like_count) ? "" : discount.like_count);
                holder.listHolder.likeCount.setSelected("1".equals(discount.is_like));
                holder.listHolder.agreeIcon.setSelected("1".equals(discount.is_like));
                holder.listHolder.subTitle.setText(discount.sub_title);

                // When price is non-empty it is shown, with the struck market price visible only
                // if market_price is also non-empty (price "99" with market_price "" hides it).
                // Otherwise the discount text is shown, and the market price appears only when
                // discount is empty too.
                if (!"".equals(discount.price)) {
                    holder.listHolder.discount.setText(discount.price);
                    holder.listHolder.marketPrice.setText(discount.market_price);
                    holder.listHolder.marketPrice.setVisibility("".equals(discount.price) || "".equals(discount.market_price) ? View.GONE : View.VISIBLE);
                } else {
                    holder.listHolder.discount.setText(discount.discount);
                    holder.listHolder.marketPrice.setText(discount.market_price);
                    holder.listHolder.marketPrice.setVisibility("".equals(discount.discount) ? View.VISIBLE : View.GONE);
                }
                // In list mode a subtitle limits the title to one line; without one, the subtitle
                // is hidden and the title gets two lines to use the space.
                if (!gridMode && !"".equals(discount.sub_title)) {
                    holder.listHolder.subTitle.setVisibility(View.VISIBLE);
                    holder.listHolder.title.setLines(1);
                    holder.listHolder.title.setSingleLine(true);
                } else if (!gridMode && "".equals(discount.sub_title)) {
                    holder.listHolder.subTitle.setVisibility(View.GONE);
                    // Single-line mode left by a previous bind is turned off first, so that the
                    // two-line setting that follows can take effect.
                    holder.listHolder.title.setSingleLine(false);
                    holder.listHolder.title.setLines(2);
                }
                // Credit-card items hide the like count and turn the time text into a coloured,
                // clickable view that calls onTimeClick.
                if (discount.is_credit_card.equals("1")) {

                    holder.listHolder.likeCount.setVisibility(View.GONE);
                    if (getItemViewType(position) != 1) {
                        holder.listHolder.time.setTextColor(context.getResources().getColor(R.color.tab_color));
                        holder.listHolder.time.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onTimeClick();
                                }
                            }
                        });
                    }
                    if (getItemViewType(position) == 1) {
                        // For view type 1 the image gets a full-width layout with a fixed px180
                        // height and px51 of bottom padding.
                        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.px180));
                        holder.listHolder.image.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.px51));
                        holder.listHolder.image.setLayoutParams(llp);
                    }
                    holder.listHolder.time.setVisibility(View.VISIBLE);
                } else {
                    holder.listHolder.likeCount.setVisibility(View.VISIBLE);
                    holder.listHolder.time.setTextColor(context.getResources().getColor(R.color.lv_grey));
                    holder.listHolder.time.setOnClickListener(null);
                    // setOnClickListener makes a view clickable even when passed null, so
                    // clickability is switched off explicitly afterwards.
                    holder.listHolder.time.setClickable(false);
                }

                holder.listHolder.storeName.setText(discount.store_name);

                holder.listHolder.time.setText(discount.post_time);

                // Loads asynchronously with the shared options, showing the loading drawable until
                // the image arrives.
                ImageLoader.getInstance().displayImage(discount.img, holder.listHolder.image, imageOptions);
                // holder is assigned in more than one place, so the anonymous callback cannot
                // capture it; this final copy is captured instead.
                final RowHolder rowHolder = holder;
                holder.listHolder.agreeLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The request is made for this discount, and the callback below changes
                        // the same object, which is also the entry in discounts.
                        HtAppcation.likeDiscount(context, discount, new IOAuthCallBack() {

                            @Override
                            public void getIOAuthCallBack(String result) {
                                DialogUtils.dismiss();
                                // The result is parsed as a ResDiscountObject; error_code "0"
                                // means success, and any other value shows error_message as a
                                // toast and leaves the item unchanged.
                                ResDiscountObject response = JSON.parseObject(result.toString(), ResDiscountObject.class);
                                if ("0".equals(response.error_code)) {
                                    // The count is adjusted from the old is_like before it is
                                    // flipped: liked with "5" becomes "4", liked with "0" or ""
                                    // stays "0", not liked with "7" becomes "8", and not liked
                                    // with "0" or "" becomes "1".
                                    if (discount.is_like.equals("1")) {
                                        discount.like_count = !discount.like_count.equals("") && !discount.like_count.equals("0") ? String.valueOf(Integer.parseInt(discount.like_count) - 1) : "0";
                                    } else {
                                        discount.like_count = !discount.like_count.equals("") && !discount.like_count.equals("0") ? String.valueOf(Integer.parseInt(discount.like_count) + 1) : "1";
                                    }
                                    // Flipping after the count keeps the two fields consistent;
                                    // doing this step first would move the count the wrong way.
                                    discount.is_like = "1".equals(discount.is_like) ? "0" : "1";
                                    // The animation reads the updated discount and acts on this
                                    // row's icon and count views.
                                    CommonUtil.animAgree(context, rowHolder.listHolder.agreeIcon, rowHolder.listHolder.likeCount, discount, true);
                                    // onLikeChanged receives the data index, which in list mode
                                    // equals the row position.
                                    if (listener != null)
                                        listener.onLikeChanged(position, discount);
                                } else
                                    ToastUtils.show(context, response.error_message);
                            }

                            @Override
                            public void getFaileCallBack(String result) {
                            }
                        });
                    }
                });
            }
        } else {
            // In grid mode, row position p shows data item 2p on the left and 2p+1 on the right,
            // so row 3 shows items 6 and 7.
            holder.listLayout.setVisibility(View.GONE);
            holder.gridLayout.setVisibility(View.VISIBLE);
            final DiscountObject discount = discounts.get(position * 2);
            if (discount != null) {
                // Reports the left cell's data index, not the row position.
                holder.leftItem.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onItemClick(position * 2);
                    }
                });
                holder.leftHolder.title.setText(discount.title);
                holder.leftHolder.likeCount.setText("0".equals(discount.like_count) ? "" : discount.like_count);
                holder.leftHolder.likeCount.setSelected("1".equals(discount.is_like));
                holder.leftHolder.agreeIcon.setSelected("1".equals(discount.is_like));
                holder.leftHolder.subTitle.setText(discount.sub_title);

                // Same price and market-price rules as the list cell, applied to the left item.
                if (!"".equals(discount.price)) {
                    holder.leftHolder.discount.setText(discount.price);
                    holder.leftHolder.marketPrice.setText(discount.market_price);
                    holder.leftHolder.marketPrice.setVisibility("".equals(discount.price) || "".equals(discount.market_price) ? View.GONE : View.VISIBLE);
                } else {
                    holder.leftHolder.discount.setText(discount.discount);
                    holder.leftHolder.marketPrice.setText(discount.market_price);
                    holder.leftHolder.marketPrice.setVisibility("".equals(discount.discount) ? View.VISIBLE : View.GONE);
                }
                if (!gridMode && !"".equals(discount.sub_title)) {
                    holder.leftHolder.subTitle.setVisibility(View.VISIBLE);
                    holder.leftHolder.title.setSingleLine(true);
                } else if (!gridMode && "".equals(discount.sub_title)) {
                    holder.leftHolder.subTitle.setVisibility(View.GONE);
                    holder.leftHolder.title.setLines(2);
                }

                // Credit-card handling matches the list cell, applied to the left cell's views.
                if (discount.is_credit_card.equals("1")) {

                    holder.leftHolder.likeCount.setVisibility(View.GONE);
                    if (getItemViewType(position) != 1) {
                        holder.leftHolder.time.setTextColor(context.getResources().getColor(R.color.tab_color));
                        holder.leftHolder.time.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onTimeClick();
                                }
                            }
                        });
                    }
                    if (getItemViewType(position) == 1) {
                        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.px180));
                        holder.leftHolder.image.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.px51));
                        holder.leftHolder.image.setLayoutParams(llp);
                    }
                    holder.leftHolder.time.setVisibility(View.VISIBLE);

                } else {
                    holder.leftHolder.likeCount.setVisibility(View.VISIBLE);
                    holder.leftHolder.time.setTextColor(context.getResources().getColor(R.color.lv_grey));
                    holder.leftHolder.time.setOnClickListener(null);
                    holder.leftHolder.time.setClickable(false);
                }
                holder.leftHolder.storeName.setText(discount.store_name);

                holder.leftHolder.time.setText(discount.post_time);

                ImageLoader.getInstance().displayImage(discount.img, holder.leftHolder.image, imageOptions);
                // Final copy of holder for the left cell's like callback, as in list mode.
                final RowHolder rowHolder = holder;
                holder.leftHolder.agreeLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        HtAppcation.likeDiscount(context, discount, new IOAuthCallBack() {

                            @Override
                            public void getIOAuthCallBack(String result) {
                                DialogUtils.dismiss();
                                ResDiscountObject response = JSON.parseObject(result.toString(), ResDiscountObject.class);
                                if ("0".equals(response.error_code)) {
                                    // Same count-then-flip update as the list cell, applied to the
                                    // left item.
                                    if (discount.is_like.equals("1")) {
                                        discount.like_count = !discount.like_count.equals("") && !discount.like_count.equals("0") ? String.valueOf(Integer.parseInt(discount.like_count) - 1) : "0";
                                    } else {
                                        discount.like_count = !discount.like_count.equals("") && !discount.like_count.equals("0") ? String.valueOf(Integer.parseInt(discount.like_count) + 1) : "1";
                                    }
                                    discount.is_like = "1".equals(discount.is_like) ? "0" : "1";
                                    CommonUtil.animAgree(context, rowHolder.leftHolder.agreeIcon, rowHolder.leftHolder.likeCount, discount);
                                    // The left item's data index, 2p, is reported.
                                    if (listener != null)
                                        listener.onLikeChanged(position * 2, discount);
                                } else
                                    ToastUtils.show(context, response.error_message);
                            }

                            @Override
                            public void getFaileCallBack(String result) {
                            }
                        });
                    }
                });
            }
            // The right cell is filled only when index 2p+1 is inside the list: with 5 items, row
            // 2 holds item 4 on the left and 5 < 5 fails, so the right cell is made INVISIBLE,
            // which keeps its space in the layout.
            if (position * 2 + 1 < discounts.size()) {
                holder.rightItem.setVisibility(View.VISIBLE);
                final DiscountObject rightDiscount = discounts.get(position * 2 + 1);
                if (rightDiscount != null) {
                    // Reports index 2p+1 for the right cell.
                    holder.rightItem.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(position * 2 + 1);
                        }
                    });
                    holder.rightHolder.title.setText(rightDiscount.title);
                    holder.rightHolder.likeCount.setText("0".equals(rightDiscount.like_count) ? "" : rightDiscount.like_count);
                    holder.rightHolder.likeCount.setSelected("1".equals(rightDiscount.is_like));
                    holder.rightHolder.agreeIcon.setSelected("1".equals(rightDiscount.is_like));
                    holder.rightHolder.subTitle.setText(rightDiscount.sub_title);

                    // The price, subtitle and credit-card rules repeat the left cell's, applied to
                    // the right item.
                    if (!"".equals(rightDiscount.price)) {
                        holder.rightHolder.discount.setText(rightDiscount.price);
                        holder.rightHolder.marketPrice.setText(rightDiscount.market_price);
                        holder.rightHolder.marketPrice.setVisibility("".equals(rightDiscount.price) || "".equals(rightDiscount.market_price) ? View.GONE : View.VISIBLE);
                    } else {
                        holder.rightHolder.discount.setText(rightDiscount.discount);
                        holder.rightHolder.marketPrice.setText(rightDiscount.market_price);
                        holder.rightHolder.marketPrice.setVisibility("".equals(rightDiscount.discount) ? View.VISIBLE : View.GONE);
                    }

                    if (!gridMode && !"".equals(rightDiscount.sub_title)) {
                        holder.rightHolder.subTitle.setVisibility(View.VISIBLE);
                        holder.rightHolder.title.setSingleLine(true);
                    } else if (!gridMode && "".equals(rightDiscount.sub_title)) {
                        holder.rightHolder.subTitle.setVisibility(View.GONE);
                        holder.rightHolder.title.setLines(2);
                    }
                    if (rightDiscount.is_credit_card.equals("1")) {

                        holder.rightHolder.likeCount.setVisibility(View.GONE);
                        if (getItemViewType(position) != 1) {
                            holder.rightHolder.time.setTextColor(context.getResources().getColor(R.color.tab_color));
                            holder.rightHolder.time.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onTimeClick();
                                    }
                                }
                            });
                        }
                        if (getItemViewType(position) == 1) {
                            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.px180));
                            holder.rightHolder.image.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.px51));
                            holder.rightHolder.image.setLayoutParams(llp);
                        }
                        holder.rightHolder.time.setVisibility(View.VISIBLE);

                    } else {
                        holder.rightHolder.likeCount.setVisibility(View.VISIBLE);
                        holder.rightHolder.time.setTextColor(context.getResources().getColor(R.color.lv_grey));
                        holder.rightHolder.time.setOnClickListener(null);
                        holder.rightHolder.time.setClickable(false);
                    }

                    holder.rightHolder.storeName.setText(rightDiscount.store_name);

                    holder.rightHolder.time.setText(rightDiscount.post_time);

                    ImageLoader.getInstance().displayImage(rightDiscount.img, holder.rightHolder.image, imageOptions);
                    final RowHolder rowHolder = holder;
                    holder.rightHolder.agreeLayout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HtAppcation.likeDiscount(context, rightDiscount, new IOAuthCallBack() {

                                @Override
                                public void getIOAuthCallBack(String result) {
                                    DialogUtils.dismiss();
                                    ResDiscountObject response = JSON.parseObject(result.toString(), ResDiscountObject.class);
                                    if ("0".equals(response.error_code)) {
                                        // On success the right item's count and is_like are
                                        // updated in the same order as for the left cell, and
                                        // index 2p+1 is reported.
                                        if (rightDiscount.is_like.equals("1")) {
                                            rightDiscount.like_count = !rightDiscount.like_count.equals("") && !rightDiscount.like_count.equals("0") ? String.valueOf(Integer.parseInt(rightDiscount.like_count) - 1) : "0";
                                        } else {
                                            rightDiscount.like_count = !rightDiscount.like_count.equals("") && !rightDiscount.like_count.equals("0") ? String.valueOf(Integer.parseInt(rightDiscount.like_count) + 1) : "1";
                                        }
                                        rightDiscount.is_like = "1".equals(rightDiscount.is_like) ? "0" : "1";
                                        CommonUtil.animAgree(context, rowHolder.rightHolder.agreeIcon, rowHolder.rightHolder.likeCount, rightDiscount);
                                        if (listener != null)
                                            listener.onLikeChanged(position * 2 + 1, rightDiscount);
                                    } else
                                        ToastUtils.show(context, response.error_message);
                                }

                                @Override
                                public void getFaileCallBack(String result) {
                                }
                            });
                        }
                    });
                }
            } else
                holder.rightItem.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Cached views of one inflated row: both layout containers, the two grid cells, and an
     * ItemHolder for each of the three item slots.
     */
    private class RowHolder {
        ViewGroup listLayout;
        ViewGroup gridLayout;
        View leftItem;
        View rightItem;

        ItemHolder listHolder;
        ItemHolder leftHolder;
        ItemHolder rightHolder;
    }

    /**
     * findViewById results for one item slot, filled once when the row is inflated.
     */
    private class ItemHolder {
        ImageView image;
        TextView title;
        TextView subTitle;
        TextView discount;
        ViewGroup agreeLayout;
        TextView likeCount;
        ImageView agreeIcon;
        TextView storeName;
        TextView time;
        TextView marketPrice;
    }

    /**
     * Callbacks from row interaction: onItemClick and onLikeChanged receive the index into
     * discounts (2p or 2p+1 in grid mode), and onTimeClick fires from the time text of credit-card
     * items.
     */
    public static interface DiscountListener {
        public void onItemClick(int position);

        public void onLikeChanged(int position, DiscountObject discount);

        public void onTimeClick();
    }
}
