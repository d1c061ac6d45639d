/*
 * Serializable deal record with price, store, counters, links and subscription data. Beyond these
 * strings it has int and boolean fields, with ITEM or SECTION in types, so one list can mix plain
 * entries with section entries.
 */
package com.melberex.model;

public class DiscountObject extends ResponseData {
	/**
	 * Values for types; a new object is an ITEM until types is set to SECTION.
	 */
	public static final int ITEM= 0;
	public static final int SECTION= 1;
	private static final long serialVersionUID = 1L;

	public String deal_id = "";

	public String title = "";

	public String sub_title = "";

	public String body_desc = "";

	public String img = "";

	public String price = "";

	public String market_price = "";

	public String discount = "";

	public String store_name = "";

	public String post_time = "";

	public String comments_count = "";

	public String is_expired = "";

	public String is_credit_card = "";

	public String buy_url = "";

	public String body = "";

	/**
	 * Counters and flags from here on are kept as strings and start at "0", not empty.
	 */
	public String like_count = "0";

	public String is_like = "0";

	public String collect_count = "0";

	public String is_collect = "0";

	public String coupon_code = "";

	public String deal_url = "";

	public String is_push = "0";

	public String is_external_browser_open = "0";

	public String type = "";

	public String type_value = "";
	
	public int types = ITEM;
	
	/**
	 * These have no initializer, so both positions start at 0, the same as childCount.
	 */
	public int sectionPosition;
	
	public int listPosition;
	public int childCount = 0;
	
	
	public boolean isLast = false;

	public String subscribe_id = "";
	public String keyword = "";
	public int deal_last_count = 0;
	public boolean isMore = false;
	
	@Override
	public String toString(){
		// Prints only the title and is_like, e.g. title:Shoes--is_like:0.
		return new StringBuffer().append("title:").append(this.title).append("--is_like:").append(this.is_like).toString();
	}
}
