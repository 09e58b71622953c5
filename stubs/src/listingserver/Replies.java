package listingserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import listingserver.Data.Listing;
import listingserver.ListingServer.Req;
import listingserver.ListingServer.User;

/**
 * Stand-in server replies about listings and places (part of the listingserver stand-in, not app
 * code): listing elements, PropertySearch, comps, the share and e-mail bodies, address matches,
 * reverse geocoding, LocationSearch, lenders and realtors.
 */
final class Replies {
	static final String DISCLAIMER = "<p>Listing information comes from the stand-in MLS for personal, non-commercial use."
			+ " It is deemed reliable but is not guaranteed.</p>";
	private static final Map<String, String> WORDS = Map.of("street", "st", "avenue", "ave", "drive", "dr", "road", "rd",
			"boulevard", "blvd", "lane", "ln", "texas", "tx", "colorado", "co");
	private final ListingServer server;
	private final Data data;

	Replies(ListingServer server) {
		this.server = server;
		this.data = server.data;
	}

	static String money(int v) {
		return String.format(Locale.US, "$%,d", v);
	}

	/** Miles from the centre as the client shows them ("0.5", "12"), or null without a centre. */
	static String distance(double lat, double lon, Listing l) {
		double d = Data.miles(lat, lon, l.lat, l.lon);
		return Double.isNaN(d) ? null : d < 10 ? String.format(Locale.US, "%.1f", d) : String.valueOf(Math.round(d));
	}

	/** A listing as a {@code <property>}: the search summary, or (full) the whole listing. */
	void place(X x, Req r, Listing l, double lat, double lon, boolean full) {
		String[] office = data.offices.get(l.office);
		boolean rent = l.app.equals("R");
		x.o("property").e("propId", l.id).e("unit", l.unit).e("beds", l.beds).e("fullBaths", l.full)
				.e("halfBaths", l.half > 0 ? l.half : null).e("street", l.street).e("city", l.city).e("state", l.state)
				.e("zip", l.zip).e("lat", l.lat).e("lon", l.lon).e("price", rent ? money(l.price) + "/mo" : l.price)
				.e("description", summary(l) + " MLS # " + l.mls).e("distance", distance(lat, lon, l))
				.e("listingOffice", office[2]).e("phone", office[3]).e("thumbnail", r.image(l.id + "&photo=1"))
				.o("displayAttributes").o("listingid").e("label", "MLS #").e("value", l.mls).c("listingid")
				.e("listingstatus", l.status).e("beds", l.beds).e("baths", baths(l)).e("fullbaths", l.full)
				.e("halfbaths", l.half).e("sqft", l.sqft).c("displayAttributes");
		indicators(x, "shortIndicators", l, false);
		if (full) {
			x.o("images");
			for (int i = 1; i <= l.photos; i++)
				x.e("image", r.image(l.id + "&photo=" + i));
			x.c("images").e("disclaimer", DISCLAIMER).e("showDisclaimer", false);
			indicators(x, "longIndicators", l, true);
			List<Listing> comps = comps(l);
			x.e("compName", comps.isEmpty() ? null : "Recently Sold Nearby").e("infoName", "Property Facts")
					.e("remarks", l.remarks).o("keyValues");
			entry(x, "Type", l.type);
			entry(x, "Status", l.status);
			entry(x, rent ? "Rent" : "List Price", money(l.price) + (rent ? " a month" : ""));
			if (l.was > 0)
				entry(x, "Previous Price", money(l.was));
			entry(x, "Square Feet", String.format(Locale.US, "%,d", l.sqft));
			if (!rent)
				entry(x, "Price per Sq Ft", money(l.price / l.sqft));
			entry(x, "Year Built", String.valueOf(l.year));
			entry(x, "Days on Market", String.valueOf(l.days));
			entry(x, "Neighborhood", l.hood);
			entry(x, "MLS #", l.mls);
			entry(x, "Listing Office", office[2]);
			x.c("keyValues").o("details");
			category(x, "Rooms", l.beds + " Bedrooms", l.full + " Full Baths", l.half > 0 ? l.half + " Half Baths" : null);
			List<String> schools = new ArrayList<>();
			for (String[] s : data.schools)
				if (s[2].equals(l.city) && s[1].equals(l.state))
					schools.add(s[4] + " (" + s[3] + ", rated " + s[6] + "/10)");
			category(x, "Schools", schools.toArray(new String[0]));
			String[] oh = l.openHouse();
			if (oh != null)
				category(x, "Open House", oh[0] + " to " + oh[1].substring(11));
			x.c("details").o("propertyData").o("header").e("displayName", "Pro Information")
					.e("requiredAction", "AUTHENTICATE");
			if (r.session.pro) {
				subHeader(x, "Price History", "This listing", "Listed " + LocalDate.now().minusDays(l.days) + " at "
						+ money(l.was > 0 ? l.was : l.price), l.was > 0 ? "Reduced to " + money(l.price) : null);
				List<String> sales = new ArrayList<>();
				for (Listing c : comps)
					sales.add(c.street + (c.unit.isEmpty() ? "" : " #" + c.unit) + ": " + money(c.price) + " on " + c.saleDate);
				subHeader(x, "Nearby Sales", "Within 1.5 miles", sales.toArray(new String[0]));
				int avg = (int) comps.stream().mapToInt(c -> c.price / c.sqft).average().orElse(0);
				subHeader(x, "Market Figures", "Price per square foot", money(l.price / l.sqft) + " for this listing",
						avg > 0 ? money(avg) + " average of nearby sales" : null);
			}
			x.c("header").c("propertyData");
		}
		x.c("property");
	}

