/*
 * Builds a list screen from a menu, taken either from the stored login reply or from a locally
 * answered area action, depending on the intent action. Group items are shown bold and cannot be
 * clicked. A tap on any other item either opens a web page built from its webView path, the
 * session and the location, or sends the item type as an intent.
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen for the "Home" action: the login reply's main menu, and once the upgrade
 * message. Started otherwise (the area dialog's Stats), it shows ProjectUtil.areaOverviewMenu.
 * MENU_GROUP items head the items that follow them; a WEB_VIEW item opens its page, and any other
 * item type is the intent action of one of the app's own screens.
 */
public class GroupMenu extends ActivityCommon implements AdapterView.OnItemClickListener {
	/**
	 * Starts empty so the list shows nothing when no menu arrives.
	 */
	private List<MenuItem> items = new ArrayList<MenuItem>();

	@Override
	protected void doOnCreate() {
		// Returns before any view is set when isAppKilled reports true.
		if (ProjectUtil.isAppKilled(this))
			return;
		// home_screen must hold a HeaderBar view; the list is added to that view's parent, below
		// it.
		setContentView(R.layout.home_screen);
		addHeaderBar(false);
		boolean home = "Home".equals(getIntent().getAction());
		Response res = home ? _server.getServerResp() : ProjectUtil.bypassServerAction(ProjectUtil.areaOverviewMenu);
		Menu menu = (res != null && res.getMainMenu() != null) ? res.getMainMenu().getMenu() : null;
		if (menu != null && menu.getMenuItems() != null) {
			// Flattens groups that markMenuGroup found into heading + items.
			ProjectUtil.reOrganizeMenu(menu);
			items = menu.getMenuItems();
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<MenuItem>(this, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setText(getItem(position).getName());
				tv.setTypeface(isGroup(getItem(position)) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				return tv;
			}

			@Override
			public boolean isEnabled(int position) {
				return !isGroup(getItem(position));
			}
		});
		list.setOnItemClickListener(this);
		((ViewGroup) findViewById(R.id.HeaderBar).getParent()).addView(list);
		if (home && ProjectUtil.upgradeMessage != null) {
			ProjectUtil.checkUpgradeAvailable(ProjectUtil.upgradeMessage, this);
			// The message is cleared after the check, so it is offered only once.
			ProjectUtil.upgradeMessage = null;
		}
	}

	private static boolean isGroup(MenuItem item) {
		return "MENU_GROUP".equalsIgnoreCase(item.getMenuType());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MenuItem item = items.get(position);
		if ("WEB_VIEW".equalsIgnoreCase(item.getMenuType())) {
			openPage(item.getWebView());
		} else {
			// The item type is used as the intent action, and no extras are passed.
			ProjectUtil.sendIntentWithFilters(this, item.getMenuType(), null, false);
		}
	}

	/**
	 * Like the area dialog's pages: the session goes into the path before the webView's query,
	 * which ends in '?' or '&' and is followed by the location.
	 */
	private void openPage(String webView) {
		// Example: a webView of stats.jsp?type=1& gives the page stats.jsp and the query type=1&,
		// so the URL is the base URL, stats.jsp;jsessionid= and the session, ?type=1&, then the
		// location string; without a '?' the query is empty and the location follows the '?'
		// directly.
		int q = webView.indexOf('?');
		String page = q < 0 ? webView : webView.substring(0, q);
		String query = q < 0 ? "" : webView.substring(q + 1);
		String url = DataProvider.getBaseURL() + page + ";jsessionid=" + DataProvider._jsessionid + "?" + query
				+ ProjectUtil.saLocation.toURLString();
		Intent next = new Intent();
		next.setClassName(this, ProjectUtil.getWebViewActivityClass());
		next.putExtra("url", ProjectUtil.encode(url));
		next.putExtra("popup", "true");
		next.putExtra("area", true);
		// CLEAR_TOP brings back a web view screen already in the task instead of stacking another.
		next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(next);
	}
}
