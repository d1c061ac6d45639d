/*
 * One gallery image: an id and its URL, both empty by default.
 */
package com.melberex.model;

public class ImageObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String img_id = "";
	public String img_url = "";

}
