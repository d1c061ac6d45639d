/*
 * Search results grouped into keyword, store, brand, tag and cat lists. Each list holds
 * SubscriptionBrandObject entries and stays null until set.
 */
package com.melberex.model;

import java.util.ArrayList;

public class SearchObject extends ResponseData {

	private static final long serialVersionUID = 1L;
	public ArrayList<SubscriptionBrandObject> keyword_list = null;
	public ArrayList<SubscriptionBrandObject> store_list = null;
	public ArrayList<SubscriptionBrandObject> brand_list = null;
	public ArrayList<SubscriptionBrandObject>  tag_list = null;
	public ArrayList<SubscriptionBrandObject> cat_list = null;
}
