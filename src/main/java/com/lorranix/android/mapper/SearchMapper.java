/*
 * Stand-in for the map renderer. The original screen drew the results on a hosted map (a map
 * library and its tile service), a host that is not rebuilt here. This screen draws each place at
 * its coordinates, scaled to the places' bounding box, in a plain marker view of its own; there is
 * no map underneath and no panning or zooming.
 */
package com.lorranix.android.mapper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.util.ProjectUtil;

/*******************************************************************************************
 * Purpose: The places drawn at their coordinates. As the "SearchResultsMap" tab it shows
 * CombinedResultScreen's results; started alone it shows the set handed over through
 * setResultSet. Tapping a marker opens its place as the list does.
 ******************************************************************************************/
public class SearchMapper extends ActivityCommon {
	/**
	 * These are static, so they outlive the caller and are shared by every instance; set them
	 * before starting this screen on its own.
	 */
	private static PlaceResults _resultSet;
	private static BrandingInformation _resultBrand;

	public static void setResultSet(PlaceResults rs) {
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
		return SearchResults.resultsMenuSelected(this, item.getItemId(), 2);
	}

	@Override
	protected void doOnCreate() {
		// getParent is non-null when this activity runs as a tab inside another, and then the
		// results come from that tab host.
		PlaceResults places = getParent() != null ? (PlaceResults) SearchResults.tabResults(this) : _resultSet;
		// With no results the screen sets no content view and stays empty.
		if (places == null)
			return;
		// In a tab the brand comes with the results, and on its own the handed-over brand is used;
		// with neither, the app colors apply.
		BrandingInformation br = getParent() != null ? places.getBrand() : _resultBrand;
		MarkerView v = new MarkerView(this, places, br != null ? br.getTextColor() : getResources().getColor(R.color.app_text_color));
		v.setBackgroundColor(br != null ? br.getBackgroundColor() : getResources().getColor(R.color.app_background));
		setContentView(v);
	}

	/**
	 * Draws a marker (the place's map icon, or a dot) and the price for each place. Places are
	 * spread over the view inside a margin; a lone place sits in the middle.
	 */
	private static class MarkerView extends View {
		private final PlaceResults _places;
		private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * The margin keeps markers off the edges and also sets the tap radius, the dot radius (a
		 * quarter of it) and the price offset (half of it).
		 */
		private final float _margin = ProjectUtil.getPixels(24);

		MarkerView(Context c, PlaceResults places, int textColor) {
			super(c);
			_places = places;
			_paint.setColor(textColor);
			_paint.setTextSize(ProjectUtil.getPixels(12));
		}

		private PointF point(int i) {
			// The bounding box is recomputed from all places on every call, so it always matches
			// the current set.
			double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
			double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
			for (int j = 0; j < _places.placeCount(); j++) {
				AbstractPlace p = _places.getPlace(j);
				minLat = Math.min(minLat, p.getLatitude());
				maxLat = Math.max(maxLat, p.getLatitude());
				minLon = Math.min(minLon, p.getLongitude());
				maxLon = Math.max(maxLon, p.getLongitude());
			}
			AbstractPlace p = _places.getPlace(i);
			float w = getWidth() - 2 * _margin, h = getHeight() - 2 * _margin;
			// Example: longitudes from -77.1 to -77.0 put a place at -77.05 halfway, x = 0.5;
			// equal bounds, as with a single place, give 0.5, so it sits centred.
			float x = maxLon > minLon ? (float) ((p.getLongitude() - minLon) / (maxLon - minLon)) : 0.5f;
			// Latitude is flipped because screen y grows downward: the northernmost place gets y =
			// 0, the top of the drawing area.
			float y = maxLat > minLat ? (float) ((maxLat - p.getLatitude()) / (maxLat - minLat)) : 0.5f;
			// The fractions are scaled into the view with the margin taken off each side.
			return new PointF(_margin + x * w, _margin + y * h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (int i = 0; i < _places.placeCount(); i++) {
				PointF pt = point(i);
				Bitmap icon = _places.getPlace(i).getMapIcon();
				// An icon is drawn centred above the point with its bottom edge on it; without one
				// a dot is drawn in the text color.
				if (icon != null)
					canvas.drawBitmap(icon, pt.x - icon.getWidth() / 2, pt.y - icon.getHeight(), null);
				else
					canvas.drawCircle(pt.x, pt.y, _margin / 4, _paint);
				// The price is drawn to the right of the marker.
				canvas.drawText(_places.getPlace(i).getPrice(), pt.x + _margin / 2, pt.y, _paint);
			}
		}

		/** A tap opens the nearest place within the margin of it. */
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Only the lift of a touch opens a place.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				int best = -1;
				// Because the search starts at the margin, a tap farther than the margin from
				// every marker opens nothing.
				float bestDist = _margin;
				for (int i = 0; i < _places.placeCount(); i++) {
					PointF pt = point(i);
					float d = (float) Math.hypot(pt.x - e.getX(), pt.y - e.getY());
					// Using <= lets a later place at the same distance win.
					if (d <= bestDist) {
						best = i;
						bestDist = d;
					}
				}
				if (best >= 0)
					SearchResults.openPlace((Activity) getContext(), _places.getPlace(best), best);
			}
			// Returning true for every event, including the down, is what makes the view receive
			// the up at all.
			return true;
		}
	}
}
