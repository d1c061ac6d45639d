/*
 * Response envelope whose data field holds one BlueprintObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.BlueprintObject;

public class ResBluePrintObject extends BaseReturnObject{
	private static final long serialVersionUID = 1L;
	public BlueprintObject data = null;
}
