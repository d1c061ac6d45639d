/*
 * Carries only a type and its value, both empty until set.
 */
package com.melberex.model;

public class JpushObject extends ResponseData {

	private static final long serialVersionUID = 1L;
	public String type = "";
	public String type_value = "";

}
