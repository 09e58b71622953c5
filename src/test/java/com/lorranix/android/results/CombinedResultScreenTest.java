/*
 * Tests the tabbed results screen, which hosts map, list and photo activities as tabs, along with
 * its call buttons, its start after a killed process and its offer for an area with no listings.
 * The @Config shadows let real TabHost code run. TabActivities builds each tab's activity once per
 * tab id and remembers the current one, so tab(...) can return the live child activity. Each test
 * logs in, runs a search, stores the results in DataDictionary and opens CombinedResultScreen with
 * that key. tearDown stops StandInServer.
 */
package com.lorranix.android.results;

import static com.lorranix.android.results.ResultDetailTest.dialog;
import static com.lorranix.android.results.ResultDetailTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TabHost;

import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.util.DataDictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CombinedResultScreenTest.RealTabActivity.class, CombinedResultScreenTest.RealTabHost.class,
		CombinedResultScreenTest.RealTabSpec.class, CombinedResultScreenTest.TabActivities.class })
public class CombinedResultScreenTest {
	/*
	 * Robolectric's TabActivity and TabHost stand-ins host nothing. These let the platform's own
	 * ones run, and start each tab's activity as their child, as a device does.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	// With no @Implementation methods, every TabHost call reaches the framework's own code.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Likewise for TabSpec, so the indicator and content set on a spec reach the real host.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Starts tab activities through Robolectric's controller, keeps each one by tab id, and
	// reports the one last started as current.
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * The real manager, read only for its private mParent field, which is the activity that
		 * owns the tabs.
		 */
		@RealObject
		LocalActivityManager real;
		/**
		 * Keyed by tab id, so switching back to a tab reuses its activity instead of building a
		 * second one.
		 */
		final Map<String, Activity> started = new HashMap<String, Activity>();
		Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			current = started.get(id);
			if (current == null) {
				// The target class is resolved through the package manager, so tab intents may
				// name it either explicitly or by action.
				String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
				ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
				// The parent is set before create runs, so the child already has its tab host
				// parent during its own lifecycle callbacks.
				shadowOf(c.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
				// Drives create, start, postCreate and resume but not the visible step, because
				// the host embeds the child's window itself.
				started.put(id, current = c.create().start().postCreate(null).resume().get());
			}
			// TabHost puts this window's decor view in the tab's content area.
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}

	private SearchProvider sp;
	// Filled by start's search; tests compare the tabs' items against it.
	private PlaceResults rs = new PlaceResults();

	@Before
	public void setUp() throws Exception {
		sp = ResultDetailTest.login();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/** Searches and hands the results over as AddressValidateAndSearch does. */
	private CombinedResultScreen start(int searchType, int defaultView) throws InterruptedException {
		sp.search(searchType, 0, rs);
		DataDictionary.getInstance().putData(DataDictionary.RESULT_LIST, rs);
		// The screen receives the results only through this DataDictionary key. position 3 is
		// passed along so the list tab can be checked for receiving it.
		Intent in = new Intent().putExtra("chacheParam", DataDictionary.RESULT_LIST).putExtra("searchtype", searchType)
				.putExtra("defaultView", defaultView).putExtra("position", 3);
		CombinedResultScreen c = Robolectric.buildActivity(CombinedResultScreen.class, in).setup().get();
		// Lets work posted during setup, such as tab creation, finish before the test inspects
		// anything.
		settle();
		return c;
	}

	private static Activity tab(CombinedResultScreen c, int button) {
		// A button of 0 clicks nothing and returns whichever tab the screen opened on.
		if (button != 0)
			c.findViewById(button).performClick();
		return c.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void theResultsOpenOnTheDefaultViewAndTheButtonsSwitchTabs() throws Exception {
		CombinedResultScreen c = start(SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE, 2);
		// defaultView 2 opens on the map, yet the photo tab turns out to be tab index 2, so
		// defaultView is not a tab index.
		assertTrue(tab(c, 0) instanceof SearchMapper);

		Activity list = tab(c, R.id.listButton);
		assertEquals(3, list.getIntent().getIntExtra("position", -1));
		assertEquals(9, list.getIntent().getIntExtra("searchtype", -1));
		assertEquals(rs.getPlace(3), ((ListView) list.findViewById(R.id.ResultList)).getItemAtPosition(3));

		assertTrue(tab(c, R.id.photoButton) instanceof PhotoView);
		assertEquals(2, c.getTabHost().getCurrentTab());
	}

	@Test
	public void callButtonOffersContactFetchingTheSelectedPlaceFirstOnTheMap() throws Exception {
		CombinedResultScreen c = start(SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE, 0);
		c.findViewById(R.id.callButton).performClick();
		assertEquals("Contact a Realtor", shadowOf(dialog()).getTitle());
		dialog().dismiss();

		tab(c, R.id.mapButton);
		// On the map tab, the call button acts on the static currentLocationIndex, set here as a
		// tap on the map would set it.
		CombinedResultScreen.currentLocationIndex = 1;
		AbstractPlace selected = rs.getPlace(1);
		// Place 1 starts with no child places. Pressing call fetches its two places before showing
		// the dialog, which is why settle runs first.
		assertEquals(0, selected.placeCount());
		c.findViewById(R.id.callButton).performClick();
		settle();
		assertEquals(2, selected.placeCount());
		assertEquals("Contact a Realtor", shadowOf(dialog()).getTitle());
		dialog().dismiss();

		// the header's call button asks about the selected place too
		CombinedResultScreen.currentLocationIndex = 2;
		c.findViewById(R.id.TopBarCall).performClick();
		// Item 1 of the contact dialog starts SendEmail carrying the property id of the place at
		// index 2.
		shadowOf(dialog()).clickOnItem(1);
		Intent mail = shadowOf((Activity) c).getNextStartedActivity();
		assertEquals("com.lorranix.android.util.SendEmail", mail.getComponent().getClassName());
		assertEquals(((Property) rs.getPlace(2)).getPropertyId(), mail.getStringExtra("propid"));
	}

	@Test
	public void aScreenOpenedAfterTheAppWasKilledFinishesAndPauses() throws Exception {
		// A null APPLICATION_STATE is the killed-app case. The screen must finish during setup,
		// and pause must still complete even though no results were given.
		DataProvider.APPLICATION_STATE = null;
		ActivityController<CombinedResultScreen> c = Robolectric.buildActivity(CombinedResultScreen.class, new Intent()).setup();
		assertTrue(c.get().isFinishing());
		c.pause();
	}

	@Test
	public void anAreaWithoutListingsOffersTheBrandsShowcase() throws Exception {
		sp.setAdvancedSearchParams("zip", "10001");
		// With this zip set, the search yields no places, so no tab activity is current and the
		// dialog appears instead.
		CombinedResultScreen c = start(SearchProvider.SEARCH_ZIPCODE, 0);
		assertNull(tab(c, 0));
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("no listings in this area"));
		// The neutral button reruns the search as searchtype 9 through AddressValidateAndSearch
		// and closes this screen.
		dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		Intent next = shadowOf((Activity) c).getNextStartedActivity();
		assertEquals("AddressValidateAndSearch", next.getAction());
		assertEquals(9, next.getIntExtra("searchtype", -1));
		assertTrue(c.isFinishing());
	}
}
