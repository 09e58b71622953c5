/*
 * Lets the user name and save either the current search or a property on the server. setTexts
 * reads the static suggested name, so setSaveName has to run before onCreate for a suggestion to
 * appear; onCreate also reads the "savetype" and "saveid" extras to pick texts and the property.
 * The save button or the Enter key calls doSave, which runs the server call inside a
 * SearchRunnable, sets the static flags, shows a toast or an error dialog, then finishes. The
 * activity also finishes whenever it restarts after being stopped.
 */
package com.lorranix.android.search;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;

public class SaveSearch extends ActivityCommon implements View.OnClickListener {
	
	//States 
	private static final String PROPERTY_INITIAL = "Name The Property";
	
	private static final String SEARCH_INITIAL = "Name Your Search";
	
	//Save for both Property and Search
	public static final int SAVE_PROPERTY = 0;
	
	public static final int SAVE_SEARCH = 1;
	
	/**
	 * Guards only the Enter key; button clicks can still call doSave more than once.
	 */
	private boolean _notSavedYet = true;
	
	//Data handlers
	private static int _saveType;
	
	/**
	 * Property id from the "saveid" extra, passed to saveProperty in property mode.
	 */
	private static String _propertyId;
	
	/**
	 * Static so setSaveName can fill it before this activity exists.
	 */
	private static String _suggestedName;
	
	
	
	public static boolean changed = true;//Flag representing whether the property set changed from last time we were loaded
	public static boolean saveSearchFlag = true;//Set when a search has been saved
	
