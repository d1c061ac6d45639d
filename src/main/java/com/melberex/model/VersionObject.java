/*
 * Version record holding the app URL and change log, three update-time strings, the page URLs in
 * pages, and splash fields like those in SplashObject.
 */
package com.melberex.model;

public class VersionObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String version = "";

	public String app_url = "";

	public String change_log = "";
	
	public String nav_update_time = "";
	public String store_update_time = "";
	public String brand_update_time = "";
	public CommonUrlObject pages = null;
	
	public String splash_img = "";

	public String splash_type = "";

	public String splash_type_value = "";
	

}
