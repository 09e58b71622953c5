/*
 * Holds a single instance made when the class loads; getInstance always returns it, and reset
 * changes nothing.
 */
package com.lorranix.android.data;

/**
 * Brand channel state. No screen offers channels yet, so there is no state to clear; login
 * still resets it.
 */
public class ChannelProvider {
	private static final ChannelProvider _instance = new ChannelProvider();

	private ChannelProvider() {}

	public static ChannelProvider getInstance() {
		return _instance;
	}

	public void reset() {
	}
}
