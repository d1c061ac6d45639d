/*
 * One page of shared posts, adding the list to the inherited count and page_count strings.
 */
package com.melberex.model;

import java.util.ArrayList;

public class BlueprintPageObject extends ResponsePageData {

	private static final long serialVersionUID = 1L;

	public ArrayList<BlueprintObject> list = null;

}
