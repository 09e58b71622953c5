/*
 * Map that keeps insertion order and, when built with true, can rewrite itself in ascending value
 * order by copying, sorting and re-inserting its entries.
 */
package com.lorranix.android.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Insertion-ordered map (LinkedHashMap, so Serializable) whose entries can be reordered by value,
 * but only when it was made sortable.
 */
public class SortableValueMap<K, V extends Comparable<? super V>> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final boolean _sortable;

	public SortableValueMap(boolean isSortable) {
		_sortable = isSortable;
	}

	/**
	 * Reorders the entries by ascending value; does nothing when the map is not sortable.
	 */
	public void sortByValue() {
		if (!_sortable)
			return;
		// Copies key and value out of each entry, so the list does not depend on the map's entry
		// objects, which clear() removes below.
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>();
		for (Map.Entry<K, V> e : entrySet())
			entries.add(new AbstractMap.SimpleEntry<K, V>(e));
		// Values must be non-null because compareTo is called on them; equal values keep their old
		// relative order since Collections.sort is stable.
		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
				return a.getValue().compareTo(b.getValue());
			}
		});
		// Re-inserting into the emptied LinkedHashMap makes iteration follow the sorted list, e.g.
		// {a=3, b=1} becomes {b=1, a=3}.
		clear();
		for (Map.Entry<K, V> e : entries)
			put(e.getKey(), e.getValue());
	}
}
