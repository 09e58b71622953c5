/*
 * Reports app activity in three ways. Phone calls go to the backend through the inherited
 * getServerResponse. Named UI events go to Flurry analytics with optional string parameters. Crash
 * details are form-posted to the backend's Logger.action endpoint on a background thread. The
 * event-name constants are the values callers pass as the Event argument of LogFlurryEvent. The
 * two call-tracking methods read the inherited _jsessionid, and the crash report reads the
 * inherited _baseUrl.
 */
package com.lorranix.android.data;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LogProvider extends DataProvider {
	
	/**
	 * Each string is sent verbatim as the Flurry event name, so editing one changes the name under
	 * which that event is recorded.
	 */
	public static final String SAVE_SEARCHES_VIEW = "Save Searches Clicked";
	public static final String SAVE_PROP_VIEW = "Save Listings Clicked";
	public static final String EVENT_SEARCH_CLICK = "Search Click";
	public static final String EVENT_HOME_BUTTON = "Home Button Click";
	public static final String EVENT_REFINE_BUTTON = "Refine Button Click";
	public static final String EVENT_REFINE_EXEC = "Refine Execution";
	public static final String EVENT_SAVE_SEARCH_CLICK = "Save Search";
	public static final String EVENT_SAVE_SEARCH_EXEC = "Save Search Execution";
	public static final String EVENT_CALL_CLICK = "Call Button Click";
	public static final String EVENT_CALL_CONFIRM = "Call Confirm";
	public static final String EVENT_CALL_DECLINE = "Call Decline";
	public static final String EVENT_EMAIL_CONFIRM = "Email confirm";
	public static final String EVENT_SAVE_FAV = "Saved Favorites";
	public static final String EVENT_LIST_VIEW = "List View";
	public static final String EVENT_MAP_VIEW = "Map View";
	public static final String EVENT_PHOTO_VIEW = "Photo View Click";
	public static final String EVENT_PHOTO_BIG_VIEW = "Big picture View Click";
	public static final String EVENT_PROP_DETAIL = "Property Detail Display";
	public static final String EVENT_NEXT_PROP_DONE = "Next Property Loaded";
	public static final String EVENT_NEXT_PROP = "Next Property Click";
	public static final String EVENT_PREV_PROP_DONE = "Previous Property Loaded";
	public static final String EVENT_PREV_PROP = "Previous Property Click";
	public static final String EVENT_AREA_STATS = "Area Stats Menu";
	public static final String EVENT_PROPERTY = "Property Click";
	public static final String EVENT_TEXT_PROP_DONE = "Text Listing Executed";
	public static final String EVENT_TEXT_PROP = "Text Listing Clicked";
	public static final String EVENT_MORE_PROPS = "Load More Properties";
	public static final String EVENT_MORE_RESULTS = "Load More Locations";
	public static final String EVENT_ADDITIONAL_FEATURES_CLICK = "Additional Features Click";
	public static final String EVENT_WEBVIEW_DISPLAY = "Interstitial Web View Display";
	public static final String EVENT_WEBVIEW_CLICK = "Interstitial Web View Click";
	public static final String EVENT_SPLASH_DISPLAY = "Interstitial Splash Display";
	public static final String EVENT_SPLASH_CLICK = "Interstitial Splash Click";
	public static final String EVENT_AREA_BUTTON = "Area Button";
	public static final String EVENT_ADVANCE_SEARCH = "Advanced Search";
	public static final String EVENT_SAVE_LISTING_CLICK = "Save Listing";
	public static final String EVENT_SAVE_LISTING_EXEC = "Save Listing Execution";
	public static final String EVENT_SEARCH_AREA = "Search Area";
	public static final String EXPLORE_AREA_VIEW = "Explore Area From Main Menu Display";
	public static final String EVENT_SORT_CLICK = "Sort Result Click";
	public static final String EVENT_LOCATION = "Location Click";
	public static final String EVENT_COMPARE_PROPS_CLICK = "Similarly Sold Homes Click";
	public static final String EVENT_CHAN_CLICK = "Channel Click";
	public static final String EVENT_APP_CLICK = "Application Click";

	/**
	 * Tag for the Log.e calls in LogCrashReport.
	 */
	private static final String LOGLABEL = "saclient";
	
	/**
	 * The arguments alternate fixed URL text and values: action name, session id, then
	 * phoneNumber, propId and callType as query parameters. This method adds no escaping of its
	 * own.
	 */
	public void LogPhoneCall(String phoneNumber, String propId, String callType) {
		getServerResponse("TrackPropertyCall.action;jsessionid=", _jsessionid, "?phoneNumber=", phoneNumber, "&propId=", propId, "&callType=", callType);
	}
	
	public void LogSupportCall(String phoneNumber) {
		// Same pattern as LogPhoneCall, but with no property id and the call type fixed to S.
		getServerResponse("TrackSupportCall.action;jsessionid=", _jsessionid, "?phoneNumber=", phoneNumber, "&callType=S");
	}

	/**
	 * Builds a parameter map by pairing each element at an even index (the key) with the element
	 * after it (the value). Example: (EVENT_CALL_CLICK, "propId", "42", "type", "S") gives
	 * {propId=42, type=S}. Callers must pass an even count of Strings. An odd count throws
	 * ArrayIndexOutOfBoundsException when reading the last value, and a non-String element throws
	 * ClassCastException. A repeated key keeps its last value.
	 */
	public static void LogFlurryEvent(String Event, Object... ArgsPairs) {
		Map<String, String> pmap = new HashMap<String, String>();
		for (int i = 0; i < ArgsPairs.length; i+=2)
		{
			pmap.put((String)ArgsPairs[i], (String)ArgsPairs[i+1]);
		}
		
		// With no pairs, the plain event overload is used rather than sending an empty map.
		if (pmap.isEmpty())
			FlurryAgent.onEvent(Event);
		else
			FlurryAgent.onEvent(Event, pmap);
	}
	
	/**
	 * Returns right away: the POST runs on its own thread and its response is discarded.
	 */
	public void LogCrashReport(String systemInfo, String stackTrace, String log ) {
        final DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpPost httpPost = new HttpPost(_baseUrl + "Logger.action");
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("systemInfo", systemInfo));
		nvps.add(new BasicNameValuePair("stackTrace", stackTrace));
		nvps.add(new BasicNameValuePair("log", log));
    	try {
			// URL-encodes the three fields as UTF-8 form data. If this throws, the failure is only
			// logged and the request is still sent without a body.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (Exception e) {
		       Log.e(LOGLABEL, "LogCrashReport Encoding threw an exception", e);
		}
    	
        // Runs the request off the calling thread, since Android rejects network I/O on the main
        // thread. Any failure, including no connectivity, only reaches the log.
        Thread postreport = new Thread(){ 
        	public void run (){ 
        		try {
        			httpClient.execute(httpPost);
        		} catch (Exception e) {
         	       Log.e(LOGLABEL, "LogCrashReport threw an exception connecting", e);
        		}
        		
        	}
		};
		postreport.start();
	}
}
