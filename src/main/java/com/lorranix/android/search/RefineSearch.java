/*
 * Builds a scrolling form in code once settings are available, either at once or after a
 * worker-thread fetch. Each spinner keeps its starting position in its tag, and apply compares
 * against that tag, so only options the user moved are sent as parameters. The choices list and
 * settings.getOptions() are matched by index, so both must keep the same order.
 */
package com.lorranix.android.search;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice per RefineOption of the settings handed in through DataDictionary ("chacheParam"),
 * or fetched from the server when none are handed in. Applying sets the key of each changed choice
 * as an advanced search parameter and runs the search of "searchtype" again.
 */
public class RefineSearch extends ActivityCommon {
	private int searchType;
	private RefineSettings settings;
	private final List<Spinner> choices = new ArrayList<Spinner>();

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this))
			return;
		searchType = getIntent().getIntExtra("searchtype", 0);
		String key = getIntent().getStringExtra(DataDictionary.CACHE_PARAM_KEY);
		// A missing key and a key with nothing stored both lead to the server fetch below.
		settings = (key != null) ? (RefineSettings) DataDictionary.getInstance().getData(key) : null;
		if (settings != null) {
			showSettings();
		} else {
			new SearchRunnable(this, 1, "Loading refine settings...") {
				@Override
				protected void doSearch() {
					settings = _server.getRefineSettings();
				}

				@Override
				protected void doneLoading() {
					showSettings();
				}
			}.go();
		}
	}

	/**
	 * Each choice starts at the option's current search parameter, else at its "Select"
	 * placeholder, else at its first entry.
	 */
	private void showSettings() {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		for (RefineOption opt : settings.getOptions()) {
			TextView label = new TextView(this);
			label.setText(opt.getLabel());
			form.addView(label);
			Spinner choice = new Spinner(this);
			ArrayAdapter<String> values = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opt.getValues());
			values.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			choice.setAdapter(values);
			String current = _server.getSearchParamObj(opt.getName());
			// Example: with no current parameter, the index of the key whose value is "Select" is
			// looked up, so the spinner opens on the placeholder.
			int pos = opt.getValueIndex(current != null ? current : opt.getKeyByVal("Select"));
			// A position at or past the option's size falls back to the first entry.
			choice.setSelection(pos < opt.getSize() ? pos : 0);
			// The tag holds the starting position as an Integer, for apply to compare against.
			choice.setTag(choice.getSelectedItemPosition());
			form.addView(choice);
			choices.add(choice);
		}
		Button apply = new Button(this);
		apply.setText("Apply");
		apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				apply();
			}
		});
		form.addView(apply);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);
	}

	private void apply() {
		List<RefineOption> opts = settings.getOptions();
		for (int i = 0; i < opts.size(); i++) {
			int pos = choices.get(i).getSelectedItemPosition();
			// The Integer tag equals the boxed pos only when unchanged; unchanged options are
			// skipped, so their existing parameters stay as they were.
			if (!choices.get(i).getTag().equals(pos)) {
				_server.setAdvancedSearchParams(opts.get(i).getName(), opts.get(i).getKey(pos));
			}
		}
		ProjectUtil.callSearchResults(this, searchType, -1);
		// Finishing here means the new results replace this screen instead of stacking on it.
		finish();
	}
}
