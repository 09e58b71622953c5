/*
 * Holds a display style name plus a list of plain text values, each from its own data element
 * directly under contentData; with no data elements the list stays null.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <contentData><displayStyle>Indented List</displayStyle><data/>...</contentData>}. The
 * element names here are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class ContentData {
	@Element( name = "displayStyle", required = false )
	protected String displayStyle;
	@ElementList( inline = true, entry = "data", required = false )
	protected List<String> contentData;

	public String getDisplayStyle() {
		return displayStyle;
	}
	public List<String> getContentData() {
		return contentData;
	}
}
