/*
 * Parses a reply whose root and inner text element are both named message; the commandList element
 * wraps its command children, unlike the inline lists elsewhere, and each Command is one button.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Version-check reply: {@code <message><title/><message/><commandList><command/>...</commandList></message>}.
 * No inner message means no upgrade. The element names here are the wire format the stand-in
 * server follows.
 */
@Root(name = "message", strict = false)
public class Message {
	@Element( name = "title", required = false )
	protected String title;
	/**
	 * Nested element, separate from the root element of the same name.
	 */
	@Element( name = "message", required = false )
	protected String message;
	@ElementList( name = "commandList", entry = "command", required = false )
	protected List<Command> commandList;

	public String getTitle() {
		return title;
	}
	public String getMessage() {
		return message;
	}
	public List<Command> getCommandList() {
		return commandList;
	}
}
