/*
 * Carries a server error message and status code as strings; unlike most reply types it has
 * setters, so code can build an Error itself.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Server error: {@code <error><errorMessage/><statusCode/></error>}. The element names here are
 * the wire format the stand-in server follows.
 */
@Root(strict = false)
public class Error {
	@Element( name = "errorMessage", required = false )
	protected String errorMessage;
	@Element( name = "statusCode", required = false )
	protected String statusCode = "";

	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
