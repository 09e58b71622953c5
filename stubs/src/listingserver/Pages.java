package listingserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import listingserver.Data.City;
import listingserver.Data.Listing;
import listingserver.ListingServer.Reply;
import listingserver.ListingServer.Req;

/**
 * Stand-in server pages (part of the listingserver stand-in, not app code): the WAP terms page,
 * the web-view pages (*.jsp) built from the data for the place asked, the newline-separated
 * lookup lists and the solid-colour PNG images.
 */
final class Pages {
	private final Data data;

	Pages(ListingServer server) {
		this.data = server.data;
	}

	/**
	 * Registration.action (terms of use): Accept leads to the app's scheme with status C and the
	 * brand's colours and name; "I already have an account" (and Accept without a guid) gives
	 * status NA.
	 */
	Reply registration(Req r) {
		String[] b = data.brand();
		String app = (r.p("protocol") != null ? r.p("protocol") : "com.lorranix.android") + "://accept?status=";
		String accept = app + (r.p("guid") != null ? "C&bgColor=" + b[7].substring(1) + "&fColor=" + b[8].substring(1)
				+ "&name=" + URLEncoder.encode(b[1], UTF_8) : "NA");
		return html("Terms of Use", "<p>Welcome to " + esc(b[2]) + ". Listing information is provided by " + esc(b[1])
				+ " for your personal, non-commercial use. It is deemed reliable but is not guaranteed, and may not be"
				+ " copied or resold.</p><p><a href=\"" + esc(accept) + "\">Accept</a></p><p><a href=\"" + esc(app)
				+ "NA\">I already have an account</a></p>");
	}

	/** The web-view pages: Listing.jsp (shared listings) and the area pages for the place asked. */
	Reply page(Req r) {
		String name = r.action.replace(".jsp", "");
		StringBuilder b = new StringBuilder();
		if (name.equals("Listing")) {
			Listing l = data.listing(r.p("propId"));
			if (l == null)
				return html("Listing", "<p>This listing is no longer available.</p>");
			b.append("<img src=\"").append(esc(r.image(l.id + "&photo=1&width=320&height=240"))).append("\"><p><b>")
					.append(Replies.money(l.price)).append(l.app.equals("R") ? " a month" : "").append("</b><br>")
					.append(esc(l.address())).append("<br>").append(l.beds).append(" Beds, ").append(l.full)
					.append(l.half > 0 ? ".5" : "").append(" Baths, ").append(l.sqft).append(" sq ft ").append(esc(l.type)).append("</p><p>")
					.append(esc(l.remarks)).append("</p><p>MLS # ").append(l.mls).append(", ")
					.append(esc(data.offices.get(l.office)[2])).append("</p>");
			return html(l.street, b.toString());
		}
		String zipCity = null;
		for (Listing l : data.listings)
			if (l.zip.equals(r.p("zip")))
				zipCity = l.city;
		City c = data.city(r.p("city") != null ? r.p("city") : zipCity, r.p("state"), r.d("latitude"), r.d("longitude"));
		if (c == null)
			return html("Area", "<p>Please choose a place first.</p>");
		List<Listing> here = new ArrayList<>();
		for (Listing l : data.listings)
			if (l.city.equals(c.name) && l.state.equals(c.state))
				here.add(l);
		String place = esc(c.name + ", " + c.state);
		switch (name) {
		case "Panoramio":
			TreeSet<String> shown = new TreeSet<>();
			for (Listing l : here)
				if (shown.add(l.street))
					b.append("<p><img src=\"").append(esc(r.image(l.id + "&photo=2&width=300&height=200"))).append("\"><br>")
						.append(esc(l.street)).append(", ").append(esc(l.hood)).append("</p>");
			return html("Photos of " + place, b.toString());
		case "Wiki":
			TreeSet<String> hoods = new TreeSet<>();
			here.forEach(l -> hoods.add(l.hood));
			return html(place, "<p>" + esc(c.about) + "</p><p>Population " + String.format(Locale.US, "%,d", c.population)
					+ ". Neighborhoods: " + esc(String.join(", ", hoods)) + ".</p>");
		case "StatsPopulation":
			return html("Population of " + place, "<p>" + String.format(Locale.US, "%,d", c.population)
					+ " residents, median age " + c.age + ".</p>");
		case "StatsIncome": {
			int sale = median(here, "S"), rent = median(here, "R");
			return html("Annual Income in " + place, "<p>Median household income " + Replies.money(c.income)
					+ ".</p><p>Median asking price " + (sale > 0 ? Replies.money(sale) : "n/a") + ", median rent "
					+ (rent > 0 ? Replies.money(rent) + " a month" : "n/a") + ".</p>");
		}
		case "StatsEthnicity":
			b.append("<table>");
			for (String g : c.ethnicity.split(","))
				b.append("<tr><td>").append(g.split(":")[0]).append("</td><td>").append(g.split(":")[1]).append("%</td></tr>");
			return html("Ethnicity in " + place, b.append("</table>").toString());
		case "StatsSoldHomes":
			b.append("<table>");
			for (Listing s : data.sold)
				if (s.city.equals(c.name))
					b.append("<tr><td>").append(esc(s.street)).append("</td><td>").append(Replies.money(s.price))
							.append("</td><td>").append(s.saleDate).append("</td></tr>");
			return html("Recently Sold Homes in " + place, b.append("</table>").toString());
		case "StatsEducation":
			return html("Education in " + place, "<p>" + c.college + "% of adults hold a college degree.</p><p>School districts: "
					+ esc(String.join(", ", c.districts)) + ".</p>");
		case "Schools": {
			String level = r.p("level");
			b.append("<table>");
			for (String[] s : data.schools)
				if (s[2].equals(c.name) && s[1].equals(c.state) && (level == null || s[3].equalsIgnoreCase(level)))
					b.append("<tr><td>").append(esc(s[4])).append("</td><td>").append(esc(s[5])).append("</td><td>")
							.append(s[6]).append("/10</td></tr>");
			return html((level != null ? esc(level) : "All") + " Schools in " + place, b.append("</table>").toString());
		}
		default:
			return html("Not found", "<p>There is no page " + esc(r.action) + ".</p>");
		}
	}

