/*
 * Pairs a label with one nested ContentData block; both are optional, so either getter returns
 * null when the XML leaves that part out.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * {@code <contentHeader><displayName/><contentData/></contentHeader>}. The element names here are
 * the wire format the stand-in server follows.
 */
@Root(strict = false)
public class ContentHeader {
	@Element( name = "displayName", required = false )
	protected String displayName;
	@Element( name = "contentData", required = false )
	protected ContentData cdata;

	public String getDisplayName() {
		return displayName;
	}
	public ContentData getCdata() {
		return cdata;
	}
}
