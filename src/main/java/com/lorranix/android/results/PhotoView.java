/*
 * Shows a two-column grid of photo cells, each a thumbnail over a price, for either the host tab's
 * results or a set or single property handed over statically. A background thread downloads the
 * thumbnails one by one and asks the grid to redraw after each, so a cell shows a downloading
 * image until its own thumbnail arrives. count and place hide whether the source is one Property
 * or a collection, and both the adapter and the click handler go through them.
 */
package com.lorranix.android.results;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;

/*******************************************************************************************
 * Purpose: The places' photos with their price, two to a row. As the "SearchResultsGallery" tab
 * it shows CombinedResultScreen's results; started alone it shows the set handed over through
 * setResultSet (a result set, or one Property). Tapping a photo opens its place.
 ******************************************************************************************/
public class PhotoView extends ActivityCommon implements AdapterView.OnItemClickListener {
	/**
	 * This is static, so it is shared by all instances and kept after this screen closes; set it
	 * before starting the screen on its own.
	 */
	private static AbstractPlace _resultSet;
	private static BrandingInformation _resultBrand;
	private AbstractPlace _places;
	private int _textColor;

	public static void setResultSet(AbstractPlace rs) {
		_resultSet = rs;
	}

	public static void setBrandConfig(BrandingInformation brand) {
		_resultBrand = brand;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return SearchResults.createResultsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return SearchResults.resultsMenuSelected(this, item.getItemId(), ProjectUtil.PHOTO_VIEW);
	}

	@Override
	protected void doOnCreate() {
		_places = getParent() != null ? SearchResults.tabResults(this) : _resultSet;
		// With no source, the screen gets no content.
		if (_places == null)
			return;
		BrandingInformation br = getParent() != null ? _places.getBrand() : _resultBrand;
		// Without a brand, the app's text and background colors are used.
		_textColor = br != null ? br.getTextColor() : getResources().getColor(R.color.app_text_color);
		final GridView grid = new GridView(this);
		grid.setNumColumns(2);
		grid.setBackgroundColor(br != null ? br.getBackgroundColor() : getResources().getColor(R.color.app_background));
		grid.setAdapter(new PhotoAdapter());
		grid.setOnItemClickListener(this);
		setContentView(grid);
		// Downloads run off the UI thread, and only the adapter refresh is posted back to it.
		new Thread() {
			public void run() {
				for (int i = 0; i < count(); i++) {
					place(i).downloadThumbnail();
					runOnUiThread(new Runnable() {
						public void run() {
							((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
						}
					});
				}
			}
		}.start();
	}

	/** A single Property is its own one photo. */
	private int count() {
		return _places instanceof Property ? 1 : _places.placeCount();
	}

	private AbstractPlace place(int i) {
		return _places instanceof Property ? _places : _places.getPlace(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position is passed as the place's index, so a single Property is always
		// position 0.
		SearchResults.openPlace(this, place(position), position);
	}

	private class PhotoAdapter extends BaseAdapter {
		public int getCount() {
			return count();
		}

		public Object getItem(int position) {
			return place(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell already has its image at child 0 and its price at child 1, so only
			// new cells are built.
			LinearLayout cell = (LinearLayout) convertView;
			if (cell == null) {
				cell = new LinearLayout(PhotoView.this);
				cell.setOrientation(LinearLayout.VERTICAL);
				// The 4-unit padding is in raw pixels, not scaled for density.
				cell.setPadding(4, 4, 4, 4);
				ImageView img = new ImageView(PhotoView.this);
				img.setAdjustViewBounds(true);
				cell.addView(img);
				TextView price = new TextView(PhotoView.this);
				price.setTextColor(_textColor);
				cell.addView(price);
			}
			AbstractPlace p = place(position);
			// Until its thumbnail is downloaded, a cell shows RES_DOWNLOADING.
			Bitmap thumb = p.getThumbnail();
			((ImageView) cell.getChildAt(0)).setImageBitmap(thumb != null ? thumb : ProjectUtil.RES_DOWNLOADING);
			((TextView) cell.getChildAt(1)).setText(p.getPrice());
			return cell;
		}
	}
}
