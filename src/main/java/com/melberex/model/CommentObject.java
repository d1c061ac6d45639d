/*
 * Serializable comment with its author, text, like state and images, plus a type with its value
 * and image.
 */
package com.melberex.model;

import java.util.ArrayList;

public class CommentObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String comment_id = "";

	public String user_id = "";

	public String user_name = "";

	public String content = "";

	public String post_time = "";

	public String avatar = "";

	public String like_count = "";

	public String is_like = "";

	/**
	 * Stays null when no gallery is set, unlike the empty-string fields.
	 */
	public ArrayList<ImageObject> gallery = null;

	public String type = "";

	public String type_value = "";

	public String img = "";

}
