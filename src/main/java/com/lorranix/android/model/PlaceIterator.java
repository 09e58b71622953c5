/*
 * Keeps a parent, an index and the current place; next and previous call move, which scans from
 * the index in the given direction until it meets a Property.
 */
package com.lorranix.android.model;

/**
 * Walks the properties beside a place in its parent (the search results or a multi-listing
 * location). A slot not loaded yet is filled through the parent, and a property that still needs
 * data fetches it, so next and previous may use the network. Locations met in the results are
 * stepped over. When no property is found, current() gives null.
 */
public class PlaceIterator {
	private final AbstractPlace _parentPlace;
	private AbstractPlace _current;
	private int _index;

	public PlaceIterator(AbstractPlace start) {
		_current = start;
		_parentPlace = start._parent;
		_index = start._myIndex;
	}

	public boolean isFirst() {
		// A place without a parent is both first and last.
		return _parentPlace == null || _index <= 0;
	}

	public boolean isLast() {
		return _parentPlace == null || _index >= _parentPlace.getTotalPlaces() - 1;
	}

	public AbstractPlace current() {
		return _current;
	}

	public AbstractPlace next() {
		return move(1);
	}

	public AbstractPlace previous() {
		return move(-1);
	}

	private AbstractPlace move(int step) {
		// The current place is cleared first, so a failed move leaves current null while the index
		// stays where it was.
		_current = null;
		if (_parentPlace == null)
			return null;
		for (int i = _index + step; i >= 0 && i < _parentPlace.getTotalPlaces(); i += step) {
			AbstractPlace p = _parentPlace.getPlace(i);
			if (p == null) {
				// A missing slot asks the parent to load more in the walking direction and is then
				// read again; if it is still missing, the walk ends.
				if (step > 0)
					_parentPlace.forwardFill();
				else
					_parentPlace.reverseFill();
				p = _parentPlace.getPlace(i);
				if (p == null)
					break;
			}
			if (p instanceof Property) {
				if (p.needsData())
					p.forwardFill();
				_index = i;
				_current = p;
				break;
			}
		}
		return _current;
	}
}
