/*
 * Tests GroupMenu, a list screen of grouped entries opened both from the area dialog and from the
 * Home intent, and the Help and Support screen reached from it. menuList finds the list by its
 * place in the layout. click picks a row by its MenuItem name and returns the activity that row
 * started, so the tests depend on names rather than row positions. Header rows are disabled
 * adapter positions. The URLs checked are built from the base URL, the session id and the saved
 * location.
 */
package com.lorranix.android.results;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.login.HelpAndSupport;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupMenuTest {

	/**
	 * Depends on the menu's ListView being the last child of the header bar's parent.
	 */
	static ListView menuList(Activity a) {
		ViewGroup root = (ViewGroup) a.findViewById(R.id.HeaderBar).getParent();
		return (ListView) root.getChildAt(root.getChildCount() - 1);
	}

	/**
	 * Fails with an AssertionError when no row has this name. The click listener receives a null
	 * view, so only the position identifies the row.
	 */
	static Intent click(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((com.lorranix.android.xml.MenuItem) list.getItemAtPosition(i)).getName())) {
				list.performItemClick(null, i, i);
				// The list's context is the hosting activity, and its shadow records the intent
				// the click started.
				return shadowOf((Activity) list.getContext()).getNextStartedActivity();
			}
		}
		throw new AssertionError(name + " not in the menu");
	}

	@Test
	public void areaStatsShowsTheOverviewGroupsAndOpensAStatsPage() {
		SearchProvider.getInstance(RuntimeEnvironment.getApplication());
		// Static session id and app state, which the stats page URL and the screen's start-up
		// read.
		DataProvider._jsessionid = "S1";
		DataProvider.APPLICATION_STATE = "RUNNING";
		ProjectUtil.saLocation.setCity("Springfield");
		ProjectUtil.setAreaViewDataType("FOR_SALE");
		// A plain Activity is enough to host the area dialog.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ProjectUtil.displayAreaViewDialog(host, 0, 0);
		// Item 4 of the area dialog opens the stats menu.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Intent stats = shadowOf(host).getNextStartedActivity();
		assertEquals(GroupMenu.class.getName(), stats.getComponent().getClassName());

		GroupMenu menu = Robolectric.buildActivity(GroupMenu.class, stats).setup().get();
		ListView list = menuList(menu);
		// Ten rows: positions 0 and 6 are disabled header rows and position 1 is a selectable
		// entry.
		assertEquals(10, list.getCount());
		assertFalse(list.getAdapter().isEnabled(0));
		assertTrue(list.getAdapter().isEnabled(1));
		assertFalse(list.getAdapter().isEnabled(6));
		Intent page = click(list, "High Schools");
		assertEquals(ProjectUtil.getWebViewActivityClass(), page.getComponent().getClassName());
		String url = page.getStringExtra("url");
		// The session id sits in the path after ";jsessionid=", and the level is URL-encoded, so
		// "High School" becomes "High%20School".
		assertTrue(url, url.startsWith(DataProvider.getBaseURL() + "Schools.jsp;jsessionid=S1?level=High%20School&latitude="));
		assertTrue(url, url.contains("&city=Springfield"));
	}

	@Test
	public void homeShowsTheLoginMenuAndTheUpgradeOnceAndOpensAPageAndAnAppScreen() throws Exception {
		SearchProvider server = StandInServer.login(RuntimeEnvironment.getApplication());
		// The server's answer for client version 1.0 is kept in the static upgradeMessage for
		// GroupMenu to show.
		ProjectUtil.upgradeMessage = server.getVersionCheck(DataProvider.getBaseURL() + "VersionCheck.action?", "clientVersion=1.0");
		Intent home = new Intent("Home").addCategory(RuntimeEnvironment.getApplication().getPackageName());
		// The Home action with the package name as its category resolves to GroupMenu.
		assertEquals(GroupMenu.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(home, 0).activityInfo.name);

		GroupMenu menu = Robolectric.buildActivity(GroupMenu.class, home).setup().get();
		assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Showing the update dialog clears upgradeMessage, so the same message is not shown a
		// second time.
		assertNull(ProjectUtil.upgradeMessage);
		ListView list = menuList(menu);
		// Nine rows here, against ten in the area stats menu.
		assertEquals(9, list.getCount());
		assertFalse(list.getAdapter().isEnabled(0));
		String url = click(list, "About the Area").getStringExtra("url");
		// The session id comes from DataProvider after login, not from a value set by this test.
		assertTrue(url, url.startsWith(DataProvider.getBaseURL() + "Wiki.jsp;jsessionid=" + DataProvider._jsessionid + "?latitude="));
		Intent search = click(list, "Advanced Search");
		assertEquals(AdvancedSearch.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(search, 0).activityInfo.name);
	}

	@Test
	public void helpAndSupportFromHomeShowsTheBrandHeaderWithoutACallButton() throws Exception {
		StandInServer.login(RuntimeEnvironment.getApplication());
		Intent home = new Intent("Home").addCategory(RuntimeEnvironment.getApplication().getPackageName());
		GroupMenu menu = Robolectric.buildActivity(GroupMenu.class, home).setup().get();
		Intent help = click(menuList(menu), "Help and Support");
		ActivityInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(help, 0).activityInfo;
		assertEquals(HelpAndSupport.class.getName(), screen.name);

		HelpAndSupport hs = Robolectric.buildActivity(HelpAndSupport.class, help).setup().get();
		assertNotNull(hs.findViewById(R.id.ImageView01));
		// The header image is present while the call button is INVISIBLE, which keeps its space in
		// the layout, unlike GONE.
		assertEquals(View.INVISIBLE, hs.findViewById(R.id.TopBarCall).getVisibility());
	}
}
