/*
 * Exercises PlaceResults paging, the property iterator and photo fetching against a local
 * HttpServer. The server answers with fixed XML strings chosen by the request URI. setUp points
 * DataProvider._baseUrl at that server and installs SearchProvider as DataFacade's data object, so
 * every request the model makes lands here and is logged in requests. The tests assert both on the
 * parsed model and on that log, so the number and order of fetches are part of what is checked.
 */
package com.lorranix.android.model;

import static org.junit.Assert.*;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paging and the detail screen's prev/next walk, against a local server holding the replies. */
@RunWith(RobolectricTestRunner.class)
public class PlaceIteratorTest {
	/**
	 * Builds a minimal property element whose id and street both come from the argument; for
	 * example, place("P2") gives propId P2 and street "P2 St".
	 */
	static String place(String id) {
		return "<property><propId>" + id + "</propId><street>" + id + " St</street></property>";
	}
	/**
	 * Both pages report four places over two pages. The model's paging decisions rest on these
	 * totals, not on how many elements a page actually holds.
	 */
	static final String HEAD = "<response><totalCount>4</totalCount><totalPages>2</totalPages><places>";
	/**
	 * Page 0 holds one property and one location, so it parses to two places: index 0 is a
	 * property and index 1 is a location.
	 */
	static final String PAGE0 = HEAD + place("P0")
			+ "<location><listingCount>3</listingCount><street>1 Oak Ave</street></location></places></response>";
	/**
	 * Page 1 adds two properties, bringing the count to four with P3 at index 3.
	 */
	static final String PAGE1 = HEAD + place("P2") + place("P3") + "</places></response>";
	/**
	 * Full record for P2, served when a property's detail is fetched; its beds, baths, remarks and
	 * single key/value pair are read back by the iterator test.
	 */
	static final String DETAIL = "<response><property><propId>P2</propId><street>P2 St</street><beds>3</beds>"
			+ "<fullBaths>2</fullBaths><halfBaths>1</halfBaths><remarks>Sunny</remarks>"
			+ "<keyValues><entry><key>Year Built</key><value>1990</value></entry></keyValues></property></response>";

	private HttpServer server;
	/**
	 * Filled by the handler in arrival order; tests read its size and entries to prove that a
	 * fetch did or did not happen.
	 */
	private final List<String> requests = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into _baseUrl below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String uri = ex.getRequestURI().toString();
				requests.add(uri);
				// Any URI containing "missing" gets a 404 with no body (length -1); this is how a
				// photo that fails to load is produced.
				if (uri.contains("missing")) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				// PropertySearch requests get the detail record, page=1 gets the second page, and
				// everything else gets the first page.
				String body = uri.contains("PropertySearch") ? DETAIL : uri.contains("page=1") ? PAGE1 : PAGE0;
				byte[] b = body.getBytes("UTF-8");
				// The content length is the byte count of the UTF-8 body, which is what
				// sendResponseHeaders expects.
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		server.start();
		DataProvider._baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/";
		DataFacade.setDataObj(SearchProvider.getInstance(RuntimeEnvironment.getApplication()));
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Cleared so that no later code is left pointing at a server that has been stopped.
		DataProvider._baseUrl = null;
	}

	@Test
	public void forwardFillLoadsNextPageUntilLast() {
		PlaceResults rs = new PlaceResults();
		SearchProvider.getInstance().search(SearchProvider.SEARCH_ZIPCODE, 0, rs);
		assertEquals(2, rs.placeCount());

		// Requests page 1 and appends its two places after the first two, numbering them so that
		// _myIndex matches list position.
		rs.forwardFill();
		assertEquals(1, rs.getCurrentPage());
		assertEquals(4, rs.placeCount());
		assertEquals("P3", ((Property) rs.getPlace(3)).getPropertyId());
		assertEquals(3, rs.getPlace(3)._myIndex);
		// requests.get(1) is the second fetch, showing that the page request reuses the zip search
		// action with page=1.
		assertTrue(requests.get(1).contains("ZipSearch.action") && requests.get(1).contains("page=1"));

		// The current page is now the last of the two pages, so a further forwardFill must send no
		// request.
		rs.forwardFill();
		assertEquals(2, requests.size());
	}

	@Test
	public void iteratorSkipsLocationLoadsNextPageAndStopsAtEnds() {
		PlaceResults rs = new PlaceResults();
		SearchProvider.getInstance().search(SearchProvider.SEARCH_ZIPCODE, 0, rs);
		Property first = (Property) rs.getPlace(0);
		assertTrue(first.getIterator().isFirst());
		assertFalse(first.getIterator().isLast());

		PlaceIterator it = first.getIterator();
		// Stepping back from the first place leaves the iterator on no place rather than wrapping
		// around to the end.
		it.previous();
		assertNull(it.current());

		it = first.getIterator();
		// From index 0, next skips the location at index 1 and lands on index 2. That index exists
		// only after page 1 loads, and the place is then filled from DETAIL.
		it.next();
		Property p2 = (Property) it.current();
		assertSame(rs.getPlace(2), p2);
		assertFalse(p2.needsData());
		assertEquals("1990", p2.findValueFromKey("Year Built"));
		// Two full baths plus one half bath are shown as "2+ Baths".
		assertEquals("3 Beds, 2+ Baths", p2.getBasicDisplay());
		assertEquals("Sunny", p2._detailCategories.get(0)[1]);

		assertTrue(((Property) rs.getPlace(3)).getIterator().isLast());
		// From index 2, previous skips the location again and returns the very object at index 0.
		it.previous();
		assertSame(first, it.current());
	}

	/** A photo that fails to load is fetched again next time, and no photo is held twice. */
	@Test
	public void fetchImagesStopsAtAFailedPhotoAndResumesThere() {
		Property p = new Property(false);
		p.addImage(DataProvider._baseUrl + "img?id=1");
		p.addImage(DataProvider._baseUrl + "missing?id=2");
		p.addImage(DataProvider._baseUrl + "img?id=3");
		// The first pass stores photo 1 and stops at the 404 for photo 2, never asking for photo
		// 3. The second pass starts again at photo 2 and fails again. That leaves one bitmap and
		// three requests in all, the third being the failed one.
		p.fetchImages(null);
		p.fetchImages(null);
		assertEquals(1, p._bitmapList.size());
		assertEquals(3, requests.size());
		assertTrue(requests.get(2).contains("missing"));
	}
}
