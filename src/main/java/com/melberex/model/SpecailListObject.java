/*
 * List entry pairing an image URL with a special_id string.
 */
package com.melberex.model;

public class SpecailListObject extends ResponseData {

	public String img_url = "";
	
	public String special_id = "";
}
