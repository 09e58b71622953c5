/*
 * Checks DataParser on fixed XML without any server. Each test builds a DOM with
 * ServerCache.convertToDocumentObj, hands it to one parser method and asserts what lands in the
 * result objects. One test reads a search reply into PlaceResults and a sort-option map. The other
 * reads refine options into RefineSettings.
 */
package com.lorranix.android.data;

import static org.junit.Assert.*;

import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.SortOption;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {
	/**
	 * One reply carries both kinds of place, so a single parse shows how each is read and numbered
	 * in order: a property with a full attribute set, and a location with a listingCount.
	 */
	static final String SEARCH = "<response><totalCount>12</totalCount><totalPages>2</totalPages>"
			+ "<disclaimer>Listings courtesy of MLS</disclaimer>"
			+ "<sortOptions><sortOption><label>Price</label><value>PRICE</value><currentSort>true</currentSort></sortOption></sortOptions>"
			+ "<places><property><propId>P1</propId><street>1 Main St</street><city>Town</city><state>ST</state>"
			+ "<zip>12345</zip><lat>38.5</lat><lon>-77.25</lon><price>250000</price><distance>0.53</distance>"
			+ "<description>ActiveListing</description><beds>3</beds><fullBaths>2</fullBaths>"
			+ "<images><image>http://h/img?id=2</image></images>"
			+ "<displayAttributes><beds>3</beds><listingid><label>MLS #</label><value>77</value></listingid></displayAttributes>"
			+ "<shortIndicators><indicator><type>NL</type><message>New</message></indicator></shortIndicators></property>"
			+ "<location><listingCount>3</listingCount><street>2 Oak Ave</street><city>Town</city><price>400000</price></location>"
			+ "</places></response>";

	static Document doc(String xml) throws Exception {
		// The XML goes in wrapped in a StringBuilder because that is the type the converter takes.
		return ServerCache.convertToDocumentObj(new StringBuilder(xml));
	}

	@Test
	public void parseSearchReadsPropertiesAndMultiListingLocation() throws Exception {
		PlaceResults rs = new PlaceResults();
		Map<String, SortOption> sorts = new HashMap<String, SortOption>();
		// The sorts map starts empty and is filled from sortOptions keyed by label, which is why
		// the assertions look it up under Price.
		new DataParser().parseSearch(doc(SEARCH), rs, 0, SearchProvider.SEARCH_ZIPCODE, sorts);

		assertEquals(12, rs.getTotalPlaces());
		assertEquals(2, rs.getLastPage());
		// placeCount is 2 while getTotalPlaces is 12: the first counts places parsed from this
		// page, and the second is the reply's totalCount.
		assertEquals(2, rs.placeCount());
		assertEquals("Listings courtesy of MLS", rs.getDisclaimer());
		assertEquals("PRICE", sorts.get("Price").getValue());
		assertTrue(sorts.get("Price").isCurrentSort());

		Property p = (Property) rs.getPlace(0);
		assertEquals("P1", p.getPropertyId());
		// A property read from a search list reports needsData as true right after parsing.
		assertTrue(p.needsData());
		assertEquals("1 Main St\nTown, ST 12345", p.getAddress());
		assertEquals(-77.25, p.getLongitude(), 0);
		// Values are formatted for display. 250000 gives $250,000, distance 0.53 gives 0.5 mi,
		// ActiveListing is split into Active Listing, and beds 3 with fullBaths 2 give 3 Beds, 2
		// Baths.
		assertEquals("$250,000", p.getPrice());
		assertEquals("0.5 mi", p.getDistance());
		assertEquals("Active Listing", p.getDescription());
		assertEquals("3 Beds, 2 Baths", p.getBasicDisplay());
		assertEquals("http://h/img?id=2", p.getImageUrl(0));
		assertEquals("77", p.getDisplayAttr().getListingid().getValue());
		assertEquals("NL", p.getShortIndicators().getIndicators().get(0).getType());

		Location loc = (Location) rs.getPlace(1);
		assertEquals(3, loc.getTotalPlaces());
		// The location is the second place parsed, so its _myIndex is 1.
		assertEquals(1, loc._myIndex);
		assertEquals("2 Oak Ave", loc.getStreet());
		assertEquals("$400,000", loc.getPrice());
	}

	@Test
	public void refineOptionsAreReadIntoSettings() throws Exception {
		// Both options list their entries out of order, so the result shows which option type
		// keeps the reply's order and which reorders it.
		RefineSettings s = new DataParser().parseRefineOptions(doc("<response>"
				+ "<refineOption><type>CITY</type><name>city</name><label>City</label><sortable>true</sortable>"
				+ "<entry><key>z</key><value>Zeta</value></entry><entry><key>a</key><value>Alpha</value></entry></refineOption>"
				+ "<refineOption><type>BEDS</type><name>beds</name><label>Beds</label>"
				+ "<entry><key>3</key><value>3+</value></entry><entry><key>1</key><value>1+</value></entry></refineOption>"
				+ "</response>"));

		// Options are stored under their type, which is the key getOption looks up.
		assertEquals(2, s.getOptions().size());
		RefineOption city = s.getOption("CITY");
		assertEquals("city", city.getName());
		assertEquals("City", city.getLabel());
		// CITY is marked sortable, so its keys come back sorted, a before z. BEDS has no sortable
		// flag and keeps the reply's order, 3+ before 1+.
		assertEquals(Arrays.asList("a", "z"), city.getKeys());
		assertEquals(Arrays.asList("3+", "1+"), s.getOption("BEDS").getValues());
	}
}
