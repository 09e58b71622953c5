/*
 * Builds its form in code: three picker rows, zip and address fields, and voice, search and
 * near-me buttons. It then fetches the advanced settings on a worker thread and relabels the rows.
 * Typed text and picks live in public statics, so they survive the recreation after each SideIndex
 * pick, and every click first saves the fields there. The two search buttons fill the shared
 * ProjectUtil.saLocation and the search parameters, then call ProjectUtil.callSearchResults with a
 * search type chosen from what was entered.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.VoiceRecognitionActivity;
import com.lorranix.android.xml.Address;

/*******************************************************************************************
 * Purpose: Search by country, state, city, zip or address, or near the device. The country,
 * state and city rows open SideIndex, which writes the pick into the statics here and starts
 * this screen again (CLEAR_TOP recreates it), so every start reloads the settings for the
 * picks made so far.
 ******************************************************************************************/
public class AdvancedSearch extends ActivityCommon implements View.OnClickListener {
	/**
	 * "Select" is the text shown until something is picked; the matching Key fields hold what goes
	 * into the search.
	 */
	public static String selCountry = "Select";
	public static String selCountryKey = "";
	public static String selState = "Select";
	public static String selStateKey = "";
	public static String selCity = "Select";
	public static String selCityKey = "";
	public static String inputZip = "";
	public static String inputAddr = "";
	/**
	 * True after "Search Near Me" and false after "Search".
	 */
	public static boolean isLastCallGPS;
	/**
	 * Null until getAdvancedSettings returns; until then the rows show fixed labels and cannot
	 * open a picker.
	 */
	public static RefineSettings advSettings;

	private static final int VOICE_REQUEST = 1;
	/**
	 * TYPES, LABELS and _rows share one index: 0 country, 1 state, 2 city.
	 */
	private static final String[] TYPES = { "COUNTRY", "STATE", "CITY" };
	private static final String[] LABELS = { "Country", "State", "City" };
	private final Button[] _rows = new Button[3];
	private EditText _zip, _addr;
	private Button _voice, _search, _near;

	/**
	 * Forgets the typed zip and address, which no longer fit a newly picked place.
	 */
	public static void cleanBeforeCallingIntent() {
		inputZip = "";
		inputAddr = "";
	}

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this))
			return;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout hdr = new RelativeLayout(this);
		hdr.setId(R.id.HeaderBar);
		root.addView(hdr);
		for (int i = 0; i < 3; i++)
			_rows[i] = button(root);
		_zip = new EditText(this);
		_zip.setHint("Zip");
		// Restores the text saved in the statics before the last recreation.
		_zip.setText(inputZip);
		root.addView(_zip);
		_addr = new EditText(this);
		_addr.setHint("Address");
		_addr.setText(inputAddr);
		root.addView(_addr);
		_voice = button(root);
		_voice.setText("Speak Address");
		// GONE rather than INVISIBLE, so the button takes no space when dictation is unavailable.
		_voice.setVisibility(ProjectUtil.isVoiceDictationAvailable(this) ? View.VISIBLE : View.GONE);
		_search = button(root);
		_search.setText("Search");
		_near = button(root);
		_near.setText("Search Near Me");
		setContentView(root);
		addHeaderBar(false);
		// This first pass uses whatever advSettings an earlier start left, or the fixed labels,
		// until the fetch below finishes.
		showRows();

		String wait = getIntent().getStringExtra("loadingString");
		new SearchRunnable(this, 1, wait != null ? wait : "Loading...") {
			protected void doSearch() {
				advSettings = _server.getAdvancedSettings();
			}

			protected void doneLoading() {
				showRows();
			}
		}.go();
	}

	private Button button(LinearLayout root) {
		Button b = new Button(this);
		b.setOnClickListener(this);
		root.addView(b);
		return b;
	}

	private void showRows() {
		String[] sel = { selCountry, selState, selCity };
		for (int i = 0; i < 3; i++) {
			// The server's label is used when the option exists, e.g. "Province: Select";
			// otherwise the fixed one, as in "State: Select".
			RefineOption opt = advSettings != null ? advSettings.getOption(TYPES[i]) : null;
			String label = opt != null ? opt.getLabel() : LABELS[i];
			_rows[i].setText(label + ": " + sel[i]);
		}
	}

	@Override
	public void onClick(View v) {
		// Saved on every click, so the fields survive the SideIndex round trip that recreates this
		// screen.
		inputZip = _zip.getText().toString().trim();
		inputAddr = _addr.getText().toString().trim();
		for (int i = 0; i < 3; i++) {
			RefineOption opt = advSettings != null ? advSettings.getOption(TYPES[i]) : null;
			// A row opens SideIndex only when the loaded settings contain that option.
			if (v == _rows[i] && opt != null) {
				Intent pick = new Intent(this, SideIndex.class);
				pick.putExtra("REFINEOPT", opt);
				startActivity(pick);
			}
		}
		if (v == _voice) {
			startActivityForResult(new Intent(this, VoiceRecognitionActivity.class), VOICE_REQUEST);
		} else if (v == _near) {
			isLastCallGPS = true;
			// Drops the zip and street parameters, so the near-me search is not narrowed by an
			// address typed earlier.
			_server.removeAdvancedSearchParams("zip");
			_server.removeAdvancedSearchParams("street");
			_server.removeAdvancedSearchParams("number");
			ProjectUtil.callSearchResults(this, SearchProvider.SEARCH_ADVANCED_GPS, -1);
		} else if (v == _search) {
			isLastCallGPS = false;
			// A spoken address is searched at its coordinates; a typed one by its text.
			if (inputAddr.length() == 0 || !inputAddr.equals(ProjectUtil.saLocation.getDisplayAddress())) {
				ProjectUtil.clearSALocationParams();
				ProjectUtil.saLocation.setStreet(inputAddr);
				ProjectUtil.saLocation.setZip(inputZip);
				ProjectUtil.saLocation.setState(selStateKey);
				ProjectUtil.saLocation.setCity(selCityKey);
			}
			ProjectUtil.loadSearchParams(this);
			// Example: zip "90210" with an empty address gives SEARCH_ZIPCODE. Any address text,
			// or both fields empty, gives SEARCH_CUSTOM_LOCATION.
			boolean zipOnly = inputAddr.length() == 0 && inputZip.length() > 0;
			ProjectUtil.callSearchResults(this, zipOnly ? SearchProvider.SEARCH_ZIPCODE : SearchProvider.SEARCH_CUSTOM_LOCATION, -1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful voice result counts. Its display address goes into inputAddr, so the
		// Search button later recognises it as spoken.
		if (requestCode == VOICE_REQUEST && resultCode == RESULT_OK) {
			Address a = (Address) data.getSerializableExtra(VoiceRecognitionActivity.ADDRESS_RET_PARAM);
			ProjectUtil.copyToSALocationParams(a);
			inputAddr = a.getDisplayAddress();
			_addr.setText(inputAddr);
		}
	}
}
