/*
 * Adds nothing to xml.SavedSearch except a name in this package and its own serial version.
 */
package com.lorranix.android.data;

/**
 * The saved favourite that SearchProvider.deleteFav takes; the same as xml.SavedSearch.
 */
public class SavedSearches extends com.lorranix.android.xml.SavedSearch {
	private static final long serialVersionUID = 1L;
}
