package listingserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import listingserver.Data.Listing;
import listingserver.ListingServer.Req;

/**
 * Stand-in server searches (part of the listingserver stand-in, not app code): the search
 * actions, Location.action and RefineSettings.action, computed from the listings data. A search
 * becomes the session's current search; its places are the listings grouped by address.
 */
final class Search {
	static final int PAGE = 10;
	private static final String[][] SORTS = { { "DISTANCE", "Distance" }, { "PRICE_LOW", "Price (Low to High)" },
			{ "PRICE_HIGH", "Price (High to Low)" }, { "NEWEST", "Newest" }, { "BEDS", "Most Bedrooms" },
			{ "SQFT", "Largest" } };
	/** Request parameters that are not search criteria. */
	private static final List<String> PAGING = List.of("page", "returnAll", "sortType", "schemaVersion");
	private final ListingServer server;
	private final Data data;

	Search(ListingServer server) {
		this.server = server;
		this.data = server.data;
	}

	/** A search's outcome: its criteria (with "action", replayable), places and centre. */
	static final class Result {
		final Map<String, String> params;
		final List<List<Listing>> places;
		final double lat, lon;
		final String sort;

		Result(Map<String, String> params, List<List<Listing>> places, double lat, double lon, String sort) {
			this.params = params;
			this.places = places;
			this.lat = lat;
			this.lon = lon;
			this.sort = sort;
		}
	}

	private static final class Fail extends Exception {
		final String code;

		Fail(String message, String code) {
			super(message);
			this.code = code;
		}
	}

	String search(Req r) {
		Map<String, String> p = new LinkedHashMap<>(r.q);
		String action = r.action;
		if (action.equals("PerformSavedSearch.action") || action.equals("RepeatSearchAsBrokerShowcase.action")) {
			Map<String, String> base = action.startsWith("Perform") ? server.user(r.session).searches.get(r.p("name"))
					: r.session.current != null ? r.session.current.params : Map.of();
			if (base == null)
				return X.error("You have no saved search named " + r.p("name") + ".", null);
			p = new LinkedHashMap<>(base);
			for (String k : PAGING)
				if (r.q.containsKey(k))
					p.put(k, r.q.get(k));
			if (action.startsWith("Repeat"))
				p.put("action", action);
		} else {
			p.put("action", action);
		}
		try {
			Result res = run(p);
			r.session.current = res;
			return page(r, res, p);
		} catch (Fail f) {
			return X.error(f.getMessage(), f.code);
		}
	}

