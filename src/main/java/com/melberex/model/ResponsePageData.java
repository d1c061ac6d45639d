/*
 * Base for paged responses; adds a count and a page count, both held as strings.
 */
package com.melberex.model;

public class ResponsePageData extends ResponseData {

	private static final long serialVersionUID = 1L;

	public String count = "";

	public String page_count = "";

	public ResponsePageData() {

	}
}
