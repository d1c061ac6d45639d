package com.melberex.widget;

/**
 * Callback that receives a pair of values: a name and its code.
 */
public interface PairCallback {
	public abstract void onPair(String middlename, String middleCode);
}
