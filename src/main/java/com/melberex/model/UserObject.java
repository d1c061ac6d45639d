/*
 * Serializable user profile with identity, contact, session token, sign data, login types and
 * counters.
 */
package com.melberex.model;

public class UserObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String user_id = "";

	public String user_name = "";

	public String avatar = "";

	public String email = "";

	public String session_token = "";

	public String mobile = "";

	public String sex = "";
	public String sign = "";
	public String sign_content = "";
	
	public String[] login_types = null;
	/**
	 * Unlike the other strings, comments_count has no initializer and starts null.
	 */
	public String comments_count;
	public String share_count = "";
}
