/*
 * Keeps the brand and the two colour ints that subclasses share, and builds one disclaimer row
 * from them: the text is parsed as HTML, drawn in textColor on bgColor, given clickable links, and
 * the logo goes into the brlogo view when one is passed.
 */
package com.lorranix.android.results.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;

/**
 * Base of the result list adapters: the branding colours and the disclaimer row.
 */
public abstract class AbstractResultAdapter extends BaseAdapter {

	protected BrandingInformation _currentBrand;

	/**
	 * Both colours are 0, a fully transparent colour int, until something sets them.
	 */
	protected int bgColor;

	protected int textColor;

	/** The same row as ResultDetailNew.getDisclaimerView: text under 10 chars shows empty. */
	protected View getDisclaimerView(String disclaimer, Bitmap logo, Context ctx) {
		ViewGroup v = (ViewGroup) View.inflate(ctx, R.layout.disclimer_view, null);
		v.setBackgroundColor(bgColor);
		// Trimming happens after the length check, so text padded out past 10 characters still
		// shows.
		String text = (disclaimer == null || disclaimer.length() < 10) ? "" : disclaimer.trim();
		TextView tv = (TextView) v.findViewById(R.id.discText);
		tv.setText(Html.fromHtml(text));
		tv.setTextColor(textColor);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		if (logo != null) {
			ImageView i = (ImageView) v.findViewById(R.id.brlogo);
			i.setImageBitmap(logo);
		}
		return v;
	}
}
