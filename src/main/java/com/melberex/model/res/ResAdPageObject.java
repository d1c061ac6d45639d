/*
 * Response envelope whose data field holds an AdPageObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.AdPageObject;

public class ResAdPageObject extends BaseReturnObject{
	private static final long serialVersionUID = 1L;
	public AdPageObject data = null;
}
