// Market server stand-in: a small working replacement of the market REST server the app talks to,
// on com.sun.net.httpserver, bound to 127.0.0.1. State lives in Store, seeded from seed.json.
package marketserver;

import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MarketServer {

	static final long TOKEN_SECONDS = 30 * 86400L, SHORT_TOKEN_SECONDS = 120;
	static final int GUEST_DOWNLOADS_PER_DAY = 10, UPLOADS_PER_DAY = 20;
	static final String[] SUBSCRIPTIONS = {"market_sub_01", "market_sub_12"};

	/** An error answered as {"Type":"Error","Message":message} with the given HTTP status. */
	static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static final class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8", disposition;
		byte[] data;
	}

	/** One request: method, decoded path segments, query, body; p holds the segments a route's "*" matched. */
	private static final class Req {
		String method, token, contentType;
		String[] seg;
		final Map<String, String> query = new HashMap<>();
		final List<String> p = new ArrayList<>();
		byte[] body;

		String p(int i) {
			return p.get(i);
		}

		String q(String key, String def) {
			return query.getOrDefault(key, def);
		}

		int intq(String key, int def) {
			try {
				return Integer.parseInt(query.get(key));
			}
			catch (Exception e) {
				return def;
			}
		}

		JsonObject json() {
			try {
				JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
				return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
			}
			catch (Exception e) {
				throw new ApiError(400, "The request body is not valid JSON.");
			}
		}
	}

	private final Store store;
	private final HttpServer http;
	private final ExecutorService pool;
	private final String baseUrl;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Random random = new Random();
	private static boolean verbose;

	private MarketServer(int port, Store store) throws IOException {
		this.store = store;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		store.base = baseUrl;
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "marketserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port) with a fresh seeded store. */
	public static MarketServer start(int port) throws IOException {
		return new MarketServer(port, Store.seeded());
	}

	public static void main(String[] args) throws Exception {
		verbose = true;
		MarketServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Market server at " + server.getBaseUrl());
		new CountDownLatch(1).await();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** The state the server holds; lock on it while reading it from another thread. */
	public Store store() {
		return store;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req();
			r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String path = ex.getRequestURI().getRawPath();
			r.seg = path.replaceAll("^/+|/+$", "").split("/+");
			for (int i = 0; i < r.seg.length; i++) r.seg[i] = decode(r.seg[i].replace("+", "%2B"));
			String rawQuery = ex.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) r.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) && auth.length() > 7) r.token = auth.substring(7).trim();
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			r.body = ex.getRequestBody().readAllBytes();
			Reply reply;
			try {
				synchronized (store) {
					reply = route(r);
				}
			}
			catch (ApiError e) {
				reply = error(e.status, e.getMessage());
			}
			catch (RuntimeException e) {
				e.printStackTrace();
				reply = error(500, "server_error");
			}
			if (verbose) System.out.println(r.method + " " + ex.getRequestURI() + " -> " + reply.status);
			ex.getResponseHeaders().set("Content-Type", reply.type);
			if (reply.disposition != null) ex.getResponseHeaders().set("Content-Disposition", reply.disposition);
			boolean head = "HEAD".equals(r.method);
			ex.sendResponseHeaders(reply.status, head || reply.data.length == 0 ? -1 : reply.data.length);
			if (!head) ex.getResponseBody().write(reply.data);
		}
		finally {
			ex.close();
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** True when the request has this method and its path matches the pattern ("*" = any one segment). */
	private static boolean is(Req r, String method, String pattern) {
		String[] want = pattern.split("/");
		if (!method.equals(r.method) && !("GET".equals(method) && "HEAD".equals(r.method))) return false;
		if (want.length != r.seg.length) return false;
		for (int i = 0; i < want.length; i++) {
			if (!want[i].equals("*") && !want[i].equals(r.seg[i])) return false;
		}
		r.p.clear();
		for (int i = 0; i < want.length; i++) {
			if (want[i].equals("*")) r.p.add(r.seg[i]);
		}
		return true;
	}

	private Reply json(JsonElement body) {
		Reply r = new Reply();
		r.data = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private Reply error(int status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Type", "Error");
		o.addProperty("Message", message);
		Reply r = json(o);
		r.status = status;
		return r;
	}

	private static Reply file(Store.Blob b, String type) {
		Reply r = new Reply();
		r.type = type;
		r.data = b.data;
		return r;
	}

	private Reply results(List<JsonObject> items) {
		return json(obj("Results", array(items)));
	}

	private Reply sounds(List<Store.Sound> list) {
		return results(list.stream().map(store::soundJson).collect(Collectors.toList()));
	}

	/** The offset/limit page of a list; a limit of 0 or less means all from offset. */
	private static <T> List<T> page(Req r, List<T> all) {
		int offset = Math.max(0, r.intq("offset", 0)), limit = r.intq("limit", 0);
		if (offset >= all.size()) return Collections.emptyList();
		return all.subList(offset, limit <= 0 ? all.size() : Math.min(all.size(), offset + limit));
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
	}

	private static JsonObject obj(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	// ---- callers ----

	/** The caller when a live token came with the request, else null (for calls that need no login). */
	private Store.User caller(Req r) {
		return store.userForToken(r.token);
	}

	/** The caller; 401 request_auth without a token, 401 auth_expired for an unknown or expired one. */
	private Store.User need(Req r) {
		if (r.token == null) throw new ApiError(401, "request_auth");
		Store.User u = store.userForToken(r.token);
		if (u == null) throw new ApiError(401, "auth_expired");
		return u;
	}

	/** A signed-in caller who is not a guest (comments, hearts, favourites, settings, uploads). */
	private Store.User member(Req r) {
		Store.User u = need(r);
		if (u.isGuest()) throw new ApiError(401, "request_auth");
		return u;
	}

	private Store.Sound sound(String uid) {
		Store.Sound s = store.sounds.get(uid);
		if (s == null) throw new ApiError(404, "sound_unavailable");
		return s;
	}

	private Store.Comment comment(String soundUid, String commentUid) {
		Store.Comment c = store.comments.get(commentUid);
		if (c == null || !c.soundUid.equals(soundUid)) throw new ApiError(404, "comment_unavailable");
		return c;
	}

	private Store.User user(String id) {
		Store.User u = store.users.get(id);
		if (u == null) throw new ApiError(404, "user_unavailable");
		return u;
	}

	// ---- routes ----

	private Reply route(Req r) throws ApiError {
		if (is(r, "POST", "auth/*/mobile")) return login(r, r.p(0));
		// sound lists
		if (is(r, "GET", "api/items")) return sounds(page(r, store.recent()));
		if (is(r, "GET", "api/items/tag/*")) return sounds(page(r, filter(s -> Store.tagList(s.tags).contains(r.p(0).toLowerCase(Locale.ROOT)))));
		if (is(r, "GET", "api/user/items/*")) return sounds(page(r, filter(s -> s.userId.equals(r.p(0)))));
		if (is(r, "GET", "api/user/feed")) return feed(r);
		if (is(r, "GET", "api/item/*")) return sounds(List.of(sound(r.p(0))));
		if (is(r, "GET", "api/recommend/*")) return recommend(r.p(0));
		if (is(r, "GET", "api/search/*")) return search(r.p(0));
		if (is(r, "GET", "api/geo")) return sounds(limit(filter(s -> s.lat != null), r.intq("limit", 100)));
		if (is(r, "GET", "api/geo/*/*/*")) return geo(r);
		// static lists
		if (is(r, "GET", "api/categories")) return results(store.categories.stream().map(c -> store.categoryJson(c.value)).collect(Collectors.toList()));
		if (is(r, "GET", "api/badges")) return json(obj("badges", array(store.badges.stream().map(store::badgeJson).collect(Collectors.toList()))));
		if (is(r, "GET", "api/avatars") || is(r, "GET", "api/avatars/*")) return avatars();
		if (is(r, "GET", "api/users")) return leaderboard(r);
		if (is(r, "GET", "api/error")) return randomError();
		// comments
		if (is(r, "GET", "api/comments")) return results(page(r, sortedComments(c -> true)).stream().map(c -> store.commentJson(c, caller(r))).collect(Collectors.toList()));
		if (is(r, "GET", "api/comments/*")) return soundComments(r, r.p(0));
		if (is(r, "PUT", "api/comments/*")) return postComment(r, r.p(0), null);
		if (is(r, "PUT", "api/comments/*/*")) return postComment(r, r.p(0), r.p(1));
		if (is(r, "DELETE", "api/comments/*/*")) return deleteComment(r, r.p(0), r.p(1));
		// flags
		if (is(r, "GET", "api/flag/1/*")) return flags(r, r.p(0));
		if (is(r, "POST", "api/flag/1/*/*")) return commentHeart(r, r.p(0), r.p(1), true);
		if (is(r, "DELETE", "api/flag/1/*/*")) return commentHeart(r, r.p(0), r.p(1), false);
		if (is(r, "POST", "api/flag/*/*")) return flag(r, r.p(0), r.p(1), true);
		if (is(r, "DELETE", "api/flag/*/*")) return flag(r, r.p(0), r.p(1), false);
		// the user
		if (is(r, "GET", "api/user/profile")) return myProfile(need(r));
		if (is(r, "GET", "api/user/profile/*")) return json(obj("Profile", store.userJson(user(r.p(0)), user(r.p(0)) == caller(r))));
		if (is(r, "POST", "api/user/settings")) return settings(r);
		if (is(r, "POST", "api/user/subscription")) return subscription(r);
		if (is(r, "GET", "api/user/notifications")) return notifications(r);
		if (is(r, "GET", "api/user/delete/*")) return deleteSound(r, r.p(0));
		if (is(r, "GET", "api/user/terminate")) return terminate(r);
		// uploads and files
		if (is(r, "GET", "api/user/create/*")) return createUpload(r, r.p(0));
		if (is(r, "POST", "upload/*")) return upload(r, r.p(0));
		if (is(r, "GET", "files/*")) return staticFile(r.p(0));
		if (is(r, "GET", "preview/*")) return preview(r.p(0));
		if (is(r, "GET", "download/*")) return download(r, r.p(0));
		throw new ApiError(404, "request_unknown");
	}

	private List<Store.Sound> filter(Predicate<Store.Sound> p) {
		return store.recent().stream().filter(p).collect(Collectors.toList());
	}

	private static <T> List<T> limit(List<T> list, int limit) {
		return limit <= 0 || list.size() <= limit ? list : list.subList(0, limit);
	}

	private static JsonArray array(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		items.forEach(a::add);
		return a;
	}

	// ---- login ----

	private Reply login(Req r, String service) {
		JsonObject b = r.json();
		String access = str(b, "access_token");
		Store.User u;
		if ("guest".equals(service)) {
			if (access.isEmpty()) throw new ApiError(401, "auth_corrupted");
			u = store.findUser("guest", access);
			if (u == null) u = store.addUser("guest", access, "Guest");
		}
		else if ("firebase".equals(service)) {
			JsonObject claims = jwtClaims(access);
			String uid = str(claims, "user_id").isEmpty() ? str(claims, "sub") : str(claims, "user_id");
			if (uid.isEmpty() || !claims.has("exp")) throw new ApiError(401, "auth_corrupted");
			if (claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) throw new ApiError(401, "auth_expired");
			if (!str(b, "uid").isEmpty() && !str(b, "uid").equals(uid)) throw new ApiError(401, "auth_corrupted");
			String email = str(claims, "email").isEmpty() ? str(b, "email") : str(claims, "email");
			// An email account signs in once its address is verified
			if (claims.has("email_verified") && !claims.get("email_verified").getAsBoolean()) throw new ApiError(401, "auth_email_verify");
			u = store.findUser("firebase", uid);
			if (u == null) {
				String name = str(claims, "name");
				if (name.isEmpty()) name = str(b, "fullname");
				if (name.isEmpty() && email.contains("@")) name = email.substring(0, email.indexOf('@'));
				u = store.addUser("firebase", uid, name.isEmpty() ? "User" : name);
				u.uploadSound = 1;
				u.avatar = str(claims, "picture").isEmpty() ? str(b, "avatar") : str(claims, "picture");
			}
			if (!email.isEmpty()) u.email = email;
		}
		else {
			throw new ApiError(404, "auth_service_unknown");
		}
		if (!str(b, "push_firebase").isEmpty()) u.push = str(b, "push_firebase");
		if (!str(b, "language").isEmpty()) u.language = str(b, "language");
		Store.Session s = store.issueToken(u, "1".equals(str(b, "duration")) ? SHORT_TOKEN_SECONDS : TOKEN_SECONDS);
		JsonObject o = store.userJson(u, true);
		o.addProperty("token", s.token);
		o.addProperty("exp", s.exp);
		o.addProperty("status", "ok");
		return json(o);
	}

	/** The claims of an (unverifiable, unsigned) JWT: base64url(header).base64url(payload).signature. */
	private static JsonObject jwtClaims(String jwt) {
		String[] parts = jwt.split("\\.", -1);
		if (parts.length != 3) throw new ApiError(401, "auth_corrupted");
		try {
			byte[] payload = Base64.getUrlDecoder().decode(parts[1].replace("=", ""));
			JsonElement e = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8));
			if (e.isJsonObject()) return e.getAsJsonObject();
		}
		catch (RuntimeException ignored) {
		}
		throw new ApiError(401, "auth_corrupted");
	}

	// ---- sound lists ----

	private Reply feed(Req r) {
		Store.User u = need(r);
		return sounds(page(r, filter(s -> u.follows.contains(s.userId) || Store.tagList(s.tags).stream().anyMatch(u.favTags::contains))));
	}

	private Reply recommend(String uid) {
		Store.Sound target = sound(uid);
		List<String> tags = Store.tagList(target.tags);
		tags.removeAll(List.of("feature", "mp3", "postcard"));
		Map<Store.Sound, Long> score = new HashMap<>();
		for (Store.Sound s : store.recent()) {
			long n = Store.tagList(s.tags).stream().filter(tags::contains).count();
			if (n > 0 && s != target) score.put(s, n);
		}
		List<Store.Sound> list = filter(score::containsKey);
		list.sort(Comparator.comparingLong(s -> -score.get(s)));
		return sounds(limit(list, 20));
	}

	private Reply search(String term) {
		String[] words = term.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
		return sounds(limit(filter(s -> {
			Store.User u = store.users.get(s.userId);
			String text = (s.label + " " + s.description + " " + s.tags + " " + s.slug + " " + (u == null ? "" : u.displayName)).toLowerCase(Locale.ROOT);
			for (String w : words) {
				if (!text.contains(w)) return false;
			}
			return true;
		}), 100));
	}

	private Reply geo(Req r) {
		double lat, lng, dist;
		try {
			lat = Double.parseDouble(r.p(0));
			lng = Double.parseDouble(r.p(1));
			dist = Double.parseDouble(r.p(2));
		}
		catch (NumberFormatException e) {
			throw new ApiError(400, "request_denied");
		}
		List<Store.Sound> list = filter(s -> s.lat != null && haversine(lat, lng, s.lat, s.lng) <= dist);
		list.sort(Comparator.comparingDouble(s -> haversine(lat, lng, s.lat, s.lng)));
		return sounds(limit(list, r.intq("limit", 100)));
	}

	/** Great-circle distance in metres. */
	static double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private Reply avatars() {
		JsonArray a = new JsonArray();
		store.avatars.forEach(n -> a.add(store.abs(n)));
		return json(obj("avatars", a));
	}

	private Reply leaderboard(Req r) {
		String sort = r.q("sort", "Zen");
		String key = sort.isEmpty() ? "zen" : Character.toLowerCase(sort.charAt(0)) + sort.substring(1);
		if (!List.of(Store.STATS).contains(key)) key = "zen";
		final String k = key;
		boolean all = r.intq("all", 0) >= 1;
		Map<Store.User, Long> stat = new HashMap<>();
		for (Store.User u : store.users.values()) {
			if (!u.isGuest()) stat.put(u, store.stats(u).get(k));
		}
		List<Store.User> list = stat.keySet().stream().filter(u -> all || stat.get(u) > 0)
				.sorted(Comparator.comparingLong((Store.User u) -> -stat.get(u)).thenComparing(u -> u.displayName))
				.collect(Collectors.toList());
		return results(limit(list, 100).stream().map(u -> store.userJson(u, false)).collect(Collectors.toList()));
	}

	private Reply randomError() {
		String[][] errors = {{"403", "request_denied"}, {"401", "request_auth"}, {"426", "app_upgrade_required"}, {"403", "download_quota"},
				{"404", "download_unavailable"}, {"404", "sound_unavailable"}, {"403", "upload_quota"}, {"401", "auth_expired"}};
		String[] e = errors[random.nextInt(errors.length)];
		return error(Integer.parseInt(e[0]), e[1]);
	}

	// ---- comments ----

	private List<Store.Comment> sortedComments(Predicate<Store.Comment> p) {
		return store.comments.values().stream().filter(p)
				.sorted(Comparator.comparingLong((Store.Comment c) -> -c.posted).thenComparing(c -> c.uid, Comparator.reverseOrder()))
				.collect(Collectors.toList());
	}

	private Reply soundComments(Req r, String sid) {
		sound(sid);
		Store.User viewer = caller(r);
		return results(sortedComments(c -> c.soundUid.equals(sid)).stream().map(c -> store.commentJson(c, viewer)).collect(Collectors.toList()));
	}

	/** Creates a comment, or with replyTo a reply to that comment (ReplyUid = replyTo). */
	private Reply postComment(Req r, String sid, String replyTo) {
		Store.User u = member(r);
		Store.Sound s = sound(sid);
		Store.Comment parent = replyTo == null ? null : comment(sid, replyTo);
		String message = str(r.json(), "message").trim();
		if (message.length() < 7 || message.length() > 500) throw new ApiError(400, "A comment must be 7 to 500 characters long.");
		Store.Comment c = new Store.Comment();
		c.uid = store.newId("c");
		c.soundUid = sid;
		c.userId = u.id;
		c.message = message;
		c.replyUid = parent == null ? "" : parent.uid;
		c.posted = System.currentTimeMillis();
		store.comments.put(c.uid, c);
		store.zen(u, 1);
		String quote = message.length() > 80 ? message.substring(0, 77) + "..." : message;
		if (parent != null) store.notify(parent.userId, u, u.displayName + " replied to your comment on " + s.label + ": \"" + quote + "\"", s.image, store.soundLink(s));
		if (parent == null || !parent.userId.equals(s.userId)) {
			store.notify(s.userId, u, u.displayName + " commented on " + s.label + ": \"" + quote + "\"", s.image, store.soundLink(s));
		}
		return json(obj("Result", store.commentJson(c, u)));
	}

	/** Deletes a comment and its replies: allowed to its author, the sound's owner, admins and moderators. */
	private Reply deleteComment(Req r, String sid, String cid) {
		Store.User u = member(r);
		Store.Sound s = sound(sid);
		Store.Comment c = comment(sid, cid);
		if (!u.isStaff() && !u.id.equals(s.userId) && !u.id.equals(c.userId)) throw new ApiError(403, "request_denied");
		store.deleteComment(c);
		return json(new JsonObject());
	}

	// ---- flags: hearts, favourites, follows ----

	private Reply flags(Req r, String sid) {
		Store.User u = need(r);
		JsonArray a = new JsonArray();
		Store.Sound s = store.sounds.get(sid);
		if (s != null && s.heartedBy.contains(u.id)) a.add(flagEntry("", 1));
		for (Store.Comment c : sortedComments(c -> c.soundUid.equals(sid) && c.heartedBy.contains(u.id))) a.add(flagEntry(c.uid, 1));
		return json(obj("flags", a));
	}

	private static JsonObject flagEntry(String item, int value) {
		JsonObject o = new JsonObject();
		o.addProperty("Item", item);
		o.addProperty("Value", value);
		return o;
	}

	private Reply flagReply(boolean set, long total) {
		JsonObject o = new JsonObject();
		o.addProperty(set ? "postJson" : "deleteJson", "uploadFlag");
		o.addProperty("Total", total);
		return json(o);
	}

	/** Type 1 hearts a sound (and makes it a favourite), 2 favourites a tag, 3 follows a user. */
	private Reply flag(Req r, String type, String key, boolean set) {
		Store.User u = member(r);
		switch (type) {
			case "1": {
				Store.Sound s = sound(key);
				if (set && s.heartedBy.add(u.id)) {
					s.hearts++;
					u.favSounds.add(s.uid);
					store.zen(u, 1);
					store.notify(s.userId, u, u.displayName + " hearted " + s.label, s.image, store.soundLink(s));
					store.award(store.users.get(s.userId));
				}
				else if (!set && s.heartedBy.remove(u.id)) {
					s.hearts = Math.max(0, s.hearts - 1);
					u.favSounds.remove(s.uid);
					store.zen(u, -1);
				}
				return flagReply(set, s.hearts);
			}
			case "2": {
				String tag = key.toLowerCase(Locale.ROOT);
				if (set ? u.favTags.add(tag) : u.favTags.remove(tag)) store.zen(u, set ? 1 : -1);
				return flagReply(set, store.users.values().stream().filter(o -> o.favTags.contains(tag)).count());
			}
			case "3": {
				Store.User target = user(key);
				if (target == u) throw new ApiError(400, "request_denied");
				if (set && u.follows.add(target.id)) {
					store.zen(u, 1);
					store.notify(target.id, u, u.displayName + " is now following you", u.avatar, store.userLink(u));
				}
				else if (!set && u.follows.remove(target.id)) {
					store.zen(u, -1);
				}
				return flagReply(set, store.users.values().stream().filter(o -> o.follows.contains(target.id)).count());
			}
			default:
				throw new ApiError(400, "request_denied");
		}
	}

	private Reply commentHeart(Req r, String sid, String cid, boolean set) {
		Store.User u = member(r);
		Store.Sound s = sound(sid);
		Store.Comment c = comment(sid, cid);
		if (set && c.heartedBy.add(u.id)) {
			store.zen(u, 1);
			store.notify(c.userId, u, u.displayName + " hearted your comment on " + s.label, s.image, store.soundLink(s));
			store.award(store.users.get(c.userId));
		}
		else if (!set && c.heartedBy.remove(u.id)) {
			store.zen(u, -1);
		}
		return flagReply(set, c.heartedBy.size());
	}

	// ---- the user ----

	private Reply myProfile(Store.User u) {
		List<String> favSounds = new ArrayList<>(u.favSounds);
		Collections.reverse(favSounds);
		JsonObject fav = new JsonObject();
		fav.add("Sounds", array(favSounds.stream().filter(store.sounds::containsKey).map(id -> store.soundJson(store.sounds.get(id))).collect(Collectors.toList())));
		fav.add("Tags", array(u.favTags.stream().map(store::categoryJson).collect(Collectors.toList())));
		fav.add("Users", array(u.follows.stream().filter(store.users::containsKey).map(id -> store.userJson(store.users.get(id), false)).collect(Collectors.toList())));
		JsonObject o = new JsonObject();
		o.add("Profile", store.userJson(u, true));
		o.add("Favorites", fav);
		o.add("Settings", store.settingsJson(u));
		return json(o);
	}

	/** Validates and stores one {"Name","Value"} setting; a bad value gets 400 with a readable Message. */
	private Reply settings(Req r) {
		Store.User u = member(r);
		JsonObject b = r.json();
		String name = str(b, "Name"), value = str(b, "Value").trim();
		switch (name) {
			case "UserName":
				if (value.length() < 2 || value.length() > 40) throw new ApiError(400, "Your display name must be 2 to 40 characters long.");
				u.displayName = value;
				break;
			case "UserDescription":
				if (value.length() > 500) throw new ApiError(400, "Your description can be at most 500 characters long.");
				u.description = value;
				break;
			case "UserWebsite":
				if (!value.isEmpty() && !isWebUrl(value)) throw new ApiError(400, "Please enter a website address starting with http:// or https://.");
				u.website = value;
				break;
			case "UserAvatarUrl":
				if (!value.isEmpty() && !isWebUrl(value)) throw new ApiError(400, "The avatar must be the address of an image.");
				u.avatar = value;
				break;
			case "UserNotify":
				if (!value.equals("true") && !value.equals("false")) throw new ApiError(400, "Notifications can only be turned on or off.");
				u.notify = value.equals("true");
				break;
			case "UserNotifyFrom":
				if (!Arrays.asList(Store.NOTIFY_FROM).contains(value)) throw new ApiError(400, "Please choose one of the listed options.");
				u.notifyFrom = value;
				break;
			case "UserNotifyLimit":
				if (!value.matches("\\d{1,2}") || Integer.parseInt(value) > 50) throw new ApiError(400, "The daily limit must be between 0 and 50.");
				u.notifyLimit = Integer.parseInt(value);
				break;
			default:
				throw new ApiError(400, "Unknown setting: " + name);
		}
		JsonObject o = new JsonObject();
		o.add("Profile", store.userJson(u, true));
		o.add("Settings", store.settingsJson(u));
		return json(o);
	}

	private static boolean isWebUrl(String s) {
		try {
			URI uri = new URI(s);
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Records a store purchase receipt and makes the caller a subscriber until it runs out. The purchase
	 * token cannot be checked with the store here: the receipt must name a known product, the caller and
	 * a purchased state, carry a token no other account used, and not have expired.
	 */
	private Reply subscription(Req r) {
		Store.User u = member(r);
		JsonObject b = r.json();
		String product = str(b, "productId");
		if (product.isEmpty() && b.has("productIds") && b.get("productIds").isJsonArray() && b.getAsJsonArray("productIds").size() > 0) {
			product = b.getAsJsonArray("productIds").get(0).getAsString();
		}
		String token = str(b, "purchaseToken");
		if (!str(b, "userId").isEmpty() && !str(b, "userId").equals(u.id)) throw new ApiError(403, "request_denied");
		int months = SUBSCRIPTIONS[0].equals(product) ? 1 : SUBSCRIPTIONS[1].equals(product) ? 12 : 0;
		if (months == 0) throw new ApiError(400, "Unknown subscription product.");
		if (token.isEmpty()) throw new ApiError(400, "The purchase receipt is incomplete.");
		if (!str(b, "purchaseState").isEmpty() && !str(b, "purchaseState").equals("0")) throw new ApiError(400, "The purchase is not complete.");
		for (Store.User o : store.users.values()) {
			for (JsonObject receipt : o.receipts) {
				if (o != u && token.equals(str(receipt, "purchaseToken"))) throw new ApiError(403, "request_denied");
			}
		}
		long start = b.has("purchaseTime") ? b.get("purchaseTime").getAsLong() : System.currentTimeMillis();
		long expires = Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).plusMonths(months).toInstant().toEpochMilli();
		if (expires <= System.currentTimeMillis()) throw new ApiError(400, "The subscription has expired.");
		u.receipts.add(b);
		u.subscription = product;
		u.subExpires = Math.max(u.subExpires, expires);
		JsonObject o = store.userJson(u, true);
		return json(obj("Results", o));
	}

	private Reply notifications(Req r) {
		Store.User u = need(r);
		List<Store.Notification> list = store.notifications.stream().filter(n -> n.userId.equals(u.id))
				.sorted(Comparator.comparingLong(n -> -n.sent)).collect(Collectors.toList());
		return results(limit(list, 100).stream().map(store::notificationJson).collect(Collectors.toList()));
	}

	private Reply deleteSound(Req r, String sid) {
		Store.User u = member(r);
		Store.Sound s = sound(sid);
		if (u.isAdmin < 1 && !u.id.equals(s.userId)) throw new ApiError(403, "request_denied");
		store.deleteSound(s);
		return json(new JsonObject());
	}

	/** Deletes the caller's account and content; admins and moderators are refused, as in the app. */
	private Reply terminate(Req r) {
		Store.User u = member(r);
		if (u.isStaff()) throw new ApiError(403, "request_denied");
		store.deleteUser(u);
		return json(new JsonObject());
	}

	// ---- uploads ----

	private Reply createUpload(Req r, String sid) {
		Store.User u = member(r);
		if (u.isAdmin < 1 && u.uploadSound < 1 && u.uploadMix < 1) throw new ApiError(403, "request_denied");
		if (!sid.matches("[A-Za-z0-9_-]{1,64}")) throw new ApiError(400, "upload_meta_sound_unknown");
		if (store.sounds.containsKey(sid)) throw new ApiError(409, "upload_sound_exists");
		long dayAgo = System.currentTimeMillis() - Store.DAY;
		long recent = store.sounds.values().stream().filter(s -> s.userId.equals(u.id) && s.posted > dayAgo).count();
		if (u.isAdmin < 1 && recent >= UPLOADS_PER_DAY) throw new ApiError(403, "upload_quota");
		Store.Upload up = new Store.Upload();
		up.ticket = UUID.randomUUID().toString().replace("-", "");
		up.userId = u.id;
		up.soundUid = sid;
		up.exp = System.currentTimeMillis() + Store.HOUR;
		store.uploads.values().removeIf(t -> t.exp < System.currentTimeMillis());
		store.uploads.put(up.ticket, up);
		JsonObject o = new JsonObject();
		o.addProperty("url", baseUrl + "/upload/" + sid + "?ticket=" + up.ticket);
		return json(o);
	}

	/** The multipart POST to an upload URL: plist (scene), image, optional sound and preview; makes the sound. */
	private Reply upload(Req r, String sid) {
		Store.Upload up = store.uploads.get(r.q("ticket", ""));
		if (up == null || !up.soundUid.equals(sid) || up.exp < System.currentTimeMillis()) throw new ApiError(403, "request_denied");
		Store.User u = store.users.get(up.userId);
		if (u == null) throw new ApiError(401, "auth_expired");
		if (store.sounds.containsKey(sid)) throw new ApiError(409, "upload_sound_exists");
		Map<String, Multipart.Part> parts = new LinkedHashMap<>();
		try {
			for (Multipart.Part p : Multipart.parse(r.contentType, r.body)) parts.putIfAbsent(p.name, p);
		}
		catch (IllegalArgumentException e) {
			throw new ApiError(400, "upload_meta_sound_unknown");
		}
		if (!parts.containsKey("plist") || !parts.containsKey("image")) throw new ApiError(400, "upload_meta_sound_unknown");
		Map<?, ?> scene;
		try {
			scene = (Map<?, ?>) PropertyListParser.parse(parts.get("plist").data).toJavaObject();
		}
		catch (Exception e) {
			throw new ApiError(400, "upload_meta_sound_unknown");
		}
		String uuid = scene.get("uuid") == null ? "" : scene.get("uuid").toString();
		if (!uuid.isEmpty() && !uuid.equalsIgnoreCase(sid)) throw new ApiError(400, "upload_meta_sound_unknown");
		int contentType = (int) number(scene.get("contentType"));
		boolean mix = contentType == 1;
		if (u.isAdmin < 1 && (mix ? u.uploadMix : u.uploadSound) < 1) throw new ApiError(403, "request_denied");

		Store.Sound s = new Store.Sound();
		s.uid = sid;
		s.label = scene.get("label") == null || scene.get("label").toString().trim().isEmpty() ? "Untitled" : scene.get("label").toString().trim();
		s.description = scene.get("description") == null ? "" : scene.get("description").toString().trim();
		s.slug = store.uniqueSlug(s.label);
		s.userId = u.id;
		s.contentType = contentType;
		s.tags = mix ? "mix" : "";
		s.posted = System.currentTimeMillis();
		if (scene.get("sounds") instanceof Object[]) {
			for (Object layer : (Object[]) scene.get("sounds")) {
				if (!(layer instanceof Map)) continue;
				double lat = number(((Map<?, ?>) layer).get("lat")), lng = number(((Map<?, ?>) layer).get("long"));
				if (lat != 0 && lng != 0) {
					s.lat = lat;
					s.lng = lng;
					break;
				}
			}
		}
		s.image = sid + ".jpg";
		store.files.put(s.image, new Store.Blob("image/jpeg", parts.get("image").data));
		if (parts.containsKey("preview")) {
			s.preview = sid + ".mp3";
			store.files.put(s.preview, new Store.Blob("audio/mpeg", parts.get("preview").data));
		}
		s.wna = sid + ".wna";
		store.files.put(s.wna, new Store.Blob("application/whitenoise", zip(parts.values())));
		store.sounds.put(s.uid, s);
		store.uploads.remove(up.ticket);
		store.award(u);
		for (Store.User f : store.users.values()) {
			if (f.follows.contains(u.id)) store.notify(f.id, u, u.displayName + " posted a new " + (mix ? "mix" : "sound") + ": " + s.label, s.image, store.soundLink(s));
		}
		return json(store.soundJson(s));
	}

	private static double number(Object o) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		try {
			return o == null ? 0 : Double.parseDouble(o.toString().trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The uploaded parts as a zip archive, the .wna the download serves. */
	private static byte[] zip(Iterable<Multipart.Part> parts) {
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				List<String> names = new ArrayList<>();
				for (Multipart.Part p : parts) {
					String name = p.filename.replaceAll(".*[/\\\\]", "");
					if (name.isEmpty() || names.contains(name)) name = p.name + "-" + names.size();
					names.add(name);
					zip.putNextEntry(new ZipEntry(name));
					zip.write(p.data);
					zip.closeEntry();
				}
			}
			return bytes.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- files ----

	private Reply staticFile(String name) {
		Store.Blob b = store.files.get(name);
		if (b == null) throw new ApiError(404, "file_unavailable");
		return file(b, b.type);
	}

	private Reply preview(String sid) {
		Store.Sound s = sound(sid);
		Store.Blob b = s.preview == null ? null : store.files.get(s.preview);
		if (b == null) throw new ApiError(404, "sound_unavailable");
		return file(b, "audio/mpeg");
	}

	/** A sound's .wna for a signed-in caller (guests too, within a daily quota); counts the download. */
	private Reply download(Req r, String sid) {
		Store.User u = need(r);
		Store.Sound s = sound(sid);
		Store.Blob b = s.wna == null ? null : store.files.get(s.wna);
		if (b == null) throw new ApiError(404, "download_unavailable");
		if (u.isGuest()) {
			int today = (int) (System.currentTimeMillis() / Store.DAY);
			if (u.quotaDay != today) {
				u.quotaDay = today;
				u.quotaCount = 0;
			}
			if (u.quotaCount >= GUEST_DOWNLOADS_PER_DAY) throw new ApiError(403, "download_quota");
			u.quotaCount++;
		}
		s.downloads++;
		store.zen(u, 1);
		store.award(store.users.get(s.userId));
		Reply reply = file(b, "application/whitenoise");
		reply.disposition = "attachment; filename=\"" + s.slug + ".wna\"";
		return reply;
	}
}
