/*
 * Runs an optional address check and then a search, both on worker threads, using the shared
 * ProjectUtil.saLocation as the place being searched. The number of matches decides the next step:
 * one is used directly, several are offered in a dialog, and none ends in an alert. A chosen match
 * is copied into saLocation and the search parameters are reloaded before runSearch. runSearch
 * stores the results under RESULT_LIST and always opens CombinedResultScreen, even after an error,
 * but only a successful search is recorded as recent.
 */
package com.lorranix.android.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.services.StorageService;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.RecentSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Target of ProjectUtil.callSearchResults ("searchtype", "defaultView"). A custom-location search
 * whose place has no coordinates first has its address checked by the server. The search then
 * runs, is kept as a RecentSearch through StorageService, and its results open in
 * CombinedResultScreen. This screen finishes once it has handed over.
 */
public class AddressValidateAndSearch extends ActivityCommon {
	private int searchType;
	private int defaultView;

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this))
			return;
		// With no "searchtype" the custom-location search is assumed, which is the only type that
		// may need validation.
		searchType = getIntent().getIntExtra("searchtype", SearchProvider.SEARCH_CUSTOM_LOCATION);
		// -1 is passed on unchanged when the caller names no default view.
		defaultView = getIntent().getIntExtra("defaultView", -1);
		String lat = ProjectUtil.saLocation.getLat();
		String lon = ProjectUtil.saLocation.getLon();
		// The same test as SearchProvider's custom-location search: coordinates need both values.
		if (searchType == SearchProvider.SEARCH_CUSTOM_LOCATION
				&& (lat == null || lat.length() == 0 || lon == null || lon.length() == 0)) {
			validateAddress();
		} else {
			runSearch();
		}
	}

	/**
	 * One match is taken, several are offered in a list, none is reported and ends the screen.
	 */
	private void validateAddress() {
		new SearchRunnable(this, 1, "Checking address...") {
			// Written in doSearch on the worker thread and read in doneLoading, which runs on the
			// UI thread after it.
			List<Address> matches;

			@Override
			protected void doSearch() {
				matches = _server.getAddressMatchesNew(addressText(ProjectUtil.saLocation));
			}

			@Override
			protected void doneLoading() {
				if (matches == null || matches.isEmpty()) {
					// With no match the alert is the end, and no search runs.
					doAlertDialog("The address could not be found.", true);
				} else if (matches.size() == 1) {
					useAddress(matches.get(0));
				} else {
					offerAddresses(matches);
				}
			}
		}.go();
	}

	private void offerAddresses(final List<Address> matches) {
		String[] labels = new String[matches.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = addressText(matches.get(i));
		}
		// Not cancelable, so the dialog closes only through a pick, which searches, or Cancel,
		// which finishes the screen with no search.
		new AlertDialog.Builder(this).setCancelable(false).setTitle("Did you mean")
				.setItems(labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						useAddress(matches.get(which));
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}

	private void useAddress(Address a) {
		// The match goes into saLocation first, so loadSearchParams builds the parameters from the
		// chosen address.
		ProjectUtil.copyToSALocationParams(a);
		ProjectUtil.loadSearchParams(this);
		runSearch();
	}

	private void runSearch() {
		new SearchRunnable(this, 1, "Searching...") {
			PlaceResults results = new PlaceResults();

			@Override
			protected void doSearch() {
				_server.search(searchType, 0, results);
				// Runs on the worker thread, so the database read stays off the UI thread and the
				// recent list exists before keepRecentSearch adds to it.
				loadRecentSearches();
			}

			@Override
			protected void doneLoading() {
				// A failed search is not recorded, but its results are still handed to
				// CombinedResultScreen.
				if (!results.isError()) {
					keepRecentSearch();
				}
				DataDictionary.getInstance().putData(DataDictionary.RESULT_LIST, results);
				Intent next = new Intent(AddressValidateAndSearch.this, CombinedResultScreen.class);
				next.putExtra(DataDictionary.CACHE_PARAM_KEY, DataDictionary.RESULT_LIST);
				next.putExtra("searchtype", searchType);
				next.putExtra("defaultView", defaultView);
				startActivity(next);
				// Finishing here means Back from the results skips this screen.
				finish();
			}
		}.go();
	}

	/**
	 * StorageService keeps the "Recent Searches" list in step with the database, so the list is
	 * loaded from it once per process.
	 */
	private void loadRecentSearches() {
		// Only a missing entry triggers a load; an empty list counts as already loaded.
		if (ProjectUtil.searches.get(ProjectUtil.RECENT) == null) {
			DBhelper db = DBhelper.getNewInstance(getApplicationContext());
			try {
				db.open();
				ProjectUtil.searches.put(ProjectUtil.RECENT, new ArrayList<RecentSearch>(db.getRecentSearches()));
			} finally {
				// The helper is closed even when open or getRecentSearches throws.
				db.close();
			}
		}
	}

	private void keepRecentSearch() {
		RecentSearch rs = new RecentSearch();
		rs.setType(searchType);
		String name = addressText(ProjectUtil.saLocation);
		// Example: with every address part blank the name is empty, so the server's name for the
		// search type is used.
		rs.setSearchName(name.length() > 0 ? name : _server.getSearchType(searchType));
		rs.setDataType(_server.getApplication());
		Intent store = new Intent(this, StorageService.class);
		store.putExtra(StorageService.RECENTSEARCH_STRING_PARAM_KEY, rs);
		startService(store);
	}

	/**
	 * The display address, or else street, city, state and zip joined by ", ".
	 */
	static String addressText(Address a) {
		String s = a.getDisplayAddress();
		if (s != null && s.trim().length() > 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : new String[]{a.getStreet(), a.getCity(), a.getState(), a.getZip()}) {
			if (part != null && part.trim().length() > 0) {
				// The separator is added only when sb already holds a part, so there is no leading
				// or doubled comma.
				sb.append(sb.length() > 0 ? ", " : "").append(part.trim());
			}
		}
		return sb.toString();
	}
}