	private static String summary(Listing l) {
		return l.beds + " Beds, " + baths(l) + " Baths " + l.type;
	}

	private static String baths(Listing l) {
		return l.half > 0 ? l.full + ".5" : String.valueOf(l.full);
	}

	private void indicators(X x, String tag, Listing l, boolean schedules) {
		String[] oh = l.openHouse();
		if (oh == null && l.was == 0 && !l.isNew())
			return;
		x.o(tag);
		if (oh != null) {
			x.o("indicator").e("type", "OH").e("message", "Open House at " + l.street);
			if (schedules)
				x.o("schedule").e("startTime", oh[0]).e("endTime", oh[1]).e("remarks", "Hosted by " + data.offices.get(l.office)[2]).c("schedule");
			x.c("indicator");
		}
		if (l.was > 0)
			x.o("indicator").e("type", "PR").e("message", "Reduced " + money(l.was - l.price)).c("indicator");
		if (l.isNew())
			x.o("indicator").e("type", "NL").e("message", "New Listing").c("indicator");
		x.c(tag);
	}

	private static void entry(X x, String key, String value) {
		x.o("entry").e("key", key).e("value", value).c("entry");
	}

	private static void category(X x, String title, String... lines) {
		x.o("category").e("title", title);
		for (String line : lines)
			x.e("line", line);
		x.c("category");
	}

	private static void subHeader(X x, String name, String content, String... lines) {
		x.o("subHeader").e("displayName", name).o("contentHeader").e("displayName", content).o("contentData")
				.e("displayStyle", "Indented List");
		for (String line : lines)
			x.e("data", line);
		x.c("contentData").c("contentHeader").c("subHeader");
	}

	/** Sales within 1.5 miles, those of the same type first, nearest first; at most 5. */
	private List<Listing> comps(Listing l) {
		List<Listing> rval = new ArrayList<>();
		for (Listing s : data.sold)
			if (Data.miles(l.lat, l.lon, s.lat, s.lon) <= 1.5)
				rval.add(s);
		rval.sort(Comparator.comparing((Listing s) -> !s.type.equals(l.type))
				.thenComparingDouble(s -> Data.miles(l.lat, l.lon, s.lat, s.lon)));
		return rval.subList(0, Math.min(5, rval.size()));
	}

	String property(Req r) {
		Listing l = data.listing(r.p("propId"));
		if (l == null)
			return X.error("This listing is no longer available.", null);
		X x = X.response();
		place(x, r, l, Double.NaN, Double.NaN, true);
		return x.end();
	}

