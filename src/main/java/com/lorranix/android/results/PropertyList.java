/*
 * Lists the properties of one location and opens a detail screen for the one clicked. doOnCreate
 * reads the search position, page and cache key from the intent and takes the Location from
 * DataDictionary. It then either loads listings with ListGetter, whose doneLoading builds the
 * screen, or builds it at once with setupPropertyList. Building sets the adapter, the branded
 * header bar and the call button, then starts a thread that downloads thumbnails and refreshes the
 * list after each one. The options menu leads to refine, save, home, area, and through the View
 * dialog to photo or map screens. The photo and map screens receive their data through static
 * setters before the intent is sent.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.view.PropertyListAdapter;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

/** Displays the listings for a location; clicking one opens the full listing.
 */
public class PropertyList extends ActivityCommon implements AdapterView.OnItemClickListener {
	/**
	 * Taken from DataDictionary; ListGetter appends listings to it and the adapter reads them from
	 * it.
	 */
	protected Location _currentLocation;
	protected ListView _lv;
	/**
	 * Page sent to getLocationView; onItemClick raises it by one before loading the next page.
	 */
	protected int _searchpage;
	/**
	 * -1 when the intent carries no "searchpos".
	 */
	private int _searchpos;
	protected View _callButton;

	/**
	 * MENU_MAP and MENU_PHOTO are never added to the menu; they are reached only through the View
	 * dialog.
	 */
	private static final int MENU_MAP = 0;
	private static final int MENU_SAVE = 1;
	protected static final int MENU_REFINE = 2;
	protected static final int MENU_VIEW = 6;
	private static final int MENU_HOME = 4;
	private static final int MENU_AREA = 5;
	private static final int MENU_PHOTO = 7;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ProjectUtil.isAppKilled(this))
			return;
	}
	
	@Override
	public void doOnCreate(){
	  _searchpos = getIntent().getIntExtra("searchpos", -1);
	  _searchpage = getIntent().getIntExtra("proppage", 0);
	  String key = getIntent().getStringExtra("chacheParam");
	  // When no location is stored under the key, nothing is loaded and no content view is set.
	  _currentLocation = (Location) DataDictionary.getInstance().getData(key);
	  ListGetter proplist = new ListGetter(this);
	  if (_currentLocation != null) {
		  // A location still needing data is loaded first; ListGetter.doneLoading then calls
		  // setupPropertyList.
		  if (_currentLocation.needsData()) 
			  proplist.go();
		  else 
		  	setupPropertyList();
	  }

	}
	
	protected void setupPropertyList() {
		// The layout is set before the null check so the error dialog shows over the results
		// screen.
		this.setContentView(R.layout.results);
		if (_currentLocation == null) {
			doAlertDialog(this.getString(R.string.proplist_error), true);
		} else {
			// The list background below uses this server config, because addHeaderBar may replace
			// _brandConfig with the location's brand afterwards.
			_brandConfig = _server.getBrandConfig();
			_lv = (ListView) findViewById(R.id.ResultList);
			_lv.setAdapter(new PropertyListAdapter(_currentLocation,_brandConfig));
			_lv.setOnItemClickListener(this);
			_lv.setVerticalScrollBarEnabled(false);
			_lv.setVerticalFadingEdgeEnabled(false);
			_lv.setCacheColorHint(0);
			_lv.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : Color.BLACK);
			addHeaderBar(true);
			
			// Looked up after addHeaderBar, since the call button lives in the inflated header
			// bar.
			_callButton = findViewById(R.id.TopBarCall);
			backgroundThumbGet(this);
			setupButtonListeners();
		}
	}

	private void doMapView() {
		PlaceResults p = getPlaceResults();
		SearchMapper.setResultSet(p);
		SearchMapper.setBrandConfig(_brandConfig);
		sendIntent("com.lorranix.android.mapper.SearchMapper", "searchtype", SearchResults.getSearchType());
	}

	private PlaceResults getPlaceResults() {
		// Copies the location so the map screen gets a one-place result set centred on its
		// coordinates.
		Location temp = new Location(_currentLocation.placeCount());
		temp.copyFrom(_currentLocation);
		PlaceResults p = new PlaceResults();
		p.init(1, 1, 1, 1);
		p.setPlaceCoordinates(temp.getLatitude(), temp.getLongitude());
		p.addPlace(temp);
		return p;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is offered while a search request is running.
		if (!SearchRunnable.isServerCallActive) 
		{
			// The Area item and its hint toast appear only when this resource string parses as
			// true; the toast repeats each time the menu is built while the login count is below
			// the cutoff.
			if(Boolean.parseBoolean(getString(R.string.is_c21_build)))
			{
				menu.add(Menu.NONE,MENU_AREA, 1, "Area").setIcon(R.drawable.area);
				int lc = getLoginCount();
				if(lc < ProjectUtil.AREA_TOAST_CUTOFF)
				{
					String txt = getResources().getString(R.string.area_toast_prompt);
					Toast t = Toast.makeText(this, txt, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
			
			// The order arguments put the items as Area, View, Refine, Save, Home.
			menu.add(Menu.NONE, MENU_REFINE, 3, "Refine").setIcon(R.drawable.menu_refine);
			if(ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication()))
				menu.add(Menu.NONE, MENU_SAVE, 5, "Save").setIcon(R.drawable.menu_save);
			menu.add(Menu.NONE,MENU_VIEW, 2, "View").setIcon(R.drawable.menu_view);
			menu.add(Menu.NONE, MENU_HOME, 6, "Home").setIcon(R.drawable.menu_home);
			return true;
		} else {
			return false;
		}
	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return this.handleOptionsItemSelection(item.getItemId());
		
	}
	
	private boolean handleOptionsItemSelection(int aItemId)
	{
		boolean result = false;
		switch (aItemId) {
		case MENU_MAP:
			doMapView();
			result = true;
			break;
		case MENU_PHOTO:
			this.switchToPhoto();
			result = true;
			break;
		case MENU_REFINE:
			this.sendIntent("com.lorranix.android.search.RefineSearch", "searchtype", SearchResults.getSearchType());
			result =  true;
			break;
		case MENU_SAVE:
			// Saving uses the first loaded place; with none loaded there is nothing to save.
			Property p = (Property)_currentLocation.getPlace(0);
			if (p == null)
				break;
			SaveSearch.setSaveName(null, p);
			// keep the present brand config
			_savedBrand = _brandConfig;
			this.sendIntent("com.lorranix.android.search.SaveSearch", "savetype", 0, "saveid", p.getPropertyId());
			result = true;
			break;
		case MENU_HOME:
			ProjectUtil.goHome(this);
			result =  true;
			break;
		case MENU_AREA:
			// The address fields are copied into the shared search location before the area dialog
			// reads them.
			setLocationParams();
			ProjectUtil.setAreaViewDataType(_server.getApplication());
			FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Area");
			ProjectUtil.displayAreaViewDialog(this,ProjectUtil.getAreaViewDataType(), 0);
			result = true;
			break;
		case MENU_VIEW:
			ProjectUtil.displayViewTypes("Search Result View As", 0, this,
				     new String[] {"List", "Photo", "Map" }, 
	                 new int[] { R.drawable.menu_list, R.drawable.photo_view, R.drawable.menu_map }, 
	                 new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							  	// which indexes the choices {"List", "Photo", "Map"}; choosing
							  	// List (0) keeps this screen.
							  	switch (which)
							  	{
							  		case 1:
							  			handleOptionsItemSelection(MENU_PHOTO);
							  			break;
							  		case 2:
							  			handleOptionsItemSelection(MENU_MAP);
							  			break;
							  		default:
							  			break;
							  	}
							}
	                 });
			result = true;
			break;
		default:
			break;
		}
		
		return result;
	}
	
	protected void setupButtonListeners() {
		final PropertyList list = this;
		if (_callButton != null) {
			_callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the first loaded listing, or null when none is loaded.
					ProjectUtil.displayContactDialog(list, _currentLocation.getBrand(), 
							(_currentLocation != null) && ((_currentLocation.placeCount() > 0)) ? _currentLocation.getPlace(0): null);
				}
			});
		}
	}
	
	/**
	 * Builds a photo result set over getTotalPlaces entries and takes the disclaimer and logo from
	 * the first place, when one is loaded. This activity finishes after handing over.
	 */
	private void switchToPhoto() {
		PlaceResults p = new PlaceResults();
		// The loop runs to the total count reported for the location, not to the number of places
		// loaded.
		int totalPlaces = this._currentLocation.getTotalPlaces();
		p.init(totalPlaces, totalPlaces, 2,
				1);
		p.setPlaceCoordinates(_currentLocation.getLatitude(),
				_currentLocation.getLongitude());
		for (int i = 0; i < totalPlaces; i++) {
			p.addPlace(_currentLocation.getPlace(i));
			if (i == 0 && _currentLocation.getPlace(i) != null) {
				p.setDisclaimerLogo(_currentLocation.getPlace(i)
						.getDisclaimerLogoURL());
				p.setDisclaimer(_currentLocation.getPlace(i).getDisclaimer());
			}
		}
		PhotoView.setResultSet(p);
		PhotoView.setBrandConfig(_brandConfig);
		ProjectUtil.sendIntent(this, "com.lorranix.android.results.PhotoView", 
				"searchtype", SearchResults.getSearchType());
		// This list screen ends once the photo screen has been started.
		this.finish();
	}
	 
	public void onStop(){
	  // Finishing on every stop means leaving this screen always ends it.
	  this.finish();
	  super.onStop();
	}

	@Override
	public void onRestart(){
		super.onRestart();
		// After a restart the area data type and the call-button listener are set again.
		ProjectUtil.setAreaViewDataType(_server.getApplication());
		setupButtonListeners();
	}
	/**
	 * Opens the selected listing, or loads the next page when the row after the loaded listings is clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: 10 loaded of 25 total gives nextpage 10 and ignoreindex 11; clicking row 10
		// loads page two, rows 0–9 open details, higher rows do nothing. With 10 or fewer in total
		// there is no next-page row.
		int ignoreindex = _currentLocation.placeCount();
		int total = _currentLocation.getTotalPlaces();
		int nextpage = -1;
		if (total > 10 && ignoreindex < total) {
			nextpage = ignoreindex++;
		}

		if (position < ignoreindex) {
			if (position == nextpage) {
				_searchpage++;
				new ListGetter(this).go();
			} else {
				Property p = (Property) _currentLocation.getPlace(position);
				// The detail screen gets the listing through DataDictionary under "details".
				DataDictionary.getInstance().putData("details", p);
				Map<String, Object> extras = new HashMap<String, Object>();
				extras.put("searchpos", position);
				extras.put("chacheParam", "details");
				ProjectUtil.sendIntentWithFilters(this, "ResultDetail", extras, false);
			}
		}
	}

	/**
	 * Loads the listings for the current location at the current search position and page.
	 */
	public class ListGetter extends SearchRunnable {
		public ListGetter(ActivityCommon p) {
			super(p);
		}

		@Override
		protected void doSearch() {
			// New listings are appended to the location; a null result leaves it unchanged.
			Property[] proparr = _server.getLocationView(_currentLocation,_searchpos, _searchpage);
			if (proparr != null) {
				for (Property p : proparr) {
					_currentLocation.addPlace(p);
				}
			}
		}

		@Override
		protected void doneLoading() {
			// Rebuilds the whole screen, including the layout, so new pages appear in the list.
			setupPropertyList();
		}
	}

	protected void backgroundThumbGet(Activity parent) {
		Runnable update = new Runnable() {
			public void run() {
				PropertyListAdapter adapter = (PropertyListAdapter) _lv.getAdapter();
				adapter.notifyDataSetChanged();
			}
		};
		Thread thumbs = new Thread() {
			public void run() {
				// placeCount is read on each pass, and the list refreshes on the UI thread after
				// every thumbnail.
				for (int i = 0; i < _currentLocation.placeCount(); i++) {
					_currentLocation.getPlace(i).downloadThumbnail();
					parent.runOnUiThread(update);
				}
			}
		};
		thumbs.start();
	}

	public void setLocationParams() {

		if (_currentLocation != null) 
		{
			// Clears the shared location before filling street, zip, city and state from this
			// location.
			ProjectUtil.clearSALocationParams();
			ProjectUtil.saLocation.setStreet(_currentLocation.getStreet());
			ProjectUtil.saLocation.setZip(_currentLocation.getZip());
			ProjectUtil.saLocation.setCity(_currentLocation.getCity());
			ProjectUtil.saLocation.setState(_currentLocation.getState());
		}
	}
	@Override
	public void addHeaderBar(boolean showCallButton) {
		RelativeLayout headerBarLayout = (RelativeLayout) findViewById(R.id.HeaderBar);
		// Does nothing when the layout has no HeaderBar container.
		if (headerBarLayout != null) {
			_showCallButton = showCallButton;
			this._headerBar = (RelativeLayout) View.inflate(this,
					R.layout.header_bar, null);
			_headerBar.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			// The brand is chosen in order from the location, the server, then the home brand.
			_brandConfig = (_currentLocation!=null) ? _currentLocation.getBrand() : null;
			if(_brandConfig == null)
				_brandConfig = _server.getBrandConfig();
			if(_brandConfig == null)
				_brandConfig = SearchProvider.getHomeBrand();
			ImageView headerImageView = (ImageView) _headerBar
					.findViewById(R.id.ImageView01);
			if (_brandConfig != null && _headerBar != null) {
				_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
				BitmapDrawable headerDrawable = _brandConfig.getHeaderImage();
				if (headerDrawable == null) {
					headerDrawable = new BitmapDrawable(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.login_header));
				}
				if (headerDrawable != null)
					headerImageView.setBackgroundDrawable(headerDrawable);
				// The bar is 10 pixels taller than the header image's minimum height.
				RelativeLayout.LayoutParams headerLayoutParms = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						headerDrawable.getMinimumHeight() + 10);
				headerBarLayout
						.addView(_headerBar, headerLayoutParms);

			}
			
			View callButton = _headerBar.findViewById(R.id.TopBarCall);
			DisplayMetrics metrics = new DisplayMetrics();
			
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			if (callButton != null) {
				// When the call button is shown, the header image is also aligned to the parent's
				// right edge.
				if (showCallButton) {
					callButton.setVisibility(View.VISIBLE);
					(((RelativeLayout.LayoutParams)headerImageView.getLayoutParams())).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else
					callButton.setVisibility(View.INVISIBLE);
			}
		}
	}
}
