/*
 * Shows the full details of one property on a single scrolling screen. onCreate takes the property
 * from DataDictionary under the intent's "chacheParam" key, loads its details through a
 * SearchRunnable if it still needs data, and then calls setupResultScreen. setupResultScreen
 * inflates the layout, applies brand colours, fills in the address, price and photo gallery, and
 * appends collapsible sections. A background thread downloads thumbnails into the shared
 * synchronized _displayImgs map and hands that map to the gallery adapter on the UI thread.
 * Next/previous buttons move the property's PlaceIterator and rebuild the whole screen, while the
 * menu and share dialog fetch server data before starting other activities or intents.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.PlaceIterator;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ProjectUtilHV;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity to display details of a property
 */
public class ResultDetailNew extends Activity implements OnItemClickListener {

	public final static int EMAIL_THIS_PROPERTY = 0;
	public final static int TEXT_THIS_PROPERTY = 1;

	private final static String TAG = ResultDetailNew.class.getName();
	/**
	 * Each menu id is Menu.FIRST (1) plus a distinct offset, giving ids 1 to 9. MENU_MAP is 0, is
	 * never added to the menu, and can only be reached through the MENU_VIEW chooser.
	 */
	protected final static int MENU_SAVE = Menu.FIRST;

	protected final static int MENU_REFINE = Menu.FIRST + 1;

	protected final static int MENU_VIEW = Menu.FIRST + 5;
	protected final static int MENU_SMS = Menu.FIRST + 2;

	private final static int MENU_HOME = Menu.FIRST + 3;
	private final static int MENU_AREA = Menu.FIRST + 4;
	private final static int MENU_MAP = 0;

	private static final int MENU_PHOTO = Menu.FIRST + 6;
	private final static int MENU_NAV = Menu.FIRST + 7;

	private final static int MENU_CALL = Menu.FIRST + 8;

	/**
	 * Direction codes for IterateListener. They choose between iter.next() and iter.previous() and
	 * set the loading text.
	 */
	protected static final int PROPERTY_ITERATOR_NEXT = 5;
	protected static final int PROPERTY_ITERATOR_PREVIOUS = 6;

	/**
	 * Request code passed to startActivityForResult when a header section needs the user to log in
	 * first.
	 */
	private static final int RE_AUTHENTICATE_ACTION = 2;

	/**
	 * When true, onDestroy asks the current property to release its images.
	 */
	protected boolean _cleanupFlag = true;
	/**
	 * Singleton set in onCreate and used for the brand fallback and every server call. It stays
	 * null when onCreate skips setup.
	 */
	protected SearchProvider _server;
	/**
	 * The property being shown. IterateListener replaces it on next/previous, and most builders
	 * dereference it without a null check, so it must be set before setupResultScreen runs.
	 */
	protected Property _currentProperty = null;
	/**
	 * The property's own brand, or the server's brand config when the property has none. It is set
	 * by both setupResultScreen and addHeaderBar and passed on to PhotoView.
	 */
	protected BrandingInformation _brandConfig = null;

	protected Button _nextProperty;
	protected Button _prevProperty;

	protected Button _goMapView;
	protected Button _goSaveView;
	protected Button _goRefineView;
	protected View _headerBar;
	/**
	 * Looked up once in initHeaderButtons, then looked up again each time addHeaderBar runs.
	 */
	protected View _callButton;
	

	/**
	 * Thumbnails keyed by image index. The map is synchronized because the download thread writes
	 * it while the UI thread reads and clears it. The same map object is handed to the gallery
	 * adapter through updatePictures.
	 */
	final Map<Integer, Bitmap> _displayImgs = Collections
			.synchronizedMap(new HashMap<Integer, Bitmap>());
	/**
	 * Volatile so that onPause and backgroundImageGet on the UI thread see the latest thread
	 * reference.
	 */
	volatile Thread imageDownloader = null;

	/**
	 * Both listeners are created once and attached again on every rebuild. They read
	 * _currentProperty at click time, so they always act on whichever property is current.
	 */
	IterateListener itPrevious = new IterateListener(PROPERTY_ITERATOR_PREVIOUS,
			this);
	IterateListener itNext = new IterateListener(PROPERTY_ITERATOR_NEXT, this);

	protected LinearLayout toggleLayout;

	/**
	 * Only ever reset to null in this class, after each next/previous click.
	 */
	PlaceResults soldNearBy;

