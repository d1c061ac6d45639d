/*
 * Response envelope whose data field holds a CommentPageObject page of comments.
 */
package com.melberex.model.res;

import com.melberex.model.CommentPageObject;

public class ResCommentPageObject extends BaseReturnObject {
	private static final long serialVersionUID = 1L;

	public CommentPageObject data;
}
