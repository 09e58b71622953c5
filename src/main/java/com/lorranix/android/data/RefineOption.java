/*
 * Holds one option list: its label, type and name, the selected key and position, and a
 * SortableValueMap of keys to display values. The map can be reordered by value through
 * sortRefineData. The index-based getters follow the map's current iteration order, so an index is
 * only meaningful relative to the order in effect when it was taken.
 */
package com.lorranix.android.data;

import com.lorranix.android.util.SortableValueMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RefineOption implements Serializable {

	private static final long serialVersionUID = 1L;
	public String label;
	public String type;
	public String name;
	public String selectedItemKey;
	public int selectedItemPosition;
	SortableValueMap<String, String> map;

	public RefineOption(boolean isSortable) {
		this("", "", "", isSortable);
	}

	public RefineOption(String label, String type, String name,
			boolean isSortable) {
		this.label = label;
		this.type = type;
		this.name = name;
		this.map = new SortableValueMap<String, String>(isSortable);

	}

	public SortableValueMap<String, String> getMap() {
		return this.map;
	}

	public void delete(String key) {
		this.map.remove(key);
	}

	public int getSize() {
		return map != null ? this.map.size() : 0;
	}

	public int getSelectedIndex() {
		return this.selectedItemPosition;
	}

	public String getSelectedItemKey() {
		return selectedItemKey;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getLabel() {
		return this.label;
	}

	public void addKeyVal(String key, String val) {
		this.map.put(key, val);
	}

	public ArrayList<String> getValues() {
		return new ArrayList<String>(map.values());
	}

	public ArrayList<String> getKeys() {
		return new ArrayList<String>(map.keySet());
	}

	/**
	 * Copies all values into a new list on every call, so each lookup costs time proportional to
	 * the map size. An out-of-range index throws IndexOutOfBoundsException.
	 */
	public String getValue(int index) {
		return new ArrayList<String>(map.values()).get(index);
	}

	public String getKey(int index) {
		return new ArrayList<String>(map.keySet()).get(index);
	}

	public String getValue(String key) {
		return map.get(key);
	}

	public void sortRefineData() {
		this.map.sortByValue();
	}

	/**
	 * Scans linearly and returns the first key whose value equals valStr, or the empty string when
	 * none matches or the map is null. valStr must not be null.
	 */
	public String getKeyByVal(String valStr) {
		Set<String> keySet = map != null ? map.keySet() : null;
		Iterator<String> iter = keySet != null ? keySet.iterator() : null;
		if (iter != null) {
			while (iter.hasNext()) {
				String key = iter.next();
				String val = map.get(key);
				if ((valStr.equals(val))) {
					return key;
				}
			}
		}
		return "";
	}
	
	/**
	 * Matches the trimmed argument against keys, not values, and returns its position in iteration
	 * order. When nothing matches, the result equals the entry count. Example: with keys [a, b,
	 * c], "b " gives 1 and "z" gives 3.
	 */
	public int getValueIndex(String val) {
		
		int i = 0;
		if (map != null)
		{
			for (Map.Entry<String, String> entry : map.entrySet()) 
			{
				if (entry.getKey().equals(val.trim()))
					return i;
				i++;
			}
		}
		return i;
	}
	
}
