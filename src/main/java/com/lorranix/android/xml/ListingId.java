/*
 * Label and value pair, both plain strings and null when the element is absent; implementing
 * Serializable lets it be included when an object that contains it is serialized.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * {@code <listingid><label/><value/></listingid>} inside DisplayAttributes. The element names here
 * are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class ListingId implements Serializable {
	private static final long serialVersionUID = 1L;
	@Element( name = "label", required = false )
	protected String label;
	@Element( name = "value", required = false )
	protected String value;

	public String getLabel() {
		return label;
	}
	public String getValue() {
		return value;
	}
}
