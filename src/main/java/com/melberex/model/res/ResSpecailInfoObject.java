/*
 * Response envelope whose data field holds a SpecailInfoObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.SpecailInfoObject;

public class ResSpecailInfoObject extends BaseReturnObject{
	public SpecailInfoObject data = null;
}
