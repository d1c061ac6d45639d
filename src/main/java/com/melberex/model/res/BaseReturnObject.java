/*
 * Base response envelope carrying an error code and message, both defaulting empty.
 */
package com.melberex.model.res;

import com.melberex.model.ResponseData;

public class BaseReturnObject extends ResponseData{
	private static final long serialVersionUID = 1L;
	public String error_code = "";
	public String error_message = "";
}
