/*
 * Stand-in for the app's server. The real backend can't be had here, so this small HTTP server
 * (JDK only, com.sun.net.httpserver) answers the calls the app makes from data kept in memory:
 * people, postcards, places, likes, views, comments, follows, alerts, uploaded images, the
 * sharing preferences and a plain stand-in for the social networks' connect pages. It also
 * answers the static map image requests the app's JVM sends here through its http proxy setting.
 * Bound to 127.0.0.1; start(port) from tests, or main to run it on its own.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import stubserver.Data.Alert;
import stubserver.Data.Comment;
import stubserver.Data.Place;
import stubserver.Data.Postcard;
import stubserver.Data.User;
import stubserver.Req.Fail;

import static stubserver.Req.obj;

public class StubServer {
	/** The account the fake Facebook log-in page signs in as (system properties stubserver.fb.*). */
	public static volatile String fbEmail = System.getProperty("stubserver.fb.email", "fb.user@example.com");
	public static volatile String fbFirstName = System.getProperty("stubserver.fb.first_name", "Facebook");
	public static volatile String fbLastName = System.getProperty("stubserver.fb.last_name", "User");
	/** Friends on the fake social networks who are not on the app: {network, network id, name}. */
	public static final List<String[]> networkFriends = new CopyOnWriteArrayList<String[]>();
	/** Likes that make a postcard popular, and views that bring the views alert. */
	public static volatile int popularLikes = 10, viewsAlert = 1000;

	static final String[] NETS = {"fb", "twitter", "tumblr", "fsq", "flickr"};
	static final int PAGE = 20;
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);
	static final Comparator<Postcard> POPULAR = Comparator.comparingInt((Postcard c) -> -c.likes.size())
			.thenComparingInt(c -> -c.views.size()).thenComparingLong(c -> -c.id);

	private final HttpServer _server;
	private final ExecutorService _pool;
	private final String _base;
	private final SecureRandom _random = new SecureRandom();
	private long _nextId = 1;
	private final TreeMap<Long, User> _users = new TreeMap<Long, User>();
	private final TreeMap<Long, Postcard> _postcards = new TreeMap<Long, Postcard>();
	private final TreeMap<Long, Place> _places = new TreeMap<Long, Place>();
	private final TreeMap<Long, Comment> _comments = new TreeMap<Long, Comment>();
	private final TreeMap<Long, Alert> _alerts = new TreeMap<Long, Alert>();
	private final TreeMap<Long, byte[]> _images = new TreeMap<Long, byte[]>();
	private final Set<String> _fbDevices = new HashSet<String>();	// devices shown the Facebook sign-up

	private StubServer(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		_pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		_server.setExecutor(_pool);
		_server.createContext("/", this::handle);
		_server.start();
		_base = "http://127.0.0.1:" + port() + "/";
	}

	/** Starts a server on 127.0.0.1 at the given port (0: any free port). */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
		_pool.shutdownNow();
	}

	public static void main(String[] args) {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("Stand-in server listening at " + server._base);
	}

	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Req r = new Req(ex);
			Object o;
			synchronized (this) {
				o = route(r);
			}
			if (o instanceof URI) {
				ex.getResponseHeaders().set("Location", o.toString());
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			if (o instanceof byte[]) {
				out = (byte[]) o;
				// Checks the second byte for the 'P' of the PNG signature; every other byte array,
				// uploads included, is served as JPEG whatever its real format.
				type = out.length > 1 && out[1] == 'P' ? "image/png" : "image/jpeg";
			} else if (o instanceof String) {
				out = ((String) o).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				out = Req.json(o).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Fail f) {
			status = f.status;
			out = Req.json(obj("error", f.getMessage())).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = Req.json(obj("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private Object route(Req r) {
		String[] p = r.path;
		int n = p.length;
		String m = r.method;
		String top = n > 0 ? p[0] : "";
		boolean get = m.equals("GET"), post = m.equals("POST"), put = m.equals("PUT"), delete = m.equals("DELETE");

		// Unlike the public static map service, this answers with a single-colour PNG of the asked
		// size instead of a drawn map, each side capped at 640; a size that doesn't parse as WxH
		// gives 100×100.
		if (get && n == 3 && top.equals("maps") && p[2].equals("staticmap")) {
			// the static map image, asked for through the proxy setting
			String[] size = r.str("size").split("x");
			try {
				return png(Math.min(640, Integer.parseInt(size[0])), Math.min(640, Integer.parseInt(size[1])), 0xE5E3DF);
			} catch (RuntimeException e) {
				return png(100, 100, 0xE5E3DF);
			}
		}
		if (get && n == 2 && top.equals("images")) return image(p[1]);
		if (get && n == 1 && top.equals("status")) return obj("status", "ok");
		if (post && n == 1 && top.equals("request_auth_token")) return login(r);
		if (get && n == 1 && top.equals("new_postcard_prefs")) return prefs(auth(r));
		if (get && n == 2 && top.equals("settings") && p[1].equals("connections")) {
			return "<html><head></head><body>{\"result\":\"success\"}</body></html>";
		}
		if (top.equals("me")) {
			if (get && n == 1) return me(auth(r));
			if (delete && n == 1) return deleteMe(auth(r));
			if (post && n == 2 && p[1].equals("invite")) return invite(r);
			if (get && n == 2 && p[1].equals("friends_to_invite")) return friendsToInvite(r);
			if (get && n == 2 && p[1].equals("friends_lookup")) return friendsLookup(r);
		}
		if (top.equals("people")) {
			if (post && n == 1) return signup(r);
			if (get && n == 3 && p[1].equals("auth")) return connect(r, p[2]);
			if (get && n == 2) return user(person(p[1]));
			if (put && n == 2) return updateMe(r, p[1]);
			if (n == 3) return people(r, p[2], person(p[1]));
		}
		if (top.equals("postcards")) {
			if (get && n == 1) return postcards(r);
			if (post && n == 1) return upload(r);
			if (n == 2 || n == 3) return postcard(r, n == 3 ? p[2] : "", postcard(p[1]));
		}
		if (top.equals("places")) {
			if (get && n == 1) return places(r);
			if (post && n == 1) return createPlace(r);
			if (get && n == 2) return placeDetail(spot(p[1]));
			if (get && n == 3 && p[2].equals("postcards")) return cards(page(cardsAt(spot(p[1])), r));
		}
		if (top.equals("alerts")) {
			if (get && n == 1) return alerts(r);
			if (put && n == 2 && p[1].equals("read_all")) {
				User u = auth(r);
				for (Alert a : _alerts.values()) {
					if (a.to == u.id) a.read = true;
				}
				return ok();
			}
		}
		if (get && n == 1 && top.equals("search")) return search(r);
		throw new Fail(404, "not found");
	}

	// people

	private Object signup(Req r) {
		Map<String, Object> errors = check(r, null);
		if (!errors.isEmpty()) return obj("errors", errors);
		User u = new User();
		u.id = id();
		u.token = token();
		u.email = r.str("user[email]").trim();
		u.first = r.str("user[first_name]").trim();
		u.last = r.str("user[last_name]").trim();
		u.password = r.str("user[password]");
		u.udid = r.p("user[iphone_uid]");
		u.image = store(r.files.get("user[image]"));
		// a device that came through the Facebook sign-up links the new account to Facebook
		if (u.udid != null && _fbDevices.remove(u.udid)) u.connected[0] = u.share[0] = true;
		_users.put(u.id, u);
		return authUser(u);
	}

	private Map<String, Object> check(Req r, User self) {
		Map<String, Object> errors = new LinkedHashMap<String, Object>();
		String email = r.str("user[email]").trim();
		User other = byEmail(email);
		if (email.isEmpty()) {
			errors.put("email", List.of("can't be blank"));
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.put("email", List.of("is invalid"));
		} else if (other != null && other != self) {
			errors.put("email", List.of("is already taken"));
		}
		String password = r.p("user[password]");
		if ((self == null || password != null) && (password == null || password.length() < 6)) {
			errors.put("password", List.of("is too short (minimum is 6 characters)"));
		}
		return errors;
	}

	private Object login(Req r) {
		User u = byEmail(r.str("email").trim());
		if (u == null || !u.password.equals(r.str("password"))) throw new Fail(401, "wrong email or password");
		if (r.p("iphone_uid") != null) u.udid = r.p("iphone_uid");
		return authUser(u);
	}

	private Object updateMe(Req r, String id) {
		User u = auth(r);
		if (person(id) != u) throw new Fail(403, "not your account");
		boolean disconnected = false;
		for (int i = 0; i < NETS.length; i++) {
			if (r.has("user[disconnect_" + NETS[i] + "]")) {
				u.connected[i] = u.share[i] = false;
				disconnected = true;
			}
		}
		if (disconnected) return ok();
		Map<String, Object> errors = check(r, u);
		if (!errors.isEmpty()) return obj("errors", errors);
		u.email = r.str("user[email]").trim();
		if (r.p("user[first_name]") != null) u.first = r.str("user[first_name]").trim();
		if (r.p("user[last_name]") != null) u.last = r.str("user[last_name]").trim();
		if (r.p("user[password]") != null) u.password = r.p("user[password]");
		if (r.files.containsKey("user[image]")) u.image = store(r.files.get("user[image]"));
		return me(u);
	}

	private Object deleteMe(User u) {
		_users.remove(u.id);
		purge();
		return ok();
	}

	private Object people(Req r, String what, User u) {
		if (r.method.equals("GET")) {
			switch (what) {
			case "postcards":
				return cards(page(cardsOf(u), r));
			case "friends":
				return users(page(friends(u), r));
			case "followers":
				return users(page(followers(u), r));
			case "comments":
				return commentsIds(u);
			case "likes":
				return likesIds(u);
			}
		} else if (what.equals("followers")) {
			User me = auth(r);
			if (r.method.equals("POST")) {
				if (u.id != me.id && me.friends.add(u.id)) alert(u.id, "new_follow", me.id, null, null);
				return ok();
			}
			if (r.method.equals("DELETE")) {
				me.friends.remove(u.id);
				return ok();
			}
		}
		throw new Fail(404, "not found");
	}

	private Object prefs(User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < NETS.length; i++) m.put(NETS[i] + "_connected", u.connected[i]);
		for (int i = 0; i < NETS.length; i++) m.put(NETS[i] + "_share_on", u.share[i]);
		m.put("last_theme_used", false);
		return m;
	}

	// the connect page of a social network: connects a logged-in user, or signs in with Facebook
	private Object connect(Req r, String network) {
		// No social network is contacted. A logged-in user is marked connected and sharing at once
		// and redirected to the settings page. Without a token only the Facebook page with an
		// iphone_uid works, answering from the fbEmail, fbFirstName and fbLastName settings.
		int n = net(network);
		if (n < 0) throw new Fail(404, "unknown network");
		User u = who(r);
		if (u != null) {
			u.connected[n] = u.share[n] = true;
			return URI.create(_base + "settings/connections");
		}
		String udid = r.str("iphone_uid");
		if (n != 0 || udid.isEmpty()) throw new Fail(401, "log in first");
		Object answer;
		User known = byEmail(fbEmail);
		if (known != null) {
			known.connected[0] = known.share[0] = true;
			known.udid = udid;
			answer = obj("exists", authUser(known));
		} else {
			_fbDevices.add(udid);
			answer = obj("new_user", obj("first_name", fbFirstName, "last_name", fbLastName, "email", fbEmail,
					"remote_image_url", _base + "images/avatar.png"));
		}
		return "<html><head></head><body>" + Req.json(answer) + "</body></html>";
	}

	private Object invite(Req r) {
		User u = auth(r);
		int n = net(r.p("network"));
		if (n < 0 || !u.connected[n]) throw new Fail(403, "network not connected");
		// The invite is only recorded on the user, so nothing is sent to the network;
		// friendsToInvite later leaves this friend out.
		u.invites.add(new String[] {NETS[n], r.str("network_user_id"), r.str("message")});
		return ok();
	}

	private Object friendsToInvite(Req r) {
		User u = auth(r);
		int n = net(r.p("network"));
		List<Object> out = new ArrayList<Object>();
		if (n < 0 || !u.connected[n]) return out;
		outer:
		for (String[] f : networkFriends) {
			if (net(f[0]) != n) continue;
			for (String[] i : u.invites) {
				if (i[0].equals(NETS[n]) && i[1].equals(f[1])) continue outer;
			}
			out.add(obj("image", _base + "images/avatar.png", "name", f[2], "network_name", NETS[n], "network_id", f[1]));
		}
		return out;
	}

	// users with one of the emails, users met on my connected networks, then suggestions
	private Object friendsLookup(Req r) {
		User me = auth(r);
		Set<String> emails = new HashSet<String>();
		for (String e : r.str("emails").split(",")) emails.add(e.trim().toLowerCase());
		Set<Integer> nets = new HashSet<Integer>();
		for (String s : r.str("networks").split(",")) {
			int n = net(s.trim());
			if (n >= 0 && me.connected[n]) nets.add(n);
		}
		Set<User> found = new LinkedHashSet<User>();
		for (User u : _users.values()) {
			if (u != me && emails.contains(u.email.toLowerCase())) found.add(u);
		}
		for (User u : _users.values()) {
			for (int n : nets) {
				if (u != me && u.connected[n]) found.add(u);
			}
		}
		if (r.has("suggested")) {
			List<User> popular = new ArrayList<User>(_users.values());
			popular.removeIf(u -> u == me || me.friends.contains(u.id));
			popular.sort(Comparator.comparingInt((User u) -> -followers(u).size()).thenComparingInt(u -> -cardsOf(u).size()));
			found.addAll(popular.subList(0, Math.min(PAGE, popular.size())));
		}
		return users(found);
	}

	// postcards

	private Object postcards(Req r) {
		List<Postcard> all = new ArrayList<Postcard>(_postcards.descendingMap().values());
		Long end = r.longValue("end_at");
		if (r.has("friends")) {
			User u = auth(r);
			all.removeIf(c -> c.user != u.id && !u.friends.contains(c.user));
			Long start = r.longValue("start_at");
			if (start != null) {
				all.removeIf(c -> c.id <= start);
				return cards(all);
			}
		} else if (r.has("popular")) {
			all.sort(POPULAR);
			return cards(page(all, r));
		} else if (end == null) {
			return cards(page(all, r));
		}
		if (end != null) all.removeIf(c -> c.id >= end);
		return cards(all.subList(0, Math.min(PAGE, all.size())));
	}

	private Object upload(Req r) {
		User u = auth(r);
		String uuid = r.str("postcard[uuid]");
		for (Postcard c : _postcards.values()) {
			if (uuid.length() > 0 && uuid.equals(c.uuid)) return obj("errors", obj("uuid", List.of("has already been taken")));
		}
		byte[] image = r.files.get("postcard[image]");
		if (image == null) return obj("errors", obj("image", List.of("can't be blank")));
		Postcard c = new Postcard();
		c.id = id();
		c.user = u.id;
		c.created = now();
		c.lat = coord(r.p("postcard[lat]"));
		c.lng = coord(r.p("postcard[lng]"));
		c.theme = r.str("postcard[theme]");
		c.uuid = uuid;
		c.note = r.str("postcard[note]").trim();
		Long place = r.longValue("postcard[place_id]");
		if (place != null && _places.containsKey(place)) c.place = place;
		for (String k : r.params.keySet()) {
			// Share flags are only kept in shareOn and nothing is posted anywhere; for example,
			// "postcard[share_on_fb]" loses its 18-character prefix and closing bracket, leaving
			// "fb".
			if (k.startsWith("postcard[share_on_") && r.str(k).equals("1")) c.shareOn.add(k.substring(18, k.length() - 1));
		}
		c.image = store(image);
		_postcards.put(c.id, c);
		for (String t : r.all("postcard[user_ids_to_tag]")) {
			try {
				long id = Long.parseLong(t);
				if (id != u.id && _users.containsKey(id) && c.tagged.add(id)) alert(id, "new_tag", u.id, c.id, null);
			} catch (NumberFormatException e) {
			}
		}
		return card(c);
	}

	private Object postcard(Req r, String what, Postcard c) {
		String m = r.method;
		if (what.isEmpty() && m.equals("GET")) {
			// a logged-in viewer other than the author counts as a view
			User u = who(r);
			if (u != null && u.id != c.user && c.views.add(u.id) && c.views.size() == viewsAlert) {
				alert(c.user, "postcard_1000th_view", c.user, c.id, null);
			}
			return card(c);
		}
		if (what.isEmpty() && m.equals("DELETE")) {
			if (auth(r).id != c.user) throw new Fail(403, "not your postcard");
			_postcards.remove(c.id);
			purge();
			return ok();
		}
		if (what.equals("views") && m.equals("GET")) return users(page(people(c.views), r));
		if (what.equals("likes") && m.equals("GET")) return users(page(people(c.likes), r));
		if (what.equals("likes") && m.equals("POST")) {
			User u = auth(r);
			if (c.likes.add(u.id)) {
				if (u.id != c.user) alert(c.user, "new_like", u.id, c.id, null);
				if (c.likes.size() >= popularLikes && !c.popular) {
					c.popular = true;
					alert(c.user, "postcard_popular", c.user, c.id, null);
				}
			}
			return ok();
		}
		if (what.equals("likes") && m.equals("DELETE")) {
			c.likes.remove(auth(r).id);
			return ok();
		}
		if (what.equals("comments") && m.equals("GET")) {
			List<Object> out = new ArrayList<Object>();
			for (Comment k : _comments.values()) {
				if (k.postcard == c.id) out.add(comment(k));
			}
			return out;
		}
		if (what.equals("comments") && m.equals("POST")) {
			User u = auth(r);
			Set<Long> others = new LinkedHashSet<Long>();
			for (Comment k : _comments.values()) {
				if (k.postcard == c.id && k.user != u.id && k.user != c.user) others.add(k.user);
			}
			Comment k = new Comment();
			k.id = id();
			k.postcard = c.id;
			k.user = u.id;
			k.body = r.str("comment[body]");
			k.created = now();
			_comments.put(k.id, k);
			if (u.id != c.user) alert(c.user, "new_comment", u.id, c.id, k.id);
			for (long o : others) alert(o, "follow_up_comment", u.id, c.id, k.id);
			return comment(k);
		}
		throw new Fail(404, "not found");
	}

	// places

	private Object places(Req r) {
		double[] near = near(r.p("near"));
		String max = r.str("max_distance").replace(',', '.');
		double maxDistance = max.isEmpty() ? Double.MAX_VALUE : coord(max);
		String q = r.str("q").trim().toLowerCase();
		int minPostcards = r.num("min_postcards", 0);
		boolean withPostcards = r.has("include_postcards") && !r.str("include_postcards").equals("0");
		List<Place> list = new ArrayList<Place>();
		for (Place p : _places.values()) {
			if ((q.isEmpty() || p.name.toLowerCase().contains(q)) && distance(p, near) <= maxDistance
					&& cardsAt(p).size() >= minPostcards) {
				list.add(p);
			}
		}
		list.sort(Comparator.comparingDouble(p -> distance(p, near)));
		List<Object> out = new ArrayList<Object>();
		for (Place p : list) {
			Map<String, Object> m = place(p, near);
			if (withPostcards) {
				List<Postcard> cards = cardsAt(p);
				m.put("postcards", cards(cards.subList(0, Math.min(3, cards.size()))));
			}
			out.add(m);
		}
		return out;
	}

	private Object createPlace(Req r) {
		User u = auth(r);
		String name = r.str("place[name]").trim();
		if (name.isEmpty()) throw new Fail(422, "name can't be blank");
		Place p = new Place();
		p.id = id();
		p.creator = u.id;
		p.name = name;
		p.address = r.p("place[address]");
		p.lat = coord(r.p("place[lat]"));
		p.lng = coord(r.p("place[lng]"));
		_places.put(p.id, p);
		return place(p, null);
	}

	private Object placeDetail(Place p) {
		Map<String, Object> m = place(p, null);
		List<Postcard> cards = cardsAt(p);
		cards.sort(POPULAR);
		if (!cards.isEmpty()) m.put("most_popular_postcard", card(cards.get(0)));
		return m;
	}

	// alerts and search

	private Object alerts(Req r) {
		User u = auth(r);
		Long end = r.longValue("end_at");
		List<Object> out = new ArrayList<Object>();
		for (Alert a : _alerts.descendingMap().values()) {
			if (a.to == u.id && (end == null || a.id < end) && out.size() < PAGE) out.add(alert(a));
		}
		return out;
	}

	private Object search(Req r) {
		String q = r.str("q").trim().toLowerCase();
		List<Object> out = new ArrayList<Object>();
		if (q.isEmpty()) return out;
		for (User u : _users.values()) {
			if (name(u).toLowerCase().contains(q)) out.add(obj("User", user(u)));
		}
		if (r.str("in").equals("users")) return out;
		for (Place p : _places.values()) {
			if (p.name.toLowerCase().contains(q)) out.add(obj("Place", place(p, null)));
		}
		for (Postcard c : _postcards.descendingMap().values()) {
			Place p = c.place == null ? null : _places.get(c.place);
			String text = c.note + "\n" + name(_users.get(c.user)) + "\n" + (p == null ? "" : p.name);
			if (text.toLowerCase().contains(q)) out.add(obj("Postcard", card(c)));
		}
		return out;
	}

	// JSON shapes

	private Map<String, Object> user(User u) {
		String image = imageUrl(u.image);
		return obj("id", s(u.id), "name", name(u), "first_name", u.first, "last_name", u.last, "image_small", image,
				"image_medium", image, "image_large", image, "postcards_count", cardsOf(u).size(),
				"followers_count", followers(u).size(), "friends_count", u.friends.size());
	}

	private Map<String, Object> me(User u) {
		Map<String, Object> m = user(u);
		m.put("email", u.email);
		m.put("friends_ids", ids(u.friends));
		m.put("likes_ids", likesIds(u));
		m.put("comments_ids", commentsIds(u));
		int unread = 0;
		for (Alert a : _alerts.values()) {
			if (a.to == u.id && !a.read) unread++;
		}
		m.put("unread_alerts_count", unread);
		return m;
	}

	private Map<String, Object> authUser(User u) {
		Map<String, Object> m = me(u);
		m.put("auth_token", u.token);
		return m;
	}

	private Map<String, Object> card(Postcard c) {
		User u = _users.get(c.user);
		Place p = c.place == null ? null : _places.get(c.place);
		String image = imageUrl(c.image);
		int comments = 0;
		for (Comment k : _comments.values()) {
			if (k.postcard == c.id) comments++;
		}
		Map<String, Object> m = obj("id", s(c.id), "user_id", s(c.user), "user_name", name(u), "user_image", imageUrl(u.image),
				"image_large", image, "image_large_2x", image, "image_full", image, "views_count", c.views.size(),
				"likes_count", c.likes.size(), "comments_count", comments, "photo_created_at", date(c.created),
				"created_at", date(c.created), "one_line_place_info", p == null ? "" : p.name, "lat", c.lat, "lng", c.lng,
				"place_id", p == null ? null : s(p.id), "place_name", p == null ? null : p.name, "city_and_state", null,
				"place_api_id", null, "theme", c.theme, "uuid", c.uuid);
		if (c.note.length() > 0) m.put("note", c.note);
		return m;
	}

	// city and state are unknown here: the app looks them up from lat/lng; the address is known
	// only for a place created with one
	private Map<String, Object> place(Place p, double[] near) {
		return obj("id", s(p.id), "name", p.name, "icon_url", _base + "images/place.png",
				"distance", (int) Math.round(near == null ? 0 : distance(p, near)), "city", null, "state", null,
				"address", p.address, "lat", p.lat, "lng", p.lng, "place_api_id", null, "postcards_count", cardsAt(p).size());
	}

	private Map<String, Object> comment(Comment k) {
		User u = _users.get(k.user);
		return obj("id", s(k.id), "postcard_id", s(k.postcard), "user_id", s(k.user), "user_name", name(u),
				"user_image", imageUrl(u.image), "body", k.body, "created_at", date(k.created));
	}

	// only the key of its kind: the app picks the actor from the first key it finds
	private Map<String, Object> alert(Alert a) {
		Map<String, Object> m = obj("id", s(a.id), "kind", a.kind, "created_at", date(a.created));
		User actor = _users.get(a.actor);
		if (a.kind.equals("new_follow")) m.put("follower", user(actor));
		if (a.kind.equals("new_like")) m.put("liker", user(actor));
		if (a.kind.equals("new_tag")) m.put("tagger", user(actor));
		if (a.comment != null) m.put("comment", comment(_comments.get(a.comment)));
		if (a.postcard != null) m.put("postcard", card(_postcards.get(a.postcard)));
		return m;
	}

	private List<Object> cards(Collection<Postcard> list) {
		List<Object> out = new ArrayList<Object>();
		for (Postcard c : list) out.add(card(c));
		return out;
	}

	private List<Object> users(Collection<User> list) {
		List<Object> out = new ArrayList<Object>();
		for (User u : list) out.add(user(u));
		return out;
	}

	// lookups

	private User who(Req r) {
		String token = r.str("auth_token");
		for (User u : _users.values()) {
			if (token.length() > 0 && token.equals(u.token)) return u;
		}
		return null;
	}

	private User auth(Req r) {
		User u = who(r);
		if (u == null) throw new Fail(401, "missing or invalid auth_token");
		return u;
	}

	private User byEmail(String email) {
		for (User u : _users.values()) {
			if (u.email.equalsIgnoreCase(email.trim())) return u;
		}
		return null;
	}

	private static <T> T find(TreeMap<Long, T> map, String id) {
		try {
			T t = map.get(Long.valueOf(id));
			if (t != null) return t;
		} catch (NumberFormatException e) {
		}
		throw new Fail(404, "not found");
	}

	private User person(String id) {
		return find(_users, id);
	}

	private Postcard postcard(String id) {
		return find(_postcards, id);
	}

	private Place spot(String id) {
		return find(_places, id);
	}

	private List<User> people(Collection<Long> ids) {
		List<User> out = new ArrayList<User>();
		for (long id : ids) {
			if (_users.containsKey(id)) out.add(_users.get(id));
		}
		return out;
	}

	private List<User> friends(User u) {
		return people(u.friends);
	}

	private List<User> followers(User u) {
		List<User> out = new ArrayList<User>();
		for (User f : _users.values()) {
			if (f.friends.contains(u.id)) out.add(f);
		}
		return out;
	}

	// newest first
	private List<Postcard> cardsOf(User u) {
		List<Postcard> out = new ArrayList<Postcard>();
		for (Postcard c : _postcards.descendingMap().values()) {
			if (c.user == u.id) out.add(c);
		}
		return out;
	}

	private List<Postcard> cardsAt(Place p) {
		List<Postcard> out = new ArrayList<Postcard>();
		for (Postcard c : _postcards.descendingMap().values()) {
			if (c.place != null && c.place == p.id) out.add(c);
		}
		return out;
	}

	private List<String> likesIds(User u) {
		List<Long> out = new ArrayList<Long>();
		for (Postcard c : _postcards.values()) {
			if (c.likes.contains(u.id)) out.add(c.id);
		}
		return ids(out);
	}

	private List<String> commentsIds(User u) {
		Set<Long> out = new LinkedHashSet<Long>();
		for (Comment k : _comments.values()) {
			if (k.user == u.id) out.add(k.postcard);
		}
		return ids(out);
	}

	// changes

	private long id() {
		return _nextId++;
	}

	private static long now() {
		return System.currentTimeMillis() - 1000;
	}

	private String token() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 20; i++) sb.append(chars.charAt(_random.nextInt(chars.length())));
		return sb.toString();
	}

	private Long store(byte[] image) {
		if (image == null) return null;
		long id = id();
		_images.put(id, image);
		return id;
	}

	private void alert(long to, String kind, long actor, Long postcard, Long comment) {
		Alert a = new Alert();
		a.id = id();
		a.to = to;
		a.kind = kind;
		a.actor = actor;
		a.postcard = postcard;
		a.comment = comment;
		a.created = now();
		_alerts.put(a.id, a);
	}

	// drops whatever points at a deleted user or postcard
	private void purge() {
		Set<Long> users = _users.keySet();
		_postcards.values().removeIf(c -> !users.contains(c.user));
		_comments.values().removeIf(k -> !users.contains(k.user) || !_postcards.containsKey(k.postcard));
		_alerts.values().removeIf(a -> !users.contains(a.to) || !users.contains(a.actor)
				|| (a.postcard != null && !_postcards.containsKey(a.postcard)) || (a.comment != null && !_comments.containsKey(a.comment)));
		for (User u : _users.values()) u.friends.retainAll(users);
		for (Postcard c : _postcards.values()) {
			c.likes.retainAll(users);
			c.views.retainAll(users);
			c.tagged.retainAll(users);
		}
	}

	private static Object ok() {
		return obj("result", "success");
	}

	// values

	private static String s(long id) {
		return String.valueOf(id);
	}

	private static List<String> ids(Collection<Long> ids) {
		List<String> out = new ArrayList<String>();
		for (long id : ids) out.add(s(id));
		return out;
	}

	private static String name(User u) {
		return u.first + " " + u.last;
	}

	private static String date(long millis) {
		return DATE.format(Instant.ofEpochMilli(millis));
	}

	private String imageUrl(Long image) {
		return _base + (image == null ? "images/avatar.png" : "images/" + image + ".jpg");
	}

	private static <T> List<T> page(List<T> all, Req r) {
		long size = Math.max(1, r.num("per_page", PAGE)), from = (Math.max(1, r.num("page", 1)) - 1) * size;
		return all.subList((int) Math.min(all.size(), from), (int) Math.min(all.size(), from + size));
	}

	private static int net(String name) {
		String s = name == null ? "" : name.trim().toLowerCase();
		if (s.equals("facebook")) return 0;
		if (s.equals("foursquare")) return 3;
		return Arrays.asList(NETS).indexOf(s);
	}

	// a decimal number, also with a decimal comma
	private static double coord(String s) {
		try {
			double d = Double.parseDouble(s.trim().replace(',', '.'));
			if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
		} catch (RuntimeException e) {
		}
		throw new Fail(422, "not a number: " + s);
	}

	// "lat,lng", or "la,t,ln,g" when both were written with a decimal comma
	private static double[] near(String s) {
		String[] a = s == null ? new String[0] : s.split(",");
		if (a.length == 2) return new double[] {coord(a[0]), coord(a[1])};
		if (a.length == 4) return new double[] {coord(a[0] + "." + a[1]), coord(a[2] + "." + a[3])};
		return null;
	}

	// great-circle distance in metres (0 with no point to measure from)
	private static double distance(Place p, double[] near) {
		if (near == null) return 0;
		double la1 = Math.toRadians(near[0]), la2 = Math.toRadians(p.lat), dla = la2 - la1, dlo = Math.toRadians(p.lng - near[1]);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// images

	private Object image(String file) {
		if (file.equals("avatar.png")) return png(100, 100, 0xB0B0B0);
		if (file.equals("place.png")) return png(32, 32, 0x4A90C8);
		if (!file.endsWith(".jpg")) throw new Fail(404, "no such image");
		return find(_images, file.substring(0, file.length() - 4));
	}

	private static byte[] png(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