	private Result run(Map<String, String> p) throws Fail {
		String action = p.get("action"), app = new Req(action, null, p, null).app();
		if (app == null)
			throw new Fail("Searches for " + p.get("applicationType") + " are not available.", null);
		double lat = num(p, "latitude"), lon = num(p, "longitude");
		boolean lookup = false, showcase = false;
		Predicate<Listing> area;
		switch (action) {
		case "GpsSearch.action": {
			if (Double.isNaN(lat) || Double.isNaN(lon))
				throw new Fail("Your location is not known yet. Please try again in a moment.", null);
			double radius = Math.max(25, radius(p));
			double la = lat, lo = lon;
			area = l -> Data.miles(la, lo, l.lat, l.lon) <= radius;
			break;
		}
		case "MapSearch.action": {
			double n = num(p, "northEastLatitude"), e = num(p, "northEastLongitude"), s = num(p, "southWestLatitude"),
					w = num(p, "southWestLongitude");
			if (Double.isNaN(n + e + s + w))
				throw new Fail("The map area is not known. Please move the map and try again.", null);
			lat = (n + s) / 2;
			lon = (e + w) / 2;
			area = l -> l.lat <= n && l.lat >= s && l.lon <= e && l.lon >= w;
			break;
		}
		case "ZipSearch.action": {
			String zip = str(p, "zip");
			if (zip == null || !zip.matches("\\d{5}"))
				throw new Fail("Please enter a 5-digit zip code.", null);
			area = l -> l.zip.equals(zip);
			break;
		}
		case "AddressSearch.action": {
			String zip = str(p, "zip"), state = str(p, "state"), city = str(p, "city"), street = str(p, "street"),
					number = str(p, "number"), free = str(p, "fullAddress") != null ? str(p, "fullAddress") : str(p, "address");
			if (zip == null && state == null && city == null && street == null && free == null)
				throw new Fail("Please enter an address, city or zip code.", null);
			area = l -> (zip == null || l.zip.equals(zip)) && (state == null || l.state.equalsIgnoreCase(state))
					&& (city == null || l.city.equalsIgnoreCase(city))
					&& (street == null || l.street.toLowerCase().contains(street.toLowerCase()))
					&& (number == null || number.equals("0") || l.street.startsWith(number + " "))
					&& (free == null || Replies.matches(free, l.address() + " " + l.hood));
			break;
		}
		case "CommunitySearch.action": {
			String hood = str(p, "neighborhood"), city = str(p, "city"), state = str(p, "state");
			if (hood == null && city == null)
				throw new Fail("Please choose a neighborhood.", null);
			area = l -> (hood == null || l.hood.equalsIgnoreCase(hood)) && (city == null || l.city.equalsIgnoreCase(city))
					&& (state == null || l.state.equalsIgnoreCase(state));
			break;
		}
		case "ListingNumberSearch.action": {
			String number = str(p, "listingNumber");
			if (number == null)
				throw new Fail("Please enter a listing number.", null);
			lookup = true;
			area = l -> l.mls.equals(number) || l.id.equals(number);
			break;
		}
		case "RepeatSearchAsBrokerShowcase.action":
			showcase = true;
			area = l -> l.office.equals("B");
			break;
		default:
			throw new Fail("Unknown search " + action + ".", null);
		}
		List<Listing> inArea = new ArrayList<>();
		for (Listing l : data.listings)
			if ((lookup || l.app.equals(app)) && area.test(l))
				inArea.add(l);
		if (inArea.isEmpty() && !lookup && !showcase) {
			String brand = data.brand()[1];
			throw new Fail(brand + " has no listings in this area yet. Would you like to see the listings of "
					+ brand + " instead?", "01006");
		}
		Map<String, List<Listing>> groups = new LinkedHashMap<>();
		boolean gps = action.equals("GpsSearch.action");
		for (Listing l : inArea)
			if (lookup || refine(l, p) && (!gps || Data.miles(lat, lon, l.lat, l.lon) <= radius(p)))
				groups.computeIfAbsent(l.street + "|" + l.city + "|" + l.zip, k -> new ArrayList<>()).add(l);
		List<List<Listing>> places = new ArrayList<>(groups.values());
		for (List<Listing> g : places)
			g.sort(Comparator.comparingInt(l -> l.price));
		String sort = str(p, "sortType");
		boolean centre = !Double.isNaN(lat) && !Double.isNaN(lon);
		String asked = sort;
		if (sort == null || Arrays.stream(SORTS).noneMatch(s -> s[0].equals(asked)) || sort.equals("DISTANCE") && !centre)
			sort = centre ? "DISTANCE" : "NEWEST";
		double la = lat, lo = lon;
		Comparator<List<Listing>> cmp = switch (sort) {
		case "DISTANCE" -> Comparator.comparingDouble(g -> Data.miles(la, lo, g.get(0).lat, g.get(0).lon));
		case "PRICE_LOW" -> Comparator.comparingInt(g -> g.get(0).price);
		case "PRICE_HIGH" -> Comparator.comparingInt(g -> -g.get(g.size() - 1).price);
		case "BEDS" -> Comparator.comparingInt(g -> -g.stream().mapToInt(l -> l.beds).max().getAsInt());
		case "SQFT" -> Comparator.comparingInt(g -> -g.stream().mapToInt(l -> l.sqft).max().getAsInt());
		default -> Comparator.comparingInt(g -> g.stream().mapToInt(l -> l.days).min().getAsInt());
		};
		places.sort(cmp);
		Map<String, String> keep = new LinkedHashMap<>(p);
		keep.keySet().removeAll(PAGING);
		keep.put("applicationType", ListingServer.appName(app));
		return new Result(keep, places, lat, lon, sort);
	}

