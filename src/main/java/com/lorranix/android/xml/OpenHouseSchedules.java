/*
 * Holds one open-house slot as three raw strings; nothing here parses the times, so code that
 * needs dates must parse them in the startTime format, and a missing element is null.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * {@code <schedule><startTime>yyyy-MM-dd hh:mm</startTime><endTime/><remarks/></schedule>}. The
 * element names here are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class OpenHouseSchedules {
	@Element( name = "startTime", required = false )
	protected String startTime;
	@Element( name = "endTime", required = false )
	protected String endTime;
	@Element( name = "remarks", required = false )
	protected String remarks;

	public String getStartTime() {
		return startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public String getRemarks() {
		return remarks;
	}
}
