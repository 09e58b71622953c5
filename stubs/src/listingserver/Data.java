package listingserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server data (part of the listingserver stand-in, not app code): reads the listings
 * file (stubs/data/listings.txt, '|'-separated records described in its comments) into plain
 * records.
 */
final class Data {
	final Map<String, String[]> single = new LinkedHashMap<>();
	final List<String[]> menu = new ArrayList<>(), schools = new ArrayList<>(), lenders = new ArrayList<>(),
			realtors = new ArrayList<>();
	final Map<String, String[]> offices = new LinkedHashMap<>();
	final Map<String, String> states = new LinkedHashMap<>();
	final List<City> cities = new ArrayList<>();
	final List<Listing> listings = new ArrayList<>();
	final List<Listing> sold = new ArrayList<>();

	Data(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "menu": menu.add(f); break;
			case "school": schools.add(f); break;
			case "lender": lenders.add(f); break;
			case "realtor": realtors.add(f); break;
			case "office": offices.put(f[1], f); break;
			case "state": states.put(f[1], f[2]); break;
			case "city": cities.add(new City(f)); break;
			case "L": listings.add(new Listing(f)); break;
			case "sold": sold.add(Listing.sold(f)); break;
			default: single.put(f[0], f);
			}
		}
	}

	String[] brand() {
		return single.get("brand");
	}

	Listing listing(String id) {
		for (Listing l : listings)
			if (l.id.equals(id) || l.mls.equals(id))
				return l;
		return null;
	}

	/** The city record of the given name and state (either may be null), else the one nearest lat/lon. */
	City city(String name, String state, double lat, double lon) {
		City best = null;
		double bestDist = Double.MAX_VALUE;
		for (City c : cities) {
			if (name != null && !name.isBlank()) {
				if (c.name.equalsIgnoreCase(name.trim()) && (state == null || state.isBlank() || c.state.equalsIgnoreCase(state.trim())))
					return c;
				continue;
			}
			for (Listing l : listings) {
				double d = miles(lat, lon, l.lat, l.lon);
				if (l.city.equals(c.name) && d < bestDist) {
					bestDist = d;
					best = c;
				}
			}
		}
		return best;
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lon2 - lon1) * r / 2);
		return 7917.6 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b));
	}

	static final class City {
		final String state, name, ethnicity, about;
		final int population, income, age, college;
		final String[] districts;

		City(String[] f) {
			state = f[1];
			name = f[2];
			population = Integer.parseInt(f[3]);
			income = Integer.parseInt(f[4]);
			age = Integer.parseInt(f[5]);
			college = Integer.parseInt(f[6]);
			ethnicity = f[7];
			districts = f[8].split(",");
			about = f[9];
		}
	}

	/** A listing, or (sold) a recent sale used for comps. */
	static final class Listing {
		String id, mls, app, type, status, street, unit, city, state, zip, hood, office, remarks, saleDate, openHouse;
		double lat, lon, baths;
		int price, beds, full, half, sqft, year, photos, days, was;

		Listing(String[] f) {
			id = f[1];
			mls = f[2];
			app = f[3];
			type = f[4];
			status = f[5];
			street = f[6];
			unit = f[7];
			city = f[8];
			state = f[9];
			zip = f[10];
			hood = f[11];
			lat = Double.parseDouble(f[12]);
			lon = Double.parseDouble(f[13]);
			price = Integer.parseInt(f[14]);
			beds = Integer.parseInt(f[15]);
			full = Integer.parseInt(f[16]);
			half = Integer.parseInt(f[17]);
			baths = full + half / 2.0;
			sqft = Integer.parseInt(f[18]);
			year = Integer.parseInt(f[19]);
			photos = Integer.parseInt(f[20]);
			office = f[21];
			days = Integer.parseInt(f[22]);
			openHouse = f[23];
			was = f[24].isEmpty() ? 0 : Integer.parseInt(f[24]);
			remarks = f[25];
		}

		private Listing() {
		}

		static Listing sold(String[] f) {
			Listing s = new Listing();
			s.id = "S" + f[1];
			s.mls = s.id;
			s.street = f[2];
			s.unit = f[3];
			s.city = f[4];
			s.state = f[5];
			s.zip = f[6];
			s.lat = Double.parseDouble(f[7]);
			s.lon = Double.parseDouble(f[8]);
			s.price = Integer.parseInt(f[9]);
			s.saleDate = f[10];
			s.type = f[11];
			s.year = Integer.parseInt(f[12]);
			s.beds = Integer.parseInt(f[13]);
			s.full = Integer.parseInt(f[14]);
			s.baths = s.full;
			s.sqft = Integer.parseInt(f[15]);
			s.status = "Sold";
			s.remarks = "Sold " + s.saleDate;
			return s;
		}

		boolean isNew() {
			return days <= 7;
		}

		/** Open-house start and end as "yyyy-MM-dd HH:mm", or null; the data holds days ahead and hours. */
		String[] openHouse() {
			if (openHouse == null || openHouse.isEmpty())
				return null;
			String[] p = openHouse.split("[ -]");
			String day = LocalDate.now().plusDays(Integer.parseInt(p[0])).toString();
			return new String[] { day + " " + p[1], day + " " + p[2] };
		}

		String address() {
			return street + (unit.isEmpty() ? "" : " #" + unit) + ", " + city + ", " + state + " " + zip;
		}
	}
}