	/** The refine filters: beds, baths, prices, type, square feet, year, open houses, reductions, new, featured. */
	private static boolean refine(Listing l, Map<String, String> p) {
		String type = str(p, "propertyType");
		double maxPrice = num(p, "maxPrice"), maxSqft = num(p, "maxSqft");
		return !(l.beds < num(p, "beds") || l.baths < num(p, "baths") || l.price < num(p, "minPrice")
				|| maxPrice > 0 && l.price > maxPrice || l.sqft < num(p, "minSqft") || maxSqft > 0 && l.sqft > maxSqft
				|| l.year < num(p, "minYear")
				|| type != null && !type.equalsIgnoreCase("Any") && !type.toLowerCase().contains(l.type.toLowerCase())
				|| "A".equals(str(p, "openHouses")) && l.openHouse.isEmpty()
				|| "D".equals(str(p, "priceChanges")) && l.was == 0
				|| "true".equals(str(p, "newListings")) && !l.isNew()
				|| "true".equals(str(p, "featuredListings")) && !l.office.equals("B"));
	}

	private static double radius(Map<String, String> p) {
		double d = num(p, "distance");
		return d > 0 ? d : 10;
	}

	private String page(Req r, Result res, Map<String, String> p) {
		int n = res.places.size(), pages = (n + PAGE - 1) / PAGE, page = (int) Math.max(0, num(p, "page"));
		boolean all = "true".equals(str(p, "returnAll"));
		List<List<Listing>> shown = all ? res.places : res.places.subList(Math.min(n, page * PAGE), Math.min(n, page * PAGE + PAGE));
		X x = X.response().e("totalCount", n).e("totalPages", all ? Math.min(1, n) : pages)
				.e("disclaimer", Replies.DISCLAIMER).e("disclaimerLogo", r.image("mls-logo")).o("sortOptions");
		for (String[] s : SORTS)
			if (!s[0].equals("DISTANCE") || !Double.isNaN(res.lat))
				x.o("sortOption").e("label", s[1]).e("value", s[0]).e("currentSort", s[0].equals(res.sort)).c("sortOption");
		x.c("sortOptions").o("places");
		for (List<Listing> g : shown) {
			if (g.size() == 1) {
				server.replies.place(x, r, g.get(0), res.lat, res.lon, false);
				continue;
			}
			Listing l = g.get(0);
			x.o("location").e("listingCount", g.size()).e("street", l.street).e("city", l.city).e("state", l.state)
					.e("zip", l.zip).e("lat", l.lat).e("lon", l.lon)
					.e("price", Replies.money(l.price) + " - " + Replies.money(g.get(g.size() - 1).price))
					.e("description", g.size() + " Units for " + (l.app.equals("R") ? "Rent" : "Sale"))
					.e("distance", Replies.distance(res.lat, res.lon, l)).e("thumbnail", r.image(l.id + "&photo=1"))
					.c("location");
		}
		return x.c("places").end();
	}

	/** Location.action: the listings at the current search's place locationIndex, 10 a page. */
	String location(Req r) {
		Result cur = r.session.current;
		double index = num(r.q, "locationIndex");
		int page = (int) Math.max(0, num(r.q, "page"));
		if (cur == null || !(index >= 0) || index >= cur.places.size())
			return X.error("This location is not in your current search. Please search again.", null);
		List<Listing> g = cur.places.get((int) index);
		X x = X.response();
		for (Listing l : g.subList(Math.min(g.size(), page * PAGE), Math.min(g.size(), page * PAGE + PAGE)))
			server.replies.place(x, r, l, cur.lat, cur.lon, true);
		return x.end();
	}

