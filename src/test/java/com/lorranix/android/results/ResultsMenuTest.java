/*
 * Tests the "More" menu of the list tab. The tab is built as in ResultScreensTest, but on showcase
 * results from a logged-in session, with the parent activity holding the results key. Items are
 * chosen by index in the created menu, so the tests depend on the order Sort, Refine, Save, Home.
 * The sort choice is stored on the SearchProvider and shows on the next search it runs.
 */
package com.lorranix.android.results;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lorranix.android.StandInServer;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.util.DataDictionary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The results menu ("More") of the result tab screens, through the list tab. */
@RunWith(RobolectricTestRunner.class)
public class ResultsMenuTest {
	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void sortRerunsTheSearchSortedAndRefineOpensForResults() throws Exception {
		SearchProvider sp = ResultDetailTest.login();
		DataDictionary.getInstance().putData(DataDictionary.RESULT_LIST, ResultDetailTest.showcase(sp));
		Activity parent = Robolectric.buildActivity(Activity.class, new Intent().putExtra("chacheParam", DataDictionary.RESULT_LIST)).setup().get();
		ActivityController<SearchResults> ctl = Robolectric.buildActivity(SearchResults.class,
				new Intent("SearchResultsList").putExtra("searchtype", SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE));
		shadowOf(ctl.get()).setParent(parent);
		// setParent comes before setup so that the tab finds the results key in onCreate.
		SearchResults tab = ctl.setup().get();

		RoboMenu menu = new RoboMenu(tab);
		assertTrue(tab.onCreateOptionsMenu(menu));
		String titles = "";
		for (int i = 0; i < menu.size(); i++)
			titles += menu.getItem(i).getTitle() + ",";
		// The loop ends every title with a comma, the last one too.
		assertEquals("Sort,Refine,Save,Home,", titles);

		// Sort opens a dialog of options; picking one starts the search again through
		// AddressValidateAndSearch with the same search type and defaultView 0.
		tab.onOptionsItemSelected(menu.getItem(0));
		ListView sorts = ResultDetailTest.dialog().getListView();
		for (int i = 0; i < sorts.getCount(); i++)
			if ("Price (Low to High)".equals(sorts.getItemAtPosition(i)))
				shadowOf(ResultDetailTest.dialog()).clickOnItem(i);
		Intent rerun = shadowOf(tab).getNextStartedActivity();
		assertEquals("AddressValidateAndSearch", rerun.getAction());
		assertEquals(SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE, rerun.getIntExtra("searchtype", -1));
		assertEquals(0, rerun.getIntExtra("defaultView", -1));
		// Runs the showcase search again through the same provider, then checks that the provider
		// kept the chosen sort.
		ResultDetailTest.showcase(sp);
		assertEquals("PRICE_LOW", sp.getCurrentSortOption().getValue());

		tab.onOptionsItemSelected(menu.getItem(1));
		// Refine starts RefineSearch for result 101 with the tab's search type, as the detail
		// screen does.
		IntentForResult refine = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals("com.lorranix.android.search.RefineSearch", refine.intent.getComponent().getClassName());
		assertEquals(SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE, refine.intent.getIntExtra("searchtype", -1));
		assertEquals(101, refine.requestCode);
	}
}
