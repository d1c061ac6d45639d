/*
 * Response envelope whose data field holds the paged ResWeiBoListObject payload.
 */
package com.melberex.model.res;

public class ResWeiBoPageObject extends BaseReturnObject {
	public ResWeiBoListObject data = null;
}
