/*
 * Paged payload extending ResponsePageData that holds WeiBoListObject entries, null until set.
 */
package com.melberex.model.res;

import com.melberex.model.ResponsePageData;
import com.melberex.model.WeiBoListObject;

import java.util.ArrayList;

public class ResWeiBoListObject extends ResponsePageData {
	public ArrayList<WeiBoListObject> list = null;
}
