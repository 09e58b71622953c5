/*
 * Base record for a saved favourite, which RecentSearch extends; every field has a setter so code
 * can build one locally, and Serializable with a fixed serialVersionUID lets it be written out.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A saved favourite: {@code <savedSearch><type>1</type><searchName/><dataType>FOR_SALE</dataType></savedSearch>},
 * type 1 a saved search and 0 a saved listing. The element names here are the wire format the
 * stand-in server follows.
 */
@Root(strict = false)
public class SavedSearch implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * An absent type element leaves 0, which reads as a saved listing.
	 */
	@Element( name = "type", required = false )
	protected int type;
	@Element( name = "searchName", required = false )
	protected String searchName;
	@Element( name = "dataType", required = false )
	protected String dataType;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getSearchName() {
		return searchName;
	}
	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
