/*
 * Page of keyword subscriptions plus a subscribe_id, which starts as an empty string.
 */
package com.melberex.model;

import java.util.ArrayList;

public class KeyWordPageObject extends ResponsePageData {
	private static final long serialVersionUID = 1L;

	public ArrayList<SubscriptionKeyWordObject> list = null;
	public String subscribe_id = "";

}
