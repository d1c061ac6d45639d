/*
 * Serializable holder for a single subscribe_id string, empty by default.
 */
package com.melberex.model;

public class SubscriptionObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String subscribe_id = "";

}
