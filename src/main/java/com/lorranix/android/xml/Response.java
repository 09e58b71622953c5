/*
 * Single parse target for every server reply: Simple XML fills whichever optional child elements a
 * reply carries and leaves the rest null, so callers read the getter for the part they expect and
 * getError for a failure. The elements belong to the namespace declared on the class, and strict =
 * false lets unknown elements through.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Root of every Simple XML server reply, e.g.
 * {@code <response xmlns="http://www.lorranix.com/sa"><mainMenu/><brinfo/><error/></response>}.
 * The element names here are the wire format the stand-in server follows.
 */
@Root(name = "response", strict = false)
@Namespace(reference = "http://www.lorranix.com/sa")
public class Response {
	@Element( name = "mainMenu", required = false )
	protected MainMenu mainMenu;
	@Element( name = "brinfo", required = false )
	protected BrandingInfo brinfo;
	/**
	 * A plain string here, not the Message type used for the version-check reply.
	 */
	@Element( name = "message", required = false )
	protected String message;
	@Element( name = "error", required = false )
	protected Error error;
	@Element( name = "guid", required = false )
	protected String guid;
	/**
	 * addresses holds several candidates, while addr below holds a single address.
	 */
	@Element( name = "addresses", required = false )
	protected Addresses addresses;
	@Element( name = "addr", required = false )
	protected Address addr;
	@Element( name = "email", required = false )
	protected Email email;
	@Element( name = "share", required = false )
	protected Share share;
	/**
	 * SavedFavorites.action: {@code <savedSearches><savedSearch/>...</savedSearches>}.
	 */
	@ElementList( name = "savedSearches", entry = "savedSearch", required = false )
	protected List<SavedSearch> savedSearches;
	/**
	 * Application code of the request, set by DataProvider; not read from XML.
	 */
	protected String dataType;

	public MainMenu getMainMenu() {
		return mainMenu;
	}
	public BrandingInfo getBrinfo() {
		return brinfo;
	}
	public String getMessage() {
		return message;
	}
	public Error getError() {
		return error;
	}
	/**
	 * Lets code attach an Error that it builds itself.
	 */
	public void setError(Error error) {
		this.error = error;
	}
	public String getGuid() {
		return guid;
	}
	public Addresses getAddresses() {
		return addresses;
	}
	public Address getAddr() {
		return addr;
	}
	public Email getEmail() {
		return email;
	}
	public Share getShare() {
		return share;
	}
	public List<SavedSearch> getSavedSearches() {
		return savedSearches;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
