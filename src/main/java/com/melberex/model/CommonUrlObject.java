/*
 * Holds four page addresses as strings; VersionObject carries this object in its pages field.
 */
package com.melberex.model;

public class CommonUrlObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String about_us = "";

	public String careers = "";

	public String privacy_policy = "";

	public String terms_conditions = "";

}