	String comps(Req r) {
		Listing l = data.listing(r.p("propId"));
		if (l == null)
			return X.error("This listing is no longer available.", null);
		X x = X.response();
		for (Listing s : comps(l)) {
			x.o("property").e("propId", s.id).e("unit", s.unit).e("beds", s.beds).e("fullBaths", s.full)
					.e("street", s.street).e("city", s.city).e("state", s.state).e("zip", s.zip).e("lat", s.lat)
					.e("lon", s.lon).e("price", s.price).e("description", s.remarks).e("distance", distance(l.lat, l.lon, s))
					.e("disclaimerLogo", r.image("mls-logo")).e("infoName", "Sale").o("keyValues");
			entry(x, "Sale Date", s.saleDate);
			entry(x, "Sold Price", money(s.price));
			entry(x, "Type", s.type);
			entry(x, "Year Built", String.valueOf(s.year));
			entry(x, "Distance", distance(l.lat, l.lon, s) + " mi");
			entry(x, "Square Feet", String.format(Locale.US, "%,d", s.sqft));
			x.c("keyValues").c("property");
		}
		return x.end();
	}

	/** The remaining session actions. */
	String other(Req r) {
		switch (r.action) {
		case "StandardizeAddress.action": {
			String q = r.p("address");
			if (q == null)
				return X.error("Please enter an address.", null);
			X x = X.response().o("addresses");
			List<String[]> found = new ArrayList<>();
			for (String[] a : places())
				if (found.size() < 10 && matches(q, a[6]))
					found.add(a);
			found.forEach(a -> address(x, "address", a));
			return x.c("addresses").end();
		}
		case "ReverseGeocode.action": {
			double lat = r.d("latitude"), lon = r.d("longitude");
			if (Double.isNaN(lat + lon))
				return X.error("Please choose a place first.", null);
			String[] a = nearest(lat, lon, false);
			X x = X.response();
			address(x, "addr", miles(a, lat, lon) <= 1 ? a : nearest(lat, lon, true));
			return x.end();
		}
		case "LocationSearch.action": {
			String[] city = null;
			for (String[] a : places())
				if (a[2] == null && a[3].equalsIgnoreCase(r.p("city")))
					city = a;
			double lat = r.d("latitude"), lon = r.d("longitude");
			if (city == null && Double.isNaN(lat + lon))
				return X.error("Please choose a place first.", null);
			if (city == null)
				city = nearest(lat, lon, true);
			int sale = 0, rent = 0;
			for (Listing l : data.listings)
				if (l.city.equals(city[3]) && l.state.equals(city[4]))
					if (l.app.equals("R"))
						rent++;
					else
						sale++;
			X x = X.response();
			address(x, "addr", city);
			return x.e("message", sale + " homes for sale and " + rent + " for rent in " + city[6] + ".").end();
		}
		case "FindLenders.action":
		case "FindRealtors.action": {
			String tag = r.action.equals("FindLenders.action") ? "lender" : "realtor", city = r.p("city"),
					state = r.p("state");
			List<String[]> rows = r.action.equals("FindLenders.action") ? data.lenders : data.realtors;
			boolean inCity = rows.stream().anyMatch(c -> c[2].equalsIgnoreCase(city) && c[1].equalsIgnoreCase(state));
			X x = X.response();
			for (String[] c : rows)
				if (c[1].equalsIgnoreCase(state) && (!inCity || c[2].equalsIgnoreCase(city)))
					x.o(tag).e("name", c[3]).e("phone", c[4]).e("address", c[5]).e("url", c[6]).c(tag);
			return x.end();
		}
		default:
			return share(r);
		}
	}

	/** Known places {lat, lon, street, city, state, zip, display}: each listing and sale address, then each city (street null). */
	private List<String[]> places() {
		Map<String, String[]> m = new LinkedHashMap<>();
		List<Listing> all = new ArrayList<>(data.listings);
		all.addAll(data.sold);
		for (Listing l : all)
			m.putIfAbsent(l.street + l.zip, new String[] { "" + l.lat, "" + l.lon, l.street, l.city, l.state, l.zip,
					l.street + ", " + l.city + ", " + l.state + " " + l.zip });
		for (Data.City c : data.cities) {
			double lat = data.listings.stream().filter(l -> l.city.equals(c.name)).mapToDouble(l -> l.lat).average().orElse(0);
			double lon = data.listings.stream().filter(l -> l.city.equals(c.name)).mapToDouble(l -> l.lon).average().orElse(0);
			m.put(c.name, new String[] { "" + lat, "" + lon, null, c.name, c.state, null, c.name + ", " + c.state });
		}
		return new ArrayList<>(m.values());
	}

