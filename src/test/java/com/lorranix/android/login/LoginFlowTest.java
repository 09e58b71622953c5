package com.lorranix.android.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.results.ResultScreensTest;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listingserver.ListingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** AlternateLogin (the launcher) and LoginShim, through their screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.start(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/** Waits for the screen's server call, then returns the screen it opened. */
	static Intent nextScreen(Activity a) throws InterruptedException {
		// The flag is static, so this waits for whatever server call the screen began. Only then
		// is Robolectric's started-intent queue read.
		ResultScreensTest.waitFor(() -> !SearchRunnable.isServerCallActive);
		return shadowOf(a).getNextStartedActivity();
	}

	static void assertHome(Intent home) {
		// Home is a custom action, so it is resolved through the manifest's filters rather than by
		// component.
		assertEquals("Home", home.getAction());
		assertEquals("com.lorranix.android.results.GroupMenu",
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0).activityInfo.name);
	}

	@Test
	public void firstRunFetchesAGuidShowsTheTermsAndAcceptingLogsInToHome() throws Exception {
		AlternateLogin a = Robolectric.buildActivity(AlternateLogin.class).setup().get();
		// On a first run, tapping the terms link fetches a guid and then puts a web view with the
		// registration page on screen.
		a.findViewById(R.id.termsofuse).performClick();
		ResultScreensTest.waitFor(() -> a.findViewById(R.id.webview) != null);
		String guid = ProjectUtil.readPrefStringParam(a, "guid");
		assertTrue(guid, guid.length() > 5);

		WebView web = a.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The loaded URL must carry the guid just stored in preferences.
		assertTrue(url, url.contains("/sa/WAP/") && url.contains("Registration.action?guid=" + guid));
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// The accept link uses the app's own scheme. Passing it to the web view client as a tap
		// must be consumed, which returns true and moves the screen to the accepted state.
		Matcher accept = Pattern.compile("href=\"(com\\.lorranix[^\"]*)\"").matcher(page);
		assertTrue(page, accept.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, accept.group(1)));

		assertEquals("Lakeview Realty", ((TextView) a.findViewById(R.id.brandName)).getText().toString());
		// Acceptance stores registred as C, the same value that storedGuidLogsInStraightAway
		// presets.
		assertEquals("C", ProjectUtil.readPrefStringParam(a, "registred"));
		a.findViewById(R.id.startLogin).performClick();
		assertHome(nextScreen(a));
		assertTrue(a.isFinishing());
		// After a completed login, no protocolstr is stored.
		assertNull(ProjectUtil.readPrefStringParam(a, "protocolstr"));
	}

	@Test
	public void reloginScreenChecksTheNumberThenLogsInWithIt() throws Exception {
		// A link with status=NA opens the relogin form instead of the terms.
		Intent nA = new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorranix.android://accept?status=NA"));
		AlternateLogin a = Robolectric.buildActivity(AlternateLogin.class, nA).setup().get();
		EditText phone = a.findViewById(R.id.phoneEntry);
		// A six-digit entry is refused with a dialog and nothing is saved. The full number is then
		// accepted and stored exactly as typed, punctuation included.
		phone.setText("555-12");
		a.findViewById(R.id.logIn).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ProjectUtil.readPrefStringParam(a, "phone"));
		phone.setText("(512) 555-0123");
		a.findViewById(R.id.logIn).performClick();
		assertEquals("(512) 555-0123", ProjectUtil.readPrefStringParam(a, "phone"));
		assertHome(nextScreen(a));
	}

	@Test
	public void registerFromTheReloginScreenSavesTheProfileAndLogsIn() throws Exception {
		// Storing status=NA in protocolstr reaches the same relogin screen as the NA link, with no
		// launch intent.
		ProjectUtil.updatePrefStringParam(RuntimeEnvironment.getApplication(), "protocolstr", "status=NA");
		AlternateLogin a = Robolectric.buildActivity(AlternateLogin.class).setup().get();
		a.findViewById(R.id.register).performClick();
		((EditText) a.findViewById(R.id.name)).setText("Pat Doe");
		((EditText) a.findViewById(R.id.phone)).setText("512-555-0199");
		((EditText) a.findViewById(R.id.email)).setText("pat@example.com");
		a.findViewById(R.id.createProfile).performClick();
		// The profile fields are in preferences by the time the login starts.
		assertEquals("Pat Doe", ProjectUtil.readPrefStringParam(a, "name"));
		assertEquals("pat@example.com", ProjectUtil.readPrefStringParam(a, "email"));
		assertHome(nextScreen(a));
	}

	@Test
	public void acceptanceLinkOpeningTheAppShowsTheBrandInItsColoursAgainOnRestart() throws Exception {
		// The parameters are joined with &amp;, and the screen still reads each of them.
		Intent accept = new Intent(Intent.ACTION_VIEW,
				Uri.parse("com.lorranix.android://accept?status=C&amp;bgColor=1F4E79&amp;fColor=FFFFFF&amp;name=Lakeview+Realty"));
		// The second launch is a plain MAIN intent with no link, so the brand name and colours
		// must come back from what the first launch stored.
		for (Intent launch : new Intent[] { accept, new Intent(Intent.ACTION_MAIN) }) {
			AlternateLogin a = Robolectric.buildActivity(AlternateLogin.class, launch).setup().get();
			TextView brand = a.findViewById(R.id.brandName);
			assertEquals("Lakeview Realty", brand.getText().toString());
			// fColor FFFFFF gives white text, and bgColor becomes the screen background.
			assertEquals(Color.WHITE, brand.getCurrentTextColor());
			assertEquals(Color.parseColor("#1F4E79"),
					((ColorDrawable) a.findViewById(R.id.screen).getBackground()).getColor());
		}
	}

	@Test
	public void acceptanceLinkWithoutColoursShowsTheBrandInTheAppColours() throws Exception {
		Intent accept = new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorranix.android://accept?status=C&amp;name=Lakeview+Realty"));
		AlternateLogin a = Robolectric.buildActivity(AlternateLogin.class, accept).setup().get();
		TextView brand = a.findViewById(R.id.brandName);
		assertEquals("Lakeview Realty", brand.getText().toString());
		// Without bgColor and fColor, the app's own colour resources are used.
		assertEquals(a.getResources().getColor(R.color.app_text_color), brand.getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.app_background),
				((ColorDrawable) a.findViewById(R.id.screen).getBackground()).getColor());
	}

	@Test
	public void storedGuidLogsInStraightAway() throws Exception {
		// A guid together with registred C counts as a finished registration, so the screen shows
		// the splash and logs in without any tap.
		ProjectUtil.updatePrefStringParam(RuntimeEnvironment.getApplication(), "guid", "0f3c2a9e-guid");
		ProjectUtil.updatePrefStringParam(RuntimeEnvironment.getApplication(), "registred", "C");
		AlternateLogin a = Robolectric.buildActivity(AlternateLogin.class).setup().get();
		assertNotNull(a.findViewById(R.id.SplashView));
		assertHome(nextScreen(a));
	}

	static LoginShim shim(String number, int mode) {
		// A null number leaves PREFUSERID unset, which is what sends the shim to number entry.
		if (number != null)
			ProjectUtil.updatePrefStringParam(RuntimeEnvironment.getApplication(), ProjectUtil.PREFUSERID, number);
		// USER_MODE chooses the path: these tests use 0 to log in a saved number and 1 to register
		// a new one.
		return Robolectric.buildActivity(LoginShim.class, new Intent("LoginShim").putExtra("USER_MODE", mode)).setup().get();
	}

	@Test
	public void loginShimLogsTheSavedNumberInChecksTheVersionAndGoesHome() throws Exception {
		ListingServer versions = null;
		try {
			// A BindException means a server already listens on that port, and that one answers
			// the version check instead.
			versions = ListingServer.start(8321); // where R.string.version_check_url points
		} catch (BindException anotherStandInIsThere) {
		}
		try {
			// upgradeMessage is reset so that a value left by an earlier test cannot satisfy the
			// check below.
			ProjectUtil.upgradeMessage = null;
			LoginShim s = shim("5125550123", 0);
			assertEquals("Version 1.0 - Logging in...", ((TextView) s.findViewById(R.id.SplashText)).getText().toString());
			assertHome(nextScreen(s));
			assertTrue(ProjectUtil.upgradeMessage.getMessage(), ProjectUtil.upgradeMessage.getMessage().contains("2.1"));
		} finally {
			// Only a server this test started itself is stopped.
			if (versions != null)
				versions.stop();
		}
	}

	@Test
	public void loginShimRegistersANewNumberAndShowsTheTerms() throws Exception {
		LoginShim s = shim("5125550123", 1);
		Intent tos = nextScreen(s);
		assertEquals(TermsOfService.class.getName(), tos.getComponent().getClassName());
		// Registering opens TermsOfService and passes the terms text in the TOS extra.
		assertTrue(tos.getStringExtra("TOS"), tos.getStringExtra("TOS").startsWith("Welcome to"));
	}

	@Test
	public void loginShimWithoutANumberOpensNumberEntry() {
		LoginShim s = shim(null, 0);
		// With no number there is no server call, so the next screen is already recorded without
		// any wait.
		assertEquals(NumberEntry.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	public void loginShimRefusedNumberIsClearedAndNumberEntryReopens() throws Exception {
		LoginShim s = shim("12345", 0);
		// The refusal dialog appears only after background work, so the test waits for it.
		ResultScreensTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Please enter a valid phone number.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The neutral button clears the stored number and reopens NumberEntry; idle runs what the
		// click posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ProjectUtil.readPrefStringParam(s, ProjectUtil.PREFUSERID));
		assertEquals(NumberEntry.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}
}
