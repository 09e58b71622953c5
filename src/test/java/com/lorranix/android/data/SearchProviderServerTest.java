package com.lorranix.android.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorranix.android.StandInServer;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.ResultScreensTest;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Response;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app's SearchProvider against the stand-in listing server (stubs/src/listingserver). */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderServerTest {
	private SearchProvider sp;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInServer.start(app);
		DBhelper.instantiateDefaultInstance(app);
		sp = SearchProvider.getInstance(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPSManager must be listening before simulateLocation, so the fix reaches it. The idle
		// call afterwards delivers the queued location update on the main looper.
		new GPSManager().startListening(app);
		Location downtownAustin = new Location(LocationManager.GPS_PROVIDER);
		downtownAustin.setLatitude(30.2672);
		downtownAustin.setLongitude(-97.7431);
		downtownAustin.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(downtownAustin);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// Stops the server started in setUp, so the next test can start its own.
		StandInServer.stop();
	}

	private void login() {
		// loginNew returns the parsed reply. An empty last error and a non-empty session id show
		// the login worked, and later calls reuse that session.
		Response r = sp.loginNew("5125550123", "1.0", "dev1", 800, 480);
		assertEquals("", DataProvider.getLastError());
		assertEquals("Lakeview Realty", r.getBrinfo().getName());
		assertTrue(DataProvider._jsessionid.length() > 0);
	}

	/** Two-bedroom-plus homes for sale within 10 miles of downtown Austin: 13 addresses, 10 a page. */
	private PlaceResults searchTwoBeds() {
		// The beds filter is set on the provider before search, which reads its advanced
		// parameters. rs is filled in place, and page 0 is the first page.
		sp.setAdvancedSearchParams("beds", "2");
		PlaceResults rs = new PlaceResults();
		sp.search(SearchProvider.SEARCH_GPS, 0, rs);
		assertFalse(rs.isError());
		assertEquals(13, rs.getTotalPlaces());
		assertEquals(10, rs.placeCount());
		return rs;
	}

	@Test
	public void loginGpsSearchWithRefineFilterSecondPageAndDetail() {
		login();
		PlaceResults rs = searchTwoBeds();
		// Asking for page 1 with the same rs adds the remaining 3 places, so placeCount grows from
		// 10 to 13 and the last page is 2.
		sp.search(SearchProvider.SEARCH_GPS, 1, rs);
		assertEquals(13, rs.placeCount());
		assertEquals(2, rs.getLastPage());
		Property first = (Property) rs.getPlace(0);
		assertEquals("908 Bouldin Ave", first.getStreet());
		assertTrue(first.needsData());
		// The list entry still needs data, so its details come from a separate call by property
		// id, which returns a Property with price, facts and images.
		Property detail = sp.getPropertyInformation(first.getPropertyId());
		assertEquals("$689,000", detail.getPrice());
		assertEquals("1946", detail.findValueFromKey("Year Built"));
		assertEquals(4, detail.getImageCount());
	}

	@Test
	public void expiredSessionIsRenewedByReloginAndSearchReplay() {
		login();
		String first = DataProvider._jsessionid;
		PlaceResults rs = searchTwoBeds();
		// After the server drops all sessions, the search still succeeds. The changed session id
		// shows that the provider logged in again and replayed the page request.
		StandInServer.server().expireSessions();
		sp.search(SearchProvider.SEARCH_GPS, 1, rs);
		assertFalse(rs.isError());
		assertEquals(13, rs.placeCount());
		assertNotEquals(first, DataProvider._jsessionid);
	}

	/** A refine reply of "Invalid Session!" is never stored: the request logs in once and gets its options. */
	@Test
	public void expiredSessionOnARefineRequestLogsInOnceAndCachesNoError() throws Exception {
		login();
		String first = DataProvider._jsessionid;
		StandInServer.server().expireSessions();
		sp.setAdvancedSearchParams("state", "CO");
		RefineSettings settings = sp.getAdvancedSettings();
		assertNotEquals(first, DataProvider._jsessionid);
		assertNotNull(settings.getOption("CITY"));
		// The cache key is rebuilt from the base URL, the session id now current after the
		// re-login, the state parameter, the application code and the schema version. It therefore
		// names the request that was retried.
		URL url = new URL(DataProvider._baseUrl + "RefineSettings.action;jsessionid=" + DataProvider._jsessionid
				+ "?&state=CO&applicationType=" + DataProvider._applicationCode + "&schemaVersion="
				+ ProjectUtil.SCHEMA_VERSION);
		// The test polls because the entry may be written after getAdvancedSettings returns. The
		// next check shows that the cached body is the options reply, not the session error.
		ResultScreensTest.waitFor(() -> ServerCache.getCachedResponse(url) != null);
		assertFalse(ServerCache.getCachedResponse(url).toString().contains("Invalid Session!"));
	}

	/** A re-login that cannot reach the server renews nothing and keeps the session id. */
	@Test
	public void reloginThatCannotConnectKeepsTheSession() {
		login();
		String first = DataProvider._jsessionid;
		// With the server stopped, replaying the cached login URL cannot connect, so reExecute
		// returns false.
		StandInServer.stop();
		assertFalse(sp.reExecute(ServerCache.getCachedURL(SearchProvider.LOGIN_TAG)));
		assertEquals(first, DataProvider._jsessionid);
	}

	@Test
	public void gpsSearchWithoutAFixIsAnError() {
		login();
		// Clearing GPSManager's stored fix by reflection leaves a GPS search with no coordinates,
		// which the provider reports through rs.isError rather than by throwing.
		ReflectionHelpers.setStaticField(GPSManager.class, "currentLocation", null);
		PlaceResults rs = new PlaceResults();
		sp.search(SearchProvider.SEARCH_GPS, 0, rs);
		assertTrue(rs.isError());
	}

	/** Searches at coordinates send no state, city or zip, and each advanced parameter once. */
	@Test
	public void coordinateSearchesSendEachParameterOnceAndNoArea() {
		login();
		// The parameters are cleared first because the provider from getInstance is shared, and
		// earlier calls may have left values in it.
		sp.clearAdvancedSearchParams();
		sp.setAdvancedSearchParams("beds", "2");
		sp.setAdvancedSearchParams("state", "TX");
		PlaceResults rs = new PlaceResults();
		sp.search(SearchProvider.SEARCH_ADVANCED_GPS, 0, rs);
		assertFalse(rs.isError());
		// SEARCH_TAG gives the last search URL sent. Equal first and last indexes mean &beds=2
		// occurs at most once.
		String sent = ServerCache.getCachedURL(SearchProvider.SEARCH_TAG);
		assertEquals(sent.indexOf("&beds=2"), sent.lastIndexOf("&beds=2"));
		assertFalse(sent.contains("&state="));

		// The custom location has both coordinates and an area. The request still goes to
		// GpsSearch.action with no city, state or zip, so the coordinates decide the search.
		ProjectUtil.saLocation.setLat("30.2442");
		ProjectUtil.saLocation.setLon("-97.7390");
		ProjectUtil.saLocation.setCity("Austin");
		ProjectUtil.saLocation.setState("TX");
		ProjectUtil.saLocation.setZip("78704");
		ProjectUtil.loadSearchParams(RuntimeEnvironment.getApplication());
		sp.search(SearchProvider.SEARCH_CUSTOM_LOCATION, 0, new PlaceResults());
		sent = ServerCache.getCachedURL(SearchProvider.SEARCH_TAG);
		assertTrue(sent.contains("GpsSearch.action"));
		assertFalse(sent.contains("&city=") || sent.contains("&state=") || sent.contains("&zip="));
		// This static search state is cleared so that later tests do not inherit the location or
		// the beds filter.
		ProjectUtil.clearSALocationParams();
		sp.clearAdvancedSearchParams();
	}

	@Test
	public void sessionUrlWithoutAQueryIsCachedWithThePlaceholder() {
		// No login is needed: cacheServerURL replaces the jsessionid segment with <SESSIONID> even
		// when the URL has no query part.
		ServerCache.cacheServerURL("page", "http://h/sa/Wiki.jsp;jsessionid=AB12");
		assertEquals("http://h/sa/Wiki.jsp;<SESSIONID>", ServerCache.getCachedURL("page"));
	}
}
