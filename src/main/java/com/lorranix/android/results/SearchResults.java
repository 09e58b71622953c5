/*
 * Lists search results in one of two ways. Inside the result tabs, tabResults supplies the
 * results. Started alone, it runs the intent's "searchtype" search on a worker thread through
 * SearchRunnable. A tap on a place goes through openPlace, which records the chosen index and
 * stores the place in DataDictionary before starting the next screen. A tap on the row just past
 * the loaded places calls forwardFill on the same PlaceResults and then refreshes the adapter. The
 * static menu helpers are shared with the other result screens and read the static _searchType
 * that the latest doOnCreate set.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.enhancedui.AdvancedUIPropertyList;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.results.enhancedui.adapter.AdvancedUISearchListAdapter;
import com.lorranix.android.results.view.SearchResultsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

/*******************************************************************************************
 * Purpose: The search results list. As the "SearchResultsList" tab of CombinedResultScreen it
 * lists the results that screen holds in DataDictionary; started alone with a "searchtype" it
 * runs that search itself, and its "More Properties" row loads the next page.
 ******************************************************************************************/
public class SearchResults extends ActivityCommon implements AdapterView.OnItemClickListener {
	/**
	 * Static, so getSearchType and resultsMenuSelected see the value of the most recently created
	 * SearchResults, not of any one instance.
	 */
	private static int _searchType;
	/**
	 * Stays null until the tab finds its results or a standalone search succeeds; onItemClick
	 * reads it.
	 */
	private PlaceResults _results;
	private ListView _lv;

