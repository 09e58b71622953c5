/*
 * One flag on a listing: a type code, a message, and zero or more open-house schedule elements
 * placed directly inside indicator with no wrapper; the schedules list stays null when none
 * appear.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <indicator><type>OH|PR|NL</type><message/><schedule/>...</indicator>}, open-house
 * schedules inline. The element names here are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class Indicator {
	@Element( name = "type", required = false )
	protected String type;
	@Element( name = "message", required = false )
	protected String message;
	@ElementList( inline = true, entry = "schedule", required = false )
	protected List<OpenHouseSchedules> schedules;

	public String getType() {
		return type;
	}
	public String getMessage() {
		return message;
	}
	public List<OpenHouseSchedules> getSchedules() {
		return schedules;
	}
}
