/*
 * Response envelope whose data field is a list of NavObject entries, initially null.
 */
package com.melberex.model.res;

import com.melberex.model.NavObject;

import java.util.ArrayList;

public class ResNavPageObject extends BaseReturnObject{
	private static final long serialVersionUID = 1L;
	public ArrayList<NavObject> data = null;
}
