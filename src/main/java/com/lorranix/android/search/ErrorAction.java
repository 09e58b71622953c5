/*
 * Does all its work in onCreate, where it builds a non-cancelable alert from the intent extras.
 * The OK listener is the only way out, and it clears the flag and hands off to the next screen
 * before finishing.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

/*******************************************************************************************
 * Purpose: Tells that the session is gone ("message") and, on OK, starts the class named by
 * "next" (the login) and lets a later ProjectUtil.reLaunchCheck run again.
 ******************************************************************************************/
public class ErrorAction extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Cleared before the next screen starts, so a later reLaunchCheck is not blocked
				// by the earlier one.
				ProjectUtil.checkInProgress = false;
				Intent next = new Intent();
				// The class name in "next" is resolved against this app's package through the
				// ErrorAction context.
				next.setClassName(ErrorAction.this, getIntent().getStringExtra("next"));
				// CLEAR_TOP removes any activities above an existing instance of the target, so
				// Back does not lead into screens from the lost session.
				next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(next);
				finish();
			}
		};
		// Non-cancelable, so Back cannot dismiss the alert without running the OK listener.
		new AlertDialog.Builder(this).setCancelable(false).setIcon(R.drawable.icon)
				.setTitle(getString(R.string.error_title)).setMessage(getIntent().getStringExtra("message"))
				.setNeutralButton("OK", ok).create().show();
	}
}
