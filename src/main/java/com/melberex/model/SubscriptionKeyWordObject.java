/*
 * Serializable keyword subscription with its id, keyword, phone and email settings, and a
 * selection flag.
 */
package com.melberex.model;

import java.util.ArrayList;

public class SubscriptionKeyWordObject extends ResponseData {

	private static final long serialVersionUID = 1L;
	public String subscribe_id = "";

	public String keyword = "";

	public String phone = "1";

	public String is_email = "";

	public boolean isChecked = false;
	
	/**
	 * Deals under this keyword, null until set, with their own counts and deal_ids string.
	 */
	public ArrayList<DiscountObject> deal_list = null;
	public int deal_last_count = 0;
	public int deal_show_count = 0;
	public String deal_ids = "";

}
