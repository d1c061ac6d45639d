/*
 * Response envelope whose data field holds a DiscountPageObject, read by CoreService.
 */
package com.melberex.model.res;

import com.melberex.model.DiscountPageObject;

public class ResDiscountPageObject extends BaseReturnObject{
	private static final long serialVersionUID = 1L;
	public DiscountPageObject data;
}
