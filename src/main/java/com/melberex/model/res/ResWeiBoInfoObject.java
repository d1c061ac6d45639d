/*
 * Response envelope whose data field holds a WeiBoInfoObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.WeiBoInfoObject;

public class ResWeiBoInfoObject extends BaseReturnObject {
	public WeiBoInfoObject data = null;
}
