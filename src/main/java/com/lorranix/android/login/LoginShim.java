/*
 * Startup activity that fills shared static state in ProjectUtil, DataProvider and DataFacade,
 * then logs the stored user in or routes a user with no stored number to a number-entry or
 * account-setup screen. onCreate sets display scale, placeholder images, schema and the
 * default-view preference, then continueLoading records screen size and puts GPS and connectivity
 * dialogs in front of onloadData. onloadData builds a SearchRunnable whose hooks show the splash,
 * send the register or login request plus a version check, and route the result. user_mode and
 * _terms, written during the request, decide in nextScreen whether the terms screen or home opens.
 */
package com.lorranix.android.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandProvider;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.Response;

import java.io.ByteArrayOutputStream;

public class LoginShim extends ActivityCommon implements GPSCallback {
	/**
	 * Static and public, so the values live at class level and are shared by every instance.
	 */
	public static String EMAIL = null;
	public static int MCC = 0;
	protected String _clientVersion;
	protected String _deviceid;
	protected String _terms;
	protected int user_mode;
	/**
	 * Created in onCreate, started in onResume and stopped in onPause, so GPS listening runs only
	 * while the activity is in the foreground.
	 */
	private GPSManager gpsManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_clientVersion = ProjectUtil.getAppVersion(this);
		_deviceid = ProjectUtil.getDeviceID(getApplicationContext());
		
		// Load the signature app id from shared preferences
		ProjectUtil.loadSigAppId(this);
		_server = SearchProvider.getInstance(getApplicationContext());
		gpsManager = new GPSManager();
		// The same SearchProvider instance is handed to DataFacade, so requests made here and
		// through DataFacade share one provider.
		DataFacade.setDataObj(_server);
		DataDictionary.initiate();
		
		ProjectUtil.SCHEMA_VERSION = getString(R.string.schema);
		
		ProjectUtil.SCALE = getResources().getDisplayMetrics().density;
		ProjectUtil.RES_DOWNLOADING = BitmapFactory.decodeResource(getResources(), 
				R.drawable.downloading_new);				
		// The no-photo drawable is stored as PNG bytes rather than a Bitmap; quality 100 has no
		// effect for PNG, which is lossless.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);	    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    ProjectUtil.NO_PHOTO = baos.toByteArray();
		
		// The database helper is set up here, before continueLoading can start any login work.
		DBhelper.instantiateDefaultInstance(this);
		
		// Initializing default_view Sharedpref key-value
		int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new", -1);
		// -1 is the fallback returned when the key is missing, so the resource default is written
		// only on first run; a stored value, including 0, is kept.
		if(defaultView == -1){
			ProjectUtil.updatePrefIntParam(this, "default_view_new", Integer.parseInt(getString(R.string.default_view)));
		}
		
		DataProvider.APPLICATION_STATE = "RUNNING";

