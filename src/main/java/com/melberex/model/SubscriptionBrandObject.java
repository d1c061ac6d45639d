/*
 * Named entry with id, image and character, plus an isChecked selection flag and a subscribe_id
 * that starts at "0".
 */
package com.melberex.model;

public class SubscriptionBrandObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String id = "";

	public String name = "";

	public String img = "";

	public String character = "";

	public boolean isChecked = false;
	public String subscribe_id = "0";

}
