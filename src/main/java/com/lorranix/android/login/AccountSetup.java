/*
 * Extends the phone-number screen with an email field, which is checked and stored in preferences
 * before the number is saved and registration starts.
 */
package com.lorranix.android.login;

import android.text.InputType;
import android.widget.EditText;

import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * Number entry for signature app id 3, which also asks for the email that registration sends
 * (saved as "sauseremail").
 */
public class AccountSetup extends NumberEntry {
	private EditText email;

	@Override
	protected void addFields() {
		email = addField("Your email address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	@Override
	protected boolean saveFields() {
		// Surrounding spaces are trimmed before the check, and a failed check shows an alert and
		// keeps the user on this screen.
		String address = ProjectUtil.textFromEntry(email).trim();
		if (!ProjectUtil.isValidEmail(address)) {
			doAlertDialog(getString(R.string.invalid_email), false);
			return false;
		}
		ProjectUtil.updatePrefStringParam(this, ProjectUtil.PREF_EMAIL_ID, address);
		return true;
	}
}
