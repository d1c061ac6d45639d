/*
 * Image URL paired with a larger-image URL, both empty by default.
 */
package com.melberex.model;

public class WeiBoImageObject extends ResponseData {

	public String img_url = "";
	public String img_url_big = "";

}
