/*
 * Root of a three-level tree, Header to SubHeader to ContentHeader; the header children are
 * inline, and the list is null when none arrive.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "Pro information" tree of a property: {@code <propertyData><header/>...</propertyData>}. The
 * element names here are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class PropertyData {
	@ElementList( inline = true, entry = "header", required = false )
	protected List<Header> headers;

	public List<Header> getHeaders() {
		return headers;
	}
}
