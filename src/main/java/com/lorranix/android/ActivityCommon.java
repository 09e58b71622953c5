/*
 * Provides the base that the app's activities extend. onCreate hides the title bar, hands the
 * SearchProvider singleton to DataFacade, records the class name in the CrashReporter log, then
 * calls the doOnCreate hook and turns any exception from it into an error dialog. onStart and
 * onStop open and close a Flurry analytics session. onRestart restores the saved branding and
 * rebuilds the header through addHeaderBar, and onConfigurationChanged keeps a static landscape
 * flag before calling the onOrientationChanged hook. Subclasses also get alert dialog helpers,
 * whose OK handlers can finish the screen and open search results, and sendIntent, which builds an
 * explicit intent from key/value extras.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

/*******************************************************************************************
 * Purpose: Base for all activities.
 ******************************************************************************************/
public abstract class ActivityCommon extends Activity
{
    public static final String USER_MODE          = "USER_MODE";
    public final static       int      RANDOM_ID_1    = 23498;
    public final static       int      RANDOM_ID_2    = 92873;
    public final static       int      RANDOM_ID_3    = 43509;
    public final static       int      LIST_FONT_SIZE = 20;
    public final static       int      LIST_FONT_PADDING = 11;
    public final static       int      TAB_PADDING       = 7;
    public final static       int      ITEM_WIDTH        = 420;
    public final static       int      LIST_ITEM_HEIGHT    = 55;

    /** Constant for the user login mode */
    public static final       int      USER_LOGIN_MODE                    = 0;
    /** Constant for the login/registration user mode */
    public static final       int      USER_REGISTRATION_MODE             = 1;
    /** Constant number length used for proper phone number formating. */
    public final static       int      NUMBER_LENGTH                      = 10;
    public final static       int      PREFIXED_NUMBER_LENGTH             = 11;
    public final static       int      FLURRY_MILLIS = 1800000; // 30 Minute timeout

    /**
     * Holds the last value passed to addHeaderBar while a header container existed; onRestart
     * reuses it to rebuild the header.
     */
    protected boolean _showCallButton = false;
    protected View _headerBar;
    /**
     * Static, so one count is shared by all activities, even though setLoginCount is an instance
     * method.
     */
    private static int _loginCount = 0;
    /**
     * Static and false until the first configuration change, since only onConfigurationChanged
     * sets it.
     */
    protected static boolean _landscapeMode;

    /**
     * Static and null until setUserId is called, so every activity sees the same id.
     */
    private static String userId = null;

    /**
     * Branding used to colour the header and supply its image; addHeaderBar overwrites it from the
     * server on each call.
     */
    protected BrandingInformation _brandConfig;
    protected SearchProvider _server;
    /**
     * Read only in onRestart: when null, _brandConfig is cleared; otherwise it is pushed back into
     * the server and becomes _brandConfig again.
     */
    protected BrandingInformation _savedBrand;
    
    public static String getCurrentUserId() {
		return userId;
	}

	public static void setUserId(String user) {
		userId = user;
	}

