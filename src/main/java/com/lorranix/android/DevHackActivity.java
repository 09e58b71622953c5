/*
 * Shows a developer settings dialog over an activity with no content view of its own. The dialog
 * is prefilled with the data server base URL, the stored "sausernum" preference and the signature
 * app id, plus read-only build details from string resources. Save runs saveData: on success it
 * moves on to LoginShim through ProjectUtil, and on failure it shows a validation alert whose
 * Close button ends the activity. Cancel ends the activity.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.util.ProjectUtil;

public class DevHackActivity extends Activity {

	/**
	 * These fields are set in onCreate and later read by saveData when Save is pressed.
	 */
	AlertDialog.Builder winAlert = null;
	EditText url = null;
	EditText sigId = null;
	EditText userId = null;

	
	@Override public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// Not cancelable, so only the Save or Cancel button closes the dialog.
		winAlert =  new AlertDialog.Builder(this).setCancelable(false);
		
		View v = View.inflate(this, R.layout.devhack, null);
		
		url = (EditText)v.findViewById(R.id.serverURL);
		url.setText(DataProvider._baseUrl);
		
		sigId = (EditText)v.findViewById(R.id.sigId);
		userId = (EditText)v.findViewById(R.id.loginID);
		userId.setText(ProjectUtil.readPrefStringParam(getApplicationContext(), "sausernum"));
		
		// Prefixing an empty string turns the int id into text for the entry.
		sigId.setText( "" + ProjectUtil.signatureAppId);
		
		TextView details = (TextView)v.findViewById(R.id.details);
		details.setText(getAdditionalInfo());
		

		winAlert.setTitle("Developer Settings");
		
		winAlert.setNeutralButton("Save",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (saveData() == true) {

					dialog.cancel();

					// LoginShim is reached only after a successful save, so the new URL and id are
					// already in DataProvider and ProjectUtil.
					ProjectUtil.sendIntentWithFilters(DevHackActivity.this, "LoginShim", null, true);
				} else {
					AlertDialog.Builder winAlert =  new AlertDialog.Builder(DevHackActivity.this).setCancelable(false);
					winAlert.setIcon(R.drawable.icon);
					winAlert.setTitle("Validation");
					winAlert.setMessage( "Validation check failed" );
					winAlert.setNeutralButton("Close",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.cancel();
							DevHackActivity.this.finish();
						}
					});
					
					winAlert.create().show();
				}
			}
		});
		
		winAlert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.cancel();
				DevHackActivity.this.finish();
			}
		});
		winAlert.setView(v);
		
		winAlert.show();
		
	}
	
	
	private CharSequence getAdditionalInfo() {

		StringBuilder sb = new StringBuilder("Additional settings:");
		
		sb.append("\n\t DB Version: ").append(getString(R.string.db_version_number));
		sb.append("\n\t App Name: ").append(getString(R.string.app_name));
		sb.append("\n\t Flurry Key: ").append(getString(R.string.flurry_key));
		sb.append("\n\t Build: ").append(getString(R.string.build));
		sb.append("\n\t Has International Support: ").append(getString(R.string.is_international));
		
		return sb.toString();
	}
	
	/**
	 * Returns true only when both the URL and the signature id are non-empty and the id is an int.
	 * Each valid field is saved to memory and preferences on its own, so a failed check can still
	 * leave one of them changed.
	 */
	private boolean saveData() {

		boolean userflag = true;
		boolean sigflag = false;
		boolean urlflag = false;
		
		// An empty or missing URL leaves the previous base URL in place and urlflag false; a valid
		// one is stored trimmed, both in memory and under "base_url".
		if (url != null) {
			
			String baseUrl = ProjectUtil.textFromEntry(url);
			if ( (baseUrl != null) && (baseUrl.length() > 0) ) {
				
				DataProvider._baseUrl = baseUrl.trim();
				ProjectUtil.updatePrefStringParam(this, "base_url", DataProvider._baseUrl);
				
				urlflag = true;
			}
		}
		
		if (sigId != null) {

			String sigIdStr = ProjectUtil.textFromEntry(sigId);
			if ( (sigIdStr != null) && (sigIdStr.length() > 0) ) {

				// The entry must be a decimal int; anything else fails the check and is not saved.
				try {
					ProjectUtil.signatureAppId = Integer.parseInt(sigIdStr);
				} catch (NumberFormatException e) {
					return false;
				}
				// Runs only after parsing succeeds; for example, "42" sets signatureAppId to 42
				// and stores it under "sig_appid", while "12a" has already returned false with the
				// id unchanged.
				ProjectUtil.updatePrefIntParam(this, "sig_appid", ProjectUtil.signatureAppId);
				
				sigflag = true;
			}
		}

		return ( userflag && sigflag && urlflag );
		
	}
}