		continueLoading();		
	}

	private void continueLoading() {
		WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display d = mWinMgr.getDefaultDisplay();
		// Keep the width as the shorter side
		ProjectUtil.DEVICE_WIDTH = d.getWidth();
		ProjectUtil.DEVICE_HEIGHT = d.getHeight();
		// XOR swap with no temporary, so width always holds the shorter side whatever the
		// orientation: 1280x720 in landscape becomes width 720, height 1280.
		if (ProjectUtil.DEVICE_WIDTH > ProjectUtil.DEVICE_HEIGHT) {
		    ProjectUtil.DEVICE_WIDTH ^= ProjectUtil.DEVICE_HEIGHT;
		    ProjectUtil.DEVICE_HEIGHT ^= ProjectUtil.DEVICE_WIDTH;
		    ProjectUtil.DEVICE_WIDTH ^= ProjectUtil.DEVICE_HEIGHT;
		}
		
		// Checking for GPS
		if (!GPSManager.isGPSEnabled(getApplicationContext())) {
			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					onloadData();
				}
			};
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					GPSManager.launchGPSOptions(LoginShim.this);
					finish();
				}
			};
			GPSManager.buildAlertMessageNoGps(LoginShim.this,noListener,okListener);
		} else if (!isConnected()) {
			doAlertDialog(getString(R.string.no_connection), true);
		} else{
			onloadData();
		}
	}

	/**
	 * Also called from onRestart, so each return to this activity runs the full login again. A
	 * null "sausernum" preference skips the network entirely and opens a number-entry screen
	 * instead.
	 */
	public void onloadData() {
		startCrashLogging();
		ProjectUtil.isRateDialogueShown = false;
		// The outer activity is kept in a local so the anonymous SearchRunnable can reach its
		// views and preferences.
		final ActivityCommon actCommon = LoginShim.this;
        // Services that are required at login
		SearchRunnable login = new SearchRunnable(this, 0, "Loading...") {
			
            @Override
			protected void setupSplash() 
            { 
            	//inflate splash
            	actCommon.setContentView(R.layout.splash);
 			
            	// set image
 			    Bitmap s = BrandProvider.getInstance().getLoginSplash(actCommon);
            	
            	ImageView v = (ImageView)actCommon.findViewById(R.id.SplashView);
            	
            	// With no splash image loaded, the view is stretched to fill its parent and
            	// centre-cropped, so the branded bitmap fills the screen.
            	if(DataProvider.splashImage == null)
            	{
					v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                	RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                	v.setLayoutParams(parms);
            	}
            	
            	if(s != null && v != null)
            	{
            		v.setBackgroundDrawable(new BitmapDrawable(s));
            	}
            	
            	// set text
				TextView caption = (TextView)findViewById(R.id.SplashText);
				caption.setText("Version " + _clientVersion + " - Logging in...");
			}
			
			@Override
			protected void doSearch() {
				// get user id from shared preferences
				String userID = 
					ProjectUtil.readPrefStringParam(actCommon, "sausernum");
				
				ActivityCommon.setUserId(userID);
				
				Intent prevIntent = getIntent();
				// check if number is new and not registered.
				user_mode = prevIntent.getIntExtra(USER_MODE, USER_LOGIN_MODE);
				
				// get login response from servlet
				Response res;
				if (user_mode == USER_REGISTRATION_MODE) {
					res = _server.registerNew(userID, _clientVersion, _deviceid, ProjectUtil.DEVICE_HEIGHT, ProjectUtil.DEVICE_WIDTH);
					// The response message is kept as terms text only on registration; nextScreen
					// shows it when it is not blank.
					if(res != null)
						_terms = res.getMessage();
				} 
				else {
					res = _server.loginNew(userID, _clientVersion, _deviceid, ProjectUtil.DEVICE_HEIGHT, ProjectUtil.DEVICE_WIDTH);
					
				}
				
				
				if(res != null && res.getBrinfo() != null) {
					res.getBrinfo().getName();
				}
				
				//Call upgradeCheck Servlet
				ProjectUtil.upgradeMessage = _server.getVersionCheck(
						getString(R.string.version_check_url),
						"userID=" + userID,
						"&clientVersion=" + _clientVersion,
						"&deviceID=" + _deviceid,
						"&sigapp=" + ProjectUtil.getSignatureAppId(getApplicationContext()),
						"&modelName=" + Build.MODEL
						+ "&versionCode=" + ProjectUtil.getAppVersionCode(getApplicationContext()),
						"&storeName=" + getString(R.string.store_name));
				
			}
			
			@Override
			protected void doneLoading() {
				// 1. If something really bad happens returns null, display
				// genericerror
				Response res = _server.getServerResp();
				if (res == null) {
					String error = DataProvider.getLastError();
					doAlertDialog(
								(error != null && error.trim().length() > 0) ? error :
									getString(R.string.general_exception_error), true);
				} 
				// 2. Else need to check for an error.
				else if ("".equals(SearchProvider.getLastError())) {
					nextScreen();
				} 
				else {
					// 3. Display any error messages the server may have
					// returned.
					doError();
				}
			}
		};

		// get user id from shared preferences
		String userId = ProjectUtil.readPrefStringParam(this, "sausernum");
		// if null create new
		if (userId == null) {
			Intent numberEntry = new Intent();
			// The signature app id is a number stored in preferences; the value 3 routes to
			// account setup instead of number entry.
			if (ProjectUtil.getSignatureAppId(getApplicationContext()) == 3) // Account Setup.
			{
				numberEntry
						.setClassName(this,
								"com.lorranix.android.login.AccountSetup");
			} else if (Integer.parseInt(Build.VERSION.SDK) > 3) // API Level 4
			{
				numberEntry
						.setClassName(this,
								"com.lorranix.android.login.NumberEntry");
			} 
			else // API Level 3
			{
				numberEntry
						.setClassName(this,
								"com.lorranix.android.login.NumberEntryLV");
			}
			// CLEAR_TOP clears activities above the target if it is already in the task, and
			// finish removes this shim so back does not return here.
			numberEntry.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(numberEntry);
			finish();
		} else {
			login.go();
		}
	}

	void doError() {
		final String errtxt = SearchProvider.getLastError();
		final String errorCode = SearchProvider.getLastStatusCode();
		final ActivityCommon shim = this;

		final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only a status code containing "03001" clears the stored number and reopens
				// number entry; every other error just closes this activity once the dialog is
				// dismissed.
				if (errorCode != null && errorCode.contains("03001")) {
					ProjectUtil.clearEnteredNumber(shim);
					
					if (Integer.parseInt(Build.VERSION.SDK) > 3) // API Level 4
						ProjectUtil.sendIntent(shim,"com.lorranix.android.login.NumberEntry");
					else
						ProjectUtil.sendIntent(shim,"com.lorranix.android.login.NumberEntryLV");
					
				} 
				finish();
			}
		};
		doAlertDialog(getString(R.string.error_title), errtxt, handler);
	}

	@Override
	public void onRestart() {
		onloadData();
		SearchProvider.reloadLocationServices(getApplicationContext());
		doRestart();
	}

	protected void startCrashLogging() {
		ConnectivityManager cm = (ConnectivityManager) 
		getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wraps whichever default handler is current, passing it to CrashReporter with the
		// connectivity manager before installing the reporter as the new default.
		CrashReporter cr = new CrashReporter(Thread.getDefaultUncaughtExceptionHandler(), cm);
		Thread.setDefaultUncaughtExceptionHandler(cr);		
	}
	
	protected void nextScreen() {
		
		// update splash if empty
		BrandProvider.getInstance().updateLoginSplash(this);
		// The count is read and passed to setLoginCount before updateLoginCount runs, so the value
		// set is the one from before this login.
		int count = RatingAppUtil.getLoginCount(this);
		setLoginCount(count);
		RatingAppUtil.handleAppVersionChange(this);
		RatingAppUtil.updateLoginCount(this);

		if (user_mode == USER_REGISTRATION_MODE && (_terms != null) && (_terms.trim().length() > 0)) {
			Intent termsIntent = new Intent();
			termsIntent.setClassName(this,
					"com.lorranix.android.login.TermsOfService");
			termsIntent.putExtra("TOS", _terms);
			startActivity(termsIntent);
		} else {
			ProjectUtil.goHome(this);
		}
		finish();
	}

	/**
	 * Needs an active network that is both available and connected. If the query throws, it
	 * returns true so loading goes on.
	 */
	private boolean isConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			return ((net != null) && net.isAvailable() && net.isConnected());
		} catch (Exception e) {
			return true;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		gpsManager.startListening(getApplicationContext());
		gpsManager.getBestLastKnownLocation(getApplicationContext()); 
		gpsManager.setGPSCallback(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		gpsManager = null;
		finish();
	}

	/**
	 * Required by GPSCallback; location updates are not used on this screen.
	 */
	@Override
	public void onGPSUpdate(Location location) {
		// Do Nothing.
	}
}
