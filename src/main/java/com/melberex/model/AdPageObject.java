/*
 * One page of ad entries, adding the list to the inherited count fields.
 */
package com.melberex.model;

import java.util.ArrayList;

public class AdPageObject extends ResponsePageData {
	private static final long serialVersionUID = 1L;

	public ArrayList<AdObject> list = null;

}
