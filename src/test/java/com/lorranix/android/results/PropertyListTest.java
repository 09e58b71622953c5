/*
 * Tests the listing screens for one location holding many listings. It covers the first page of
 * rows, the row that loads the next page, opening a listing, the menu and its chooser dialog, an
 * empty count and row reuse. setUp rebuilds the server's data so that one location reports twelve
 * listings, finds that location in a showcase search, and stores it under LOCATION_LIST. Each test
 * then opens a screen with that key and searchpos. tearDown waits for thumbnail threads before
 * stopping the server.
 */
package com.lorranix.android.results;

import static com.lorranix.android.results.ResultDetailTest.dialog;
import static com.lorranix.android.results.ResultDetailTest.settle;
import static com.lorranix.android.results.ResultDetailTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.enhancedui.AdvancedUIPropertyList;
import com.lorranix.android.util.DataDictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/** PropertyList and AdvancedUIPropertyList: the listings of a multi-listing place. */
@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {
	/**
	 * The multi-listing location from the showcase search, shared with the screen through
	 * DataDictionary and replaced by one test.
	 */
	private Location loc;
	/**
	 * Index of that location in the search results, sent to the screen as the searchpos extra; one
	 * test sets it to 99 so that no listing loads.
	 */
	private int searchpos;

	/**
	 * The stand-in's data has no address with more than one page of listings, so these tests run it
	 * (through its listingserver.data setting) on a copy with ten more units at 1600 Barton Springs Rd.
	 */
	@Before
	public void setUp() throws Exception {
		Path data = Files.createTempFile("listings", ".txt");
		// Only the temporary copy is extended, so the data file under stubs is left unchanged.
		Files.copy(Path.of("stubs/data/listings.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		StringBuilder units = new StringBuilder();
		// Ten pipe-separated rows, one per i, whose varying fields are built from 10 + i so that
		// each unit differs.
		for (int i = 0; i < 10; i++)
			units.append("L|20" + (10 + i) + "|44720" + (10 + i) + "|S|Condo|Active|1600 Barton Springs Rd|4" + (10 + i)
					+ "|Austin|TX|78704|Zilker|30.2627|-97.7617|5" + (10 + i) + "000|2|2|0|1100|2004|3|B|10|||Unit.\n");
		Files.writeString(data, units, StandardOpenOption.APPEND);
		// The server is stopped first so that the login below starts it again with the property
		// set.
		StandInServer.stop();
		System.setProperty("listingserver.data", data.toString());
		try {
			PlaceResults rs = ResultDetailTest.showcase(ResultDetailTest.login());
			// Steps searchpos to the first place whose total listing count is 12.
			for (searchpos = 0; rs.getPlace(searchpos).getTotalPlaces() != 12; searchpos++)
				;
			loc = (Location) rs.getPlace(searchpos);
		} finally {
			// The property and the temporary file are removed even if the search throws.
			System.clearProperty("listingserver.data");
			Files.delete(data);
		}
		DataDictionary.getInstance().putData(DataDictionary.LOCATION_LIST, loc);
	}

	@After
	public void tearDown() throws InterruptedException {
		// The thumbnail threads post to the list: they finish inside this test, not the next one.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && Arrays.toString(t.getStackTrace()).contains("PropertyList$"))
				t.join(5000);
		// Runs what those threads posted before the server goes away.
		settle();
		StandInServer.stop();
	}

	private <T extends PropertyList> T start(Class<T> screen) throws InterruptedException {
		T list = Robolectric.buildActivity(screen, new Intent().putExtra("chacheParam", DataDictionary.LOCATION_LIST)
				.putExtra("searchpos", searchpos)).setup().get();
		// Lets the first page of listings load and the list fill before the test looks.
		settle();
		return list;
	}

	private static ListView list(PropertyList pl) {
		return (ListView) pl.findViewById(R.id.ResultList);
	}

	/** The row after the first page loads the next one; a listing's row opens its detail. */
	private void moreThenOpen(PropertyList pl) throws InterruptedException {
		// With ten listings per page, position 10 is the "more" row, and clicking it loads the
		// remaining two.
		list(pl).performItemClick(null, 10, 10);
		settle();
		assertEquals(12, loc.placeCount());
		// Twelve listings plus the disclaimer row: once everything has loaded, the "more" row is
		// gone.
		assertEquals(13, list(pl).getCount());
		list(pl).performItemClick(null, 11, 11);
		Intent detail = shadowOf(pl).getNextStartedActivity();
		assertEquals("ResultDetail", detail.getAction());
		// The detail receives the listing's index within the location, not the location's own
		// searchpos.
		assertEquals(11, detail.getIntExtra("searchpos", -1));
		assertSame(loc.getPlace(11), DataDictionary.getInstance().getData(detail.getStringExtra("chacheParam")));
	}

	@Test
	public void listsTheFirstPageOfListingsLoadsMoreAndOpensOne() throws Exception {
		PropertyList pl = start(PropertyList.class);
		ListView lv = list(pl);
		// ten listings, the "more" row, the disclaimer
		assertEquals(12, lv.getCount());
		// Row 0 shows price, a three-line address, the office, and one empty text.
		assertEquals(Arrays.asList("$415,000", "1600 Barton Springs Rd\nAustin, TX 78704\nUnit 101", "Lakeview Realty", ""),
				texts(lv.getAdapter().getView(0, null, lv)));
		// The "more" row shows the total, how many are shown so far, and its label.
		assertEquals(Arrays.asList("12 Properties", "10 of 12", "More Properties"), texts(lv.getAdapter().getView(10, null, lv)));
		moreThenOpen(pl);

		pl.findViewById(R.id.TopBarCall).performClick();
		assertEquals("Contact a Realtor", shadowOf(dialog()).getTitle());
	}

	@Test
	public void advancedRowsShowTheListingFactsAndTheSameMoreRow() throws Exception {
		AdvancedUIPropertyList pl = start(AdvancedUIPropertyList.class);
		ListView lv = list(pl);
		assertEquals(12, lv.getCount());
		assertTrue(texts(lv.getAdapter().getView(0, null, lv)).containsAll(Arrays.asList("$415,000", "Unit 101",
				"1600 Barton Springs Rd", "Austin, TX", "MLS # 4471006", "1 Bed", "1 Bath", "760 Sq.ft.", "Status: Active")));
		moreThenOpen(pl);

		RoboMenu menu = new RoboMenu(pl);
		pl.onCreateOptionsMenu(menu);
		// The advanced screen's menu leaves out items 6 and 2 but keeps item 1.
		assertNull(menu.findItem(6));
		assertNull(menu.findItem(2));
		assertNotNull(menu.findItem(1));
	}

	@Test
	public void menuOpensTheMapAndPhotoViewsSaveAndRefine() throws Exception {
		PropertyList pl = start(PropertyList.class);
		shadowOf(pl).clickMenuItem(1);
		Intent save = shadowOf(pl).getNextStartedActivity();
		assertEquals("com.lorranix.android.search.SaveSearch", save.getComponent().getClassName());
		assertEquals(0, save.getIntExtra("savetype", -1));
		// Item 1 saves the search with savetype 0 and the location's id as saveid.
		assertEquals("1006", save.getStringExtra("saveid"));

		shadowOf(pl).clickMenuItem(2);
		assertEquals("com.lorranix.android.search.RefineSearch", shadowOf(pl).getNextStartedActivity().getComponent().getClassName());

		shadowOf(pl).clickMenuItem(6);
		// Item 6 opens a view chooser, in which item 2 is the map and item 1 is the photo view.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("com.lorranix.android.mapper.SearchMapper", shadowOf(pl).getNextStartedActivity().getComponent().getClassName());

		shadowOf(pl).clickMenuItem(6);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("com.lorranix.android.results.PhotoView", shadowOf(pl).getNextStartedActivity().getComponent().getClassName());
		// Choosing the photo view also finishes the list.
		assertTrue(pl.isFinishing());
	}

	@Test
	public void withNoListingLoadedSaveDoesNothingAndThePhotoViewStillOpens() throws Exception {
		// the location is no longer in the server's current search, so no listing loads
		searchpos = 99;
		PropertyList pl = start(PropertyList.class);
		assertEquals(0, loc.placeCount());
		shadowOf(pl).clickMenuItem(1);
		// With no listing loaded, save has nothing to name and starts no activity.
		assertNull(shadowOf(pl).getNextStartedActivity());

		shadowOf(pl).clickMenuItem(6);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("com.lorranix.android.results.PhotoView", shadowOf(pl).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLocationReadWithoutItsListingCountShowsJustTheDisclaimerRow() throws Exception {
		// the parser reads a missing listingCount as 0, so none of the loaded listings fits in it
		Location read = new Location(0);
		read.copyFrom(loc);
		DataDictionary.getInstance().putData(DataDictionary.LOCATION_LIST, loc = read);
		ListView lv = list(start(PropertyList.class));
		// With a count of 0, no listing row is shown and the disclaimer row is the only one.
		assertEquals(1, lv.getCount());
		assertNotNull(lv.getAdapter().getView(0, null, lv).findViewById(R.id.discText));
	}

	@Test
	public void aReusedRowDropsTheLogoOfTheListingItShowedBefore() throws Exception {
		PropertyList pl = start(PropertyList.class);
		// Only listing 0 gets a disclaimer logo, so rebinding this row to listing 1 must clear it.
		loc.getPlace(0).setShowDisclaimerInSearch(true);
		loc.getPlace(0).setDisclaimerLogo(DataProvider._baseUrl + "PropertyImage.action?id=mls-logo");
		ListView lv = list(pl);
		View row = lv.getAdapter().getView(0, null, lv);
		ImageView logo = row.findViewById(R.id.ResultBRLogo);
		assertNotNull(logo.getDrawable());
		// Passing row as convertView makes the adapter rebind the same view for position 1.
		assertSame(row, lv.getAdapter().getView(1, row, lv));
		assertNull(logo.getDrawable());
	}
}
