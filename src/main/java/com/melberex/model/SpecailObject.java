/*
 * Detail record with id, content, title and url, plus comment and like counters and like state
 * kept as strings.
 */
package com.melberex.model;

public class SpecailObject extends ResponseData {

	public String specail_id = "";
	public String content = "";
	public String comments_count = "";
	public String like_count = "";
	public String is_like = "";
	public String title = "";
	public String url = "";
}
