/*
 * Wrapper whose address children sit directly under addresses, with no extra list element; when
 * none are present, the list field stays null.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * StandardizeAddress candidates: {@code <addresses><address/>...</addresses>}. The element names
 * here are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class Addresses {
	@ElementList( inline = true, entry = "address", required = false )
	protected List<Address> addressList;

	public List<Address> getAddressList() {
		return addressList;
	}
}
