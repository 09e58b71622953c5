/*
 * Holds one process-wide map from string keys to arbitrary objects, created on first use; the
 * constants are the keys callers share through it.
 */
package com.lorranix.android.util;

import java.util.HashMap;

public final class DataDictionary {
	public static final String	CACHE_PARAM_KEY			= "chacheParam";
	public static final String	RESULT_LIST				= "searchresults";
	public static final String	FAV_LIST				= "favResults";
	public static final String	AGENT_OFFICE_LIST		= "agentofficeResults";
	public static final String	PROP_DETAILS			= "details";
	public static final String	REFINE_PARAMS			= "refineParams";
	public static final String	LOCATION_LIST			= "locationlist";
	
	
	static DataDictionary instance = null;
	private HashMap<String,Object> data = null;
	
	private DataDictionary(){
		data = new HashMap<String,Object>();
	}

	public static void initiate() {
		// initiate and getInstance both create the instance only when none exists yet.
		instance = instance!=null?instance:new DataDictionary();
	}
	
	public static DataDictionary getInstance(){
		return instance = instance!=null?instance:new DataDictionary();
	}
	
	public void reset(){
		// Drops every stored entry by swapping in a new map.
		data = new HashMap<String,Object>();
	}
	
	public boolean putData(String key, Object value){
		// Returns true only when the key was already mapped to a non-null value, which is now
		// replaced.
		return data.put(key, value)!=null;
	}
	
	public Object getData(String key){
		return data.get(key);
	}
	
}