	//UI Handlers
	private EditText _saveName;
	private Button _saveButton;
	private TextView _savePrompt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.save_search);	
		// Passes false for showCallButton; the override below ignores that parameter.
		addHeaderBar(false);
		
		// Defaults to SAVE_SEARCH when the extra is missing.
		_saveType = getIntent().getIntExtra("savetype", SAVE_SEARCH);
		_propertyId = getIntent().getStringExtra("saveid");
		
		_saveName = (EditText)findViewById(R.id.EditSearchName);
		
		_savePrompt = (TextView) findViewById(R.id.TextView01);
		
		_saveButton = (Button) findViewById(R.id.SaveButton);
		_saveButton.setOnClickListener(this);
		
		setTexts();
	}
	
	@Override
	public void addHeaderBar(boolean showCallButton) {
		
		RelativeLayout hdr = (RelativeLayout)this.findViewById(R.id.HeaderBar);
		
	    	
		
		if (hdr != null) {
			
			RelativeLayout _headerBar = (RelativeLayout)RelativeLayout.inflate(this,R.layout.header_bar,null);
		
			_brandConfig = SearchProvider.getHomeBrand();
			if (_brandConfig != null && _headerBar != null) {
							
				_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
            	BitmapDrawable bmd = _brandConfig.getHeaderImage();
            	
            	int headerSpan = 5;
            	
            	if (bmd == null) {
            		//@TODO make sure that this is a reasonable place slug
	            	bmd = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
	            }
            	
            	if (bmd != null) {	
            		
            		ImageView iv = (ImageView) _headerBar.findViewById(R.id.ImageView01);        
		            iv.setBackgroundDrawable(bmd);          
        		            	
		            // Unlike the WebView header, the image's layout height is fixed at 300 px,
		            // while the header height below still comes from the drawable.
		            android.widget.RelativeLayout.LayoutParams params = 
            			new RelativeLayout.LayoutParams(
		        			android.widget.RelativeLayout.LayoutParams.FILL_PARENT, 
		        			300);
    					
		            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            		
            		headerSpan = ProjectUtil.getHeaderSpan(10); 
		            
            		params.setMargins(0, headerSpan, 0, headerSpan);
            		iv.setLayoutParams(params);
            	}
            	
            	 android.widget.RelativeLayout.LayoutParams headerLayoutParms = 
	    				new RelativeLayout.LayoutParams(
	    						android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
	    						bmd.getMinimumHeight() + (headerSpan * 2));
	            	
            	 
            	 hdr.addView(_headerBar, headerLayoutParms);
    		}	
    	}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		//Handle saving when hitting Go (Enter)
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && _notSavedYet) {
			doSave();
			
			_notSavedYet = false;
			
			return true;
			
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	private void setTexts() {
		// Any type other than SAVE_PROPERTY gets the search texts.
		if (_saveType == SAVE_PROPERTY) {
			_saveButton.setText("Save Your Property");
			_savePrompt.setText(PROPERTY_INITIAL);
		} else {
			
			_saveButton.setText("Save Your Search");
			_savePrompt.setText(SEARCH_INITIAL);
		}
		
		_saveName.setText(_suggestedName);
	}
	
	/*
	 * We are just in this to finish, so whenever we come back from being stopped, we are cool to finish
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		
		finish();
	}
	
	/*
	 * Do the save
	 */
	private void doSave() {
		
		final String txt = ProjectUtil.textFromEntry(_saveName);
		
		final SaveSearch search = this;

		//Don't allow saves if there is no savename entered.  
		if (txt == null || txt.equals(""))
			doAlertDialog(getString(R.string.no_savename_error),false);
		else {
			// doSearch holds the server call and its feedback; doneLoading finishes the activity.
			SearchRunnable savethread = new SearchRunnable(this) {
				
				@Override
				protected void doSearch()
				{
					//Depending on the state of our previous state, decide which
					//method to call
					String result;
					// _saveType is static, so this reads whatever the field holds when the call
					// runs.
					if (_saveType == SAVE_SEARCH) {
						result = SaveSearch.this._server.saveCurrentSearch(txt);
						// The flags are set whether or not the save succeeds.
						saveSearchFlag = true;
					}
					else {
						result = SaveSearch.this._server.saveProperty(_propertyId, txt);
						changed = true;
					}
						
				
					// Success is recognised only by these exact messages; any other result, null
					// included, counts as failure.
					if ("Search saved successfully.".equals(result) ||
						"Property saved successfully.".equals(result)) {
						final String message = result;
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast t = Toast.makeText(SaveSearch.this, message, Toast.LENGTH_LONG);
								t.show();
							}
						});
					}
					else {
						// Replaced by DataProvider's last error when one exists, which is then
						// cleared so it is not shown again.
						String error = "There was an error while saving";
						
						if (DataProvider.getLastError() != null) {
							error = DataProvider.getLastError();
							DataProvider.clearError();
						}
						
						showErrorDialog(error,null);
					}
				}
				
				@Override
				protected void doneLoading()
				{
					// Finishes after success and after failure alike.
					search.finish();
				}
			};
	
			// Kick off the save thread
			savethread.go();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(_saveButton)) {
			doSave();
		} 
	}
	
	/*
	 * Builds the suggested save name from the property and, if given, the search results,
	 * which take precedence.
	 * @param list the search results
	 * @param prop the property
	 */
	public static void setSaveName(PlaceResults list, AbstractPlace prop) {
		
		// Reset first so no earlier suggestion survives; it stays empty when both arguments are
		// null.
		_suggestedName = "";

		if (prop != null) {
			
			String bedsBath = "";
			
			if (prop instanceof Property) {
				bedsBath =  " " + ((Property)prop).getBasicDisplay();
				
				// Any display text containing "null" becomes one space; otherwise, for example,
				// street "12 Oak St", display "3bd 2ba", price "250000" give "12 Oak St 3bd 2ba
				// Price:250000".
				if (bedsBath.contains("null"))
					bedsBath = " ";
			}
			
			String price = prop.getPrice();
			
			_suggestedName = prop.getStreet() 
					+ bedsBath 
					+ " Price:" 
					+ price; 
		}
		
		// Results, when given, replace the property-based name entirely.
		if (list != null) {
			
			// The first result's street supplies the name for every type except zipcode.
			String first = list.getPlace(0).getStreet();
			
			// Prefix depends on the search type of the results
			switch (list.getSearchType()) {
				case SearchProvider.SEARCH_ZIPCODE:
						// Zipcode searches use the first result's zip, e.g. "Zipcode - 90210".
						_suggestedName = "Zipcode - " + list.getPlace(0).getZip();
				break;
				case SearchProvider.SEARCH_MAP:
				case SearchProvider.SEARCH_MAP_RESEARCH:
					_suggestedName = "Map - " + first;
				break;
				case SearchProvider.SEARCH_GPS:
					_suggestedName = "GPS - " + first;
				break;
				case SearchProvider.SEARCH_ADDRESS:
					_suggestedName = "Address - " + first;
				break;
				case SearchProvider.SEARCH_NUMBER:
					_suggestedName = "MLS Number for " + first;
				break;
				case SearchProvider.SEARCH_COMMUNITY:
					_suggestedName = "Neighborhood Search - " + first;
				break;
				case SearchProvider.SEARCH_HOTPICKS:
					_suggestedName = "Hot Pick - " + first;
				break;
				default:
					// Unlisted search types get the bare street with no prefix.
					_suggestedName = first;
			}
		}
	}
}
