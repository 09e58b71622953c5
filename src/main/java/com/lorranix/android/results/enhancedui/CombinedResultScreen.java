/*
 * Shows the results of a place search as list, map and photo tabs of an Android TabActivity, below
 * a branded header bar. onCreate loads the results from DataDictionary using the intent's
 * "chacheParam" key and resolves the brand. It then runs checkErrorConditions, and only when no
 * error dialog was shown does setupTabs build the tabs. The static searchResults and
 * currentLocationIndex hold one value for every instance, and the contact actions read the place
 * at that index. The image buttons switch tabs through onClick, and onTabChanged then updates
 * button images, filter text and Flurry events. The pull-down view collapses and reopens the
 * header with animations.
 */
package com.lorranix.android.results.enhancedui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onClick dispatches on the clicked view's id, and onTabChanged is registered as the TabHost
 * listener in setupTabs.
 */
public class CombinedResultScreen extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {

	private TabHost tabHost = null;

	/**
	 * Set in onCreate from DataDictionary; it is null when the key is missing or unknown, which
	 * checkErrorConditions reports as a generic error unless DataProvider already holds an error
	 * message.
	 */
	protected static PlaceResults searchResults = null;

	private BrandingInformation _brandConfig = null;

	protected SearchProvider _server;

	/**
	 * Index into searchResults used by the contact actions on the map and photo tabs and by the
	 * call button; this class only reads it.
	 */
	public static int currentLocationIndex = 0;

	/**
	 * Read from the "searchtype" extra (default 0) and passed to every tab's intent.
	 */
	protected int searchType;

	/**
	 * Read from the "defaultView" extra; -1 means absent, and the "default_view_new" preference is
	 * used instead. It is compared with MAP_VIEW and PHOTO_VIEW to choose the first tab.
	 */
	protected int defaultView;

	public static final int REFINE_SETTINGS_FROM_RESULTS_REQUEST_CODE = 101;

	/**
	 * Read from the "position" extra and passed to every tab's intent.
	 */
	private int initialPosition = 0;

	protected View _headerBar;

	/**
	 * Flurry name of the tab shown before the current change; it is empty until the first
	 * onTabChanged, so that first call logs nothing.
	 */
	private String prevEventTAB = "";

	private String nextEventTAB = "";

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	public void onStart() {
		super.onStart();

		// The session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(FlurryLogger.FLURRY_MILLIS);

		// retrieve brand config from search results or from server

		if (_server != null) {
			// The results' own brand takes precedence over the provider's. _server stays null when
			// onCreate returned at the isAppKilled check, and that skips this refresh.
			this._brandConfig = searchResults != null ? searchResults.getBrand() : null;
			if (null == this._brandConfig) {
				this._brandConfig = _server.getBrandConfig();
			}
		}
	}

	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

