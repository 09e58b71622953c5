/*
 * Keeps the one SearchProvider set through setDataObj and forwards model requests to it.
 * setDataObj must come first, since every fetch calls through that field.
 */
package com.lorranix.android.model;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;

/**
 * Lets the model classes fetch their own data through the provider the activities registered.
 */
public class DataFacade {
	private static SearchProvider _server;

	private DataFacade() {}

	public static void setDataObj(SearchProvider server) {
		_server = server;
	}

	/**
	 * The given page (0-based, 10 a page) of the listings at the location's index in the results.
	 */
	public static Property[] getLocationProperties(Location loc, int page, int index) {
		return _server.getLocationView(loc, index, page);
	}

	/**
	 * Appends the next page of the search to rs, unless its last page is loaded already.
	 */
	public static void nextSearchPage(PlaceResults rs) {
		// Example: on page 0 with a last page of 2, page 1 is fetched and appended; on page 1,
		// next is 2 and nothing happens.
		int next = rs.getCurrentPage() + 1;
		if (next < rs.getLastPage())
			_server.search(rs.getSearchType(), next, rs);
	}

	public static Property getOneProperty(String propertyId) {
		return _server.getPropertyInformation(propertyId);
	}

	public static boolean error() {
		// A null or zero-length last error counts as none.
		String err = DataProvider.getLastError();
		return err != null && err.length() > 0;
	}
}
