/*
 * Navigation entry with name and name_en, plus a type with its value.
 */
package com.melberex.model;

public class NavObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String name = "";
	public String name_en = "";
	public String type_value = "";
	public String type = "";

}