	/**
	 * ARGB colours taken from the brand or the app resources in setupResultScreen. Every section
	 * builder reads them, so they must be computed before any builder runs.
	 */
	int backgroundColor, textColor;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, which only happens later in setupResultScreen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When isAppKilled reports true, no field is set and no content view is ever installed.
		if (!ProjectUtil.isAppKilled(this)) {

			_server = SearchProvider.getInstance();

			String key = getIntent().getStringExtra("chacheParam");

			// If the lookup yields null, neither branch below runs and the screen stays empty.
			_currentProperty = (Property) DataDictionary.getInstance().getData(key);
			// doSearch fills in the missing details on the property, and doneLoading builds the
			// screen from them.
			final SearchRunnable getdetails = new SearchRunnable(this) {
				protected void doSearch() {
					_currentProperty.selfGetData();
				}

				protected void doneLoading() {
					setupResultScreen();
				}
			};
			if (_currentProperty != null) {
				// Properties that already hold their details skip the loading step and render
				// straight away.
				if (_currentProperty.needsData()) {
					String txt = (String) getResources().getText(R.string.splash_text);
					getdetails.setSplashText(txt);
					getdetails.go();

				} else
					setupResultScreen();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// The download loop checks isInterrupted between images and before storing a result, so it
		// stops after the download in progress. onRestart starts a new thread.
		if (imageDownloader != null && imageDownloader.isAlive()) {
			imageDownloader.interrupt();
		}
	}

	/**
	 * Returns true when the screen must not be built. It returns false only when DataProvider has
	 * no last error message and the property is non-null with no data error. In the error cases,
	 * an alert that finishes the activity is shown, and a flagged property has its error cleared
	 * and is marked incomplete.
	 */
	protected boolean checkErrorConditions(Property _currentProperty) {
		boolean result = true;
		String errmsg = DataProvider.getLastError();
		if (errmsg != null && errmsg.length() > 0) {
			doAlertDialog(errmsg, true);
			if (_currentProperty != null && _currentProperty.dataError()) {
				_currentProperty.clearError();
				_currentProperty.setComplete(false);
			}
		} else if (_currentProperty != null && !_currentProperty.dataError()) {
			result = false;
		} else {
			doAlertDialog("Could not fetch property information", true);
			if (_currentProperty.dataError()) {
				_currentProperty.clearError();
				_currentProperty.setComplete(false);
			}
		}
		return result;
	}

	/**
	 * Called from onCreate, after each next/previous move, and after every share action. Each call
	 * re-inflates the layout, so all sections are rebuilt from scratch from the property's current
	 * state.
	 */
	protected void setupResultScreen() {
		setContentView(R.layout.result_detail_new);
		// checking brand config
		_brandConfig = _currentProperty != null ? _currentProperty.getBrand() : null;
		if (_brandConfig == null) {
			_brandConfig = _server.getBrandConfig();
		}

		backgroundColor = (_brandConfig != null ? _brandConfig.getBackgroundColor()
				: getResources().getColor(R.color.app_background));
		textColor = _brandConfig != null ? _brandConfig.getTextColor() : getResources()
				.getColor(R.color.app_text_color);
		findViewById(R.id.screenArea).setBackgroundColor(backgroundColor);
		addHeaderBar(true);

		// Only the header bar and background are shown when an error is found. The error alert
		// then closes the activity when dismissed.
		if (!checkErrorConditions(_currentProperty)) {
			backgroundImageGet(this);
			initHeaderButtons(this);
			initNavigationButtons();
			// updateBedsBath must run before updatePropertyData, because updateOpenHouseData
			// appends " Price Reduced" to the price text set here.
			updateBedsBath();
			updateImageGallery();
			updatePropertyData();
		}
	}

	/**
	 * Sections are appended in this fixed order: server headers, open house entries, listing
	 * details, description, additional features, comparables, and the disclaimer last.
	 */
	private void updatePropertyData() {
		ViewGroup layout = (ViewGroup) findViewById(R.id.dynamicDetailLayout);
		layout.setBackgroundColor(backgroundColor);
		updateHeadersData(layout);
		updateOpenHouseData(layout);
		updateLegacyData(layout);
		updateDisclaimer(layout);

	}

	private void updateDisclaimer(ViewGroup layout) {
		layout.addView(getDisclaimerView(_currentProperty.getDisclaimer(),
				_currentProperty.getDisclaimerLogo()));
	}

	/**
	 * Text shorter than 10 characters is treated as empty, so "n/a" shows nothing. Longer text is
	 * trimmed and rendered as HTML with clickable links. The logo is set only when one is given.
	 */
	protected ViewGroup getDisclaimerView(String disc, Bitmap logo) {
		ViewGroup v = (ViewGroup) View.inflate(this, R.layout.disclimer_view, null);
		v.setBackgroundColor(backgroundColor);
		String disclaimer;
		if (disc == null || disc.length() < 10) {
			disclaimer = "";
		} else
			disclaimer = disc.trim();

		TextView tv = (TextView) v.findViewById(R.id.discText);
		tv.setText(Html.fromHtml(disclaimer));
		tv.setTextColor(textColor);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		if (logo != null) {
			ImageView i = (ImageView) v.findViewById(R.id.brlogo);
			i.setImageBitmap(logo);
		}
		return v;
	}

	/**
	 * The first three sections start expanded. The comparables section starts collapsed because
	 * its data is fetched only when it is first opened.
	 */
	private void updateLegacyData(ViewGroup layout) {

		updateListingDetails(layout, true);
		updateDescription(layout, true);
		updateAdditionalInfo(layout, true);
		updateComparableProps(layout, false);

	}

	public void onBackPressed() {
		super.onBackPressed();
		FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Back");
	}

	/**
	 * Added only when the property has a non-empty comparables title. The first expansion fetches
	 * the list once and caches it in the listener's compareProps. Later expansions reuse that
	 * list, and collapsing only removes the views. If the fetch returns null, compareProps stays
	 * null and the next expansion fetches again.
	 */
	private void updateComparableProps(ViewGroup layout, final boolean open) {
		String compare = _currentProperty.getCompName();
		if (compare != null && compare.length() > 0) {
			final ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

			vg.setBackgroundColor(backgroundColor);
			ViewGroup headerLayout = (ViewGroup) vg.findViewById(R.id.headerLayout);
			headerLayout.setBackgroundColor(textColor);

			TextView tv = (TextView) vg.findViewById(R.id.header);
			tv.setTextColor(backgroundColor);
			tv.setText(compare);
			tv.setTextSize(ProjectUtil.getPixels(20));

			final ImageView iv = (ImageView) vg.findViewById(R.id.indicationImage);
			iv.setImageDrawable(getResources().getDrawable(open ? R.drawable.collapse : R.drawable.expand));

			headerLayout.setOnClickListener(new View.OnClickListener() {
				boolean flag = open;
				PlaceResults compareProps = null;

				@Override
				public void onClick(View v) {
					// The flag is flipped before use, so it holds the new state: true means the
					// section was just opened.
					flag = !flag;
					final ViewGroup dataLayout = (ViewGroup) vg.findViewById(R.id.dataLayout);
					iv.setImageDrawable(getResources().getDrawable(flag ? R.drawable.collapse : R.drawable.expand));
					if (flag) {
						FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Near by Sold");

						if (compareProps == null) {
							SearchRunnable sr = new SearchRunnable(ResultDetailNew.this, 1,
									"Searching....") {
								protected void doneLoading() {
									updateCompareProps(dataLayout, compareProps);
								}

								@Override
								protected void doSearch() {
									PlaceResults compList = _server
											.getCompList(_currentProperty.getPropertyId());
									compareProps = compList;
								}
							};

							sr.go();

						} else {
							updateCompareProps(dataLayout, compareProps);
						}
					} else {
						dataLayout.removeAllViews();
					}
				}
			});
			layout.addView(vg);
		}

	}

	/**
	 * Nothing is added when the result set is null or reports zero places. Otherwise the first row
	 * holds the first place's disclaimer logo, scaled to getPixels(60) by getPixels(15), followed
	 * by one row per place from 0 to getTotalPlaces() - 1.
	 */
	private void updateCompareProps(final ViewGroup dataLayout, PlaceResults compareProps) {
		int size = 0;
		if (compareProps != null) {
			size = compareProps.getTotalPlaces();
		}

		if (size > 0) {

			TableLayout layout = new TableLayout(this);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));

			TableLayout.LayoutParams layoutParms = new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Raw pixel margins that are not scaled through getPixels.
			layoutParms.setMargins(5, 5, 0, 0);

			LinearLayout imageRow = new LinearLayout(this);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rowParams.gravity = Gravity.LEFT;
			imageRow.setGravity(Gravity.LEFT);
			Bitmap bmp = compareProps.getPlace(0).getDisclaimerLogo();
			ImageView iv = new ImageView(this);
			if (bmp != null) {
				bmp = Bitmap.createScaledBitmap(bmp, ProjectUtil.getPixels(60),
						ProjectUtil.getPixels(15), false);
				iv.setImageBitmap(bmp);
			}
			imageRow.addView(iv, rowParams);
			layout.addView(imageRow, layoutParms);

			for (int i = 0; i < size; i++) {
				TableRow row = new TableRow(this);
				row.setBackgroundColor(backgroundColor);
				Property p = (Property) compareProps.getPlace(i);

				View compare = getCompareProp(p);

				row.addView(compare);

				layout.addView(row, layoutParms);

			}

			dataLayout.addView(layout);

		}
	}

	/**
	 * Builds a nested table with the bold address followed by one name/value row per info pair. A
	 * pair array with fewer than two entries gets empty cells. A property with no pairs gives an
	 * empty table, with the address left out too.
	 */
	private View getCompareProp(Property p) {
		TableLayout layout = new TableLayout(this);
		layout.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		if (p != null && p._propInfoPairs != null && p._propInfoPairs.size() > 0) {

			Iterator<String[]> detailsIt = p._propInfoPairs.iterator();

			TextView address = new TextView(this);
			address.setText(p.getAddress());
			address.setTextSize(14);
			address.setTextColor(textColor);
			address.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			address.setTypeface(Typeface.DEFAULT_BOLD);
			layout.addView(address);

			while (detailsIt.hasNext()) {

				String[] namevalue = detailsIt.next();
				TableRow row = new TableRow(this);
				row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				row.setBackgroundColor(backgroundColor);

				TextView name = new TextView(this);
				name.setGravity(Gravity.LEFT);
				name.setText(namevalue != null && namevalue.length > 0 ? namevalue[0] : "");
				name.setTextColor(textColor);
				name.setTextSize(14);
				name.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT, 1.0f));
				name.setSingleLine(false);

				row.addView(name);

				TextView value = new TextView(this);
				value.setGravity(Gravity.LEFT);
				value.setText((namevalue != null && namevalue.length > 1) ? namevalue[1] : "");
				value.setTextColor(textColor);
				value.setTextSize(14);
				TableRow.LayoutParams valParams = new TableRow.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
				// A 4-pixel gap separates the value column from the name column. Both columns
				// share the width through weight 1.0.
				valParams.leftMargin = 4;
				value.setLayoutParams(valParams);
				value.setSingleLine(false);
				row.addView(value);
				layout.addView(row);
			}
		}
		return layout;
	}

	/**
	 * Shown only when detail categories exist. Each expansion rebuilds the content from the same
	 * captured list, and each collapse removes it again.
	 */
	private void updateAdditionalInfo(ViewGroup layout, final boolean open) {
		final List<String[]> categories = _currentProperty._detailCategories;

		if (categories != null && categories.size() > 0) {
			final ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

			vg.setBackgroundColor(backgroundColor);
			ViewGroup headerLayout = (ViewGroup) vg.findViewById(R.id.headerLayout);
			headerLayout.setBackgroundColor(textColor);

			TextView tv = (TextView) vg.findViewById(R.id.header);
			tv.setTextColor(backgroundColor);
			tv.setText("Additional Features");
			tv.setTextSize(ProjectUtil.getPixels(20));

			final ImageView iv = (ImageView) vg.findViewById(R.id.indicationImage);

			final ViewGroup dataLayout = (ViewGroup) vg.findViewById(R.id.dataLayout);

			iv.setImageDrawable(getResources().getDrawable(open ? R.drawable.collapse : R.drawable.expand));

			if (open) {
				updateMultiParagraphDisplayStyle(dataLayout, categories);

			} else {
				dataLayout.removeAllViews();
			}

			headerLayout.setOnClickListener(new View.OnClickListener() {
				boolean flag = open;

				@Override
				public void onClick(View v) {
					flag = !flag;
					ViewGroup dataLayout = (ViewGroup) vg.findViewById(R.id.dataLayout);
					iv.setImageDrawable(getResources().getDrawable(flag ? R.drawable.collapse : R.drawable.expand));
					if (flag) {
						updateMultiParagraphDisplayStyle(dataLayout, categories);

					} else {
						dataLayout.removeAllViews();
					}
				}
			});

			layout.addView(vg);
		}

	}

	/**
	 * Skips the category titled "Property Description". Every other category becomes a sub-header
	 * whose entries from 1 onward are joined by newlines, with the last newline removed. For
	 * example, {"Heating","Gas","Forced air"} gives "Gas\nForced air". A category holding only its
	 * title gives an empty paragraph. Each category array must have at least one element.
	 */
	private void updateMultiParagraphDisplayStyle(ViewGroup dataLayout, List<String[]> categories) {
		if (categories != null) {
			for (String[] category : categories) {
				if (!"Property Description".equals(category[0])) {

					ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

					vg.setBackgroundColor(backgroundColor);

					View header = vg.findViewById(R.id.headerLayout);
					header.setBackgroundColor(backgroundColor);

					TextView tv = (TextView) vg.findViewById(R.id.header);
					tv.setText(category[0]);
					tv.setTextColor(textColor);
					tv.setTextSize(ProjectUtil.getPixels(18));
					ImageView iv = (ImageView) vg.findViewById(R.id.indicationImage);

					iv.setVisibility(View.GONE);

					ViewGroup subDataLayout = (ViewGroup) vg.findViewById(R.id.dataLayout);
					// The cast assumes dataLayout sits inside a LinearLayout in details_headers.
					android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subDataLayout
							.getLayoutParams();
					params.bottomMargin = ProjectUtil.getPixels(10);
					params.leftMargin = ProjectUtil.getPixels(5);
					subDataLayout.setBackgroundColor(backgroundColor);
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i < category.length; i++)
						sb.append(category[i]).append("\n");

					updateParagraphDisplayStyle(subDataLayout,
							(sb.length() > 0 ? sb.substring(0, sb.length() - 1) : ""));

					dataLayout.addView(vg);

				}
			}
		}

	}

	/**
	 * Uses the first detail category as the title and element 1 as the body text, and ignores any
	 * further elements. It expects _detailCategories to be non-null, and it adds nothing when the
	 * first category has fewer than two entries.
	 */
	private void updateDescription(ViewGroup layout, final boolean open) {
		String[] titleDetails = null;

		if (_currentProperty._detailCategories.size() > 0) {
			titleDetails = _currentProperty._detailCategories.get(0);
		}

		if (titleDetails != null && titleDetails.length > 1) {
			ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

			vg.setBackgroundColor(backgroundColor);
			ViewGroup headerLayout = (ViewGroup) vg.findViewById(R.id.headerLayout);
			headerLayout.setBackgroundColor(textColor);

			TextView tv = (TextView) vg.findViewById(R.id.header);
			tv.setText(titleDetails[0]);
			tv.setTextColor(backgroundColor);
			tv.setTextSize(ProjectUtil.getPixels(20));

			final ImageView iv = (ImageView) vg.findViewById(R.id.indicationImage);
			final ViewGroup dataLayout = (ViewGroup) vg.findViewById(R.id.dataLayout);
			final String[] ss = titleDetails;

			iv.setImageDrawable(getResources().getDrawable(open ? R.drawable.collapse : R.drawable.expand));

			android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dataLayout
					.getLayoutParams();
			params.bottomMargin = ProjectUtil.getPixels(15);
			dataLayout.setBackgroundColor(backgroundColor);

			if (open) {
				updateParagraphDisplayStyle(dataLayout, titleDetails[1]);

			} else {
				dataLayout.removeAllViews();
			}

			headerLayout.setOnClickListener(new View.OnClickListener() {
				boolean flag = open;

				@Override
				public void onClick(View v) {
					flag = !flag;
					iv.setImageDrawable(getResources().getDrawable(flag ? R.drawable.collapse : R.drawable.expand));
					if (flag) {
						updateParagraphDisplayStyle(dataLayout, ss[1]);
					} else {
						dataLayout.removeAllViews();
					}
				}
			});

			layout.addView(vg);
		}

	}

	/**
	 * Appends one paragraph with a scaled left margin of getPixels(20) and a fixed text size of
	 * 14.
	 */
	private void updateParagraphDisplayStyle(ViewGroup dataLayout, String text) {
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.leftMargin = ProjectUtil.getPixels(20);
		tv.setLayoutParams(params);
		tv.setTextColor(textColor);
		tv.setText(text);
		tv.setTextSize(14);
		dataLayout.addView(tv);
	}

	/**
	 * Always adds this section, even when there are no info pairs. In that case expanding it adds
	 * nothing, because updateTableDisplayStyle skips a null list.
	 */
	private void updateListingDetails(final ViewGroup layout, final boolean open) {

		ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

		vg.setBackgroundColor(backgroundColor);
		ViewGroup headerLayout = (ViewGroup) vg.findViewById(R.id.headerLayout);
		headerLayout.setBackgroundColor(textColor);

		TextView tv = (TextView) vg.findViewById(R.id.header);
		tv.setTextColor(backgroundColor);
		tv.setText(_currentProperty.getInfoHeader());
		tv.setTextSize(ProjectUtil.getPixels(20));

		final ImageView iv = (ImageView) vg.findViewById(R.id.indicationImage);
		iv.setImageDrawable(getResources().getDrawable(open ? R.drawable.collapse : R.drawable.expand));
		final ViewGroup dataLayout = (ViewGroup) vg.findViewById(R.id.dataLayout);
		((LinearLayout.LayoutParams) dataLayout.getLayoutParams()).leftMargin = ProjectUtil.getPixels(15);
		((LinearLayout.LayoutParams) dataLayout.getLayoutParams()).bottomMargin = ProjectUtil.getPixels(15);
		if (open) {
			updateTableDisplayStyle(dataLayout, _currentProperty._propInfoPairs);

		} else {
			dataLayout.removeAllViews();
		}

		headerLayout.setOnClickListener(new View.OnClickListener() {
			boolean flag = open;

			@Override
			public void onClick(View v) {
				flag = !flag;

				iv.setImageDrawable(getResources().getDrawable(flag ? R.drawable.collapse : R.drawable.expand));
				if (flag) {
					updateTableDisplayStyle(dataLayout, _currentProperty._propInfoPairs);

				} else {
					dataLayout.removeAllViews();
				}

			}
		});
		layout.addView(vg);
	}

	/**
	 * Builds one two-column row per pair, with missing entries shown as empty text. Unlike
	 * getCompareProp, the text size goes through getPixels. A null list adds nothing, not even the
	 * empty table.
	 */
	private void updateTableDisplayStyle(ViewGroup dataLayout, List<String[]> _propInfoPairs) {

		TableLayout layout = new TableLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		layout.setBackgroundColor(backgroundColor);
		if (_propInfoPairs != null) {
			for (String[] keyValue : _propInfoPairs) {
				TableLayout.LayoutParams layoutParms = new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParms.setMargins(5, 2, 0, 0);

				TableRow row = new TableRow(this);
				row.setBackgroundColor(backgroundColor);
				row.setLayoutParams(layoutParms);

				TextView name = new TextView(this);
				name.setGravity(Gravity.LEFT);
				name.setText(keyValue != null && keyValue.length > 0 ? keyValue[0] : "");
				name.setTextColor(textColor);
				name.setTextSize(ProjectUtil.getPixels(14));
				name.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				name.setSingleLine(false);

				row.addView(name);

				TextView value = new TextView(this);
				value.setGravity(Gravity.LEFT);
				value.setTextSize(ProjectUtil.getPixels(14));
				value.setText((keyValue != null && keyValue.length > 1) ? keyValue[1] : "");
				value.setTextColor(textColor);
				TableRow.LayoutParams valParams = new TableRow.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
				valParams.leftMargin = 4;
				value.setLayoutParams(valParams);
				value.setSingleLine(false);
				row.addView(value);
				layout.addView(row);
			}
			dataLayout.addView(layout);
		}

	}

	/**
	 * Uses the long indicators and falls back to the short ones. Each "OH" indicator adds an Open
	 * House row that starts the calendar flow instead of expanding. Each "PR" indicator appends "
	 * Price Reduced" to the price, so two "PR" entries append it twice. The new-listing banner is
	 * hidden first, so it shows only when an "NL" indicator is present.
	 */
	private void updateOpenHouseData(ViewGroup layout) {
		Indicators indi = _currentProperty.getLongIndicators();
		if (indi == null) {
			indi = _currentProperty.getShortIndicators();
		}

		View nlview = findViewById(R.id.newListingLayout);

		nlview.setVisibility(View.GONE);
		if (indi != null) {

			TextView price = (TextView) findViewById(R.id.price);
			Collection<Indicator> ind = indi.getIndicators();
			for (final Indicator in : ind) {
				if ("OH".equals(in.getType())) {

					ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

					vg.setBackgroundColor(backgroundColor);
					ViewGroup headerLayout = (ViewGroup) vg.findViewById(R.id.headerLayout);
					headerLayout.setBackgroundColor(textColor);

					TextView tv = (TextView) vg.findViewById(R.id.header);
					tv.setTextColor(backgroundColor);
					tv.setText("Open House");
					tv.setTextSize(ProjectUtil.getPixels(20));

					ImageView iv = (ImageView) vg.findViewById(R.id.indicationImage);
					iv.setImageDrawable(getResources().getDrawable(R.drawable.expand));

					headerLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleAction(in);
						}

					});
					layout.addView(vg);
				} else if ("PR".equals(in.getType())) {
					price.setText(price.getText() + " Price Reduced");
				} else if ("NL".equals(in.getType())) {

					nlview.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * With one schedule, the event is posted to the calendar right away. With several, a dialog
	 * lists the formatted times, and the one picked is posted. The builder is created before the
	 * size check but is only shown in the several-schedule case.
	 */
	protected void handleAction(Indicator in) {

		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Open House");
		AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(false);

		builder.setTitle("Add to My Calendar");
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);

		final String message = in.getMessage();

		final List<OpenHouseSchedules> scheduleList = in.getSchedules();
		int size = 0;
		if (scheduleList != null) {
			size = scheduleList.size();
		}
		// An open house without schedules has nothing to put in the calendar.
		if (size == 0)
			return;
		int i = 0;
		final String openHouseSchedules[] = new String[size];

		for (OpenHouseSchedules schedules : scheduleList) {
			String start = schedules.getStartTime();
			// Input times are read as "yyyy-MM-dd HH:mm" and shown as weekday, "the", month, day,
			// "at", hour and AM/PM. A time that cannot be parsed is listed as received.
			SimpleDateFormat outFormat = new SimpleDateFormat("EEEEE, 'the' MMM d 'at' hh:mm aaa");
			SimpleDateFormat informat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				// i advances in both branches, so each array slot keeps the same position as its
				// schedule in scheduleList. The dialog's which therefore maps straight to
				// scheduleList.get(which).
				openHouseSchedules[i++] = outFormat.format(informat.parse(start));

			} catch (ParseException pe) {
				Log.i(TAG, "Unable to parse:" + start);
				openHouseSchedules[i++] = start;
			}

		}
		// At this point i equals size.
		if (i > 1) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item, openHouseSchedules) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = View.inflate(parent.getContext(),
								android.R.layout.select_dialog_item, null);
					}
					TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setBackgroundResource(android.R.drawable.btn_default);
					tv.setText(getItem(position));
					return convertView;
				}
			};

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OpenHouseSchedules sch = scheduleList.get(which);
					getShareDataAndPostToCalendar(_currentProperty, message, sch);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			getShareDataAndPostToCalendar(_currentProperty, message, scheduleList.get(0));
		}

	}

	/**
	 * Fetches the share data of type "O" and then builds the calendar event. A missing response
	 * leaves the share data null, and addAndOpenCalendar tolerates that.
	 */
	private void getShareDataAndPostToCalendar(final Property ap, final String title,
			final OpenHouseSchedules sch) {
		SearchRunnable getShare = new SearchRunnable(ResultDetailNew.this, 1,
				"Loading...") {
			Share s = null;

			@Override
			protected void doSearch() {
				Response res = _server.getEmailSharingData(ap.getPropertyId(), "O");
				s = (res != null ? res.getShare() : null);
			}

			@Override
			protected void doneLoading() {
				addAndOpenCalendar(ap, title, sch, s);
			}
		};
		getShare.go();
	}

	/**
	 * Opens the calendar editor with begin and end times parsed from "yyyy-MM-dd HH:mm" in the
	 * device's default time zone, in milliseconds. The description is the share message, the share
	 * URL and the note concatenated with no separator, for example "See it" + "u" + "\n\nNote:
	 * Bring ID". If either time fails to parse, the exception is sent to CrashReporter and no
	 * intent is started.
	 */
	private void addAndOpenCalendar(Property ap, String title, OpenHouseSchedules sch, Share shareData) {
		try {
			FlurryLogger.logFlurryEvent("01-Open House", "Where", "Property Details");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			Log.i("Start Date", sch.getStartTime() + ":" + sdf.parse(sch.getStartTime()).toString());
			intent.putExtra("beginTime", sdf.parse(sch.getStartTime()).getTime());
			intent.putExtra("allDay", false);
			String note = sch.getRemarks();// Note
			// An empty remark stays empty, so no "Note:" line is added.
			if (note != null && note.length() > 0)
				note = "\n\nNote: " + note;
			StringBuilder sb = new StringBuilder();
			String shareMessage = shareData != null ? shareData.getMessage() : null;
			String shareUrl = shareData != null ? shareData.getUrl() : null;

			intent.putExtra("description",
					sb.append(shareMessage != null ? shareMessage : "")
							.append(shareUrl != null ? shareUrl : "").append(note != null ? note : "")
							.toString());
			intent.putExtra("eventLocation", ap.getAddress());
			Log.i("End Date", sch.getStartTime() + ":" + sdf.parse(sch.getEndTime()).toString());
			intent.putExtra("endTime", sdf.parse(sch.getEndTime()).getTime());
			intent.putExtra("title", title);
			startActivity(intent);

		} catch (ParseException exception) {
			CrashReporter.Log(CrashReporter.getStackTrace(exception));
		}

	}

	/**
	 * Adds one section per server header. The expanded state is stored on the Header object
	 * itself, so a rebuild restores whatever the user last opened. headerList must be non-null
	 * when the data exists.
	 */
	private void updateHeadersData(final ViewGroup layout) {

		PropertyData data = _currentProperty.getPropertyData();

		if (data != null) {
			List<Header> headerList = data.getHeaders();

			for (final Header h : headerList) {
				final ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

				vg.setBackgroundColor(backgroundColor);

				ViewGroup headerLayout = (ViewGroup) vg.findViewById(R.id.headerLayout);
				headerLayout.setBackgroundColor(textColor);

				TextView tv = (TextView) vg.findViewById(R.id.header);
				tv.setTextColor(backgroundColor);
				tv.setText(h.getDisplayName());
				tv.setTextSize(ProjectUtil.getPixels(20));

				final ImageView iv = (ImageView) vg.findViewById(R.id.indicationImage);
				iv.setImageDrawable(getResources().getDrawable(
						h.isExpanded() ? R.drawable.collapse : R.drawable.expand));
				if (h.isExpanded()) {
					updateSubHeaders((ViewGroup) vg.findViewById(R.id.dataLayout),
							h.getSubHeaders());
				}

				headerLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Pro Information");
						// A header marked "AUTHENTICATE" opens the login screen instead of
						// toggling, unless the session id already equals the secure-login id,
						// compared without regard to case.
						if ("AUTHENTICATE".equals(h.getRequiredaction())
								&& !DataProvider._jsessionid
										.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
							Intent i = ProjectUtil.getIntentForFilterString(ResultDetailNew.this,
									"Authenticate", null);
							FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "Pro Info - Property Details");
							startActivityForResult(i, RE_AUTHENTICATE_ACTION);
						} else {
							h.setExpanded(!h.isExpanded());
							final ViewGroup dataLayout = (ViewGroup) vg
									.findViewById(R.id.dataLayout);
							iv.setImageDrawable(getResources().getDrawable(
									h.isExpanded() ? R.drawable.collapse : R.drawable.expand));
							if (h.isExpanded()) {
								updateSubHeaders(dataLayout, h.getSubHeaders());
							} else {
								dataLayout.removeAllViews();
							}
						}

					}
				});

				layout.addView(vg);
			}
		}

	}

	/**
	 * Repeats the header pattern one level down, with colours swapped: the row uses the page
	 * background and the text uses textColor. Each SubHeader keeps its own expanded state.
	 */
	private void updateSubHeaders(ViewGroup vg, List<SubHeader> list) {
		if (list != null) {
			for (final SubHeader sh : list) {
				final ViewGroup sv = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

				sv.setBackgroundColor(backgroundColor);

				View header = sv.findViewById(R.id.headerLayout);
				header.setBackgroundColor(backgroundColor);

				TextView tv = (TextView) sv.findViewById(R.id.header);
				tv.setTextColor(textColor);
				tv.setText(sh.getDisplayName());
				tv.setTextSize(ProjectUtil.getPixels(18));

				final ImageView iv = (ImageView) sv.findViewById(R.id.indicationImage);
				iv.setImageDrawable(getResources().getDrawable(
						sh.isExpanded() ? R.drawable.collapse : R.drawable.expand));
				if (sh.isExpanded()) {
					updateContentHeader((ViewGroup) sv.findViewById(R.id.dataLayout),
							sh.getContentHeader());
				}
				sv.findViewById(R.id.headerLayout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FlurryLogger.logFlurryEvent("01-Property Details", "Selected", sh.getDisplayName());
						sh.setExpanded(!sh.isExpanded());
						final ViewGroup dataLayout = (ViewGroup) sv.findViewById(R.id.dataLayout);
						iv.setImageDrawable(getResources().getDrawable(
								sh.isExpanded() ? R.drawable.collapse : R.drawable.expand));
						if (sh.isExpanded()) {
							updateContentHeader(dataLayout, sh.getContentHeader());
						} else {
							dataLayout.removeAllViews();
						}
					}
				});
				vg.addView(sv);
			}
		}

	}

	/**
	 * Content headers are always shown expanded and have no click handling. The icon is cleared
	 * but kept at a fixed scaled width of 20, and the title is bold.
	 */
	private void updateContentHeader(ViewGroup v, List<ContentHeader> contentHeadersList) {
		if (contentHeadersList != null) {
			for (ContentHeader ch : contentHeadersList) {

				ViewGroup sv = (ViewGroup) View.inflate(this, R.layout.details_headers, null);

				sv.setBackgroundColor(backgroundColor);

				View header = sv.findViewById(R.id.headerLayout);
				header.setBackgroundColor(backgroundColor);

				header.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				TextView tv = (TextView) sv.findViewById(R.id.header);
				tv.setText(ch.getDisplayName());
				tv.setTextSize(ProjectUtil.getPixels(16));
				tv.setTextColor(textColor);
				tv.setTypeface(Typeface.DEFAULT_BOLD);

				ImageView iv = (ImageView) sv.findViewById(R.id.indicationImage);
				iv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				iv.getLayoutParams().width = ProjectUtil.getPixels(20);
				iv.setImageBitmap(null);
				ViewGroup dataLayout = (ViewGroup) sv.findViewById(R.id.dataLayout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dataLayout
						.getLayoutParams();
				params.setMargins(ProjectUtil.getPixels(10), 0, 0, ProjectUtil.getPixels(15));
				updateContent(dataLayout, ch.getCdata());
				v.addView(sv);
			}
		}

	}

	/**
	 * Only the "Indented List" display style is rendered, as one indented line per string. Any
	 * other style, or null content, adds nothing.
	 */
	private void updateContent(ViewGroup v, ContentData cdata) {
		if (cdata != null) {
			if ("Indented List".equals(cdata.getDisplayStyle())) {
				List<String> delist = cdata.getContentData();

				for (String de : delist) {
					TextView tv = new TextView(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(ProjectUtil.getPixels(30), ProjectUtil.getPixels(2), 0, 0);
					tv.setLayoutParams(params);
					tv.setTextColor(textColor);
					tv.setBackgroundColor(backgroundColor);
					tv.setTextSize(ProjectUtil.getPixels(14));
					tv.setText(de);
					v.addView(tv);
				}
			}
		}

	}

	/**
	 * A fresh adapter is made on every rebuild. It starts with its own empty map, so each
	 * thumbnail shows a progress bar until updatePictures supplies bitmaps.
	 */
	private void updateImageGallery() {
		Gallery photos = (Gallery) findViewById(R.id.photos);
		photos.setAdapter(galleryAdapter = new GalleryAdapter());

		photos.setOnItemClickListener(new GalleryListener());
		int count = galleryAdapter.getCount();
		// Selects the second thumbnail when there are at least two images, and the first
		// otherwise.
		photos.setSelection(count > 1 ? 1 : 0, true);

	}
	/**
	 * Null until the first updateImageGallery call, so updatePictures does nothing before the
	 * screen is built.
	 */
	private GalleryAdapter galleryAdapter;

	/**
	 * Called on the UI thread by the download thread after each image is stored.
	 */
	public void updatePictures(Map<Integer, Bitmap> bitmaps) {
		if (galleryAdapter != null) {
			galleryAdapter.setBitmaps(bitmaps);
			galleryAdapter.notifyDataSetChanged();
		}
	}

	private class GalleryAdapter extends BaseAdapter {

		/**
		 * Replaced by a reference to the activity's shared map on the first setBitmaps call.
		 */
		private Map<Integer, Bitmap> _displayImgs = new HashMap<Integer, Bitmap>();

		@Override
		public Object getItem(int position) {
			// Items are looked up by position in _displayImgs instead, so no item object is
			// returned.
			return null;
		}

		public void setBitmaps(Map<Integer, Bitmap> bitmaps) {
			this._displayImgs = bitmaps;
			this.notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// The count always follows the current property, even after iteration swaps it.
			return _currentProperty.getImageCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView thumb;
			Bitmap bm = null;
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.photo_downloading_layout,
						null);
			}

			View progressbar = convertView.findViewById(R.id.progressBarLayout);
			thumb = (ImageView) convertView.findViewById(R.id.thumb);

			TextView count = (TextView) convertView.findViewById(R.id.imageCount);
			// Shows the position as, for example, "3 of 10".
			count.setText((position + 1) + " of " + getCount());

			if (_displayImgs.containsKey(position))
				bm = _displayImgs.get(position);

			// The thumbnail is half the device width wide and three quarters of that high,
			// matching the size requested in the download URL. With DEVICE_WIDTH 481, the integer
			// division gives 240, and 240 × 0.75 gives 180.
			thumb.getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 2;
			thumb.getLayoutParams().height = (int) (ProjectUtil.DEVICE_WIDTH / 2 * .75f);

			// A missing or null bitmap leaves the progress bar visible.
			if (bm != null) {
				thumb.setImageBitmap(bm);
				progressbar.setVisibility(View.GONE);
			} else {
				progressbar.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	private void updateBedsBath() {
		TextView address = (TextView) findViewById(R.id.address);
		TextView bedsBath = (TextView) findViewById(R.id.bedbath);
		TextView price = (TextView) findViewById(R.id.price);

		address.setTextColor(textColor);
		bedsBath.setTextColor(textColor);
		price.setTextColor(textColor);

		String addressStr;
		// The unit is appended only when it is non-null and at most 5 characters long. For
		// example, "12 Oak St" with unit "4B" gives "12 Oak St 4B", while a longer unit is left
		// out.
		if (_currentProperty.getUnit() != null && _currentProperty.getUnit().length() <= 5)
			addressStr = _currentProperty.getStreet() + " " + _currentProperty.getUnit();
		else
			addressStr = _currentProperty.getStreet();

		String priceStr = _currentProperty.getPrice();
		String bedsBathStr = _currentProperty.getBasicDisplay();

		address.setText(addressStr);
		bedsBath.setText(bedsBathStr);
		price.setText(priceStr);

	}

	/**
	 * Handles a next or previous click. The iterator moves in doSearch. doneLoading then swaps in
	 * the iterator's current property when it is non-null, empties the thumbnail cache, and
	 * rebuilds the screen. A null result redisplays the old property.
	 */
	class IterateListener implements OnClickListener {
		final private Activity _parent;
		final private int _type;

		public IterateListener(int type, Activity parent) {
			_parent = parent;
			_type = type;
		}

		@Override
		public void onClick(View view) {
			// Captured from the property current at click time, before any swap.
			final PlaceIterator iter = _currentProperty.getIterator();
			SearchRunnable iterate = new SearchRunnable(_parent, 1, "Reteriving "
					+ (_type == PROPERTY_ITERATOR_NEXT ? "Next" : "Previous") + " Property...") {
				protected void doSearch() {
					if (IterateListener.this._type == PROPERTY_ITERATOR_NEXT) {
						FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Next Property");
						iter.next();
					} else {
						FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Previous Property");
						iter.previous();
					}
				}

				protected void doneLoading() {
					Property _tempcurrentProperty = (Property) iter.current();
					if (_tempcurrentProperty != null) {
						// The cached indexes belong to the previous property, so the cache must be
						// emptied before the new property's thumbnails are loaded.
						if (_displayImgs != null)
							_displayImgs.clear();
						_currentProperty = _tempcurrentProperty;
					}
					CrashReporter.Log("navigate to " + _currentProperty.getStreet());
					setupResultScreen();
				}
			};
			String txt = (String) getResources().getText(R.string.splash_text);
			iterate.setSplashText(txt);
			iterate.go();
			// This runs right after go() returns, not after the new property has loaded.
			soldNearBy = null;
		}
	}

	/**
	 * Initialize the bottom navigation buttons
	 */

	private void initNavigationButtons() {
		View prevButton = findViewById(R.id.preiousPropertyLayout);
		View nextButton = findViewById(R.id.nextPropertyLayout);
		if (_currentProperty.getIterator().isFirst()) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
			prevButton.setOnClickListener(itPrevious);
		}

		if (_currentProperty.getIterator().isLast()) {
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setOnClickListener(itNext);
		}

	}

	public static void setProperty(Property p) {
	}

	/**
	 * Returning false suppresses the menu while a server call is active.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return !SearchRunnable.isServerCallActive;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		if (!SearchRunnable.isServerCallActive) {
			MenuItem call = menu.add(Menu.NONE, MENU_CALL, 1, "Contact");
			call.setIcon(R.drawable.menu_call);

			if (Boolean.parseBoolean(getString(R.string.is_c21_build))) {
				MenuItem area = menu.add(Menu.NONE, MENU_AREA, 1, "Area");
				area.setIcon(R.drawable.area);
				if (RatingAppUtil.getLoginCount(this) < ProjectUtil.AREA_TOAST_CUTOFF) {
					String txt = getResources().getString(R.string.area_toast_prompt);
					Toast t = Toast.makeText(this, txt, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
			MenuItem refine = menu.add(Menu.NONE, MENU_REFINE, 3, "Refine");
			refine.setIcon(R.drawable.menu_refine);
			if (ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication())) {
				MenuItem save = menu.add(Menu.NONE, MENU_SAVE, 4, "Save");
				save.setIcon(R.drawable.menu_save);
			}
			if (ProjectUtil.isTurnByTurnNavAvailable(this)) {
				MenuItem nav = menu.add(Menu.NONE, MENU_NAV, 6, "Navigate");
				nav.setIcon(R.drawable.navigation);
			}

			MenuItem send = menu.add(Menu.NONE, MENU_SMS, 5, "Share");
			send.setIcon(R.drawable.menu_sms);

			MenuItem home = menu.add(Menu.NONE, MENU_HOME, 7, "Home");
			home.setIcon(R.drawable.menu_home);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return handleOptionsItemSelection(item.getItemId());
	}

	/**
	 * Shared by the options menu and the MENU_VIEW chooser, which calls back in with MENU_MAP or
	 * MENU_PHOTO. Returns true when the id was handled. MENU_MAP does nothing and returns false.
	 */
	protected boolean handleOptionsItemSelection(int itemId) {
		// Handle item selection
		boolean result = false;
		switch (itemId) {
		case MENU_SMS:

			FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Share");

			displaySendInfoDialog(this, _currentProperty.getBrand(), _currentProperty);

			result = true;
			break;
		case MENU_SAVE:
			FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Save");
			BrandingInformation brand = null;
			if (_currentProperty != null) {
				brand = _currentProperty.getBrand();
			}
			String brName = null;
			if (brand != null) {
				brName = brand.getBrandName();
			}
			FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen", "Save Property",
					"Property Details");
			if (brName != null) {
				FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary", "Save Property",
						brName);
			}

			doSaveProp();
			result = true;
			break;
		case MENU_REFINE:
			FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Refine");
			onRefine();
			result = true;
			break;
		case MENU_HOME:
			FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Home");

			ProjectUtil.goHome(this);
			result = true;
			break;
		case MENU_AREA:
			setLocationParams();

			ProjectUtil.setAreaViewDataType(_server.getApplication());
			FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Area");

			ProjectUtil.displayAreaViewDialog(ResultDetailNew.this, ProjectUtil.getAreaViewDataType(), 0);

			result = true;
			break;

		case MENU_VIEW:
			final String[] options;
			final int[] optionsIconIds;
			// With images the chooser lists Map View and Photo View, mapped to which 0 and 1.
			// Without images only Map View is listed.
			if (_currentProperty.getImageCount() > 0) {
				options = new String[] { "Map View", "Photo View" };
				optionsIconIds = new int[] { R.drawable.menu_map, R.drawable.photo_view };
			} else {
				options = new String[] { "Map View" };
				optionsIconIds = new int[] { R.drawable.menu_map };
			}
			ProjectUtil.displayViewTypes("Show Property In", -1, this, options, optionsIconIds,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								handleOptionsItemSelection(MENU_MAP);
								break;
							case 1:
								handleOptionsItemSelection(MENU_PHOTO);
								break;
							}

						}
					});

			result = true;
			break;
		case MENU_PHOTO:
			switchToPhoto();
			result = true;
			break;
		case MENU_MAP:
			break;
		case MENU_NAV:
			FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Directions/Navigation");
			ProjectUtil.triggerNavigation(this, _currentProperty);
			result = true;
			break;
		case MENU_CALL:
			FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Contact");
			ProjectUtil.displayContactDialog(this, _currentProperty.getBrand(), _currentProperty);
			result = true;
		default:
			break;
		}
		return result;

	}

	/**
	 * Fetches the refine settings and then opens RefineSearch. The settings are passed through
	 * DataDictionary under "refineParams", with that key given as the intent's "chacheParam", the
	 * same hand-off that onCreate reads.
	 */
	private void onRefine() {
		SearchRunnable refineopts = new SearchRunnable(this) {
			RefineSettings refineSettings = null;

			@Override
			protected void doSearch() {
				refineSettings = _server.getRefineSettings();
			}

			@Override
			protected void doneLoading() {
				Intent refineIntent = new Intent();
				refineIntent.setClassName(ResultDetailNew.this,
						"com.lorranix.android.search.RefineSearch");
				refineIntent.putExtra("searchtype", SearchResults.getSearchType());
				refineIntent.putExtra("chacheParam", "refineParams");
				DataDictionary.getInstance().putData("refineParams", refineSettings);
				startActivityForResult(refineIntent,
						CombinedResultScreen.REFINE_SETTINGS_FROM_RESULTS_REQUEST_CODE);
			}

		};
		refineopts.go();
	}

	/**
	 * Passes the property and brand to PhotoView through its static setters, then finishes, so
	 * going back does not return to this screen.
	 */
	private void switchToPhoto() {
		PhotoView.setResultSet(_currentProperty);
		PhotoView.setBrandConfig(_brandConfig);
		ProjectUtil.sendIntent(this, "com.lorranix.android.results.PhotoView", "searchtype",
				SearchResults.getSearchType());
		finish();
	}

	/**
	 * Fetches the SMS text for the property and opens the SMS composer with it as the body. The
	 * screen is rebuilt before the composer starts.
	 */
	void doSms() {
		SearchRunnable dosms = new SearchRunnable(this) {
			private String textMsg = ("");

			protected void doSearch() {
				textMsg = _server.getSmsMsg(_currentProperty.getPropertyId(), "1234567");
			}

			protected void doneLoading() {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("sms_body", textMsg);
				sendIntent.setType("vnd.android-dir/mms-sms");
				setupResultScreen();
				startActivity(sendIntent);
			}
		};
		dosms.go();
	}

	/**
	 * Sets the save name through SaveSearch's static setter before starting it with save type 0
	 * and the property id.
	 */
	private void doSaveProp() {
		SaveSearch.setSaveName(null, _currentProperty);
		ProjectUtil.sendIntent(this, "com.lorranix.android.search.SaveSearch", "savetype",
				0, "saveid", _currentProperty.getPropertyId());
	}

	/**
	 * The call button is looked up only while still null. Its listener reads _currentProperty at
	 * click time, so it follows next/previous moves.
	 */
	protected void initHeaderButtons(final Activity parent) {
		if (_callButton == null) {
			_callButton = findViewById(R.id.TopBarCall);
		}
		if (_callButton != null) {
			_callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ProjectUtil.displayContactDialog(parent, _currentProperty.getBrand(), _currentProperty);
				}
			});
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	}

	protected void doBigScreen(int position) {
		// Does nothing for a property without images. Otherwise the property's bitmap list is
		// cleared before PhotoShow receives the property and the tapped position.
		if (_currentProperty.hasImages()) {
			_currentProperty.clearBitmapList();
			PhotoShow.setProperty(_currentProperty);
			ProjectUtil.sendIntent(this, "com.lorranix.android.results.PhotoShow",
					"searchtype", SearchResults.getSearchType(), "position", position);
		}
	}

	/**
	 * Starts the thumbnail download thread for the current property. If a previous download thread
	 * is still alive, it is interrupted, the bitmap cache is emptied, and the method calls itself
	 * once; that second call finds imageDownloader null and starts a fresh thread. A dead previous
	 * thread is simply replaced, and the cache is kept.
	 */
	protected void backgroundImageGet(final Activity parent) {
		if (imageDownloader != null && imageDownloader.isAlive()) {
			// After the cache is emptied and the reference set to null, the nested call goes to
			// the else branch and starts a new thread.
			if (imageDownloader != null) {
				imageDownloader.interrupt();
				imageDownloader = null;
				_displayImgs.clear();
				backgroundImageGet(parent);
			}
		} else {
			imageDownloader = new Thread() {
				public void run() {
					if (_currentProperty != null) {
						int count = _currentProperty.getImageCount();

						// The loop stops once the thread is interrupted, so at most the download
						// already in progress finishes.
						for (int i = 0; i < count && !isInterrupted(); i++) {
							// skip images that are already downloaded
							if (_displayImgs.containsKey(i) && _displayImgs.get(i) != null) {
								continue;
							} else {
								String baseURL = _currentProperty.getImageUrl(i);
								// An index with no URL is skipped and never stored.
								if (baseURL != null) {
									// The size parameters are appended with "&", so baseURL is
									// expected to carry a query string already. With DEVICE_WIDTH
									// 480 the suffix is "&height=180&width=240&quality=0.6".
									StringBuilder sb = new StringBuilder(baseURL);
									sb.append("&height=").append(
											(int) (ProjectUtil.DEVICE_WIDTH / 2 * .75f));
									sb.append("&width=").append(ProjectUtil.DEVICE_WIDTH / 2);
									sb.append("&quality=").append("0.6");

									Bitmap bitmap = DataProvider.downloadBitmap(sb.toString());
									// A failed download falls back to the bundled NO_PHOTO image.
									// If that is also absent, null is stored, the gallery keeps
									// that slot's progress bar, and the skip check retries it on
									// the next run.
									if (bitmap == null) {
										if (ProjectUtil.NO_PHOTO != null)
											bitmap = BitmapFactory.decodeByteArray(ProjectUtil.NO_PHOTO, 0,
													ProjectUtil.NO_PHOTO.length);
									}
									// An interrupted thread stores nothing, so bitmaps for a
									// property the user has already left do not reach the cache.
									if (!isInterrupted()) {
										_displayImgs.put(i, bitmap);
										// Posts one refresh per image so that thumbnails appear
										// one by one.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												updatePictures(_displayImgs);
											}
										});

									}
								}
							}

						}

						// One final refresh after the loop, unless the thread was interrupted.
						if (!isInterrupted()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (_displayImgs != null)
										updatePictures(_displayImgs);
								}
							});

						}
					}
				}
			};
			imageDownloader.start();
		}
	}

	/**
	 * Shows a non-cancelable error dialog with a single OK button. When goBack is true, OK also
	 * finishes the activity.
	 */
	protected void doAlertDialog(final String msg, final boolean goBack) {
		final Activity rdn = this;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (goBack) {
					rdn.finish();
				}
			}
		};
		AlertDialog.Builder winAlert = (new AlertDialog.Builder(this)).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(getString(R.string.error_title));
		winAlert.setMessage(msg);
		winAlert.setNeutralButton("OK", okListener);

		winAlert.create().show();
	}

	/**
	 * Works only when the current layout has a HeaderBar container. It fills the container with
	 * the header bar, coloured with the brand's header colour and showing the brand header image
	 * or the default login_header image. The bar's height is the image's minimum height plus 10.
	 */
	protected void addHeaderBar(boolean showCallButton) {
		RelativeLayout hdr = (RelativeLayout) findViewById(R.id.HeaderBar);
		if (hdr != null) {
			_headerBar = (RelativeLayout) findViewById(R.layout.header_bar);
			if (_headerBar == null) {
				_headerBar = (RelativeLayout) View.inflate(this, R.layout.header_bar, null);
			}
			// make sure the view fills parent's width
			_headerBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			_brandConfig = _currentProperty != null ? _currentProperty.getBrand() : null;
			if (_brandConfig == null) {
				_brandConfig = _server.getBrandConfig();
			}
			if (_brandConfig != null && _headerBar != null) {
				findViewById(R.id.HeaderBarTop).setBackgroundColor(_brandConfig.getHeaderColor());
				BitmapDrawable bmd = _brandConfig.getHeaderImage();
				if (bmd == null) {
					bmd = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
							R.drawable.login_header));
				}
				if (bmd != null) {
					ImageView iv = (ImageView) _headerBar.findViewById(R.id.ImageView01);
					iv.setBackgroundDrawable(bmd);
				}

				RelativeLayout.LayoutParams headerLayoutParms = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, bmd.getMinimumHeight() + 10);
				// A header bar added before (onRestart calls this again) is replaced, not stacked.
				hdr.removeAllViews();
				hdr.addView(_headerBar, headerLayoutParms);
			}

			// Looked up again after the header bar is inserted, since the call button lives inside
			// the header layout.
			_callButton = findViewById(R.id.TopBarCall);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (_callButton != null)
				if (showCallButton) {
					_callButton.setVisibility(View.VISIBLE);

				} else {
					_callButton.setVisibility(View.INVISIBLE);
				}

			// The container is made visible even when no brand was found and no header bar was
			// added.
			hdr.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	/** Called when the activity is about to be shown. */
	@Override
	public void onStart() {
		// Starts an analytics session with the app's key. It is paired with onEndSession in
		// onStop.
		super.onStart();

		FlurryAgent.onStartSession(this,
				getString(R.string.flurry_key));

		FlurryAgent.setContinueSessionMillis(FlurryLogger.FLURRY_MILLIS);

	}

	/** Called just before the activity stops interacting with the user. */
	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs only when _cleanupFlag is true and a property was shown.
		if (_cleanupFlag && _currentProperty != null)
			_currentProperty.cleanupImages();
	}

	@Override
	public void onRestart() {
		// Restarts the thumbnail download that onPause interrupted, then rebuilds the header bar
		// and rewires the call button without rebuilding the rest of the screen.
		super.onRestart();
		backgroundImageGet(this);
		addHeaderBar(true);
		initHeaderButtons(this);
	}

	/**
	 * A tap on a thumbnail opens the full-screen PhotoShow at that index.
	 */
	public class GalleryListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			doBigScreen(pos);
		}
	}

	/**
	 * Clears the shared ProjectUtil.saLocation and copies the property's street, zip, city and
	 * state into it. MENU_AREA calls this before opening the area dialog.
	 */
	public void setLocationParams() {

		if (_currentProperty != null) {
			ProjectUtil.clearSALocationParams();
			ProjectUtil.saLocation.setStreet(_currentProperty.getStreet());
			ProjectUtil.saLocation.setZip(_currentProperty.getZip());
			ProjectUtil.saLocation.setCity(_currentProperty.getCity());
			ProjectUtil.saLocation.setState(_currentProperty.getState());

		}

	}

	/**
	 * Offers "Text Message" only when calls are available, always offers "Email", and leaves out
	 * Facebook and Twitter for the RECENTLY_SOLD application. Choices are dispatched by label
	 * rather than position because the list length varies. ProjectUtilHV is used when the SDK
	 * level parsed from Build.VERSION.SDK is above 4.
	 */
	public void displaySendInfoDialog(Activity c, BrandingInformation binfo, Property p) {
		final ProjectUtil util;
		final List<String> items = new ArrayList<String>();

		String s = null;
		if (binfo != null)
			s = binfo.getBrandName();
		if (Integer.parseInt(Build.VERSION.SDK) > 4)
			util = new ProjectUtilHV();
		else
			util = new ProjectUtil();

		boolean callFlag = util.isCallAvailable(getApplicationContext());
		if (callFlag) {
			items.add("Text Message");
		}
		items.add("Email");
		if (!("RECENTLY_SOLD".equalsIgnoreCase(_server.getApplication()))) {
			items.add("Facebook");
			items.add("Twitter");
		}

		final String bname = s;
		AlertDialog.Builder builder = (new AlertDialog.Builder(c)).setCancelable(false);

		builder.setTitle("Share This Property");
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);

		builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				String label = items.get(item);
				if ("Text Message".equals(label)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share", "Text Message");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Text", "Property Details");
					if (bname != null)
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Text",
								bname);
					doSms();
				} else if ("Email".equals(label)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share", "Email");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Email", "Property Details");
					if (bname != null)
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Email",
								bname);
					doEmail();
				} else if ("Facebook".equals(label)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share", "Facebook");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Facebook", "Property Details");
					if (bname != null)
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps",
								"Facebook", bname);
					postToFacebook();
				} else if ("Twitter".equals(label)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share", "Twitter");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Twitter", "Property Details");
					if (bname != null)
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Twitter",
								bname);
					postToTwitter();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Fetches the "T" message and appends it to the status URL, which openBrowser passes through
	 * ProjectUtil.encode. With no message, no browser opens, but the screen is still rebuilt.
	 */
	private void postToTwitter() {
		SearchRunnable shareTweet = new SearchRunnable(this) {

			String text = null;

			@Override
			protected void doSearch() {
				Response res = _server.getSMSSharingData(
						_currentProperty.getPropertyId(), "T");
				text = (res != null ? res.getMessage() : null);
			}

			@Override
			protected void doneLoading() {
				String tweetUrl = "http://twitter.com/home?status=";
				if (text != null) {
					tweetUrl += text;
					openBrowser(tweetUrl);
				}
				setupResultScreen();
			}
		};
		shareTweet.go();

	}

	/**
	 * Fetches the "F" share data. The u parameter is added only for a non-empty URL, so url "x"
	 * and message "m" give "sharer.php?u=x&t=m", while a missing URL gives "sharer.php?&t=m". No
	 * browser opens when the share data is null.
	 */
	private void postToFacebook() {
		SearchRunnable shareFacebook = new SearchRunnable(this) {
			Share s = null;

			@Override
			protected void doSearch() {
				Response res = _server.getEmailSharingData(
						_currentProperty.getPropertyId(), "F");
				s = (res != null ? res.getShare() : null);
			}

			@Override
			protected void doneLoading() {
				StringBuilder facebookUrl = new StringBuilder(
						"http://m.facebook.com/sharer.php?");

				if (s != null) {
					String url = s.getUrl();
					facebookUrl
							.append(url != null && url.length() > 0 ? "u=" + url
									: "").append("&t=").append(s.getMessage());

					openBrowser(facebookUrl.toString());
				}

				setupResultScreen();
			}
		};
		shareFacebook.go();

	}

	/**
	 * Starts the browser through runOnUiThread.
	 */
	private void openBrowser(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(ProjectUtil.encode(url)));
				startActivity(browser);
			}
		});

	}

	/**
	 * Fetches the friend-email listing and opens an email chooser. When the fetch fails, the
	 * chooser still opens, with no recipient, subject or body. The screen is rebuilt before the
	 * chooser starts.
	 */
	protected void doEmail() {
		SearchRunnable doemail = new SearchRunnable(this) {
			private Email frndEmail = null;

			protected void doSearch() {
				Response res = _server
						.getFriendEmailListing(_currentProperty.getPropertyId());
				if (res != null)
					frndEmail = res.getEmail();
			}

			protected void doneLoading() {
				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.setType("application/octet-stream");
				if (frndEmail != null) {

					msg.putExtra(Intent.EXTRA_EMAIL, frndEmail.getTo());
					msg.putExtra(Intent.EXTRA_TEXT, frndEmail.getBody());
					msg.putExtra(Intent.EXTRA_SUBJECT, frndEmail.getSubject());
				}
				setupResultScreen();
				startActivity(Intent.createChooser(msg, "Sending Email..."));
			}
		};
		doemail.go();
	}

}
