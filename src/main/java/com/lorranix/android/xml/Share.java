/*
 * Pairs a link with its message text for sharing; both fields come straight from the XML and are
 * null when absent.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * {@code <share><url/><message/></share>}. The element names here are the wire format the
 * stand-in server follows.
 */
@Root(strict = false)
public class Share {
	@Element( name = "url", required = false )
	protected String url;
	@Element( name = "message", required = false )
	protected String message;

	public String getUrl() {
		return url;
	}
	public String getMessage() {
		return message;
	}
}
