/*
 * Serializable base for the response models, used directly or through ResponsePageData.
 */
package com.melberex.model;

import java.io.Serializable;

public class ResponseData implements Serializable {

	private static final long serialVersionUID = 1L;

	public ResponseData() {
	}
}
