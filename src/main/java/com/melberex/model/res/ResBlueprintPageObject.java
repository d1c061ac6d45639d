/*
 * Response envelope whose data field holds a BlueprintPageObject, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.BlueprintPageObject;

public class ResBlueprintPageObject extends BaseReturnObject {

	public BlueprintPageObject data = null;
}
