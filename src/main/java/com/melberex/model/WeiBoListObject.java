/*
 * Weibo post with account details, content, post time, comment and like counters, like state, buy
 * URL and images.
 */
package com.melberex.model;

import java.util.List;

public class WeiBoListObject extends ResponseData {

	public String send_id = "";

	public String weibo_account_id = "";

	public String weibo_account_name = "";

	public String weibo_account_avatar = "";

	public String weibo_content = "";

	public String post_time = "";

	public String comments_count = "";

	public String like_count = "";

	public String is_like = "";

	public String buy_url = "";

	/**
	 * Declared as List rather than ArrayList, and null until set.
	 */
	public List<WeiBoImageObject> gallery = null;

}
