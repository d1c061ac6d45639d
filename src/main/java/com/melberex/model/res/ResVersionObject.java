/*
 * Response envelope whose data field holds a VersionObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.VersionObject;

public class ResVersionObject extends BaseReturnObject{
	private static final long serialVersionUID = 1L;
	public VersionObject data = null;
}
