/*
 * Checks that the map screen draws each place at a point derived from its latitude and longitude,
 * and that a touch opens only the place drawn under it. Results reach SearchMapper through a
 * static setter before the activity is built. The main looper is idled so layout gives the map a
 * real size before any tap is sent.
 */
package com.lorranix.android.mapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.ResultScreensTest;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.util.DataDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchMapperTest {

	/**
	 * Dispatches a down and then an up at one point with one timestamp, the shortest possible
	 * press, so nothing can be read as a drag or a long press.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void placesSitAtTheirCoordinatesAndATapOpensTheOneThere() {
		// Creates the SearchProvider singleton on the application before the screen asks for it.
		SearchProvider.getInstance(RuntimeEnvironment.getApplication());
		// north-east, south-west: the first lands top right, the second bottom left (24 px margin)
		PlaceResults rs = ResultScreensTest.results(ResultScreensTest.prop("P1", "350000", 30.4, -97.6),
				ResultScreensTest.prop("P2", "420000", 30.2, -97.8));
		SearchMapper.setResultSet(rs);
		SearchMapper m = Robolectric.buildActivity(SearchMapper.class).setup().get();
		// Runs pending layout work; without it the map could still be zero-sized and the
		// coordinates below would mean nothing.
		shadowOf(Looper.getMainLooper()).idle();
		View map = ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(map.getWidth() > 100 && map.getHeight() > 100);

		// The centre of the map lies between the two markers, so a tap there must start nothing,
		// proving a tap opens a place only near its marker.
		tap(map, map.getWidth() / 2, map.getHeight() / 2);
		assertNull(shadowOf(m).getNextStartedActivity());
		// Thirty pixels in from the left and bottom edges is close to where the south-west place
		// (index 1) is drawn.
		tap(map, 30, map.getHeight() - 30);
		Intent detail = shadowOf(m).getNextStartedActivity();
		assertEquals("ResultDetail", detail.getAction());
		// The detail screen gets the place from DataDictionary under the key in the chacheParam
		// extra, and the tapped index is left in the static
		// CombinedResultScreen.currentLocationIndex.
		assertSame(rs.getPlace(1), DataDictionary.getInstance().getData(detail.getStringExtra("chacheParam")));
		assertEquals(1, CombinedResultScreen.currentLocationIndex);
	}
}
