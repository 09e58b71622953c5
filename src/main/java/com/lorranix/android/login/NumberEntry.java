/*
 * Builds the number-entry form in code, with the phone field first and any subclass fields after
 * it, and handles Continue. On Continue the number is validated, the subclass fields are checked
 * and saved, then the digits are stored and registration is requested. Subclasses hook in through
 * addFields and saveFields.
 */
package com.lorranix.android.login;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * First run without a saved number: the phone number is entered and checked, saved as
 * "sausernum" (digits only), and LoginShim is started again with USER_MODE 1 to register it.
 */
public class NumberEntry extends ActivityCommon implements View.OnClickListener {
	protected LinearLayout form;
	protected EditText phone;

	@Override
	protected void doOnCreate() {
		// form must exist before addField runs, since every field is added to it.
		form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		phone = addField("Your phone number", InputType.TYPE_CLASS_PHONE);
		addFields();
		Button next = new Button(this);
		next.setText("Continue");
		next.setOnClickListener(this);
		form.addView(next);
		setContentView(form);
	}

	/** Subclasses add their fields below the phone number. */
	protected void addFields() {
	}

	/** Subclasses check and save their fields; false keeps the user on this screen. */
	protected boolean saveFields() {
		return true;
	}

	protected EditText addField(String label, int inputType) {
		TextView tv = new TextView(this);
		tv.setText(label);
		form.addView(tv);
		EditText entry = new EditText(this);
		entry.setInputType(inputType);
		form.addView(entry);
		return entry;
	}

	public void onClick(View v) {
		String number = ProjectUtil.textFromEntry(phone);
		if (!ProjectUtil.isValidPhone(number)) {
			doAlertDialog(getString(R.string.invalid_phone), false);
			return;
		}
		// A subclass refusal returns before anything is saved, so neither the number nor the
		// registration mode is sent.
		if (!saveFields()) {
			return;
		}
		// Validation ran on the raw text, but only digits are stored, so (555) 123-4567 is saved
		// as 5551234567.
		ProjectUtil.updatePrefStringParam(this, ProjectUtil.PREFUSERID, number.replaceAll("\\D", ""));
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put(USER_MODE, USER_REGISTRATION_MODE);
		ProjectUtil.sendIntentWithFilters(this, "LoginShim", extras, true);
	}
}
