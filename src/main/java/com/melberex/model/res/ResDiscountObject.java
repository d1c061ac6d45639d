/*
 * Response envelope whose data field holds a single DiscountDetailObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.DiscountDetailObject;

public class ResDiscountObject extends BaseReturnObject{
	private static final long serialVersionUID = 1L;
	public DiscountDetailObject data = null;
}
