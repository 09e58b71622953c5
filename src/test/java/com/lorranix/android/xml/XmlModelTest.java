/*
 * Checks the XML model classes. Parsed replies must fill brand, menu, splash image and error
 * objects. reOrganizeMenu flattens the area overview menu, and a second call does not flatten it
 * again. RecentSearch must survive a round trip through DBhelper. A splash image served by
 * StandInServer must load whether or not it carries a lastModified.
 */
package com.lorranix.android.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorranix.android.StandInServer;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ProjectUtil;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlModelTest {

	/**
	 * This login reply holds brand info, a menu group containing one web-view item, two splash
	 * images and an error. The interstitial image is typed by xsi:type, and its URL has spaces
	 * around it.
	 */
	private static final String LOGIN_REPLY = "<response xmlns=\"http://www.lorranix.com/sa\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<brinfo><name>Acme Realty</name><color>#FFFFFF</color><brandLevel>2</brandLevel></brinfo>"
			+ "<mainMenu><menu><menuItem><menuId>1</menuId><name>Area</name><shortName>Area</shortName>"
			+ "<type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Wiki</name><shortName>Wiki</shortName>"
			+ "<type>WEB_VIEW</type><webView>Wiki.jsp?</webView></menuItem></menu></menuItem></menu>"
			+ "<interstitialSplashImage xsi:type=\"InterstitialSplashImage\"><imageUrl> http://h/i?id=1 </imageUrl>"
			+ "<lastModified>2024-01-01T00:00:00</lastModified></interstitialSplashImage>"
			+ "<loginSplashImage><imageUrl>http://h/i?id=2</imageUrl></loginSplashImage></mainMenu>"
			+ "<error><errorMessage>Unknown number</errorMessage><statusCode>03001</statusCode></error>"
			+ "</response>";

	@Test
	public void loginReplyReadsMenuBrandSplashImagesAndError() {
		// bypassServerAction parses the reply text into a Response.
		Response r = ProjectUtil.bypassServerAction(LOGIN_REPLY);
		assertEquals("Acme Realty", r.getBrinfo().getName());
		assertEquals(2, r.getBrinfo().getBrandLevel());
		MainMenu mm = r.getMainMenu();
		Image inter = mm.getInterstitialSplashImage();
		assertEquals(InterstitialSplashImage.INT_SPLASH_TYPE, inter.getType());
		// The spaces around the URL are trimmed when it is read.
		assertEquals("http://h/i?id=1", inter.getImageURL());
		assertEquals(LoginSplashImage.LOGIN_SPLASH_TYPE, mm.getLoginSplashImage().getType());
		// The parsed top-level menu is marked as the home menu.
		assertEquals(ProjectUtil.MENU_HOME, mm.getMenu().getMenuType());
		MenuItem group = mm.getMenu().getMenuItems().get(0);
		assertEquals("Wiki.jsp?", group.getMenu().getMenuItems().get(0).getWebView());
		assertEquals("Unknown number", r.getError().getErrorMessage());
		assertEquals("03001", r.getError().getStatusCode());
	}

	@Test
	public void areaOverviewMenuIsMarkedAndFlattened() {
		Menu menu = ProjectUtil.bypassServerAction(ProjectUtil.areaOverviewMenu).getMainMenu().getMenu();
		assertEquals(ProjectUtil.MENU_HOME, menu.getMenuType());
		// Before reorganizing, the menu has two top-level group items.
		assertEquals(2, menu.getMenuItems().size());
		// Flattening turns 2 items into 10: the groups' entries are pulled into the top list. The
		// assertions show that index 0 is the group name with its submenu removed, index 1 is one
		// of its web views, and the second group starts at index 6 with its last entry at 9.
		ProjectUtil.reOrganizeMenu(menu);
		List<MenuItem> items = menu.getMenuItems();
		assertTrue(menu.isReorganizeDone());
		assertEquals(10, items.size());
		assertEquals("Area Overview", items.get(0).getName());
		assertNull(items.get(0).getMenu());
		assertEquals("StatsPopulation.jsp?", items.get(1).getWebView());
		assertEquals("Area Schools", items.get(6).getName());
		assertEquals("Schools.jsp?level=High School&", items.get(9).getWebView());
		// A second call leaves the list at 10, so isReorganizeDone stops the flattening from
		// running twice.
		ProjectUtil.reOrganizeMenu(menu);
		assertEquals(10, menu.getMenuItems().size());
	}

	@Test
	public void recentSearchIsStoredAndReadBack() {
		DBhelper db = DBhelper.getNewInstance(RuntimeEnvironment.getApplication()).open();
		RecentSearch rs = search("95112");
		db.insertSearch(rs);
		db.insertSearch(search("Main St"));
		Set<RecentSearch> read = db.getRecentSearches();
		db.close();
		assertEquals(2, read.size());
		// The first element read back must equal rs, must keep its data type and must carry the
		// same dBID.
		RecentSearch back = read.iterator().next();
		assertEquals(rs, back);
		assertEquals("FOR_RENT", back.getDataType());
		assertEquals(rs.getdBID(), back.getdBID());
	}

	private static RecentSearch search(String name) {
		RecentSearch rs = new RecentSearch();
		rs.setType(1);
		rs.setSearchName(name);
		rs.setDataType("FOR_RENT");
		return rs;
	}

	/** A splash kept in the image cache loads again whether or not its reply gave a lastModified. */
	@Test
	public void cachedSplashLoadsWithAndWithoutLastModified() throws IOException {
		// The server provides the image and the default DBhelper holds the cache. Both must be
		// running before getImageBitMap is called.
		StandInServer.start(RuntimeEnvironment.getApplication());
		DBhelper.instantiateDefaultInstance(RuntimeEnvironment.getApplication());
		try {
			// The first pass loads the image into the cache. The next two passes load again with a
			// lastModified and then without one.
			for (String modified : new String[] { null, "2024-01-01T00:00:00", null }) {
				LoginSplashImage splash = new LoginSplashImage();
				splash.setImageURL(DataProvider._baseUrl + "PropertyImage.action?id=loginSplashImage");
				splash.setLastModified(modified);
				assertNotNull(splash.getImageBitMap());
			}
		} finally {
			StandInServer.stop();
		}
	}
}
