/*
 * Top of a nested tree: each header owns inline subHeader elements, and each of those owns
 * ContentHeader blocks. requiredaction passes the server's action text through unchanged.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <header><displayName/><requiredAction>AUTHENTICATE</requiredAction><subHeader/>...</header>}.
 * The element names here are the wire format the stand-in server follows. expanded is UI state.
 */
@Root(strict = false)
public class Header {
	@Element( name = "displayName", required = false )
	protected String displayName;
	@Element( name = "requiredAction", required = false )
	protected String requiredaction;
	@ElementList( inline = true, entry = "subHeader", required = false )
	protected List<SubHeader> subHeaders;
	/**
	 * Not annotated, so Simple XML neither reads nor writes it; it starts false on every parsed
	 * header.
	 */
	protected boolean expanded;

	public String getDisplayName() {
		return displayName;
	}
	public String getRequiredaction() {
		return requiredaction;
	}
	public List<SubHeader> getSubHeaders() {
		return subHeaders;
	}
	public boolean isExpanded() {
		return expanded;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