		View tabPullDown = findViewById(R.id.tabPullDown);
		View header = findViewById(R.id.HeaderBar);
		// A header left collapsed is reopened on pause, so the screen comes back with the header
		// shown. A screen that onCreate left without content has no header.
		if (header != null && header.getVisibility() != View.VISIBLE) {
			toggleHeader(tabPullDown, header, true);
		}

	}

	/**
	 * Ends the Flurry session begun in onStart.
	 */
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Returning here leaves the activity without content and with _server and tabHost null.
		if (ProjectUtil.isAppKilled(this))
			return;
		_server = SearchProvider.getInstance();

		String key = getIntent().getStringExtra("chacheParam");

		// The extra's name is spelled exactly as the sender stores it, so it has to stay
		// unchanged.
		searchResults = (PlaceResults)DataDictionary.getInstance().getData(key);

		this._brandConfig = searchResults != null ? searchResults.getBrand() : null;
		if (null == this._brandConfig) {
			this._brandConfig = _server.getBrandConfig();
		}

		this.searchType = getIntent().getIntExtra("searchtype", 0);

		this.defaultView = getIntent().getIntExtra("defaultView", -1);
		this.initialPosition = getIntent().getIntExtra("position", 0);
		// -1 is the sentinel for "no view passed".
		if (defaultView == -1) {
			defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		}
		// search results exist or not, display the results menu first
		setContentView(R.layout.enhanced_search_result_main);
		
		// addHeaderBar resolves the brand again and adds the home brand as a last fallback.
		addHeaderBar(true);

		int col;
		if (this._brandConfig != null)
			col = this._brandConfig.getBackgroundColor();
		else
			col = getResources().getColor(R.color.app_background);

		// The background uses the brand's colour, or the app_background resource when no brand was
		// found.
		View screen = findViewById(R.id.activityScreen);
		screen.setBackgroundColor(col);

		// The layout and header are already in place, so the dialog appears over a branded screen.
		// A true result skips filters and tabs, leaving tabHost null.
		if (checkErrorConditions()) {
			return;
		}

		updateFiltersDisplay(this.defaultView == ProjectUtil.MAP_VIEW);
		setupTabs();

	}

	/**
	 * Shows the filter summary for the map (isMap true) or for the other views. A null or empty
	 * summary sets the view to GONE, so it takes no space.
	 */
	private void updateFiltersDisplay(boolean isMap) {
		TextView tv = (TextView)findViewById(R.id.filterText);
		if (tv != null) {
			String s = ProjectUtil.getFilterText(_server, isMap);
			tv.setTextSize(ProjectUtil.getPixels(14));
			if (s != null && s.length() > 0) {
				tv.setText(s);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the DataProvider's last error and status condition and shows an error dialog if an error or an empty
	 * result is present.
	 * 
	 * @return {@code true} if an error was present
	 */
	protected boolean checkErrorConditions() {
		// A message counts as an error only when it is longer than one character, so a
		// one-character message falls through to the results checks.
		String errmsg = DataProvider.getLastError();
		String statusCode = DataProvider.getLastStatusCode();
		// search results returned an error?
		boolean err = false;
		if (null != errmsg && errmsg.length() > 1) {
			err = true;
			// Only this status code gets the Yes/No dialog offering a repeat search; every other
			// error gets a plain OK dialog.
			if ("01006".equals(statusCode)) {
				doAlertDialogSplMsg(errmsg, true);
			} else {
				doAlertDialog(errmsg, true);
			}
		} else if (searchResults != null && !searchResults.isError()) {
			// When there is no error message and the results exist and are not flagged as an
			// error, only an empty result is an error. Null or error-flagged results reach the
			// generic branch.
			if (searchResults.isEmpty()) {
				err = true;
				doAlertDialog(getString(R.string.no_results_error), true);
			}
		} else {
			err = true;
			// some other problem, put a generic warning dialog
			doAlertDialog(getString(R.string.general_search_error), true);
		}
		return err;
	}

	/**
	 * Shows a non-cancelable dialog whose OK button closes it and, when goBack is true, finishes
	 * this screen.
	 */
	protected void doAlertDialog(String msg, final boolean goBack) {
		final Activity screen = this;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) {
					screen.finish();
				}
			}
		};
		doAlertDialog(getString(R.string.error_title), msg, okListener);
	}

	/**
	 * Yes finishes the screen and starts a repeated search of type
	 * SEARCH_REPEATSEARCHASBROKERSHOWCASE; No only finishes. Neither button does anything beyond
	 * closing the dialog when goBack is false.
	 */
	protected void doAlertDialogSplMsg(String msg, final boolean goBack) {
		final Activity screen = this;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) {
					screen.finish();
					ProjectUtil.callSearchResults(CombinedResultScreen.this,
							SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE, -1);
				}
			}
		};

		DialogInterface.OnClickListener nokListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) {
					screen.finish();
				}
			}
		};

		// setCancelable(false) means the back key cannot dismiss the dialog, so one of the two
		// buttons must be pressed.
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon); // you might consider adding a customized icon here
		winAlert.setTitle(getString(R.string.error_title));

		winAlert.setMessage(msg);
		winAlert.setNeutralButton("Yes", okListener);
		winAlert.setNegativeButton("No", nokListener);
		winAlert.create().show();

	}

	protected void doAlertDialog(String title, String msg, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon); // you might consider adding a customized icon here
		winAlert.setTitle(title);

		winAlert.setMessage(msg);
		winAlert.setNeutralButton("OK", okListener);

		winAlert.create().show();
	}

	/**
	 * Adds the brand header information from the search results, the server or the home brand.
	 * 
	 */
	protected void addHeaderBar(boolean showCallButton) {
		// Layouts without a HeaderBar container get no header and no call button.
		RelativeLayout hdr = (RelativeLayout)findViewById(R.id.HeaderBar);
		if (hdr != null) {
			_headerBar = (RelativeLayout)View.inflate(this, R.layout.header_bar, null);
			_headerBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			RelativeLayout.LayoutParams headerLayoutParms;

			// The brand is resolved in this order: search results, then the provider's config,
			// then SearchProvider.getHomeBrand().
			this._brandConfig = searchResults != null ? searchResults.getBrand() : null;
			if (null == this._brandConfig) {
				this._brandConfig = _server.getBrandConfig();
				if (null == this._brandConfig) {
					this._brandConfig = SearchProvider.getHomeBrand();
				}
			}

			ImageView iv = (ImageView)_headerBar.findViewById(R.id.ImageView01);

			if (this._brandConfig != null && _headerBar != null) {
				_headerBar.setBackgroundColor(this._brandConfig.getHeaderColor());

				BitmapDrawable bmd = this._brandConfig.getHeaderImage();

				// A brand without a header image falls back to the login_header drawable.
				if (bmd == null) {
					bmd = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
				}

				if (bmd != null) {
					iv.setBackgroundDrawable(bmd);
				}

				// The header is 10 pixels taller than the image's minimum height; for example, a
				// 60-pixel image gives a 70-pixel header.
				headerLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, bmd.getMinimumHeight() + 10);
				hdr.addView(_headerBar, headerLayoutParms);
			}

			// The call button is looked up in the inflated header even when no brand was found and
			// the header was not added.
			View callButton = _headerBar.findViewById(R.id.TopBarCall);
			if (callButton != null) {
				if (showCallButton) {
					callButton.setVisibility(View.VISIBLE);
					headerLayoutParms = (LayoutParams)iv.getLayoutParams();
					// With the call button shown, the header image is aligned to its parent's
					// right edge.
					headerLayoutParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					callButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							BrandingInformation br = searchResults.getBrand();
							// The first place is the default contact, and the list tab keeps it.
							AbstractPlace place = (searchResults != null && searchResults.placeCount() > 0) ? searchResults.getPlace(0) : null;
							// The Flurry event name follows the current tab: 0 list, 1 map, 2
							// photo.
							String tab = "01-Search Results List View";
							int curTab = tabHost.getCurrentTab();
							// On the map and photo tabs, the contact dialog receives the place at
							// currentLocationIndex, with its brand when it has one.
							if (curTab != 0)
							{
								place = searchResults.getPlace(currentLocationIndex);
								BrandingInformation temp = place.getBrand();
								if (temp != null)
									br = temp;
							}
							if(curTab == 1)
							{
								tab = "01-Search Results Map View";
							}
							else if(curTab == 2)
							{
								tab = "01-Search results Photo/Gallery View";
							}
							FlurryLogger.logFlurryEvent(tab,"Selected","Contact");

							ProjectUtil.displayContactDialog(CombinedResultScreen.this, br, place);
						}
					});
				} else {
					callButton.setVisibility(View.INVISIBLE);
				}
			}

		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets a 32-bit RGBA window format once the window is attached.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	// Setup The tabs
	@SuppressWarnings("deprecation")
	private void setupTabs() {

		tabHost = getTabHost();
		tabHost.getTabWidget().setVisibility(View.VISIBLE);

		// Tab for Search results

		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("searchtype", Integer.valueOf(searchType));
		extras.put("position", Integer.valueOf(initialPosition));

		// Each tab's content is an activity intent resolved from a filter string, and all three
		// receive the same searchtype and position extras.
		Intent listIntent = ProjectUtil.getIntentForFilterString(this, "SearchResultsList", extras);
		Intent galleryIntent = ProjectUtil.getIntentForFilterString(this, "SearchResultsGallery", extras);

		Intent mapIntent = ProjectUtil.getIntentForFilterString(this, "SearchResultsMap", extras);

		TabHost.TabSpec listTab = tabHost.newTabSpec("tab1").setIndicator(getLayout("List")).setContent(listIntent);
		// Map is the second tab and Photo the third, so mapIntent goes here and galleryIntent below.
		// onTabChanged, onClick and the header call button all rely on this index order: 0 list, 1
		// map, 2 photo.
		TabHost.TabSpec mapTab = tabHost.newTabSpec("tab2").setIndicator(getLayout("Map")).setContent(mapIntent);
		TabHost.TabSpec photoTab = tabHost.newTabSpec("tab3").setIndicator(getLayout("Photo")).setContent(galleryIntent);

		TabWidget tw = (TabWidget)tabHost.findViewById(android.R.id.tabs);
		// The system tab strip is hidden; the list, map and photo image buttons switch tabs
		// through onClick instead.
		tw.setVisibility(View.GONE);
		tabHost.addTab(listTab);
		tabHost.addTab(mapTab);

		tabHost.addTab(photoTab);

		int childCount = tw.getChildCount();

		// Every indicator is sized to wrap its content, made invisible and given a bold 15-unit
		// title, when the title view exists.
		for (int i = 0; i < childCount; i++) {
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			View tabView = tw.getChildAt(i);
			tabView.setVisibility(View.INVISIBLE);
			TextView tv = (TextView)tabView.findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				tv.setTextSize(15);
			}
		}
		// The listener is registered before the initial setCurrentTab, so a start on map or photo
		// goes through onTabChanged and updates the buttons and filters.
		tabHost.setOnTabChangedListener(this);

		// Set buttons
		ImageView btnList = (ImageView)findViewById(R.id.listButton);
		ImageView btnMap = (ImageView)findViewById(R.id.mapButton);
		ImageView btnPhoto = (ImageView)findViewById(R.id.photoButton);

		// MAP_VIEW selects tab 1 and PHOTO_VIEW tab 2; any other value, including the preference's
		// result, selects the list.
		if (defaultView == ProjectUtil.MAP_VIEW) {
			btnMap.setImageResource(R.drawable.btn_map_on);
			tabHost.setCurrentTab(1);
		} else if(defaultView == ProjectUtil.PHOTO_VIEW) {
			tabHost.setCurrentTab(2);
			btnPhoto.setImageResource(R.drawable.btn_photo_on);
		}
		else {
			btnList.setImageResource(R.drawable.btn_list_on);
			tabHost.setCurrentTab(0);
		}

		setTabColor();
		final View tabPullDown = findViewById(R.id.tabPullDown);
		// The third argument of toggleHeader is true when the header is currently not visible,
		// meaning it is about to be opened.
		tabPullDown.setOnClickListener(new View.OnClickListener() {
			final View header = findViewById(R.id.HeaderBar);

			@Override
			public void onClick(View v) {
				toggleHeader(tabPullDown, header, header.getVisibility() != View.VISIBLE);
			}
		});

	}

	/**
	 * A pending automatic close of the header. toggleHeader cancels and clears both the task and
	 * the timer.
	 */
	private TimerTask animationTask;
	private Timer animationTimer;

	/**
	 * If the header is visible, this hides the pull-down and, after 3000 ms, plays the close
	 * animation, then hides the header and shows the pull-down again. The task and timer are
	 * created only when null, so a repeat call while one is pending schedules nothing more.
	 */
	private void scheduleClose() {
		final View tabPullDown = findViewById(R.id.tabPullDown);
		final View header = findViewById(R.id.HeaderBar);
		if (header.getVisibility() == View.VISIBLE) {
			tabPullDown.setVisibility(View.GONE);
			if (animationTask == null) {
				animationTask = new java.util.TimerTask() {
					@Override
					public void run() {
						// Timer tasks run on the timer's own thread, and views may only be changed
						// on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Animation.AnimationListener closeListener = new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {

									}

									@Override
									public void onAnimationRepeat(Animation animation) {

									}

									@Override
									public void onAnimationEnd(Animation animation) {
										header.setVisibility(View.GONE);
										tabPullDown.setVisibility(View.VISIBLE);
									}
								};

								animateView(header, closeListener, R.anim.animate_to_close);
							}
						});
					}
				};
			}
			if (animationTimer == null) {
				animationTimer = new Timer();
				animationTimer.schedule(animationTask, 3000);
				// The pull-down listener is set again so that a manual toggle cancels this pending
				// close.
				tabPullDown.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleHeader(tabPullDown, header, header.getVisibility() != View.VISIBLE);
					}
				});

			}
		} else {
			tabPullDown.setVisibility(View.VISIBLE);
		}
	}

	// menu layout on the tab bar

	private View getLayout(String label) {

		// Inflates a tab indicator whose title shows the given label.
		View v = View.inflate(this, R.layout.search_results_tabs_header, null);

		TextView tv = (TextView)v.findViewById(R.id.title);
		tv.setText(label);

		return v;
	}

	/**
	 * Loads the animation resource, starts it on the view and attaches the listener that reacts to
	 * its start and end.
	 */
	private void animateView(View searchLayout, Animation.AnimationListener listener, int animationId) {
		Animation animation = AnimationUtils.loadAnimation(this, animationId);
		searchLayout.startAnimation(animation);
		animation.setAnimationListener(listener);
	}

	/**
	 * Marks the current tab with a bold title and the select background, and every other tab with
	 * a plain title and the unselect background. Text stays black in both cases.
	 */
	private void setTabColor() {
		if (tabHost != null) {
			int count = tabHost.getTabWidget().getChildCount();
			TabWidget tw = (TabWidget)tabHost.findViewById(android.R.id.tabs);
			for (int i = 0; i < count; i++) {
				View tabView = tw.getChildAt(i);
				TextView tv = (TextView)tabView.findViewById(R.id.title);
				if (tv != null) {
					if (i == tabHost.getCurrentTab()) {
						tv.setTypeface(Typeface.DEFAULT_BOLD);
						tv.setTextColor(Color.BLACK);
						tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_style_select);

					} else {
						tv.setTypeface(Typeface.DEFAULT);
						tv.setTextColor(Color.BLACK);
						tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_style_unselect);

					}
				}

			}
		}

	}

	// called when any of the tab is selected
	@Override
	public void onTabChanged(String tabId) {
		setTabColor();

		ImageView list = (ImageView)findViewById(R.id.listButton);
		ImageView map = (ImageView)findViewById(R.id.mapButton);
		ImageView photo = (ImageView)findViewById(R.id.photoButton);
		// All three buttons are reset to "off" first, so only the selected tab's button ends up
		// "on".
		list.setImageResource(R.drawable.btn_list_off);
		map.setImageResource(R.drawable.btn_map_off);
		photo.setImageResource(R.drawable.btn_photo_off);

		String tag = "";
		if ("tab1".equalsIgnoreCase(tabId)) {
			tag = "List";
			nextEventTAB = "01-Search Results List View";
			list.setImageResource(R.drawable.btn_list_on);
			updateFiltersDisplay(false);
		} else if ("tab2".equalsIgnoreCase(tabId)) {
			tag = "Map";
			map.setImageResource(R.drawable.btn_map_on);
			nextEventTAB = "01-Search Results Map View";
			updateFiltersDisplay(true);
		} else if ("tab3".equalsIgnoreCase(tabId)) {
			updateFiltersDisplay(false);
			tag = "Photo/Gallery";
			nextEventTAB = "01-Search results Photo/Gallery View";

			photo.setImageResource(R.drawable.btn_photo_on);
		}
		// For the previous tab this logs a selection event and the change to the new tag. For
		// example, list to map logs under "01-Search Results List View" with "Change in View" and
		// "Map".
		if (prevEventTAB != null && prevEventTAB.length() > 0) {
			FlurryLogger.logFlurryEvent(prevEventTAB, "Selected", "Change in View");
			FlurryLogger.logFlurryEvent(prevEventTAB, "Change in View", tag);
		}
		// An unknown tabId leaves nextEventTAB unchanged and the tag empty, so the next change
		// logs under the same previous tab.
		prevEventTAB = nextEventTAB;
	}

	// ////END TAB HOST

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.listButton) {
			tabHost.setCurrentTab(0);
		} else if (id == R.id.mapButton) {
			tabHost.setCurrentTab(1);
		} else if (id == R.id.photoButton) {
			tabHost.setCurrentTab(2);
		} else if (id == R.id.moreButton) {
			// Simulates a menu key press; sendKeyDownUpSync cannot be called from the main thread,
			// so it runs on a new thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
				}
			}).start();
		} else if(id ==R.id.callButton)
		{
			// On the list tab, a place that already has its data opens the contact dialog with its
			// own brand. Otherwise the dialog uses the results' brand and the first place.
			if(tabHost.getCurrentTab() == 0)
			{
				AbstractPlace ap = searchResults.getPlace(currentLocationIndex);
				if(!ap.needsData())
				{
					ProjectUtil.displayContactDialog(this, ap.getBrand(), ap);
				}
				else
				{
					BrandingInformation br = searchResults.getBrand();

					ProjectUtil.displayContactDialog(CombinedResultScreen.this, br,
							(searchResults != null && searchResults.placeCount() > 0) ? searchResults.getPlace(0) : null);
				}
			}
			else
			{


				// On the map and photo tabs, a place that still needs data is filled by
				// forwardFill in doSearch before doneLoading shows the dialog. In both branches
				// the place's brand takes precedence over the results' brand.
				final AbstractPlace ap = searchResults.getPlace(currentLocationIndex);
				if (ap.needsData()) {

					SearchRunnable sr = new SearchRunnable(this, 1, "Fetching Property information...") {
						@Override
						protected void doneLoading() {
							BrandingInformation br = CombinedResultScreen.searchResults.getBrand();
							BrandingInformation temp = ap.getBrand();
							if (temp != null) br = temp;

							ProjectUtil.displayContactDialog(CombinedResultScreen.this, br, ap);
						}

						@Override
						protected void doSearch() {
							ap.forwardFill();
						}
					};
					sr.go();
				} else {
					BrandingInformation br = searchResults.getBrand();
					BrandingInformation temp = ap.getBrand();
					if (temp != null) br = temp;

					ProjectUtil.displayContactDialog(CombinedResultScreen.this, br, ap);
				}

			}


		}
	}

	/**
	 * Picks the close animation when the header is visible and the open animation otherwise, then
	 * cancels any pending automatic close. When hide is false, the header becomes GONE as the
	 * animation ends and the button shows "open"; when true, it shows "hide".
	 */
	protected void toggleHeader(final View tabPullDown, final View header, final boolean hide) {
		Animation.AnimationListener toggleListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The header has to be visible while the open animation plays, otherwise nothing
				// would be drawn.
				if (header.getVisibility() != View.VISIBLE) {
					header.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ImageView tabPullDownbtn = (ImageView)tabPullDown.findViewById(R.id.tabPullDownbtn);
				if (!hide) {
					tabPullDownbtn.setBackgroundResource(R.drawable.open);
					header.setVisibility(View.GONE);
				}
				else {
					tabPullDownbtn.setBackgroundResource(R.drawable.hide);
				}
			}

		};
		int animType = R.anim.animate_to_open;
		if (header.getVisibility() == View.VISIBLE) {
			animType = R.anim.animate_to_close;
		}
		animateView(header, toggleListener, animType);
		// Cancelling here stops a scheduled close from running after a manual toggle. Nulling both
		// lets scheduleClose create a fresh task and timer.
		if (animationTask != null)
		{
			animationTask.cancel();
		}
		animationTask = null;
		if (animationTimer != null) {
			animationTimer.cancel();
		}
		animationTimer = null;
	}
}
