/*
 * Listing details read from XML with the Simple framework: a ListingId, a status string, acreage,
 * bed and bath counts and square footage, each optional. Every getter except getAcres returns the
 * stored text unchanged.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DisplayAttributes implements Serializable{
	private static final long serialVersionUID = 1L;
	@Element( name = "listingid", required = false )
	protected ListingId listingid;
	@Element( name = "listingstatus", required = false )
	protected String listingstatus;
	@Element( name = "acres", required = false )
	protected String acres;
	@Element( name = "beds", required = false )
	protected String beds;
	@Element( name = "baths", required = false )
	protected String baths;
	@Element( name = "fullbaths", required = false )
	protected String fullbaths;
	@Element( name = "halfbaths", required = false )
	protected String halfbaths;
	@Element( name = "sqft", required = false )
	protected String sqft;
	public String getListingstatus() {
		return listingstatus;
	}
	public void setListingstatus(String listingstatus) {
		this.listingstatus = listingstatus;
	}
	public String getHalfbaths() {
		return halfbaths;
	}
	public void setHalfbaths(String halfbaths) {
		this.halfbaths = halfbaths;
	}
	/**
	 * Truncates without rounding: "12.34567" has its dot at 2 and length 8, which exceeds 5, so it
	 * gives "12.34". "3.5" and "40" come back unchanged, and ".75" is untouched because its dot is
	 * at index 0. Null stays null.
	 */
	public String getAcres() {
		String s=acres;
		if(acres!=null){
			int index=acres.indexOf(".");
			if(index>0){
				// keep at most two decimal places
				s=acres.substring(0,acres.length()>(index+3)?(index+3):acres.length());
			}
		}
		return s;
	}
	public void setAcres(String acres) {
		this.acres = acres;
	}
	public ListingId getListingid() {
		return listingid;
	}
	public void setListingid(ListingId listingid) {
		this.listingid = listingid;
	}
	public String getBeds() {
		return beds;
	}
	public void setBeds(String beds) {
		this.beds = beds;
	}
	public String getBaths() {
		return baths;
	}
	public void setBaths(String baths) {
		this.baths = baths;
	}
	public String getFullbaths() {
		return fullbaths;
	}
	public void setFullbaths(String fullbaths) {
		this.fullbaths = fullbaths;
	}
	public String getSqft() {
		return sqft;
	}
	public void setSqft(String sqft) {
		this.sqft = sqft;
	}

}