	/** Standard onCreate method */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The same SearchProvider instance goes to DataFacade, so calls made through the facade
        // reach this activity's server.
        _server = SearchProvider.getInstance();
        DataFacade.setDataObj(_server);
        // Adds the class name as a crash-log entry, so a crash report lists the screens created
        // before it.
        CrashReporter.Log(getClass().getName());
        // Subclass setup runs inside this try, so any exception is logged, added to the crash log
        // and shown as an error dialog whose OK finishes the activity.
        try {
        	doOnCreate();
        } catch (Exception e) {
            Log.e("ActivityCommon", e.getLocalizedMessage(), e);
        	CrashReporter.Log(CrashReporter.getStackTrace(e));
        	doAlertDialog(getString(R.string.general_exception_error),true);
        }
    }
	
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	/**
	 * Empty by default; it is called once per onCreate, after _server and DataFacade are already
	 * set.
	 */
	protected void doOnCreate() {
	}
    
    @Override
    public void onStart() {
    	super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key) );
        // FLURRY_MILLIS is 1,800,000 ms, so a return within that time after onStop continues the
        // same analytics session instead of starting a new one.
        FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
        // _server is normally set in onCreate; this fallback uses the context-taking getInstance.
        if (_server == null) _server = SearchProvider.getInstance(this);
    }
    
    @Override
    public void onStop(){
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    protected void doRestart() {
    	super.onRestart();
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    	CrashReporter.Log("onRestart in "+this.getClass().getName());

		// With no saved brand, addHeaderBar later falls back to the server's brand or the home
		// brand; otherwise the saved brand is reapplied to the existing server, or a fresh
		// instance is bound when _server is null.
		if (_savedBrand == null) {
			_brandConfig = null;
		} else {
			if (_server!= null) {
				_server.overrideBrandConfig(_savedBrand);
			} else {
				_server = SearchProvider.getInstance();
				DataFacade.setDataObj(_server);
			}
			_brandConfig = _savedBrand;
		}
		
		// Rebuilds the header with the last recorded call-button setting, in place of the one
		// already in the container.
		RelativeLayout hdr = (RelativeLayout)findViewById(R.id.HeaderBar);
		if (hdr != null) hdr.removeAllViews();
		addHeaderBar(_showCallButton);
    }
    
    protected void configureBrand(BrandingInformation bd) {};

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// The back key cancels any pending splash from SearchRunnable, but the event still goes to
    	// super, so back navigation happens as usual.
    	switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				SearchRunnable.cancelSplash();
		}
    	return super.dispatchKeyEvent(event);
    }

	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	    super.onConfigurationChanged(newConfig); 

	    // Any orientation other than landscape, including portrait and undefined, counts as not
	    // landscape.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
	    	_landscapeMode = true;
	    } 
	    else { 
	    	_landscapeMode = false;
	    } 
	    // The hook runs after the flag update, so subclasses see the new value of _landscapeMode.
	    onOrientationChanged();
	}
	protected void onOrientationChanged() {};
	/*
	 * A setter method to identify the number of times the user is logged in.
	 * It takes an int as the input.
	 */
	public void setLoginCount(int loginCount){
		_loginCount = loginCount;
	}
	
	/* 
	 *  A getter method to identify the number of times the user is logged in.
	 */
	public static int getLoginCount(){
		return _loginCount;
	}
	
	/**
	 * This method is used to instantiate the header bar layout that would be displayed on almost every activity.
	 * 
	 * @param showCallButton takes in a boolean, which when true would enable the call button.
	 */
	public void addHeaderBar(boolean showCallButton) {
		
		RelativeLayout hdr = (RelativeLayout)findViewById(R.id.HeaderBar);
		// Nothing happens when the layout has no HeaderBar container, and _showCallButton then
		// keeps its earlier value.
		if(hdr != null) {
			_showCallButton = showCallButton;
			
			// Inflate the header bar layout
	        _headerBar = View.inflate(this,
	            R.layout.header_bar, null);
	        // Set the header bar's layout parameters
	        _headerBar.setLayoutParams(new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.FILL_PARENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT));	        
	        // Branding comes from the server, falling back to the home brand; if both are null, no
	        // header view is added, though the call button visibility below is still set on the
	        // detached view.
	        _brandConfig = _server.getBrandConfig();
	        if (_brandConfig == null) _brandConfig = SearchProvider.getHomeBrand();
	        
	        ImageView iv = (ImageView)_headerBar.findViewById(R.id.ImageView01);
	        if (_brandConfig != null) {
		        if(_headerBar != null) {
			        _headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
			        BitmapDrawable bmd = _brandConfig.getHeaderImage();
			        // Brands without a header image use the bundled login_header bitmap.
			        if (bmd == null) {
			        	Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.login_header);
			        	bmd = new BitmapDrawable(temp);
			        }
			        if (bmd != null) {
			        	iv.setBackgroundDrawable(bmd);
			        }
			        
		        	// The header height is the image's minimum height plus 10 pixels; for example,
		        	// a 60 px image gives a 70 px header row.
		        	RelativeLayout.LayoutParams headerLayoutParms = new RelativeLayout.LayoutParams(
		        			RelativeLayout.LayoutParams.FILL_PARENT,
		        			bmd.getMinimumHeight() + 10);
		        	hdr.addView(_headerBar, headerLayoutParms);
		        }
	        }
	        
			View b = _headerBar.findViewById(R.id.TopBarCall);
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        
			if (b != null) {
				// When the call button shows, the header image is also aligned to the parent's
				// right edge; hiding uses INVISIBLE, so the button still takes its space in the
				// layout.
				if(showCallButton){
					b.setVisibility(View.VISIBLE);
					((RelativeLayout.LayoutParams)iv.getLayoutParams()).addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
				} else{
					b.setVisibility(View.INVISIBLE);
				}
			}

		}
		
	}

	/**
	 * OK closes the dialog. With goBack it also finishes this activity, and when msg is non-null
	 * and DataProvider's last status code, trimmed, equals "01006", it opens SearchResults with
	 * the repeat-search type.
	 */
	protected void doAlertDialog(String title, final String msg, final boolean goBack) {
		final ActivityCommon common = this;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) {
					common.finish();	
					
					String statusCode = DataProvider.getLastStatusCode().trim();
					
					if((msg != null) && "01006".equals(statusCode)){
						
						sendIntent("com.lorranix.android.results.SearchResults", "searchtype", SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE);
						
					}

				}
			}
		};
		doAlertDialog(title, msg, okListener);
	}
	
	protected void doAlertDialog(final String title, final String msg, DialogInterface.OnClickListener okListener) {
		// Not cancelable, so the back key cannot dismiss it and the user must press the button,
		// which runs okListener.
		AlertDialog.Builder winAlert =  new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(title);
		winAlert.setMessage(msg);
		winAlert.setNeutralButton("OK",okListener);		

		winAlert.create().show();
	}
	
	/**
	 * Uses the error_title string as the dialog title.
	 */
	protected void doAlertDialog(String msg, boolean goBack) {
		doAlertDialog(getString(R.string.error_title),msg, goBack);
	}
	
	/**
	 * Shows a Yes/No error dialog. With goBack, Yes finishes and opens search results with the
	 * repeat-search type and -1, and No only finishes; without goBack, both buttons just close the
	 * dialog.
	 */
	protected void doAlertDialogSplMsg(String msg, final boolean goBack) {
    	final ActivityCommon common = this;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) {
					common.finish();	
					ProjectUtil.callSearchResults(ActivityCommon.this, SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE, -1);
				}
			}
		};
		DialogInterface.OnClickListener  nokListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) {
					common.finish();
				}
			}
		};
		
		AlertDialog.Builder winAlert =  new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(getString(R.string.error_title));
		winAlert.setMessage(msg);
		winAlert.setNeutralButton("Yes",okListener);
		winAlert.setNegativeButton("No",nokListener);
		winAlert.create().show();			
	}
	
	protected void setAppBackground(View v) {
	}
	
	/**
	 * Extras are read as alternating key/value pairs; for example, sendIntent(t, "searchtype", 3,
	 * "flag", true) puts int 3 and boolean true. Pairs with a non-String key, or a value that is
	 * not Integer, String, Boolean, Float or String[], are skipped, and target is a full class
	 * name resolved in this app's package.
	 */
	public void sendIntent(String target, Object ... extralist) 
	{
		Intent nextAction = new Intent();
		nextAction.setClassName(this, target);
		for(int i = 0; i< extralist.length; i=i+2 ) {
			if (extralist[i] instanceof String) {
				String key = (String)extralist[i];
				if (extralist[i+1] instanceof Integer) {
					Integer in = (Integer)extralist[i+1];
					nextAction.putExtra(key, in.intValue());
				} 
				if (extralist[i+1] instanceof String) {
					String s = (String)extralist[i+1];
					nextAction.putExtra(key, s);
				}
				if (extralist[i+1] instanceof Boolean) {
					Boolean b = (Boolean)extralist[i+1];
					nextAction.putExtra(key, b.booleanValue());
				}
				if (extralist[i+1] instanceof Float) {
					Float f = (Float)extralist[i+1];
					nextAction.putExtra(key, f.floatValue());
				}
				if (extralist[i+1] instanceof String[]) {
					String[] arr = (String[])extralist[i+1];
					nextAction.putExtra(key, arr);
				}
			}
		}
		startActivity(nextAction);
	}
	
	public void terminateApp() {
		super.onDestroy();
		finish();
	}
}