	private static int median(List<Listing> ls, String app) {
		List<Integer> p = new ArrayList<>();
		ls.stream().filter(l -> l.app.equals(app)).forEach(l -> p.add(l.price));
		p.sort(null);
		return p.isEmpty() ? 0 : p.get(p.size() / 2);
	}

	private Reply html(String title, String body) {
		String[] b = data.brand();
		return new Reply("text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body style=\"background:"
				+ b[5] + ";color:" + b[6] + ";font-family:sans-serif\"><h2 style=\"background:" + b[7] + ";color:" + b[8]
				+ ";padding:6px\">" + title + "</h2>" + body + "</body></html>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** StateList, CityList, NeighborhoodList, SchoolDistrictList: one name a line; featuredListings keeps the brand's own. */
	Reply list(Req r) {
		String state = r.p("state"), city = r.p("city");
		boolean featured = "true".equals(r.p("featuredListings"));
		TreeSet<String> out = new TreeSet<>();
		for (Listing l : data.listings)
			if ((!featured || l.office.equals("B")) && (state == null || l.state.equalsIgnoreCase(state))
					&& (city == null || l.city.equalsIgnoreCase(city)))
				out.add(r.action.startsWith("State") ? l.state : r.action.startsWith("City") ? l.city : l.hood);
		if (r.action.startsWith("School")) {
			City c = data.city(city, state, Double.NaN, Double.NaN);
			out = new TreeSet<>(c != null ? List.of(c.districts) : List.of());
		}
		return new Reply("text/plain; charset=UTF-8", String.join("\n", out));
	}

	/** PropertyImage.action: a solid PNG of the width and height asked (160x120 by default), its colour from id and photo. */
	Reply image(Req r) {
		int w = size(r.d("width"), 160), h = size(r.d("height"), 120);
		String id = String.valueOf(r.p("id"));
		int rgb = id.equals("brand") ? Integer.parseInt(data.brand()[7].substring(1), 16)
				: (id + "/" + r.p("photo")).hashCode() & 0x7f7f7f | 0x404040;
		return new Reply("image/png", png(w, h, rgb));
	}

	private static int size(double v, int fallback) {
		return v >= 1 ? (int) Math.min(v, 1200) : fallback;
	}

	static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int i = 0; i < raw.length; i++) {
			int x = i % (1 + 3 * w);
			raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(body);
		out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
		out.writeBytes(type.getBytes(UTF_8));
		out.writeBytes(body);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
