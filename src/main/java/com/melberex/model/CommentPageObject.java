/*
 * One page of comments, adding the list to the inherited count fields.
 */
package com.melberex.model;

import java.util.ArrayList;

public class CommentPageObject extends ResponsePageData {
	private static final long serialVersionUID = 1L;

	public ArrayList<CommentObject> list = null;

}
