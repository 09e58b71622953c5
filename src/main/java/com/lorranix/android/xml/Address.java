/*
 * Holds one place as strings, either parsed from server XML or built from an Android platform
 * Address, and turns it into a form-encoded query string for requests. The platform constructor
 * fills every field, and toURLString reads all of them but displayAddress.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A place: {@code <address><lat/><lon/><street/><city/><state/><zip/><displayAddress/></address>}
 * (also read as {@code <addr>}). The element names here are the wire format the stand-in server
 * follows, and so are the query parameter names of toURLString.
 */
@Root(strict = false)
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;
	@Element( name = "lat", required = false )
	protected String lat;
	@Element( name = "lon", required = false )
	protected String lon;
	@Element( name = "street", required = false )
	protected String street;
	@Element( name = "city", required = false )
	protected String city;
	@Element( name = "state", required = false )
	protected String state;
	@Element( name = "zip", required = false )
	protected String zip;
	@Element( name = "displayAddress", required = false )
	protected String displayAddress;

	/**
	 * Simple XML needs this no-argument constructor to create instances before it fills the
	 * fields.
	 */
	public Address() {
	}

	/**
	 * Street is the house number and road, e.g. "123 Main St".
	 */
	public Address(android.location.Address a) {
		// Coordinates are copied only as a pair; if either is missing, both stay null and
		// toURLString sends them empty.
		if (a.hasLatitude() && a.hasLongitude()) {
			lat = String.valueOf(a.getLatitude());
			lon = String.valueOf(a.getLongitude());
		}
		String number = a.getSubThoroughfare();
		String road = a.getThoroughfare();
		// Joins the parts with one space only when both exist: number "123" and road "Main St"
		// give "123 Main St", road alone gives the road, number alone gives the number, and
		// neither gives null.
		street = road == null ? number : (number == null ? road : number + " " + road);
		city = a.getLocality();
		state = a.getAdminArea();
		zip = a.getPostalCode();
		displayAddress = ProjectUtil.getDisplayAddress(a);
	}

	/**
	 * "latitude=..&longitude=..&street=..&city=..&state=..&zip=..", values form-encoded, a missing
	 * value sent empty.
	 */
	public String toURLString() {
		// displayAddress is left out of the query.
		return "latitude=" + enc(lat) + "&longitude=" + enc(lon) + "&street=" + enc(street)
				+ "&city=" + enc(city) + "&state=" + enc(state) + "&zip=" + enc(zip);
	}

	/**
	 * Null becomes an empty value; otherwise spaces turn into "+" and reserved characters into %XX
	 * escapes, e.g. "Main St" gives "Main+St".
	 */
	private static String enc(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The checked exception has to be caught; every Java platform supports UTF-8, so this
			// raw fallback is not reached in practice.
			return s;
		}
	}

	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public String getDisplayAddress() {
		return displayAddress;
	}
	public void setDisplayAddress(String displayAddress) {
		this.displayAddress = displayAddress;
	}
}
