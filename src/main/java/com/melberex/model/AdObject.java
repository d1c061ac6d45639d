/*
 * Serializable ad entry holding a title, an image, and a type paired with its type value.
 */
package com.melberex.model;

public class AdObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String title = "";

	public String img = "";

	public String type = "";

	public String type_value = "";
}
