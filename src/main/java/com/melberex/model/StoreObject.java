/*
 * Serializable store record with id, name, content, image and character, all empty by default.
 */
package com.melberex.model;

public class StoreObject extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String id = "";

	public String name = "";

	public String content = "";

	public String img = "";

	public String character = "";

}
