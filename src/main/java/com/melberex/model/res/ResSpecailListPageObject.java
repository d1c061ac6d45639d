/*
 * Response envelope whose data field holds the paged ResSpecailListObject payload.
 */
package com.melberex.model.res;

public class ResSpecailListPageObject extends BaseReturnObject {
	public ResSpecailListObject data;
}
