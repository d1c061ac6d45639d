/*
 * Weibo account summary: id, name and avatar, empty by default.
 */
package com.melberex.model;

public class TopWeiboObject extends ResponseData {
	
	public String weibo_account_id = "";
	
	public String name = "";
	
	public String avatar = "";

}
