/*
 * Paged payload extending ResponsePageData with a list of SpecailListObject entries and a list of
 * TopWeiboObject accounts, both null until set.
 */
package com.melberex.model.res;

import com.melberex.model.ResponsePageData;
import com.melberex.model.SpecailListObject;
import com.melberex.model.TopWeiboObject;

import java.util.ArrayList;

public class ResSpecailListObject extends ResponsePageData {
	public ArrayList<SpecailListObject> list = null;
	public ArrayList<TopWeiboObject> weibo_account_list = null;
}
