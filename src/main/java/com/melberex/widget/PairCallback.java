package com.melberex.widget;

/**
 * Callback that receives a pair of values: a name and its value.
 */
public interface PairCallback {
	public abstract void onPair(String name, String value);
}
