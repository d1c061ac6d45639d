/*
 * Response envelope whose data field holds the BrandPageObject brand page payload.
 */
package com.melberex.model.res;

public class ResBrandPageObject extends BaseReturnObject{
	private static final long serialVersionUID = 1L;
	public BrandPageObject data;
}
