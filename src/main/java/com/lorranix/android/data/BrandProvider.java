/*
 * Singleton that supplies the login splash bitmap and keeps a private on-device copy in step with
 * an image URL and timestamp announced by the server. Callers first hand in BrandBitmap
 * descriptors through setLoginBitmap or setChannelBitmap. updateLoginSplash then compares the
 * descriptor with the URL and timestamp saved in the "saprefs" preferences, and downloads the
 * image again when either differs. getLoginSplash reads a database-cached image first, then the
 * saved file, then the bundled splash resource.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.xml.LoginSplashImage;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BrandProvider {
	/**
	 * Created eagerly, so getInstance never returns null and every caller shares one descriptor
	 * set.
	 */
	private static BrandProvider _thisRef = new BrandProvider();
	private static final String PREFSNAME = "saprefs";
	/**
	 * Also used as the preference key prefix, giving the keys "login.PNG-timestamp" and
	 * "login.PNG-url".
	 */
	private final static String SPLASHFILE = "login.PNG";
	private final static String URLSUFFIX = "-url";
	private final static String TIMESUFFIX = "-timestamp";
	private BrandBitmap _loginSplash;
	private Map<String,BrandBitmap> _channelSplashes = new HashMap<String, BrandBitmap>();
	private BrandProvider(){}
	
	public static BrandProvider getInstance() {
		return _thisRef;
	}

	public Bitmap getLoginSplash(Context c) {
		return getSplashFile(c, SPLASHFILE);				
	}

	public void updateLoginSplash(Context c){
		// Skips the update when no descriptor was set or either of its fields is null, because
		// updateSplashFile reads both.
		if (_loginSplash != null && _loginSplash.isValid()) {
			updateSplashFile(c, SPLASHFILE, _loginSplash);
		}
	}

	private String filterFileName(String name) {
		// Each replace is a single left-to-right pass, so "A / B, C" becomes "A___B__C" and then
		// "A__B_C": runs of three or more underscores are not fully collapsed.
		return name.replace(' ', '_').replace('/', '_').replace('\\', '_').replace(',', '_').replace("__", "_");
	}
	
	private void updateSplashFile(Context c, String fname, BrandBitmap bm) {
		//check timestamp
		Calendar servertime = parseTimeStamp(bm._timestamp);
		Calendar localtime = getStoredTimestamp(c, fname);
		String furl = getStoredUrl(c, fname);
		// With nothing saved yet, the stored URL is "" and the stored time is a cleared calendar,
		// so the first update downloads. Otherwise a download happens only for a strictly later
		// server time or a changed URL.
		if (servertime.after(localtime) || !bm._imgUrl.equals(furl)) {
			//download new file
			downloadFile(c, fname, fname, bm);			
		}
	}
	
	protected void setLoginBitmap(BrandBitmap lbm){
		_loginSplash  = lbm;
	}

	/**
	 * Key is the app code followed by the filtered brand name, e.g. 12 and "My Brand" give
	 * "12My_Brand"; a null or empty name falls back to the configured brand name.
	 */
	protected void setChannelBitmap(BrandBitmap bm, String brandname, int appcode){
		String key;
		String bname;
		if (brandname == null || brandname.equals("")) {
			bname = SearchProvider.getInstance().getBrandConfig().getBrandName();
			bname = filterFileName(bname);		
			key = Integer.toString(appcode) + bname;
		} else {
			key = Integer.toString(appcode) + filterFileName(brandname);
		}
		_channelSplashes.put(key, bm);
	}
	
	// Tries the cached image, then the stored file, then the bundled splash resource
	private Bitmap getSplashFile(Context c, String fname) {		
		Bitmap bm = null; 
		DBhelper db = null;
		try {
			db = DBhelper.getDefaultInstance();
			db.open();  
			// The lookup always uses the login-splash type whatever fname is, and the result is
			// also left in the static DataProvider.splashImage field.
			DataProvider.splashImage = db.getCachedImage(LoginSplashImage.LOGIN_SPLASH_TYPE);
			if (DataProvider.splashImage != null) {
				bm = DataProvider.splashImage.getImageBitMap();
				if (bm != null)
					return bm;
			}				
			// openFileInput throws when the file was never downloaded; the catch logs it and
			// control falls through to the bundled resource.
			InputStream fs = c.openFileInput(fname);
			bm = BitmapFactory.decodeStream(fs, null, null);
			fs.close();
			if (bm != null)
				return bm;
		} catch (Exception ex) {
			CrashReporter.Log("error opening splash file " + CrashReporter.getStackTrace(ex));
		} finally {
			// Runs on the early returns too, so the database is closed on every path.
			if (db!=null) 
				db.close();
		}
		bm = BitmapFactory.decodeResource(c.getResources(), R.drawable.splash);
		return bm;
	}	

	private void downloadFile(Context c, String fname, String prefname, BrandBitmap bm) {
		//download image
		byte[] filedata = DataProvider.downloadBitmapBytes(bm._imgUrl);		
		// A null download writes nothing and leaves the preferences untouched, so the next update
		// tries again.
		if (filedata != null) {			
			//save file
			try {				
				// Preferences are written only after the file is saved, so if saving throws they
				// keep their old values and the next update retries.
				FileOutputStream fs = c.openFileOutput(fname, Context.MODE_PRIVATE ); 
				fs.write(filedata);
				fs.close();
				
				//update prefs
				SharedPreferences prefhandle = c.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		        SharedPreferences.Editor ed = prefhandle.edit();		        
		        ed.putString(prefname+TIMESUFFIX, bm._timestamp);
		        ed.putString(prefname+URLSUFFIX, bm._imgUrl);
		        ed.commit();
			} catch (Exception ex) {
				CrashReporter.Log("error downloading splash " + CrashReporter.getStackTrace(ex));
			} 
		}	
	}
	
	private Calendar getStoredTimestamp(Context c, String prefname) {
		SharedPreferences prefhandle = c.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		String splashstamp = prefhandle.getString(prefname+TIMESUFFIX, "");				
		return parseTimeStamp(splashstamp);
	}

	private String getStoredUrl(Context c, String prefname) {
		SharedPreferences prefhandle = c.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		return prefhandle.getString(prefname+URLSUFFIX, "");				
	}
	
	/**
	 * Expects "Y-M-DTh:m:s" with integer parts; null or strings of one character or less yield the
	 * cleared calendar, and input without 'T' makes substring throw.
	 */
	private Calendar parseTimeStamp(String ts) {
		Calendar c = Calendar.getInstance();
		// Clearing zeroes every field, including milliseconds, so equal strings parse to calendars
		// that compare equal.
		c.clear();
		if (ts!=null && ts.length() > 1){			
			String date = ts.substring(0, ts.indexOf('T'));
			String time = ts.substring(ts.indexOf('T')+1);
			
			String[] dparts = date.split("-");
			String[] tparts = time.split(":");
			c.set(Integer.parseInt(dparts[0]), Integer.parseInt(dparts[1]), Integer.parseInt(dparts[2]), 
					Integer.parseInt(tparts[0]), Integer.parseInt(tparts[1]), Integer.parseInt(tparts[2]));				
		}
		return c;
	}
	
	/**
	 * Immutable pair of image URL and server timestamp string; note the constructor takes the URL
	 * first.
	 */
	protected static class BrandBitmap {
		private final String _timestamp;
		private final String _imgUrl;		
		public BrandBitmap(String url, String time) {
			_imgUrl = url;
			_timestamp = time;
		}
		public boolean isValid() {
			return _imgUrl != null && _timestamp != null;
		}
	}
	
}
