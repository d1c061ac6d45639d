/*
 * Page of deals with a separate expired list, optional store info in ext_info, and keyword
 * subscriptions. Counters start as "0" strings and the lists start null.
 */
package com.melberex.model;

import java.util.ArrayList;

public class DiscountPageObject extends ResponsePageData {
	private static final long serialVersionUID = 1L;

	public String subscribe_id = "0";
	public ArrayList<DiscountObject> list = null;
	public ArrayList<DiscountObject> expired_list = null;
	public StoreObject ext_info = null;
	public String deal_ids = "";
	public String last_count = "0";
	public String subscribe_count = "0";
	
	public ArrayList<SubscriptionKeyWordObject> subscribe_list = null;

}
