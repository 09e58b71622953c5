/*
 * Middle level of the PropertyData tree: it holds a label and the ContentHeader blocks listed
 * inline beneath it, and the list is null when there are none.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <subHeader><displayName/><contentHeader/>...</subHeader>}. The element names here are
 * the wire format the stand-in server follows. expanded is UI state.
 */
@Root(strict = false)
public class SubHeader {
	@Element( name = "displayName", required = false )
	protected String displayName;
	@ElementList( inline = true, entry = "contentHeader", required = false )
	protected List<ContentHeader> contentHeader;
	/**
	 * Unannotated, so parsing ignores it and each new SubHeader starts with it false.
	 */
	protected boolean expanded;

	public String getDisplayName() {
		return displayName;
	}
	public List<ContentHeader> getContentHeader() {
		return contentHeader;
	}
	public boolean isExpanded() {
		return expanded;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
