/*
 * Holds parsed refine options in insertion order and finds one by its type string.
 */
package com.lorranix.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The refine options of a RefineSettings reply, in the order the server sent them: the COUNTRY,
 * STATE and CITY lists that SideIndex pages through, and the refine choices (beds, baths, price,
 * property type, ...) that the refine screens offer. Serializable, so it can travel in an Intent.
 */
public class RefineSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * getOptions hands out this list itself, so changes made through it change these settings.
	 */
	private final List<RefineOption> _options = new ArrayList<RefineOption>();

	public void addOption(RefineOption opt) {
		_options.add(opt);
	}

	public List<RefineOption> getOptions() {
		return _options;
	}

	/**
	 * The first option of the given type (e.g. "COUNTRY", "STATE", "CITY"), or null.
	 */
	public RefineOption getOption(String type) {
		// The first match wins; type must be non-null, while an option whose own type is null is
		// simply passed over.
		for (RefineOption opt : _options) {
			if (type.equals(opt.type))
				return opt;
		}
		return null;
	}
}
