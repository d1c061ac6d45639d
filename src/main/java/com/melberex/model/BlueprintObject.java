/*
 * Serializable shared post with author, counters, a linked deal summary and an image gallery, plus
 * a title, content and post time.
 */
package com.melberex.model;

import java.util.ArrayList;

public class BlueprintObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String share_id = "";
	public String share_img = "";
	public String deal_id = "";
	public String user_id = "";
	public String user_name = "";
	public String avatar = "";
	public String share_count = "";
	public String content = "";
	public String title = "";
	public String post_time = "";
	public String view_count = "";
	public String like_count = "";
	/**
	 * Flag kept as a string; it starts at "0", while the other strings start empty.
	 */
	public String is_like = "0";
	public String deal_title = "";
	public String deal_sub_title = "";
	public String deal_price = "";

	/**
	 * Null until set, unlike the string fields, so check it before iterating.
	 */
	public ArrayList<ImageObject> gallery = null;

}
