/*
 * Robolectric tests that drive the property detail screen and the full-screen photo screen against
 * the listing server that StandInServer starts. login sets the static screen values and logs in,
 * showcase fills a PlaceResults, and @Before opens place 2 of those results through detail, which
 * hands the place over in DataDictionary. Server calls run off the main thread, so every action
 * that starts one is followed by settle, which idles the main looper until
 * SearchRunnable.isServerCallActive clears. ResultsMenuTest reuses the static helpers. tearDown
 * stops the server after every test, so each test logs in again.
 */
package com.lorranix.android.results;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.StandInServer;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.login.PriorityLoginActivity;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** ResultDetailNew and PhotoShow against the stand-in listing server. */
@RunWith(RobolectricTestRunner.class)
public class ResultDetailTest {
	/**
	 * The detail activity under test; detail replaces it whenever a test reopens a place.
	 */
	private ResultDetailNew d;
	/**
	 * Controller of the latest detail activity, kept so that a test can drive its lifecycle after
	 * setup.
	 */
	private ActivityController<ResultDetailNew> ctl;
	private PlaceResults rs;

	/** Sets up what LoginShim sets up and logs in through SearchProvider as it does. */
	public static SearchProvider login() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Screens read these static fields, so they are set before login: the bitmap is drawn for
		// images still downloading, and the size is 480 by 800.
		ProjectUtil.RES_DOWNLOADING = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ProjectUtil.DEVICE_WIDTH = 480;
		ProjectUtil.DEVICE_HEIGHT = 800;
		SearchProvider sp = StandInServer.login(app);
		// Registers the provider with DataFacade, so that DataFacade.getOneProperty later goes
		// through this logged-in session.
		DataFacade.setDataObj(sp);
		return sp;
	}

	/** The brand's own listings (the "showcase" search); place 1 is a multi-listing Location. */
	public static PlaceResults showcase(SearchProvider sp) {
		PlaceResults rs = new PlaceResults();
		// The search fills rs in place rather than returning a new result set.
		sp.search(SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE, 0, rs);
		return rs;
	}

	/** Runs the main looper until the server call in progress has shown its outcome. */
	public static void settle() throws InterruptedException {
		// Fails through waitFor's assertion if the flag is still set after the wait.
		waitFor(() -> !SearchRunnable.isServerCallActive);
	}

	/**
	 * Polls up to 500 times, sleeping 20 ms and idling the main looper each round, so it gives up
	 * after about 10 seconds of sleep. The idle after the loop runs callbacks posted just as the
	 * work finished, before the final check.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Collects text depth first, with a view's own text before its children's, so get(0) of a
	 * section is its header title, which section relies on.
	 */
	public static List<String> texts(View v) {
		List<String> all = new ArrayList<String>();
		if (v instanceof TextView)
			all.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			all.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return all;
	}

	/**
	 * The latest dialog shown by any activity; the cast fails if that dialog is not an
	 * AlertDialog.
	 */
	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Before
	public void open() throws Exception {
		rs = showcase(login());
		// Place 2 has places on both sides, so next and previous can both be tried.
		d = detail(rs.getPlace(2));
	}

	/** Opens a place's detail screen as the result screens do. */
	private ResultDetailNew detail(AbstractPlace p) throws InterruptedException {
		// The place is handed over under the key "details", which the intent names in
		// "chacheParam". searchpos is always 2, whatever place p is.
		DataDictionary.getInstance().putData("details", p);
		ctl = Robolectric.buildActivity(ResultDetailNew.class,
				new Intent("ResultDetail").putExtra("chacheParam", "details").putExtra("searchpos", 2)).setup();
		settle();
		return ctl.get();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private String text(int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private View section(String name) {
		// Matches sections by their first text. A name that no section carries throws
		// AssertionError with that name. A child without any TextView makes get(0) throw instead.
		ViewGroup all = (ViewGroup) d.findViewById(R.id.dynamicDetailLayout);
		for (int i = 0; i < all.getChildCount(); i++)
			if (texts(all.getChildAt(i)).get(0).equals(name))
				return all.getChildAt(i);
		throw new AssertionError(name);
	}

	private View open(String name) {
		View s = section(name);
		// Clicking the header expands the section. The data layout may fill in only after a server
		// call, so callers settle before reading it.
		s.findViewById(R.id.headerLayout).performClick();
		return s.findViewById(R.id.dataLayout);
	}

	private void step(int button) throws InterruptedException {
		d.findViewById(button).performClick();
		settle();
	}

	@Test
	public void fetchesThePropertyShowsItsSectionsAndStepsThroughTheResults() throws Exception {
		assertEquals("1205 Kenwood Ave ", text(R.id.address));
		assertEquals("$749,000", text(R.id.price));
		for (String s : new String[] { "Pro Information", "Open House", "Property Facts", "Property Description",
				"Additional Features", "Recently Sold Nearby" })
			section(s);
		// Next moves from place 2 to place 3; the first previous returns to place 2.
		step(R.id.nextPropertyLayout);
		assertEquals("1200 Grant St 702", text(R.id.address));
		step(R.id.preiousPropertyLayout);
		step(R.id.preiousPropertyLayout);
		// over place 1, a Location
		assertEquals("2103 Rabb Rd ", text(R.id.address));
		// The screen is at index 0, which has no earlier place, so the previous button is hidden.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.preiousPropertyLayout).getVisibility());
	}

	@Test
	public void photosCompsAndTheOpenHouseCalendar() throws Exception {
		Gallery g = (Gallery) d.findViewById(R.id.photos);
		// Position 2 is passed on as the "position" extra, so PhotoShow opens on the third photo.
		g.performItemClick(g.getChildAt(0), 2, 2);
		Intent show = shadowOf(d).getNextStartedActivity();
		assertEquals(PhotoShow.class.getName(), show.getComponent().getClassName());
		assertEquals(2, show.getIntExtra("position", -1));

		View comps = open("Recently Sold Nearby");
		// Opening the comps section starts a server call, so the texts are read only after it has
		// settled.
		settle();
		List<String> sold = texts(comps);
		assertEquals("1402 Kenwood Ave\nAustin, TX 78704", sold.get(0));
		// Each value follows its label in depth-first order, so the item after "Sold Price" is the
		// price.
		assertEquals("$712,000", sold.get(sold.indexOf("Sold Price") + 1));

		open("Open House");
		settle();
		Intent cal = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		assertEquals("Open House at 1205 Kenwood Ave", cal.getStringExtra("title"));
		// 3 * 3,600,000 ms = 10,800,000 ms, so the calendar event spans three hours.
		assertEquals(3 * 3600000L, cal.getLongExtra("endTime", 0) - cal.getLongExtra("beginTime", 0));
	}

	@Test
	public void anOpenHouseEndingAtNoonAndOneWithoutTimes() throws Exception {
		// 706 W Mary St's open house runs from 10:00 to 12:00
		d = detail(DataFacade.getOneProperty("1005"));
		open("Open House");
		settle();
		Intent cal = shadowOf(d).getNextStartedActivity();
		// 2 * 3,600,000 ms = 7,200,000 ms: the open house spans two hours, with its noon end
		// counted after the start.
		assertEquals(2 * 3600000L, cal.getLongExtra("endTime", 0) - cal.getLongExtra("beginTime", 0));

		// the search's indicators name the open house without its times
		rs.getPlace(2).setLongIndicators(null);
		d = detail(rs.getPlace(2));
		open("Open House");
		settle();
		// Without times no calendar intent is started, so none is queued.
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void aRestartKeepsOneHeaderBar() throws Exception {
		// A full pause-to-resume pass runs onRestart, onStart and onResume again. One child in
		// HeaderBar shows the header was not added a second time.
		ctl.pause().stop().restart().start().resume();
		settle();
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.HeaderBar)).getChildCount());
	}

	/** Chooses a share type in the dialog of the Share menu item; returns what it starts. */
	private Intent share(String type) throws InterruptedException {
		// Menu item 3 opens the share dialog. The loop keeps going after a match and looks up
		// dialog() again on each pass.
		shadowOf(d).clickMenuItem(3);
		ListView list = dialog().getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (type.equals(list.getItemAtPosition(i)))
				shadowOf(dialog()).clickOnItem(i);
		settle();
		return shadowOf(d).getNextStartedActivity();
	}

	@Test
	public void shareByTextEmailFacebookAndTwitter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Gives the shadowed device telephony and a ready SIM before the text-message share.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		// The expected link uses the port the server is actually running on.
		String url = "http://127.0.0.1:" + StandInServer.server().port() + "/sa/WAP/Listing.jsp?propId=1001";

		assertTrue(share("Text Message").getStringExtra("sms_body").endsWith("Austin, TX 78704. " + url));
		// The email share returns a chooser, and Intent.createChooser stores the mail intent under
		// EXTRA_INTENT.
		Intent mail = share("Email").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Home for sale: 1205 Kenwood Ave, Austin, TX 78704", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the start of each link is compared, so later text in the status or title may change
		// freely.
		assertTrue(share("Facebook").getDataString().startsWith("http://m.facebook.com/sharer.php?u=" + url + "&t=Take%20a"));
		assertTrue(share("Twitter").getDataString().startsWith("http://twitter.com/home?status=Lakeview:%203%20Beds"));
	}

	@Test
	public void saveRefineCallAndNoMenuWhileAServerCallRuns() throws Exception {
		// Menu item 1 saves the property: savetype is 0 and saveid is the property's id.
		shadowOf(d).clickMenuItem(1);
		Intent save = shadowOf(d).getNextStartedActivity();
		assertEquals("com.lorranix.android.search.SaveSearch", save.getComponent().getClassName());
		assertEquals(0, save.getIntExtra("savetype", -1));
		assertEquals("1001", save.getStringExtra("saveid"));

		// Menu item 2 waits on a server call before it starts RefineSearch for result 101. Its
		// "chacheParam" key holds RefineSettings.
		shadowOf(d).clickMenuItem(2);
		settle();
		IntentForResult refine = shadowOf(d).getNextStartedActivityForResult();
		assertEquals("com.lorranix.android.search.RefineSearch", refine.intent.getComponent().getClassName());
		assertEquals(101, refine.requestCode);
		assertTrue(DataDictionary.getInstance().getData(refine.intent.getStringExtra("chacheParam")) instanceof RefineSettings);

		d.findViewById(R.id.TopBarCall).performClick();
		// The Call button in the top bar shows a dialog and does not place a call directly.
		assertEquals("Contact a Realtor", shadowOf(dialog()).getTitle());

		assertTrue(d.onCreateOptionsMenu(new RoboMenu(d)));
		// Opening the comps section without settling leaves its server call running while the menu
		// is checked.
		open("Recently Sold Nearby");
		RoboMenu menu = new RoboMenu(d);
		// While the call runs, neither callback may return true or add items. The || stops early,
		// so onCreateOptionsMenu is called only if onPrepareOptionsMenu returned false.
		assertFalse(d.onPrepareOptionsMenu(menu) || d.onCreateOptionsMenu(menu) || menu.size() > 0);
		// Lets the comps call finish before tearDown stops the server.
		settle();
	}

	@Test
	public void proInformationAsksForTheProLoginUntilItSucceeds() throws Exception {
		open("Pro Information");
		// Without a pro login, opening the section starts the Authenticate screen for request code
		// 2.
		IntentForResult auth = shadowOf(d).getNextStartedActivityForResult();
		assertEquals("Authenticate", auth.intent.getAction());
		assertEquals(2, auth.requestCode);

		// The login screen is built from the same intent the detail screen started.
		PriorityLoginActivity pro = Robolectric.buildActivity(PriorityLoginActivity.class, auth.intent).setup().get();
		((EditText) pro.findViewById(R.id.userName)).setText("jsmith");
		((EditText) pro.findViewById(R.id.password)).setText("Harbor42");
		pro.findViewById(R.id.login).performClick();
		settle();
		// A successful pro login is reported in a dialog.
		assertEquals("Login Successful.", shadowOf(dialog()).getMessage());

		step(R.id.nextPropertyLayout);
		View info = open("Pro Information");
		// After the login, opening the section on another place starts no Authenticate screen and
		// shows its data at once.
		assertNull(shadowOf(d).getNextStartedActivityForResult());
		assertEquals("Price History", texts(info).get(0));
	}

	@Test
	public void photoShowShowsOnePropertysPhotosFullScreen() throws Exception {
		// PhotoShow takes its property through a static setter. The "details" entry is place 2,
		// put there by detail in @Before.
		PhotoShow.setProperty((Property) DataDictionary.getInstance().getData("details"));
		PhotoShow ps = Robolectric.buildActivity(PhotoShow.class, new Intent().putExtra("position", 2)).setup().get();
		assertEquals("1205 Kenwood Ave Austin, TX 78704", ((TextView) ps.findViewById(R.id.address)).getText().toString());
		assertEquals("Price:$749,000\t3 Bed, 2 Bath", ((TextView) ps.findViewById(R.id.priceBedsBaths)).getText().toString());
		Gallery g = (Gallery) ps.findViewById(R.id.photos);
		// The zero-based position 2 is shown as "3 of 6", counting from one.
		assertEquals("3 of 6", texts(g.getSelectedView()).get(0));
		// the photo downloaded from the stand-in replaces the progress bar
		waitFor(() -> g.getSelectedView().findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
	}
}
