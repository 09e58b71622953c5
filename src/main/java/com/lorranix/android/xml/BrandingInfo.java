/*
 * Branding settings read from XML with the Simple framework. They cover colors for header, text,
 * highlights, menu and grid, plus contact details, names, a brand level and two BrandInfoImage
 * entries. strict=false skips unknown elements, and every element is optional, so a missing value
 * stays null, or 0 for brandLevel. The class is only getters and setters. It is Serializable, but
 * Image writes no state, so a deserialized copy's images come back with default field values.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class BrandingInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Colors are kept as the raw XML text; nothing here parses or checks their format.
	 */
	@Element( data = false, name = "color", required = false )
	protected String color;
	@Element( data = false, name = "headerColor", required = false )
	protected String headerColor;
	@Element( data = false,name = "highlightedColor", required = false )
	protected String highlightedColor;
	@Element( data = false,name = "highlightedTextColor", required = false )
	protected String highlightedTextColor;
	@Element( data = false,name = "headerTextColor", required = false )
	protected String headerTextColor;
	@Element( data = false,name = "textColor", required = false )
	protected String textColor;
	/**
	 * Contact details are stored as given, with no formatting or validation.
	 */
	@Element( data = false, name = "phone", required = false )
	protected String phone;
	@Element( data = false, name = "name", required = false )
	protected String name;
	@Element( data = false, name = "email", required = false )
	protected String email;
	/**
	 * Has no field annotation; Simple maps this element through the getter and setter pair below,
	 * which both carry the same masterImage annotation.
	 */
	protected BrandInfoImage masterImage;
	@Element( data = false, name = "image", required = false )
	protected BrandInfoImage image;
	@Element( data = false, name = "menuBackgroundColor", required = false )
	protected String menuBackgroundColor;
	@Element( data = false, name = "menuTextColor", required = false )
	protected String menuTextColor;
	@Element( data = false, name = "gridBackgroundColor", required = false )
	protected String gridBackgroundColor;
	@Element( data = false, name = "gridBorderColor", required = false )
	protected String gridBorderColor;
	@Element( data = false, name = "displayName", required = false )
	protected String displayName;
	/**
	 * An int element; when the XML omits it the field keeps Java's default of 0.
	 */
	@Element( data = false, name = "brandLevel", required = false )
	protected int brandLevel;
	
	
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public int getBrandLevel() {
		return brandLevel;
	}
	public void setBrandLevel(int brandLevel) {
		this.brandLevel = brandLevel;
	}

	/**
	 * The getter and setter share one element name so Simple reads and writes masterImage through
	 * them.
	 */
	@Element( data = false, name = "masterImage", required = false )
	public BrandInfoImage getMasterImage() {
		return masterImage;
	}

	/**
	 * Matches the getter's annotation exactly, as Simple requires for a method-mapped element.
	 */
	@Element( data = false, name = "masterImage", required = false )

	public void setMasterImage(BrandInfoImage masterImage) {
		this.masterImage = masterImage;
	}
	public String getMenuBackgroundColor() {
		return menuBackgroundColor;
	}
	public void setMenuBackgroundColor(String menuBackgroundColor) {
		this.menuBackgroundColor = menuBackgroundColor;
	}
	public String getMenuTextColor() {
		return menuTextColor;
	}
	public void setMenuTextColor(String menuTextColor) {
		this.menuTextColor = menuTextColor;
	}
	public String getGridBackgroundColor() {
		return gridBackgroundColor;
	}
	public void setGridBackgroundColor(String gridBackgroundColor) {
		this.gridBackgroundColor = gridBackgroundColor;
	}
	public String getGridBorderColor() {
		return gridBorderColor;
	}
	public void setGridBorderColor(String gridBorderColor) {
		this.gridBorderColor = gridBorderColor;
	}
	public BrandInfoImage getImage() {
		return image;
	}
	public void setImage(BrandInfoImage image) {
		this.image = image;
	}
	

	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getTextColor() {
		return textColor;
	}
	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}
	public String getHighlightedColor() {
		return highlightedColor;
	}
	public void setHighlightedColor(String highlightedColor) {
		this.highlightedColor = highlightedColor;
	}
	public String getHighlightedTextColor() {
		return highlightedTextColor;
	}
	public void setHighlightedTextColor(String highlightedTextColor) {
		this.highlightedTextColor = highlightedTextColor;
	}
	public String getHeaderColor() {
		return headerColor;
	}
	public void setHeaderColor(String headerColor) {
		this.headerColor = headerColor;
	}
	public String getHeaderTextColor() {
		return headerTextColor;
	}
	public void setHeaderTextColor(String headerTextColor) {
		this.headerTextColor = headerTextColor;
	}


	public String getPhone() {
		return phone;
	}


	public void setPhone(String phone) {
		this.phone = phone;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}
}
