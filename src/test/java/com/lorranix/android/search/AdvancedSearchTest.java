/*
 * Robolectric tests of AdvancedSearch against the listing server: picking a state through
 * SideIndex, sending zip and nearby searches, keeping one header bar across a restart, and
 * reporting an empty search. The screen has no view ids for these parts, so the tests find them by
 * position: root is the content view's first child, buttons are found by the start of their text,
 * and the zip field is child 4. open clears the static advSettings, so each open must load the
 * settings again before its assertion passes.
 */
package com.lorranix.android.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.StandInServer;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.results.ResultScreensTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest {

	static ViewGroup root(Activity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Looks only at the root's direct children and fails with the text it looked for.
	 */
	static Button button(Activity a, String textStart) {
		ViewGroup root = root(a);
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof Button && ((Button) root.getChildAt(i)).getText().toString().startsWith(textStart))
				return (Button) root.getChildAt(i);
		throw new AssertionError("no " + textStart);
	}

	static AdvancedSearch open(Intent i) throws Exception {
		// Cleared first, so that the non-null check proves this open loaded the settings.
		AdvancedSearch.advSettings = null;
		AdvancedSearch as = Robolectric.buildActivity(AdvancedSearch.class, i).setup().get();
		ResultScreensTest.waitFor(() -> !SearchRunnable.isServerCallActive);
		assertNotNull(AdvancedSearch.advSettings);
		return as;
	}

	@Test
	public void aPickedStateReloadsTheSettingsAndZipOrNearbySearchesAreSent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			SearchProvider sp = StandInServer.login(app);
			AdvancedSearch as = open(new Intent());
			button(as, "State: Select").performClick();
			Intent pick = shadowOf(as).getNextStartedActivity();
			// The state picker is SideIndex, started with a RefineOption of type STATE.
			assertEquals("STATE", ((RefineOption) pick.getSerializableExtra("REFINEOPT")).type);

			SideIndex si = Robolectric.buildActivity(SideIndex.class, pick).setup().get();
			ListView states = (ListView) si.findViewById(com.lorranix.android.R.id.ListView01);
			for (int i = 0; i < states.getCount(); i++)
				if ("Texas".equals(states.getItemAtPosition(i)))
					states.performItemClick(null, i, i);
			Intent back = shadowOf(si).getNextStartedActivity();
			assertEquals("AdvancedSearch", back.getAction());
			as = open(back);
			assertEquals("Loading Cities...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
			assertEquals("TX", sp.getSearchParamObj("state"));
			button(as, "State: Texas");

			((EditText) root(as).getChildAt(4)).setText("78704");
			button(as, "Search").performClick();
			// A zip search goes through AddressValidateAndSearch as SEARCH_ZIPCODE, stores the zip
			// and clears isLastCallGPS.
			Intent zip = shadowOf(as).getNextStartedActivity();
			assertEquals("AddressValidateAndSearch", zip.getAction());
			assertEquals(SearchProvider.SEARCH_ZIPCODE, zip.getIntExtra("searchtype", -1));
			assertEquals("78704", sp.getSearchParamObj("zip"));
			assertFalse(AdvancedSearch.isLastCallGPS);

			// Search Near Me drops the stored zip and sets isLastCallGPS.
			button(as, "Search Near Me").performClick();
			Intent near = shadowOf(as).getNextStartedActivity();
			assertEquals(SearchProvider.SEARCH_ADVANCED_GPS, near.getIntExtra("searchtype", -1));
			assertNull(sp.getSearchParamObj("zip"));
			assertTrue(AdvancedSearch.isLastCallGPS);
		} finally {
			StandInServer.stop();
		}
	}

	@Test
	public void comingBackToTheScreenKeepsOneHeaderBar() throws Exception {
		try {
			StandInServer.login(RuntimeEnvironment.getApplication());
			ActivityController<AdvancedSearch> c = Robolectric.buildActivity(AdvancedSearch.class, new Intent()).setup();
			ResultScreensTest.waitFor(() -> !SearchRunnable.isServerCallActive);
			ViewGroup header = c.get().findViewById(com.lorranix.android.R.id.HeaderBar);
			assertEquals(1, header.getChildCount());
			c.pause().stop().restart().start().resume();
			// The same HeaderBar still has one child after the restart, so the header was not
			// added twice.
			assertEquals(1, header.getChildCount());
		} finally {
			StandInServer.stop();
		}
	}

	@Test
	public void anEmptySearchReportsTheAddressAndOkGoesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			StandInServer.login(app);
			// Clears the static selections so that the search carries no location at all.
			AdvancedSearch.cleanBeforeCallingIntent();
			AdvancedSearch.selStateKey = AdvancedSearch.selCityKey = "";
			AdvancedSearch as = open(new Intent());
			button(as, "Search").performClick();
			Intent search = shadowOf(as).getNextStartedActivity();
			AddressValidateAndSearch avs = Robolectric.buildActivity(AddressValidateAndSearch.class, search).setup().get();
			// ProgressDialog extends AlertDialog, so the loop waits until the latest dialog is no
			// longer the progress dialog.
			ResultScreensTest.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("The address could not be found.", shadowOf(error).getMessage());
			// The neutral button closes the error; after the looper idles, the screen is finishing
			// and goes back.
			error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(avs.isFinishing());
		} finally {
			StandInServer.stop();
		}
	}
}
