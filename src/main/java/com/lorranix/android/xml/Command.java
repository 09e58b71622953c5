/*
 * Read-only holder for one button read from the server: Simple XML fills the fields, there are no
 * setters, and an element missing from the XML leaves its field null.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One button of the version-check dialog: {@code <command><label/><action/><url/></command>};
 * action is "deeplink" (opens url) or "exit". The element names here are the wire format the
 * stand-in server follows.
 */
@Root(strict = false)
public class Command {
	@Element( name = "label", required = false )
	protected String label;
	@Element( name = "action", required = false )
	protected String action;
	@Element( name = "url", required = false )
	protected String url;

	public String getLabel() {
		return label;
	}
	public String getAction() {
		return action;
	}
	public String getUrl() {
		return url;
	}
}