	/**
	 * The type of the results shown.
	 */
	public static int getSearchType() {
		return _searchType;
	}

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this))
			return;
		// Written before the tab check, so both modes update the shared static.
		_searchType = getIntent().getIntExtra("searchtype", 0);
		setContentView(R.layout.results);
		_lv = (ListView) findViewById(R.id.ResultList);
		_lv.setOnItemClickListener(this);
		// A cache colour hint of 0 is transparent, which keeps the list's background visible while
		// it scrolls.
		_lv.setCacheColorHint(0);
		// As a tab, the results are the ones CombinedResultScreen was handed.
		if (getParent() != null) {
			_results = (PlaceResults) tabResults(this);
			if (_results != null) {
				_lv.setAdapter(new AdvancedUISearchListAdapter(this, _results, _results.getBrand()));
				// Restores the scroll position passed as "position"; without it the list starts at
				// the first row.
				_lv.setSelection(getIntent().getIntExtra("position", 0));
			}
			// The tab never runs its own search or adds a header bar.
			return;
		}
		addHeaderBar(false);
		// Final so the anonymous runnable can fill it on the worker thread and hand the same
		// object to showResults on the UI thread.
		final PlaceResults rs = new PlaceResults();
		new SearchRunnable(this) {
			protected void doSearch() {
				_server.search(_searchType, 0, rs);
			}

			protected void doneLoading() {
				showResults(rs);
			}
		}.go();
	}

	private void showResults(PlaceResults rs) {
		// A server error message longer than one character is shown in preference to the results'
		// own error flag.
		String err = DataProvider.getLastError();
		if (err != null && err.length() > 1) {
			doAlertDialog(err, true);
		} else if (rs.isError() || rs.isEmpty()) {
			// isError is tested first, so a result that is both erroneous and empty shows the
			// general error, not the no-results one.
			doAlertDialog(getString(rs.isError() ? R.string.general_search_error : R.string.no_results_error), true);
		} else {
			_results = rs;
			// The standalone list uses SearchResultsAdapter, while the tab uses
			// AdvancedUISearchListAdapter.
			_lv.setAdapter(new SearchResultsAdapter(this, rs, rs.getBrand()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createResultsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// LIST_VIEW is passed so that a sort reopens the results in list view.
		return resultsMenuSelected(this, item.getItemId(), ProjectUtil.LIST_VIEW);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows 0 to count-1 are places, and row count is the "More Properties" row only while
		// fewer than getTotalPlaces are loaded. Example: with 20 of 45 loaded, tapping row 20
		// loads more; with 45 of 45, row 45 does nothing.
		int count = _results.placeCount();
		if (position < count) {
			openPlace(this, _results.getPlace(position), position);
		} else if (position == count && count < _results.getTotalPlaces()) {
			// the "More Properties" row
			new SearchRunnable(this) {
				protected void doSearch() {
					// forwardFill grows the same _results the adapter already holds, so
					// doneLoading only needs to notify the adapter.
					_results.forwardFill();
				}

				protected void doneLoading() {
					((BaseAdapter) _lv.getAdapter()).notifyDataSetChanged();
				}
			}.go();
		}
	}

	/**
	 * The results CombinedResultScreen holds in DataDictionary, under the key of its "chacheParam".
	 */
	public static AbstractPlace tabResults(Activity tab) {
		// Reads "chacheParam" from the parent's intent, not the tab's own, so the caller must be
		// hosted in a parent activity.
		return (AbstractPlace) DataDictionary.getInstance().getData(tab.getParent().getIntent().getStringExtra("chacheParam"));
	}

	/**
	 * Opens a place as the list does: a Property in the detail screen, a Location in its listings
	 * (AdvancedUIPropertyList inside the result tabs, PropertyList alone). The place becomes the
	 * selected one.
	 */
	public static void openPlace(Activity a, AbstractPlace p, int position) {
		// Set before either screen starts, so the next screen sees which index was chosen.
		CombinedResultScreen.currentLocationIndex = position;
		if (p instanceof Property) {
			// A Property always goes under the fixed key "details", replacing any earlier one.
			DataDictionary.getInstance().putData("details", p);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam", "details");
			ProjectUtil.sendIntentWithFilters(a, "ResultDetail", extras, false);
		} else {
			DataDictionary.getInstance().putData(DataDictionary.LOCATION_LIST, p);
			// The target depends on whether a is hosted in a parent: inside the result tabs it is
			// AdvancedUIPropertyList, otherwise PropertyList.
			String target = (a.getParent() != null ? AdvancedUIPropertyList.class : PropertyList.class).getName();
			ProjectUtil.sendIntent(a, target, "chacheParam", DataDictionary.LOCATION_LIST, "searchpos", position);
		}
	}

	/**
	 * Ids count up from Menu.FIRST; the order values passed to add (2, 3, 5, 6) set the display
	 * order.
	 */
	private static final int MENU_SORT = Menu.FIRST, MENU_REFINE = Menu.FIRST + 1, MENU_SAVE = Menu.FIRST + 2, MENU_HOME = Menu.FIRST + 3;

	/**
	 * The options menu of the result screens ("More" on CombinedResultScreen), as PropertyList's:
	 * none while a server call is active.
	 */
	public static boolean createResultsMenu(Activity a, Menu menu) {
		// Returning false shows no menu while a SearchRunnable is running.
		if (SearchRunnable.isServerCallActive)
			return false;
		menu.add(Menu.NONE, MENU_SORT, 2, "Sort").setIcon(R.drawable.menu_view);
		menu.add(Menu.NONE, MENU_REFINE, 3, "Refine").setIcon(R.drawable.menu_refine);
		// Save is added only when saving is enabled for the current application.
		if (ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication()))
			menu.add(Menu.NONE, MENU_SAVE, 5, "Save").setIcon(R.drawable.menu_save);
		menu.add(Menu.NONE, MENU_HOME, 6, "Home").setIcon(R.drawable.menu_home);
		return true;
	}

	/**
	 * A chosen sort reruns the screen's "searchtype" search, reopening the results at defaultView
	 * (CombinedResultScreen's: 0 list, 1 photo, 2 map).
	 */
	public static boolean resultsMenuSelected(final Activity a, int itemId, final int defaultView) {
		// The activity's own "searchtype" extra is used first, and the static _searchType of the
		// last SearchResults only when that extra is absent.
		final int searchType = a.getIntent().getIntExtra("searchtype", _searchType);
		switch (itemId) {
		case MENU_SORT:
			final String[] sorts = SearchProvider.getInstance().getSortOptions();
			new AlertDialog.Builder(a).setTitle("Sort By").setNegativeButton("Cancel", null)
					.setItems(sorts, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The sort is stored before callSearchResults, so the rerun search
							// uses it.
							SearchProvider.getInstance().setSortOption(sorts[which]);
							ProjectUtil.callSearchResults(a, searchType, defaultView);
						}
					}).show();
			return true;
		case MENU_REFINE:
			// Started for a result with CombinedResultScreen's request code, so the returning
			// refine can be recognised.
			Intent refine = new Intent().setClassName(a, "com.lorranix.android.search.RefineSearch");
			a.startActivityForResult(refine.putExtra("searchtype", searchType),
					CombinedResultScreen.REFINE_SETTINGS_FROM_RESULTS_REQUEST_CODE);
			return true;
		case MENU_SAVE:
			ProjectUtil.sendIntent(a, "com.lorranix.android.search.SaveSearch");
			return true;
		case MENU_HOME:
			ProjectUtil.goHome(a);
			return true;
		}
		// Unknown ids return false, so other handlers may still process them.
		return false;
	}
}
