/*
 * Read-only holder for mail fields sent by the server, each one a single string filled by Simple
 * XML; absent elements give null, so callers must check before building a message.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * {@code <email><to/><cc/><subject/><body/></email>}, one address each. The element names here
 * are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class Email {
	@Element( name = "to", required = false )
	protected String to;
	@Element( name = "cc", required = false )
	protected String cc;
	@Element( name = "subject", required = false )
	protected String subject;
	@Element( name = "body", required = false )
	protected String body;

	public String getTo() {
		return to;
	}
	public String getCc() {
		return cc;
	}
	public String getSubject() {
		return subject;
	}
	public String getBody() {
		return body;
	}
}
