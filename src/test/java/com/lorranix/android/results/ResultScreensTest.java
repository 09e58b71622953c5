/*
 * Robolectric tests of the result list, its row adapter and the photo grid. Most of them run on
 * PlaceResults built in memory by prop, place and results, and one runs a real search on the
 * listing server. A test hands results to a screen the way the app does: through DataDictionary
 * keys, a parent activity, or static setters. waitFor is shared with the search tests. Unlike
 * ResultDetailTest.waitFor it does not idle once more after the loop.
 */
package com.lorranix.android.results;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.enhancedui.AdvancedUIPropertyList;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.results.view.SearchResultsAdapter;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {

	/**
	 * Builds a Property with the given id and fills the rest through place.
	 */
	public static Property prop(String id, String price, double lat, double lon) {
		Property p = new Property(false);
		p.setId(id);
		place(p, price, lat, lon);
		return p;
	}

	/**
	 * Generic, so a Location or a Property comes back with its own type and can be passed straight
	 * to results.
	 */
	static <T extends AbstractPlace> T place(T p, String price, double lat, double lon) {
		p.setPrice(price);
		p.setPlaceCoordinates(lat, lon);
		// Every place gets the same address, so tests tell places apart by id and price.
		p.setAddress("1 Main St", "Austin", "TX", "78701");
		p.setDescription("");
		// refused at once, so the thumbnail threads end quickly
		p.setThumbnail("http://127.0.0.1:1/img?");
		return p;
	}

	public static PlaceResults results(AbstractPlace... places) {
		PlaceResults rs = new PlaceResults();
		rs.init(places.length, places.length, 0, 1);
		// Places are added in argument order, so argument i is place i.
		for (AbstractPlace p : places)
			rs.addPlace(p);
		return rs;
	}

	@Before
	public void setUp() {
		// Creates the SearchProvider singleton before any screen asks for it;
		// ProjectUtil.RES_DOWNLOADING gives the screens a bitmap for images still loading.
		SearchProvider.getInstance(RuntimeEnvironment.getApplication());
		ProjectUtil.RES_DOWNLOADING = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	/** Runs the main looper until the screen's background work has shown its outcome. */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void startedAloneItRunsTheSearchAndMorePropertiesLoadsTheNextPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			StandInServer.login(app);
			// With no results handed over, the screen runs search type 9 itself.
			SearchResults sr = Robolectric.buildActivity(SearchResults.class, new Intent().putExtra("searchtype", 9)).setup().get();
			ListView list = (ListView) sr.findViewById(R.id.ResultList);
			waitFor(() -> list.getAdapter() != null);
			// 10 places, the "N Available ... More Properties" row, the disclaimer
			assertEquals(12, list.getCount());
			// Row 10 is the "More Properties" row: child 0 holds the count and child 2 holds the
			// label.
			ViewGroup more = (ViewGroup) list.getAdapter().getView(10, null, list);
			assertEquals("More Properties", ((TextView) more.getChildAt(2)).getText().toString());
			// Strips the suffix to get the number: "25 Available" gives 25.
			int total = Integer.parseInt(((TextView) more.getChildAt(0)).getText().toString().replace(" Available", ""));
			assertTrue(total > 10);
			list.performItemClick(null, 10, 10);
			// Clicking the row loads the next page, and the list then holds all total places and
			// one more row.
			waitFor(() -> list.getCount() == total + 1);

			// Position 11 is the twelfth place. searchpos and the handed-over property's _myIndex
			// are both 11, so the detail screen and its property agree on where they are.
			list.performItemClick(null, 11, 11);
			Intent detail = shadowOf(sr).getNextStartedActivity();
			assertEquals("ResultDetail", detail.getAction());
			assertEquals(11, detail.getIntExtra("searchpos", -1));
			assertEquals(11, ((Property) DataDictionary.getInstance().getData(detail.getStringExtra("chacheParam")))._myIndex);
		} finally {
			// Stops the server even when an assertion fails.
			StandInServer.stop();
		}
	}

	@Test
	public void theListTabListsTheHandedOverResultsAndALocationOpensItsListings() {
		PlaceResults rs = results(place(new Location(3), "300000", 30.3, -97.7), prop("P2", "420000", 30.2, -97.8));
		DataDictionary.getInstance().putData(DataDictionary.RESULT_LIST, rs);
		// A null state sends a screen to the login and finishes it, as
		// AddressValidateAndSearchTest shows, so the state is set to a running session.
		DataProvider.APPLICATION_STATE = "RUNNING";
		// Robolectric's TabActivity hosts no tab activities, so the list is started as CombinedResultScreen's
		// tab would be: its intent, and a parent holding the results key.
		Activity parent = Robolectric.buildActivity(Activity.class, new Intent().putExtra("chacheParam", DataDictionary.RESULT_LIST)).setup().get();
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("searchtype", 5);
		// The intent carries search type 5, which getSearchType reports once the screen is
		// created.
		ActivityController<SearchResults> ctl = Robolectric.buildActivity(SearchResults.class, ProjectUtil.getIntentForFilterString(parent, "SearchResultsList", extras));
		// The parent is set before setup, so onCreate can already read the results key from it.
		shadowOf(ctl.get()).setParent(parent);
		SearchResults tab = ctl.setup().get();
		assertEquals(5, SearchResults.getSearchType());
		ListView list = (ListView) tab.findViewById(R.id.ResultList);
		assertEquals(2, list.getCount());

		// Tapping the Location opens AdvancedUIPropertyList and hands over the Location itself,
		// not a property detail.
		list.performItemClick(null, 0, 0);
		Intent listings = shadowOf(tab).getNextStartedActivity();
		assertEquals(AdvancedUIPropertyList.class.getName(), listings.getComponent().getClassName());
		assertEquals(0, listings.getIntExtra("searchpos", -1));
		assertSame(rs.getPlace(0), DataDictionary.getInstance().getData(listings.getStringExtra("chacheParam")));
	}

	@Test
	public void aReusedListRowDropsTheLogoOfThePlaceItShowedBefore() throws Exception {
		try {
			// The server is started without a login, only so that the logo image can be
			// downloaded.
			StandInServer.start(RuntimeEnvironment.getApplication());
			Property withLogo = prop("P1", "350000", 30.3, -97.7);
			withLogo.setShowDisclaimerInSearch(true);
			withLogo.setDisclaimerLogo(DataProvider._baseUrl + "PropertyImage.action?id=mls-logo");
			Activity a = Robolectric.buildActivity(Activity.class).setup().get();
			SearchResultsAdapter adapter = new SearchResultsAdapter(a, results(withLogo, prop("P2", "420000", 30.2, -97.8)), null);
			ListView parent = new ListView(a);
			View row = adapter.getView(0, null, parent);
			ImageView logo = row.findViewById(R.id.ResultBRLogo);
			assertNotNull(logo.getDrawable());
			// Asking for row 1 with row 0 as convertView reuses the same view. Place P2 has no
			// logo, so the old drawable must be cleared.
			assertSame(row, adapter.getView(1, row, parent));
			assertNull(logo.getDrawable());
		} finally {
			StandInServer.stop();
		}
	}

	@Test
	public void photoViewShowsEachPriceAndATapOpensThatPlace() {
		PlaceResults rs = results(prop("P1", "350000", 30.3, -97.7), prop("P2", "420000", 30.2, -97.8));
		// PhotoView takes its results through a static setter before it is built.
		PhotoView.setResultSet(rs);
		PhotoView pv = Robolectric.buildActivity(PhotoView.class).setup().get();
		// Runs work posted during setup, so the grid has its cells.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) ((ViewGroup) pv.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, grid.getCount());
		// Cell 1's second child shows P2's price, "420000", formatted as "$420,000".
		assertEquals("$420,000", ((TextView) ((LinearLayout) grid.getChildAt(1)).getChildAt(1)).getText().toString());

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent detail = shadowOf(pv).getNextStartedActivity();
		assertEquals("ResultDetail", detail.getAction());
		assertEquals(1, detail.getIntExtra("searchpos", -1));
		assertSame(rs.getPlace(1), DataDictionary.getInstance().getData(detail.getStringExtra("chacheParam")));
		// The tap also writes the static CombinedResultScreen.currentLocationIndex, which the tab
		// screens share.
		assertEquals(1, CombinedResultScreen.currentLocationIndex);
	}
}
