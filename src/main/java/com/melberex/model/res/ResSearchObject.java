/*
 * Response envelope whose data field holds a SearchObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.SearchObject;

public class ResSearchObject extends BaseReturnObject {
	private static final long serialVersionUID = 1L;
	public SearchObject data = null;
}
