/*
 * Response envelope whose data field holds a UserObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.UserObject;

public class ResUserObject extends BaseReturnObject {
	public UserObject data = null;
}
