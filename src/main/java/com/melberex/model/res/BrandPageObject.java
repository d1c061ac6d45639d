/*
 * Brand page payload: a list of subscription brands, the string list char_list, and subscribed
 * brands, all null until filled.
 */
package com.melberex.model.res;

import com.melberex.model.ResponseData;
import com.melberex.model.SubscriptionBrandObject;

import java.util.ArrayList;

public class BrandPageObject extends ResponseData{
	private static final long serialVersionUID = 1L;
	public ArrayList<SubscriptionBrandObject> list = null;
	public ArrayList<String> char_list = null;
	public ArrayList<SubscriptionBrandObject> subscribe_ids = null;
}