	/** The nearest address, or (city) the nearest city. */
	private String[] nearest(double lat, double lon, boolean city) {
		String[] best = null;
		for (String[] a : places())
			if ((a[2] == null) == city && (best == null || miles(a, lat, lon) < miles(best, lat, lon)))
				best = a;
		return best;
	}

	private static double miles(String[] a, double lat, double lon) {
		return Data.miles(lat, lon, Double.parseDouble(a[0]), Double.parseDouble(a[1]));
	}

	private static void address(X x, String tag, String[] a) {
		x.o(tag).e("lat", a[0]).e("lon", a[1]).e("street", a[2])
				.e("city", a[3]).e("state", a[4]).e("zip", a[5]).e("displayAddress", a[6]).c(tag);
	}

	/** True when every word of the query is a word of the text (abbreviations and state names folded). */
	static boolean matches(String query, String text) {
		List<String> have = Arrays.asList(words(text));
		for (String w : words(query))
			if (!have.contains(w))
				return false;
		return true;
	}

	private static String[] words(String s) {
		String[] w = s.toLowerCase().replaceAll("[^a-z0-9 ]", " ").trim().split(" +");
		for (int i = 0; i < w.length; i++)
			w[i] = WORDS.getOrDefault(w[i], w[i]);
		return w;
	}

	/** GetTextListingBody, GetEmailListingBody, GetEmailListingFriend, GetEmailListingBroker, GetEmailBroker. */
	private String share(Req r) {
		String[] brand = data.brand();
		User u = server.user(r.session);
		String contact = "\n\n" + (u.name != null ? u.name + "\n" : "") + (u.phone != null && !u.phone.isEmpty() ? u.phone + "\n" : "")
				+ (u.email != null ? u.email + "\n" : "");
		if (r.action.equals("GetEmailBroker.action") || r.action.equals("GetEmailListingBroker.action") && "0".equals(r.p("propId")))
			return X.response().o("email").e("to", brand[4]).e("subject", "Question for " + brand[1])
					.e("body", "Hello " + brand[1] + ",\n\nI have a question about buying or renting a home." + contact)
					.c("email").end();
		if (!r.action.matches("GetTextListingBody.action|GetEmailListingBody.action|GetEmailListingFriend.action|GetEmailListingBroker.action"))
			return X.error("Unknown request " + r.action + ".", null);
		Listing l = data.listing(r.p("propId"));
		if (l == null)
			return X.error("This listing is no longer available.", null);
		boolean rent = l.app.equals("R");
		String url = r.base + "WAP/Listing.jsp?propId=" + l.id, where = l.address();
		String text = brand[2] + ": " + summary(l) + " for " + (rent ? "rent at " + money(l.price) + "/mo" : "sale at " + money(l.price))
				+ ", " + where + ". " + url;
		switch (r.action) {
		case "GetTextListingBody.action":
			return X.message(text);
		case "GetEmailListingBody.action": {
			String[] oh = l.openHouse();
			if ("O".equals(r.p("shareType")) && oh == null)
				return X.error("This listing has no open house scheduled.", null);
			String message = "O".equals(r.p("shareType")) ? "Open house at " + where + " on " + oh[0] + " to " + oh[1].substring(11) + "."
					: "Take a look at this home for " + (rent ? "rent" : "sale") + ": " + where + ", " + summary(l) + ", " + money(l.price) + ".";
			return X.response().o("share").e("url", url).e("message", message).c("share").end();
		}
		case "GetEmailListingFriend.action":
			return X.response().o("email").e("subject", "Home for " + (rent ? "rent" : "sale") + ": " + where)
					.e("body", "I found this home and thought of you:\n\n" + text + "\n\n" + l.remarks + "\n\nSent with the "
							+ brand[2] + " app by " + brand[1] + ", " + brand[3] + ".").c("email").end();
		default: {
			String[] office = data.offices.get(l.office);
			return X.response().o("email").e("to", brand[4]).e("cc", l.office.equals("B") ? null : office[4])
					.e("subject", "Inquiry about " + where + " (MLS # " + l.mls + ")")
					.e("body", "Hello " + brand[1] + ",\n\nI would like more information about " + where + " (MLS # "
							+ l.mls + "), listed at " + money(l.price) + ".\n" + url + contact).c("email").end();
		}
		}
	}
}