	/**
	 * RefineSettings.action: choice lists from the listings of the application type around the
	 * given zip, city and state, or coordinates.
	 */
	String refine(Req r) {
		String app = r.app(), zip = r.p("zip"), city = r.p("city"), state = r.p("state");
		double lat = r.d("latitude"), lon = r.d("longitude");
		List<Listing> area = new ArrayList<>();
		for (Listing l : data.listings)
			if (l.app.equals(app) && (zip == null || l.zip.equals(zip)) && (city == null || l.city.equalsIgnoreCase(city))
					&& (state == null || l.state.equalsIgnoreCase(state))
					&& (zip != null || city != null || state != null || Double.isNaN(lat + lon) || Data.miles(lat, lon, l.lat, l.lon) <= 25))
				area.add(l);
		if (area.isEmpty())
			return X.error("There are no listings to refine here.", null);
		X x = X.response();
		Map<String, String> m = new LinkedHashMap<>();
		m.put("US", "United States");
		option(x, "COUNTRY", "country", "Country", true, m);
		m.remove("US");
		for (Listing l : data.listings)
			m.put(l.state, data.states.getOrDefault(l.state, l.state));
		option(x, "STATE", "state", "State", true, m);
		m.clear();
		for (Listing l : data.listings)
			if (state == null || l.state.equalsIgnoreCase(state))
				m.put(l.city, l.city);
		option(x, "CITY", "city", "City", true, m);
		TreeSet<Integer> prices = new TreeSet<>(), beds = new TreeSet<>(), baths = new TreeSet<>();
		TreeSet<String> types = new TreeSet<>();
		boolean oh = false, pr = false, nl = false;
		for (Listing l : area) {
			prices.add(l.price);
			beds.add(l.beds);
			baths.add(l.full);
			types.add(l.type);
			oh |= !l.openHouse.isEmpty();
			pr |= l.was > 0;
			nl |= l.isNew();
		}
		option(x, "BEDS", "beds", "Bedrooms", false, counts(beds));
		option(x, "BATHS", "baths", "Bathrooms", false, counts(baths));
		int unit = app.equals("R") ? 250 : 50000;
		Map<String, String> min = new LinkedHashMap<>(), max = new LinkedHashMap<>();
		min.put("0", "No Min");
		List<Integer> all = new ArrayList<>(prices);
		for (int i = 0; i < 5; i++) {
			int v = all.get(i * (all.size() - 1) / 4);
			min.put(String.valueOf(v / unit * unit), Replies.money(v / unit * unit));
			max.put(String.valueOf((v + unit - 1) / unit * unit), Replies.money((v + unit - 1) / unit * unit));
		}
		max.put("99999999", "No Max");
		option(x, "MINPRICE", "minPrice", "Min Price", false, min);
		option(x, "MAXPRICE", "maxPrice", "Max Price", false, max);
		m.clear();
		for (String d : new String[] { "1", "2", "5", "10", "25" })
			m.put(d, "Within " + d + " mi");
		option(x, "DISTANCE", "distance", "Distance", false, m);
		m.clear();
		m.put("Any", "Any");
		for (String t : types)
			m.put(t, t);
		option(x, "PROPERTYTYPE", "propertyType", "Property Type", false, m);
		if (oh)
			option(x, "OPENHOUSE", "openHouses", "Open Houses", false, pairs("A", "Open houses only"));
		if (pr)
			option(x, "PRICECHANGE", "priceChanges", "Price Changes", false, pairs("D", "Price reduced"));
		if (nl)
			option(x, "NEWLISTING", "newListings", "New Listings", false, pairs("true", "New this week"));
		return x.end();
	}

	private static Map<String, String> pairs(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, String> counts(TreeSet<Integer> values) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("0", "Any");
		for (int i = 1; i <= values.last(); i++)
			m.put(String.valueOf(i), i + "+");
		return m;
	}

	/** Each option begins with the empty-key "Select" entry, the choice of no filter. */
	private static void option(X x, String type, String name, String label, boolean sortable, Map<String, String> entries) {
		x.o("refineOption").e("type", type).e("name", name).e("label", label).e("sortable", sortable);
		Map<String, String> all = new LinkedHashMap<>();
		all.put("", "Select");
		all.putAll(entries);
		all.forEach((k, v) -> x.o("entry").e("key", k).e("value", v).c("entry"));
		x.c("refineOption");
	}

	private static String str(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null || v.isBlank() || v.equals("null") ? null : v.trim();
	}

	/** The number, or NaN when absent or not a number (so that comparisons with it are false). */
	private static double num(Map<String, String> p, String k) {
		try {
			return Double.parseDouble(str(p, k));
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}
}
