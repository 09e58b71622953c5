package listingserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's listing server, which cannot be had (not the real server): answers the
 * requests the app makes (../shared/gaps/server.md) from the listings file stubs/data/listings.txt
 * (another file: -Dlistingserver.data=PATH), with sessions kept in memory. Runs on 127.0.0.1;
 * start it with {@code java -cp target/classes listingserver.ListingServer [port]} (default 8321)
 * after {@code mvn -B -q compile}; tests call {@link #start(int)}. The app's base URL is
 * http://127.0.0.1:PORT/sa/rest/ and its web pages are under /sa/WAP/. Every reply is HTTP 200.
 */
public final class ListingServer {
	final Data data;
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	final Map<String, User> users = new ConcurrentHashMap<>();
	/** Tracked calls and crash reports, in arrival order. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, String> guids = new ConcurrentHashMap<>();
	private final long timeout = Long.getLong("listingserver.sessionMinutes", 30) * 60000;
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "listingserver");
		t.setDaemon(true);
		return t;
	});
	final Replies replies;
	private final Search search;
	private final Pages pages;

	public static void main(String[] args) throws IOException {
		ListingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8321);
		System.out.println("Listing stand-in at http://127.0.0.1:" + s.port() + "/sa/rest/");
	}

	/** Starts a server on 127.0.0.1 at the port (0: any free port). */
	public static ListingServer start(int port) throws IOException {
		return new ListingServer(port, Path.of(System.getProperty("listingserver.data", "stubs/data/listings.txt")));
	}

	private ListingServer(int port, Path file) throws IOException {
		data = new Data(file);
		replies = new Replies(this);
		search = new Search(this);
		pages = new Pages(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Ends every session, as their timeout would. */
	public void expireSessions() {
		sessions.clear();
	}

	static final class Session {
		final String id, user;
		volatile long seen = System.currentTimeMillis();
		volatile boolean pro;
		volatile Search.Result current;

		Session(String id, String user) {
			this.id = id;
			this.user = user;
		}
	}

	static final class User {
		String name, email, phone;
		/** Saved searches by name: the search's action and parameters. */
		final Map<String, Map<String, String>> searches = Collections.synchronizedMap(new LinkedHashMap<>());
		/** Saved listings by name: {propId, applicationType}. */
		final Map<String, String[]> listings = Collections.synchronizedMap(new LinkedHashMap<>());
	}

	/** One request: the action (last path segment), its session id and parameters. */
	static final class Req {
		final String action, sid, base;
		final Map<String, String> q;
		Session session;

		Req(String action, String sid, Map<String, String> q, String base) {
			this.action = action;
			this.sid = sid;
			this.q = q;
			this.base = base;
		}

		/** The parameter, trimmed; null when absent, blank or the literal "null". */
		String p(String k) {
			String v = q.get(k);
			return v == null || v.isBlank() || v.equals("null") ? null : v.trim();
		}

		double d(String k) {
			try {
				return Double.parseDouble(p(k));
			} catch (RuntimeException e) {
				return Double.NaN;
			}
		}

		String image(String id) {
			return base + "rest/PropertyImage.action?id=" + id;
		}

		/** FOR_SALE or FOR_RENT as the data's S or R; null for any other application type. */
		String app() {
			String a = p("applicationType");
			return a == null || a.equals("FOR_SALE") ? "S" : a.equals("FOR_RENT") ? "R" : null;
		}
	}

	static final class Reply {
		final String type;
		final byte[] body;
		String sessionId;

		Reply(String type, String body) {
			this.type = type;
			this.body = body.getBytes(UTF_8);
		}

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		static Reply xml(String s) {
			return new Reply("text/xml; charset=UTF-8", s);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply rep;
		try {
			String path = ex.getRequestURI().getRawPath(), sid = null;
			String action = path.substring(path.lastIndexOf('/') + 1);
			int semi = action.indexOf(';');
			if (semi >= 0) {
				if (action.startsWith("jsessionid=", semi + 1))
					sid = action.substring(semi + 12);
				action = action.substring(0, semi);
			}
			Map<String, String> q = new LinkedHashMap<>();
			form(ex.getRequestURI().getRawQuery(), q);
			if ("POST".equals(ex.getRequestMethod()))
				form(new String(ex.getRequestBody().readAllBytes(), UTF_8), q);
			String host = ex.getRequestHeaders().getFirst("Host");
			rep = route(new Req(action, sid, q, "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/sa/"));
		} catch (Exception e) {
			e.printStackTrace();
			rep = Reply.xml(X.error("Sorry, the server could not handle this request.", null));
		}
		if (rep.sessionId != null)
			ex.getResponseHeaders().set("jsessionid", rep.sessionId);
		ex.getResponseHeaders().set("Content-Type", rep.type);
		ex.sendResponseHeaders(200, rep.body.length == 0 ? -1 : rep.body.length);
		ex.getResponseBody().write(rep.body);
		ex.close();
	}

	/** Splits a query or form body; '+' and %XX are decoded, pairs without '=' get "". */
	private static void form(String s, Map<String, String> q) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private Reply route(Req r) throws Exception {
		switch (r.action) {
		case "GetGuid.action": return guid(r);
		case "Login.action":
		case "Register.action": return login(r);
		case "VersionCheck.action": return version(r);
		case "Logger.action": return crash(r);
		case "Registration.action": return pages.registration(r);
		case "PropertyImage.action": return pages.image(r);
		default:
			if (r.action.endsWith(".jsp"))
				return pages.page(r);
		}
		r.session = session(r.sid);
		if (r.session == null)
			return Reply.xml(X.error("Invalid Session!", null));
		switch (r.action) {
		case "StateList.action":
		case "CityList.action":
		case "NeighborhoodList.action":
		case "SchoolDistrictList.action": return pages.list(r);
		case "GpsSearch.action":
		case "ZipSearch.action":
		case "AddressSearch.action":
		case "CommunitySearch.action":
		case "ListingNumberSearch.action":
		case "MapSearch.action":
		case "PerformSavedSearch.action":
		case "RepeatSearchAsBrokerShowcase.action": return Reply.xml(search.search(r));
		case "Location.action": return Reply.xml(search.location(r));
		case "RefineSettings.action": return Reply.xml(search.refine(r));
		case "PropertySearch.action": return Reply.xml(replies.property(r));
		case "GetCompsForProperty.action": return Reply.xml(replies.comps(r));
		case "MRISAuthenticate.action": return Reply.xml(mris(r));
		case "SaveSearch.action":
		case "SaveListing.action": return Reply.xml(save(r));
		case "DeleteSearch.action":
		case "DeleteListing.action": return Reply.xml(delete(r));
		case "SavedFavorites.action": return Reply.xml(favorites(r));
		case "TrackPropertyCall.action":
		case "TrackSupportCall.action":
			keep(r.action.replace(".action", "") + " user=" + r.session.user + " phoneNumber=" + r.p("phoneNumber")
					+ " propId=" + r.p("propId") + " callType=" + r.p("callType"));
			return Reply.xml(X.message("Call logged."));
		default: return Reply.xml(replies.other(r));
		}
	}

	Session session(String id) {
		Session s = id == null ? null : sessions.get(id);
		if (s != null && System.currentTimeMillis() - s.seen > timeout) {
			sessions.remove(id);
			s = null;
		}
		if (s != null)
			s.seen = System.currentTimeMillis();
		return s;
	}

	User user(Session s) {
		return users.computeIfAbsent(s.user, k -> new User());
	}

	void keep(String report) {
		reports.add(report);
		System.out.println("[listingserver] " + report);
	}

	private Reply guid(Req r) {
		String guid = UUID.randomUUID().toString();
		guids.put(guid, r.p("phone") != null ? digits(r.p("phone")) : "");
		return Reply.xml(X.response().e("guid", guid).end());
	}

	/**
	 * Login.action and Register.action: the user is the guid, else the phone number (at least 7
	 * digits), else (Register) the e-mail address. Each success opens a new session, whose id
	 * goes out in the jsessionid header.
	 */
	private Reply login(Req r) {
		boolean register = r.action.startsWith("Register");
		String guid = r.p("guid"), phone = digits(r.p("phone")), email = r.p("emailAddress");
		String key = guid != null && guid.length() > 5 ? "guid:" + guid
				: phone.length() >= 7 ? "phone:" + phone : register && email != null ? "email:" + email : null;
		if (key == null)
			return Reply.xml(X.error("Please enter a valid phone number.", "03001"));
		User u = users.computeIfAbsent(key, k -> new User());
		u.name = r.p("userName") != null ? r.p("userName") : u.name;
		u.email = email != null ? email : u.email;
		u.phone = phone.length() > 0 ? phone : guid != null ? guids.get(guid) : u.phone;
		String id = new java.math.BigInteger(128, random).toString(16).toUpperCase();
		sessions.put(id, new Session(id, key));
		String[] b = data.brand();
		X x = X.response().raw(brinfo(r)).raw(mainMenu(r));
		if (register)
			x.e("message", "Welcome to " + b[2] + ". Listing data is provided by " + b[1]
					+ " for your personal, non-commercial use and is deemed reliable but not guaranteed.");
		Reply rep = Reply.xml(x.end());
		rep.sessionId = id;
		return rep;
	}

	String brinfo(Req r) {
		String[] b = data.brand();
		return new X().o("brinfo").e("name", b[1]).e("displayName", b[2]).e("phone", b[3]).e("email", b[4])
				.e("color", b[5]).e("textColor", b[6]).e("headerColor", b[7]).e("headerTextColor", b[8])
				.e("brandLevel", b[9]).o("image").e("imageUrl", r.image("brand"))
				.e("lastModified", data.single.get("splash")[1]).c("image").c("brinfo").toString();
	}

	/** The data's menu (top items, groups holding their items) and the two splash images. */
	String mainMenu(Req r) {
		X x = new X().o("mainMenu").o("menu");
		int id = 0;
		for (String[] m : data.menu) {
			if (!m[1].isEmpty())
				continue;
			menuItem(x, m, ++id);
			if (m[2].equals("MENU_GROUP")) {
				x.o("menu");
				for (String[] sub : data.menu)
					if (sub[1].equals(m[3]))
						menuItem(x, sub, ++id).c("menuItem");
				x.c("menu");
			}
			x.c("menuItem");
		}
		x.c("menu");
		String modified = data.single.get("splash")[1];
		for (String splash : new String[] { "interstitialSplashImage", "loginSplashImage" })
			x.o(splash).e("imageUrl", r.image(splash) + "&height=480&width=320").e("lastModified", modified).c(splash);
		return x.c("mainMenu").toString();
	}

	private static X menuItem(X x, String[] m, int id) {
		return x.o("menuItem").e("menuId", id).e("name", m[3]).e("shortName", m[4]).e("type", m[2])
				.e("webView", m[5].isEmpty() ? null : m[5]);
	}

	/** VersionCheck.action: a Message, with the upgrade dialog when clientVersion is older than the data's. */
	private Reply version(Req r) {
		String[] v = data.single.get("version");
		String have = r.p("clientVersion");
		X x = new X().raw("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>");
		if (compareVersions(have, v[1]) < 0)
			x.e("title", "Update available").e("message", "Version " + v[1] + " of the app is available; you have "
					+ (have != null ? have : "an older version") + ".").o("commandList").o("command")
					.e("label", "Update").e("action", "deeplink").e("url", v[2]).c("command").o("command")
					.e("label", "Later").e("action", "close").c("command").c("commandList");
		return Reply.xml(x.raw("</message>").toString());
	}

	static int compareVersions(String a, String b) {
		String[] x = (a != null ? a : "0").split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0,
					i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/** MRISAuthenticate.action: a = user, b = salt, c = sha256(lower(pw):salt:upper(pw)). The session id stays. */
	private String mris(Req r) throws Exception {
		String[] pro = data.single.get("pro");
		String user = r.p("a"), salt = r.p("b"), hash = r.p("c");
		String expect = salt == null ? "" : hex(MessageDigest.getInstance("SHA-256").digest(
				(pro[2].toLowerCase() + ":" + salt + ":" + pro[2].toUpperCase()).getBytes(UTF_8)));
		if (!pro[1].equalsIgnoreCase(user) || !expect.equalsIgnoreCase(hash))
			return X.error("Invalid user name or password.", null);
		r.session.pro = true;
		return X.response().raw(brinfo(r)).raw(mainMenu(r))
				.e("message", "Welcome, " + pro[3] + ". Pro information is now shown on every listing.").end();
	}

	private String save(Req r) {
		String name = r.p("name");
		User u = user(r.session);
		if (name == null)
			return X.error("Please enter a name.", null);
		if (r.action.equals("SaveSearch.action")) {
			Search.Result cur = r.session.current;
			if (cur == null)
				return X.error("There is no search to save yet.", null);
			u.searches.put(name, cur.params);
			return X.message("Search saved successfully.");
		}
		Data.Listing l = data.listing(r.p("propId"));
		if (l == null)
			return X.error("Listing not found.", null);
		u.listings.put(name, new String[] { l.id, appName(l.app) });
		return X.message("Property saved successfully.");
	}

	private String delete(Req r) {
		String name = r.p("name");
		boolean isSearch = r.action.equals("DeleteSearch.action");
		User u = user(r.session);
		if ((isSearch ? u.searches.remove(name) : u.listings.remove(name)) == null)
			return X.error("Nothing saved under the name " + name + ".", null);
		return X.message(isSearch ? "Search deleted successfully." : "Listing deleted successfully.");
	}

	/** SavedFavorites.action: saved searches (type 1) and listings (type 0); favType 1 or 0 picks one kind. */
	private String favorites(Req r) {
		String type = r.p("favType");
		User u = user(r.session);
		X x = X.response().o("savedSearches");
		if (!"0".equals(type))
			synchronized (u.searches) {
				u.searches.forEach((n, p) -> x.o("savedSearch").e("type", 1).e("searchName", n)
						.e("dataType", p.getOrDefault("applicationType", "FOR_SALE")).c("savedSearch"));
			}
		if (!"1".equals(type))
			synchronized (u.listings) {
				u.listings.forEach((n, l) -> x.o("savedSearch").e("type", 0).e("searchName", n).e("dataType", l[1])
						.c("savedSearch"));
			}
		return x.c("savedSearches").end();
	}

	private Reply crash(Req r) {
		keep("Crash report: " + r.q.get("systemInfo") + "\n" + r.q.get("stackTrace") + "\n" + r.q.get("log"));
		return new Reply("text/plain; charset=UTF-8", "OK");
	}

	static String appName(String app) {
		return "R".equals(app) ? "FOR_RENT" : "FOR_SALE";
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes)
			b.append(String.format("%02x", x));
		return b.toString();
	}
}
