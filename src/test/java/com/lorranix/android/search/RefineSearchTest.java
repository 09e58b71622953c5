/*
 * Checks that refining a zip search reruns it with the extra filter. The test logs in to
 * StandInServer and runs an unrefined zip search to get a baseline count. It then opens
 * RefineSearch for that search type, waits for its form to be built, picks "4+" bedrooms and
 * submits. The intent RefineSearch starts is fed to AddressValidateAndSearch, and the result list
 * left in DataDictionary must be non-empty and smaller than the baseline.
 */
package com.lorranix.android.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.StandInServer;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefineSearchTest {

	@Test
	public void refiningAZipSearchRunsItAgainWithTheChosenBedrooms() throws Exception {
		SearchProvider server = StandInServer.login(RuntimeEnvironment.getApplication());
		server.setAdvancedSearchParams("zip", "78704");
		PlaceResults before = new PlaceResults();
		// The baseline search fills before; the refined run must return fewer places than it.
		server.search(SearchProvider.SEARCH_ZIPCODE, 0, before);

		Intent open = new Intent(RuntimeEnvironment.getApplication(), RefineSearch.class).putExtra("searchtype",
				SearchProvider.SEARCH_ZIPCODE);
		RefineSearch refine = Robolectric.buildActivity(RefineSearch.class, open).setup().get();
		ViewGroup form = null;
		// The form only appears once RefineSearch has loaded its settings. The loop polls up to
		// 300 times at 20 ms each, about six seconds, and idles the main looper each time so
		// posted UI work runs. It stops once the content's first child is a ScrollView; if that
		// never happens, form stays null and the next loop throws.
		for (int i = 0; i < 300 && form == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup content = (ViewGroup) refine.findViewById(android.R.id.content);
			if (content.getChildAt(0) instanceof ScrollView)
				form = (ViewGroup) ((ScrollView) content.getChildAt(0)).getChildAt(0);
		}
		for (int i = 0; i < form.getChildCount(); i++) {
			// The spinner is taken to be the child right after its "Bedrooms" label, and it must
			// start on "Select".
			if (form.getChildAt(i) instanceof TextView && "Bedrooms".equals(((TextView) form.getChildAt(i)).getText())) {
				Spinner beds = (Spinner) form.getChildAt(i + 1);
				assertEquals("Select", beds.getSelectedItem());
				for (int j = 0; j < beds.getCount(); j++)
					if ("4+".equals(beds.getItemAtPosition(j)))
						beds.setSelection(j);
			}
		}
		// The form's last child is clicked as the submit button. The assertions show that "4+" is
		// stored as the beds param "4" and that the zip from before is kept.
		form.getChildAt(form.getChildCount() - 1).performClick();
		assertEquals("4", server.getSearchParamObj("beds"));
		assertEquals("78704", server.getSearchParamObj("zip"));
		Intent again = shadowOf(refine).getNextStartedActivity();
		assertTrue(refine.isFinishing());

		// The intent RefineSearch started reruns the search on the next screen, and the results
		// are read from DataDictionary.
		AddressValidateAndSearch avs = Robolectric.buildActivity(AddressValidateAndSearch.class, again).setup().get();
		Intent results = AddressValidateAndSearchTest.nextScreen(avs);
		assertEquals(SearchProvider.SEARCH_ZIPCODE, results.getIntExtra("searchtype", 0));
		PlaceResults after = (PlaceResults) DataDictionary.getInstance().getData(DataDictionary.RESULT_LIST);
		assertTrue(after.placeCount() > 0);
		// A count that is lower than the baseline, for the same zip, shows the bedroom filter
		// reached the server.
		assertTrue(after.placeCount() < before.placeCount());
	}
}
