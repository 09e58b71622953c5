/*
 * Reads the "referrer" extra from a broadcast, URL-decodes it and saves it under "REFERRER" in the
 * private "saprefs" preferences.
 */
package com.lorranix.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;

public class TrackingReceiver extends BroadcastReceiver {

	private static final String	TAG	= "TrackingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String referrer = "";
			try {
				referrer = intent.getStringExtra("referrer");
			} catch (Exception e) {
			}
			// The one-argument decode uses the platform default charset. A missing extra leaves
			// referrer null, decode then throws, and the outer catch only logs it, so nothing is
			// saved.
			referrer = URLDecoder.decode(referrer);
			if (referrer != null && referrer.length() > 0) {
				Log.i(TAG, referrer);
				SharedPreferences prefhandle = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefhandle.edit();
				ed.putString("REFERRER", referrer);
				// commit writes synchronously before onReceive returns.
				ed.commit();
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}
}
