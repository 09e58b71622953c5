/*
 * Checks SideIndex as the picker for AdvancedSearch's country, state and city options. pick opens
 * SideIndex with one refine option, clicks the row matching a value, and checks that the screen
 * returns to AdvancedSearch and finishes. The picks must run in the order country, state, city.
 * Together they fill AdvancedSearch's static selections and the search params, and the last
 * screen's letter index scrolls its list.
 */
package com.lorranix.android.search;

import static com.lorranix.android.results.ResultDetailTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.results.ResultDetailTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SideIndexTest {
	/**
	 * The logged-in provider; pick reads its advanced settings, so the test must set it first.
	 */
	private SearchProvider sp;
	/**
	 * The most recent SideIndex opened by pick; the index checks run on the city screen.
	 */
	private SideIndex screen;

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/** Opens the list of one of AdvancedSearch's refine options and picks a value. */
	private Intent pick(String type, String value) {
		// The window-focus event is delivered after setup as well as the normal lifecycle.
		screen = Robolectric.buildActivity(SideIndex.class,
				new Intent().putExtra("REFINEOPT", sp.getAdvancedSettings().getOption(type))).setup()
				.windowFocusChanged(true).get();
		ListView list = (ListView) screen.findViewById(R.id.ListView01);
		// Every row whose text equals value is clicked. If no row matches, nothing is started,
		// getNextStartedActivity gives null and the next line throws.
		for (int i = 0; i < list.getCount(); i++)
			if (value.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
		Intent back = shadowOf(screen).getNextStartedActivity();
		// The return is made by the "AdvancedSearch" action with FLAG_ACTIVITY_CLEAR_TOP as the
		// only flag.
		assertEquals("AdvancedSearch", back.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		assertTrue(screen.isFinishing());
		return back;
	}

	@Test
	public void countryStateAndCityPicksNarrowTheSearchAndTheLetterIndexScrollsTheList() throws Exception {
		sp = ResultDetailTest.login();
		// These selections are static and carry over between tests, so each is reset to "Select"
		// first.
		AdvancedSearch.selCountry = AdvancedSearch.selState = AdvancedSearch.selCity = "Select";
		pick("COUNTRY", "United States");
		assertEquals("US", AdvancedSearch.selCountryKey);
		// The state pick's return intent carries the loading text for the city list that comes
		// next. The city pick's intent carries the text for refine settings.
		assertEquals("Loading Cities...", pick("STATE", "Texas").getStringExtra("loadingString"));
		assertEquals("TX", AdvancedSearch.selStateKey);
		assertEquals("Loading refine settings...", pick("CITY", "Austin").getStringExtra("loadingString"));
		assertEquals("Austin", AdvancedSearch.selCity);
		// Each pick adds its key to the search params, so after three picks the map holds exactly
		// country, state and city.
		assertEquals(Map.of("country", "US", "state", "TX", "city", "Austin"), sp.getSearchParams());

		View index = screen.findViewById(R.id.sideIndex);
		// Texas's cities: Austin, Round Rock
		assertEquals(Arrays.asList("A", "R"), texts(index));
		long t = SystemClock.uptimeMillis();
		// A touch one pixel above the index's bottom edge lands on the last letter, "R". This
		// selects list position 1, the first city under R.
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, index.getHeight() - 1, 0));
		assertEquals(1, ((ListView) screen.findViewById(R.id.ListView01)).getSelectedItemPosition());
	}
}
