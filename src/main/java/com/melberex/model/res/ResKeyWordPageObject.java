/*
 * Response envelope whose data field holds a KeyWordPageObject page payload.
 */
package com.melberex.model.res;

import com.melberex.model.KeyWordPageObject;

public class ResKeyWordPageObject extends BaseReturnObject{
	public KeyWordPageObject data;
}
