/*
 * User record tagged with a platform type: user id, token, nickname, icon and email, all empty
 * strings by default.
 */
package com.melberex.model;

public class PlatformObject extends ResponseData {

	public String type = "";
	public String userid = "";
	public String token = "";
	public String nickname = "";
	public String icon = "";
	public String plattype = "";
	public String email = "";

}
