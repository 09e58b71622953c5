/*
 * Wrapper whose indicator children sit directly under indicators; the list is null when the reply
 * holds none.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <indicators><indicator/>...</indicators>}. The element names here are the wire format
 * the stand-in server follows.
 */
@Root(strict = false)
public class Indicators {
	@ElementList( inline = true, entry = "indicator", required = false )
	protected List<Indicator> indicators;

	public List<Indicator> getIndicators() {
		return indicators;
	}
}
