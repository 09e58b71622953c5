/*
 * Checks two ProjectUtil helpers. loadSearchParams splits only the leading house number off the
 * stored street. setupC21BrandLevel hides the bar when it is given no branding at all.
 */
package com.lorranix.android.util;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.lorranix.android.data.SearchProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectUtilTest {

	@Test
	public void searchParamsSplitOnlyTheLeadingHouseNumberOffTheStreet() {
		SearchProvider sp = SearchProvider.getInstance(RuntimeEnvironment.getApplication());
		// saLocation is static, so it is cleared first so that no earlier street or place leaks
		// into the params.
		ProjectUtil.clearSALocationParams();
		ProjectUtil.saLocation.setStreet("12 12th St");
		ProjectUtil.loadSearchParams(RuntimeEnvironment.getApplication());
		assertEquals("12", sp.getSearchParamObj("number"));
		// Only the first token is split off; the rest, leading space included and "12th"
		// untouched, becomes street.
		assertEquals(" 12th St", sp.getSearchParamObj("street"));
	}

	@Test
	public void brandBarWithoutBrandingIsHidden() {
		View bar = new LinearLayout(RuntimeEnvironment.getApplication());
		ProjectUtil.setupC21BrandLevel(bar, null, null, null, null);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
