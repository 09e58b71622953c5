/*
 * Builds a scrolling page in code that holds the passed terms text and a single Accept button,
 * which goes home.
 */
package com.lorranix.android.login;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.util.ProjectUtil;

/**
 * Shows the terms from the registration reply (the "TOS" extra); accepting goes home.
 */
public class TermsOfService extends ActivityCommon {

	@Override
	protected void doOnCreate() {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		TextView terms = new TextView(this);
		// The text comes only from the TOS extra of the starting intent.
		terms.setText(getIntent().getStringExtra("TOS"));
		form.addView(terms);
		Button accept = new Button(this);
		accept.setText("Accept");
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProjectUtil.goHome(TermsOfService.this);
			}
		});
		form.addView(accept);
		// The ScrollView wraps the whole form because it holds a single child, so long terms and
		// the button scroll together.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);
	}
}
