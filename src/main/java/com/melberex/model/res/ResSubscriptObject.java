/*
 * Response envelope whose data field holds a SubscriptionObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.SubscriptionObject;

public class ResSubscriptObject extends BaseReturnObject{
	private static final long serialVersionUID = 1L;
	public SubscriptionObject data = null;
}
