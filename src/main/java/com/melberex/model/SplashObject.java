/*
 * Splash image with its type and type value, all empty strings by default.
 */
package com.melberex.model;

public class SplashObject extends ResponseData {

	public String splash_img = "";

	public String splash_type = "";

	public String splash_type_value = "";
}
