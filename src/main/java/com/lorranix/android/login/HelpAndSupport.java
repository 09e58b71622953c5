/*
 * Activity that reuses the home-screen layout and fills its header bar with the colour and image
 * of SearchProvider's home brand. The brand config is re-read on create, on restart and while
 * building the header, and from _server in onStart when that field is set. onStart and onStop open
 * and close a Flurry analytics session.
 */
package com.lorranix.android.login;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;

public class HelpAndSupport extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// We use the same xml layout as the home screen

		setContentView(R.layout.home_screen);
		_brandConfig = SearchProvider.getHomeBrand();
		addHeaderBar(false);

	}

	/**
	 * 1800 × 1000 = 1,800,000 ms, so Flurry continues a session after a gap of up to 30 minutes.
	 */
	private static final int FLURRY_MILLIS = 1800 * 1000;
	protected SearchProvider _server;
	private BrandingInformation _brandConfig = null;

	// Creating HeaderBar
	// colours the header bar and adds the brand header image
	protected void addHeaderBar(boolean showCallButton) {
		RelativeLayout hdr = (RelativeLayout) findViewById(R.id.HeaderBar);
		// Nothing is added when the layout has no HeaderBar or no home brand is available.
		if (hdr != null) {

			RelativeLayout _headerBar = (RelativeLayout) View.inflate(this, R.layout.header_bar, null);

			RelativeLayout.LayoutParams headerLayoutParms = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 60);
			_headerBar.setLayoutParams(headerLayoutParms);
			_brandConfig = SearchProvider.getHomeBrand();
			if (_brandConfig != null && _headerBar != null) {
				_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
				BitmapDrawable bmd = _brandConfig.getHeaderImage();
				// A brand without a header image falls back to the bundled login_header drawable.
				if (bmd == null) {
					bmd = new BitmapDrawable(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.login_header));
				}
				if (bmd != null) {
					ImageView iv = (ImageView) _headerBar
							.findViewById(R.id.ImageView01);
					iv.setBackgroundDrawable(bmd);
				}
				// Replaces the fixed 60-pixel height with the image's minimum height plus 10; for
				// example a 50-pixel image gives a 60-pixel header.
				headerLayoutParms = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, bmd.getMinimumHeight() + 10);
				hdr.addView(_headerBar, headerLayoutParms);
			}

		}
	}

	public void onStart() {
		super.onStart();
		// Log the session to flurry
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));

		FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
		if (_server != null) {
			_brandConfig = _server.getBrandConfig();

		}

	}

	public void onStop() {
		super.onStop();
		// record end of session for flurry
		FlurryAgent.onEndSession(this);

	}

	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	public void onRestart() {
		super.onRestart();

		_brandConfig = SearchProvider.getHomeBrand();
	}
}
