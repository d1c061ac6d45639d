/*
 * Wraps one WeiBoObject in info, which stays null until set.
 */
package com.melberex.model;

public class WeiBoInfoObject extends ResponseData {

	public WeiBoObject info = null;

}
