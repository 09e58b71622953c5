/*
 * One entry of a sort menu: currentSort marks the active entry and reads false when the element is
 * missing, while label and value are null if absent.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * {@code <sortOption><label/><value/><currentSort>true</currentSort></sortOption>}; value is sent
 * back as sortType. The element names here are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class SortOption {
	@Element( name = "label", required = false )
	protected String label;
	@Element( name = "value", required = false )
	protected String value;
	@Element( name = "currentSort", required = false )
	protected boolean currentSort;

	public String getLabel() {
		return label;
	}
	public String getValue() {
		return value;
	}
	public boolean isCurrentSort() {
		return currentSort;
	}
}
