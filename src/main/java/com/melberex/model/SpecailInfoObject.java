/*
 * Wraps a single SpecailObject in info, which stays null until set.
 */
package com.melberex.model;

public class SpecailInfoObject extends ResponseData {

	public SpecailObject info = null;

}
