/*
 * Orders and compares searches by searchName, then dataType, then type, with null strings sorting
 * first; equals and hashCode use exactly those three fields, so equal searches get equal hashes.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Root;

/**
 * A search from the history, stored by DBhelper as {@code <recentSearch>} with the SavedSearch
 * elements. Two searches are the same when type, searchName and dataType match; dBID (the SQLite
 * row id) is not part of that and not written.
 */
@Root(name = "recentSearch", strict = false)
public class RecentSearch extends SavedSearch implements Comparable<RecentSearch> {
	private static final long serialVersionUID = 1L;
	protected long dBID;

	public long getdBID() {
		return dBID;
	}
	public void setdBID(long dBID) {
		this.dBID = dBID;
	}

	public int compareTo(RecentSearch o) {
		int c = compare(searchName, o.searchName);
		if (c == 0) {
			c = compare(dataType, o.dataType);
		}
		// Example: equal names with dataType "A" against "B" give a negative result; all three
		// fields equal gives 0.
		return c != 0 ? c : (type < o.type ? -1 : (type == o.type ? 0 : 1));
	}

	private static int compare(String a, String b) {
		return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
	}

	@Override
	public boolean equals(Object o) {
		// A plain SavedSearch with matching fields is never equal, since the other object must be
		// a RecentSearch.
		return o instanceof RecentSearch && compareTo((RecentSearch) o) == 0;
	}

	@Override
	public int hashCode() {
		return (searchName == null ? 0 : searchName.hashCode()) * 31
				+ (dataType == null ? 0 : dataType.hashCode()) + type;
	}
}
