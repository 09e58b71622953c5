/*
 * Saves a RecentSearch passed in the intent to the database on the IntentService worker, keeping
 * the in-memory "Recent Searches" list from ProjectUtil.searches in step. A search already in that
 * list, by equals, takes the stored row id and is updated; otherwise it is inserted and appended.
 */
package com.lorranix.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.RecentSearch;

import java.util.List;

public class StorageService extends IntentService {

	DBhelper db = null;
	public static final String RECENTSEARCH_STRING_PARAM_KEY = "recent";

	public StorageService() {
		super("StorageService");
	}

	public StorageService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Each service instance gets its own helper, opened and closed around every intent.
		db = DBhelper.getNewInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		db = null;
	}
	
	@Override
	protected void onHandleIntent(Intent data) {
		RecentSearch rs = (RecentSearch) data.getExtras().getSerializable(RECENTSEARCH_STRING_PARAM_KEY);
		try {
			db.open();
			List<RecentSearch> recent = (List<RecentSearch>) ProjectUtil.searches.get("Recent Searches");
			if (recent.contains(rs)) {
				//search is already in the db, update it
				for (RecentSearch pastSearch : recent) {
					if(pastSearch.equals(rs)) {
						// Copying the stored id makes updateSearch target the existing row.
						rs.setdBID(pastSearch.getdBID());
						break;
					}
				}
				db.updateSearch(rs);
			} else {
				//new search, storing it in the db
				db.insertSearch(rs);
				recent.add(rs);
			}
		} catch (Exception e) {
			// Failures are only logged, so the caller is not told the save failed.
			Log.i("AddressValidateAndSearch", "Fail to insert the RecentSearch", e);
		} finally {
			if(db != null){
				db.close();
			}
		}
	}

}
