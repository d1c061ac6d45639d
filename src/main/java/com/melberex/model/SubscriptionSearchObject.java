/*
 * Name with an isChecked selection flag that starts false.
 */
package com.melberex.model;

public class SubscriptionSearchObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String name = "";

	public boolean isChecked = false;

}
