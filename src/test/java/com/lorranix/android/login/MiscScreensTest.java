package com.lorranix.android.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.DevHackActivity;
import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.results.ResultScreensTest;
import com.lorranix.android.search.SAWebViewHV;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.VoiceRecognitionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Help, developer settings, voice address entry, install referrer and the area web pages. */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandInServer.start(app);
		DBhelper.instantiateDefaultInstance(app);
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void installReferrerWithBrandingGoesToTheTermsPage() throws Exception {
		// The referrer extra arrives URL-encoded, and it is stored decoded under REFERRER.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
				"utm_source%3Dbranding%26brand%3D7"));
		// idle delivers the broadcast on the main looper before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=branding&brand=7", ProjectUtil.readPrefStringParam(app, "REFERRER"));

		AlternateLogin a = Robolectric.buildActivity(AlternateLogin.class).setup().get();
		a.findViewById(R.id.termsofuse).performClick();
		ResultScreensTest.waitFor(() -> a.findViewById(R.id.webview) != null);
		String url = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
		// The terms URL gets the referrer appended, encoded again, as the referer parameter.
		assertTrue(url, url.endsWith("&referer=utm_source%3Dbranding%26brand%3D7"));
	}

	@Test
	public void helpShowsTheHomeBrandHeader() {
		// The login reply sets the home brand, which the help header is drawn from; it gets
		// exactly one child carrying the brand background.
		SearchProvider.getInstance(app).loginNew("5125550123", "1.0", "dev1", 800, 480);
		HelpAndSupport h = Robolectric.buildActivity(HelpAndSupport.class).setup().get();
		ViewGroup header = h.findViewById(R.id.HeaderBar);
		assertEquals(1, header.getChildCount());
		assertEquals(Color.parseColor("#1F4E79"), ((ColorDrawable) header.getChildAt(0).getBackground()).getColor());
	}

	@Test
	public void devSettingsSaveTheServerAndAppIdThenLogInAgain() {
		DevHackActivity d = Robolectric.buildActivity(DevHackActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String base = DataProvider._baseUrl;
		EditText url = dialog.findViewById(R.id.serverURL);
		assertEquals(base, url.getText().toString());
		// The spaces around the URL are trimmed on save, so the stored base equals the original.
		url.setText(" " + base + " ");
		((EditText) dialog.findViewById(R.id.sigId)).setText("2");
		// signatureAppId is static, so the finally block sets it back to 1 whatever the assertions
		// do, and the 2 saved here does not carry into later tests.
		try {
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(base, DataProvider._baseUrl);
			assertEquals(base, ProjectUtil.readPrefStringParam(d, "base_url"));
			assertEquals(2, ProjectUtil.readPrefIntParam(d, "sig_appid"));
			Intent next = shadowOf(d).getNextStartedActivity();
			// After saving, the screen starts LoginShim to log in with the new settings and
			// finishes itself.
			assertEquals(LoginShim.class.getName(), d.getPackageManager().resolveActivity(next, 0).activityInfo.name);
			assertTrue(d.isFinishing());
		} finally {
			ProjectUtil.signatureAppId = 1;
		}
	}

	@Test
	public void devSettingsRefuseAnAppIdThatIsNotANumber() {
		int sigId = ProjectUtil.signatureAppId;
		DevHackActivity d = Robolectric.buildActivity(DevHackActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.sigId)).setText("2x");
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Validation check failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(sigId, ProjectUtil.signatureAppId);
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	/** The platform geocoder, which Robolectric does not answer for getFromLocationName(String, int). */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * The fields are static because Robolectric creates the shadow itself. The test sets
		 * answer before the activity runs and reads asked afterwards.
		 */
		static List<Address> answer;
		static String asked;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			asked = name;
			return answer;
		}
	}

	@Test
	@Config(shadows = Geocoding.class)
	public void voiceEntryReturnsThePickedAddress() throws Exception {
		Address spoken = new Address(Locale.US);
		spoken.setAddressLine(0, "12 Lake Dr");
		spoken.setAddressLine(1, "Austin, TX 78701");
		spoken.setSubThoroughfare("12");
		spoken.setThoroughfare("Lake Dr");
		Geocoding.answer = Arrays.asList(new Address(Locale.US), spoken); // the first has no address lines, so it is not listed

		VoiceRecognitionActivity v = Robolectric.buildActivity(VoiceRecognitionActivity.class).setup().get();
		// On start, the activity asks for speech recognition and expects a result. The test
		// answers with one recognized phrase.
		Intent ask = shadowOf(v).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("12 lake drive austin")));
		shadowOf(v).receiveResult(ask, Activity.RESULT_OK, heard);
		// Geocoding runs in the background, so the test waits for the server-call flag before
		// reading the picker dialog.
		ResultScreensTest.waitFor(() -> !SearchRunnable.isServerCallActive);
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("12 lake drive austin", Geocoding.asked);
		// Each entry joins the address lines with a comma and no space, so the two lines give 12
		// Lake Dr,Austin, TX 78701.
		assertEquals("12 Lake Dr,Austin, TX 78701", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		// Picking the entry ends the screen with RESULT_OK and returns the app's own Address type
		// holding the street.
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		com.lorranix.android.xml.Address a = (com.lorranix.android.xml.Address) shadowOf(v).getResultIntent()
				.getSerializableExtra(VoiceRecognitionActivity.ADDRESS_RET_PARAM);
		assertEquals("12 Lake Dr", a.getStreet());
		assertTrue(v.isFinishing());
	}

	@Test
	public void areaPageLoadsItsUrlAndItsMenuGoesHomeOrToAnotherAreaView() {
		// The area type is set before launch, and the activity class comes from ProjectUtil rather
		// than being named here.
		ProjectUtil.setAreaViewDataType("WIKI");
		String page = DataProvider.getBaseURL() + "Wiki.jsp;jsessionid=S1?city=Austin&state=TX";
		Intent open = new Intent().setClassName(app, ProjectUtil.getWebViewActivityClass()).putExtra("url", page)
				.putExtra("popup", "true").putExtra("area", true);
		SAWebViewHV w = (SAWebViewHV) Robolectric.buildActivity(SAWebViewHV.class, open).setup().get();
		WebView web = w.findViewById(R.id.webview);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getWebChromeClient());

		// tel: links are consumed by the client and turned into a dial intent.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5125550100"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(w).getNextStartedActivity().getAction());

		// Menu item 1 goes home. Item 2 opens a list of other area views, and that list's item 2
		// starts the picture page.
		assertTrue(shadowOf(w).clickMenuItem(1));
		assertEquals("Home", shadowOf(w).getNextStartedActivity().getAction());
		assertTrue(shadowOf(w).clickMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pictures = shadowOf(w).getNextStartedActivity();
		assertTrue(pictures.getStringExtra("url"), pictures.getStringExtra("url").contains("Panoramio.jsp"));
	}

	@Test
	public void backOnASecondPageGoesBackToTheFirst() {
		String page = DataProvider.getBaseURL() + "Wiki.jsp;jsessionid=S1?city=Austin&state=TX";
		SAWebViewHV w = Robolectric.buildActivity(SAWebViewHV.class, new Intent().putExtra("url", page)).setup().get();
		WebView web = w.findViewById(R.id.webview);
		String next = DataProvider.getBaseURL() + "Panoramio.jsp;jsessionid=S1?city=Austin&state=TX";
		// Two history entries, plus onPageFinished for the second, give the screen a page to go
		// back to.
		shadowOf(web).pushEntryToHistory(page);
		shadowOf(web).pushEntryToHistory(next);
		shadowOf(web).getWebViewClient().onPageFinished(web, next);
		// Back with history returns to the first page instead of finishing the activity.
		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(page, web.getUrl());
		assertFalse(w.isFinishing());
	}
}
