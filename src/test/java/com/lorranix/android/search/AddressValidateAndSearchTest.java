/*
 * Robolectric tests that follow a search from the area-view dialog through
 * AddressValidateAndSearch to CombinedResultScreen, and through StorageService into the
 * recent-search table. nextScreen polls the main looper for the next started activity, because the
 * address check and the search run off the main thread. Robolectric does not run started services
 * on its own, so the test builds StorageService from the queued intent and waits until it has
 * written the recent search. A second test shows that, with no application state, the screen sends
 * the user to the login instead of searching.
 */
package com.lorranix.android.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorranix.android.StandInServer;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.ResultScreensTest;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.services.StorageService;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.RecentSearch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddressValidateAndSearchTest {

	/** Runs the main looper until the activity starts the next one. */
	public static Intent nextScreen(Activity a) throws InterruptedException {
		// Idles first and then checks, 300 times with a 20 ms sleep, about 6 seconds, then fails
		// with AssertionError.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(20);
		}
		throw new AssertionError("no next screen");
	}

	@Test
	public void areaSearchChecksTheAddressHandsTheResultsToTheTabsAndKeepsTheRecentSearch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInServer.login(app);
		// ProjectUtil's static lists and location outlive a single test, so they are emptied
		// before the location is filled.
		ProjectUtil.searches.clear();
		ProjectUtil.clearSALocationParams();
		ProjectUtil.saLocation.setStreet("1205 Kenwood Ave");
		ProjectUtil.saLocation.setCity("Austin");
		ProjectUtil.saLocation.setState("TX");
		ProjectUtil.setAreaViewDataType("WIKI");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ProjectUtil.displayAreaViewDialog(host, 3, 0);
		// Choosing the first item starts the search intent from the host activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent search = shadowOf(host).getNextStartedActivity();
		// The intent is checked by resolving it through the package manager, which also covers an
		// intent that names only an action.
		assertEquals(AddressValidateAndSearch.class.getName(),
				app.getPackageManager().resolveActivity(search, 0).activityInfo.name);

		AddressValidateAndSearch avs = Robolectric.buildActivity(AddressValidateAndSearch.class, search).setup().get();
		Intent results = nextScreen(avs);
		// the one match was taken: the search ran on its coordinates
		assertEquals("30.2468", ProjectUtil.saLocation.getLat());
		assertEquals(CombinedResultScreen.class.getName(), results.getComponent().getClassName());
		// The area search runs as search type 11 and opens the first view, defaultView 0.
		assertEquals(11, results.getIntExtra("searchtype", 0));
		assertEquals(0, results.getIntExtra("defaultView", -1));
		PlaceResults rs = (PlaceResults) DataDictionary.getInstance().getData(results.getStringExtra("chacheParam"));
		assertTrue(rs.placeCount() > 0);

		Intent store = shadowOf(app).getNextStartedService();
		// Builds the service from the intent the search queued and starts it by hand.
		ServiceController<StorageService> storage = Robolectric.buildService(StorageService.class, store).create().startCommand(0, 1);
		List<?> recent = ProjectUtil.searches.get(ProjectUtil.RECENT);
		// The service writes on its own worker thread, so the test waits for the recent list to
		// fill.
		ResultScreensTest.waitFor(() -> !recent.isEmpty());
		// Reads the entry back from the database to check what was stored, not only the list in
		// memory.
		DBhelper db = DBhelper.getNewInstance(app).open();
		RecentSearch kept = db.getRecentSearches().iterator().next();
		db.close();
		assertEquals("1205 Kenwood Ave, Austin, TX 78704", kept.getSearchName());
		assertEquals(11, kept.getType());
		assertEquals("FOR_SALE", kept.getDataType());

		// the service's worker thread ends with it
		storage.destroy();
		for (Thread worker : Thread.getAllStackTraces().keySet())
			if (worker.getName().equals("IntentService[StorageService]")) {
				worker.join(2000);
				assertFalse(worker.isAlive());
			}
	}

	@Test
	public void openedInANewProcessItGoesToTheLoginAndFinishes() {
		// With no application state the screen acts as if the process were new: it starts the
		// login class named in resources and finishes.
		DataProvider.APPLICATION_STATE = null;
		Intent search = new Intent("AddressValidateAndSearch").putExtra("searchtype", SearchProvider.SEARCH_CUSTOM_LOCATION);
		AddressValidateAndSearch avs = Robolectric.buildActivity(AddressValidateAndSearch.class, search).setup().get();
		assertEquals(avs.getString(com.lorranix.android.R.string.app_login_class),
				shadowOf(avs).getNextStartedActivity().getComponent().getClassName());
		assertTrue(avs.isFinishing());
	}
}
