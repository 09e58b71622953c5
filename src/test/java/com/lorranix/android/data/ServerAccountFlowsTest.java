/*
 * Exercises account-level server features through SearchProvider, LogProvider, the home brand and
 * the screens that call them. setUp logs in with StandInServer.login, which returns the provider,
 * and checks that no error was recorded. Every test then relies on that session. Screen tests
 * build the real activity and click its buttons. They then use ResultScreensTest.waitFor until the
 * background work is done, judged by the activity finishing or a visible change.
 */
package com.lorranix.android.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.login.PriorityLoginActivity;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.ResultScreensTest;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.util.SendEmail;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saves, shares, e-mails, address matches, pro login and crash reports against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerAccountFlowsTest {
	private SearchProvider sp;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		sp = StandInServer.login(app);
		assertEquals("", DataProvider.getLastError());
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void saveSearchScreenSavesTheCurrentSearchWhichRunsAgainByName() throws Exception {
		// A zip-code search runs before the save screen opens, because the screen saves the search
		// the provider last ran.
		sp.setAdvancedSearchParams("zip", "78704");
		PlaceResults rs = new PlaceResults();
		sp.search(SearchProvider.SEARCH_ZIPCODE, 0, rs);
		Activity screen = Robolectric.buildActivity(SaveSearch.class,
				new Intent().putExtra("savetype", SaveSearch.SAVE_SEARCH)).setup().get();
		((EditText) screen.findViewById(R.id.EditSearchName)).setText("South Austin");
		screen.findViewById(R.id.SaveButton).performClick();
		// The screen finishes itself once the save call returns, so waiting for isFinishing also
		// waits for the server reply and its toast.
		ResultScreensTest.waitFor(screen::isFinishing);
		assertEquals("Search saved successfully.", ShadowToast.getTextOfLatestToast());
		List<SavedSearch> saved = sp.getSavedSearchListNew().getSavedSearches();
		assertEquals("South Austin", saved.get(0).getSearchName());
		assertEquals(1, saved.get(0).getType());
		sp.clearAdvancedSearchParams();
		// The parameters are cleared before the rerun, so the saved search can only get its
		// criteria from the name. Matching totals therefore show that the stored search ran.
		sp.setSavedSearchName("South Austin");
		PlaceResults again = new PlaceResults();
		sp.search(SearchProvider.SEARCH_SAVED, 0, again);
		assertEquals(rs.getTotalPlaces(), again.getTotalPlaces());
		// deleteSearch returns the server's message text, and the list fetched afterwards is
		// empty.
		assertEquals("Search deleted successfully.", sp.deleteSearch("South Austin", "FOR_SALE"));
		assertTrue(sp.getSavedSearchListNew().getSavedSearches().isEmpty());
	}

	@Test
	public void textShareAndBrokerEmailAreBuiltFromTheListingAndBrand() throws Exception {
		// The text message starts with the brand's short name and is built from the listing's
		// beds, baths, type, price and street.
		assertTrue(sp.getSmsMsg("1002", "1234567").startsWith("Lakeview: 4 Beds, 3 Baths House for sale at $925,000, 1811 Alameda Dr"));
		Share share = sp.getEmailSharingData("1002", "F").getShare();
		assertTrue(share.getUrl().endsWith("/sa/WAP/Listing.jsp?propId=1002"));
		// SendEmail fetches the sharing data itself and then starts a wrapping intent. The real
		// send intent sits in that intent's EXTRA_INTENT extra.
		Activity email = Robolectric.buildActivity(SendEmail.class, new Intent().putExtra("propid", "1002")).setup().get();
		ResultScreensTest.waitFor(email::isFinishing);
		Intent send = shadowOf(email).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail goes to the listing agent with the brand in CC. The subject carries the full
		// address and the MLS number.
		assertEquals("agent@lakeview.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("info@kellersons.example", send.getStringArrayExtra(Intent.EXTRA_CC)[0]);
		assertEquals("Inquiry about 1811 Alameda Dr, Austin, TX 78704 (MLS # 4471002)", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void addressesMatchTheDataBothWays() {
		// The match ignores case and accepts avenue for Ave, and it returns one-line formatted
		// addresses.
		assertArrayEquals(new String[] { "1205 Kenwood Ave, Austin, TX 78704" },
				sp.getAddressMatches("1205 kenwood avenue austin"));
		// The reverse lookup takes coordinates and returns an address object whose street is
		// checked here.
		assertEquals("1811 Alameda Dr", sp.getAddressByLocInfo(30.2442, -97.7390).getStreet());
	}

	@Test
	public void proLoginKeepsTheSessionAndUnlocksProInformation() throws Exception {
		// Before the pro login, the first header of a listing's data has no sub-headers.
		assertNull(sp.getPropertyInformation("1001").getPropertyData().getHeaders().get(0).getSubHeaders());
		Activity login = Robolectric.buildActivity(PriorityLoginActivity.class).setup().get();
		TextView status = login.findViewById(R.id.status);
		((EditText) login.findViewById(R.id.userName)).setText("jsmith");
		((EditText) login.findViewById(R.id.password)).setText("harbor41");
		login.findViewById(R.id.login).performClick();
		ResultScreensTest.waitFor(() -> status.getText().length() > 0);
		// The first attempt uses a wrong password, so the status line shows the refusal.
		assertEquals("Invalid user name or password.", status.getText().toString());
		((EditText) login.findViewById(R.id.password)).setText("HARBOR42");
		login.findViewById(R.id.login).performClick();
		// Success shows up as the session id becoming SECURE_LOGIN_SESSION_ID. The same provider
		// then gets the extra Price History sub-header.
		ResultScreensTest.waitFor(() -> DataProvider._jsessionid.equals(DataProvider.SECURE_LOGIN_SESSION_ID));
		Header pro = sp.getPropertyInformation("1001").getPropertyData().getHeaders().get(0);
		assertEquals("Price History", pro.getSubHeaders().get(0).getDisplayName());
	}

	@Test
	public void crashReportIsKeptByTheServer() throws Exception {
		// The report is sent in the background, so the test polls the server's stored reports for
		// the exception text.
		new LogProvider().LogCrashReport("device test", "java.lang.IllegalStateException: boom", "log line");
		ResultScreensTest.waitFor(() -> StandInServer.server().reports.stream().anyMatch(r -> r.contains("IllegalStateException: boom")));
	}

	@Test
	public void homeBrandColorsATextViewWithItsTextAndHighlightColors() {
		TextView text = new TextView(RuntimeEnvironment.getApplication());
		// The brand sets the view's color by state: the normal state gets the brand text color,
		// and the selected state gets white.
		DataProvider.getHomeBrand().colorizeTextControl(text);
		assertEquals(Color.parseColor("#1A1A1A"), text.getCurrentTextColor());
		text.setSelected(true);
		assertEquals(Color.WHITE, text.getCurrentTextColor());
	}
}
