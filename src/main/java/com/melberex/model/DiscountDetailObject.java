/*
 * Detail of one deal: the deal in info, plus recommended deals, tags and shared posts, with
 * inherited page counts. Every part starts null.
 */
package com.melberex.model;

import java.util.ArrayList;

public class DiscountDetailObject extends ResponsePageData {
	private static final long serialVersionUID = 1L;

	public DiscountObject info = null;
	public ArrayList<DiscountObject> recommend_list = null;
	public ArrayList<SubscriptionBrandObject> tag_list = null;
	public ArrayList<BlueprintObject> share_list = null;
}
