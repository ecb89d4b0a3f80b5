// Market server stand-in: the state it holds (users, tokens, sounds, comments, flags, notifications, files),
// seeded from seed.json, and the JSON shapes the app reads. Callers lock on the Store.
package marketserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class Store {

	public static final long HOUR = 3600_000L, DAY = 24 * HOUR;
	public static final String[] NOTIFY_FROM = {"Everyone", "People I follow"};
	public static final String[] STATS = {"zen", "comments", "hearts", "downloads", "myUploads", "minutes"};
	static final DateTimeFormatter COMMENT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000Z'").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).withZone(ZoneOffset.UTC);

	public static class User {
		public String id, kind, key, email = "", displayName = "", avatar = "", description = "", website = "";
		public int isAdmin, isModerator, uploadSound, uploadMix;
		public String subscription = "", badges = "", push = "", language = "";
		public long subExpires, zen, created;
		public boolean notify = true;
		/** Whose activity is notified (one of NOTIFY_FROM) and the most notifications a day. */
		public String notifyFrom = NOTIFY_FROM[0];
		public int notifyLimit = 50;
		public int quotaDay, quotaCount;
		public final Set<String> favSounds = new LinkedHashSet<>(), favTags = new LinkedHashSet<>(), follows = new LinkedHashSet<>();
		public final List<JsonObject> receipts = new ArrayList<>();
		public boolean isGuest() { return "guest".equals(kind); }
		public int isSubscriber() { return subExpires > System.currentTimeMillis() ? 1 : 0; }
		public boolean isStaff() { return isAdmin >= 1 || isModerator >= 1; }
	}

	public static class Session {
		public String token, userId;
		public long exp; // epoch seconds
	}

	public static class Sound {
		public String uid, slug, label, description = "", tags = "", userId, image, preview, wna;
		public Double lat, lng;
		public int hearts, downloads, minutes, contentType;
		public long posted;
		public final Set<String> heartedBy = new LinkedHashSet<>();
		/** Store links by JSON key (PlayUrl, ITunesUrl, AmazonUrl, SpotifyUrl, YouTubeUrl). */
		public final Map<String, String> links = new LinkedHashMap<>();
	}

	public static class Comment {
		public String uid, soundUid, userId, message, replyUid = "";
		public long posted;
		public final Set<String> heartedBy = new LinkedHashSet<>();
	}

	public static class Notification {
		public String userId, actorId, message, image, url;
		public long sent;
	}

	public static class Category {
		public String value, label, displayName, description, image;
	}

	public static class Badge {
		public String id, label, description, image, stat;
		public long min;
	}

	public static class Blob {
		public final String type;
		public final byte[] data;
		public Blob(String type, byte[] data) { this.type = type; this.data = data; }
	}

	/** An upload URL handed out by GET /api/user/create/{uid}. */
	public static class Upload {
		public String ticket, userId, soundUid;
		public long exp;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Session> tokens = new HashMap<>();
	public final Map<String, Sound> sounds = new LinkedHashMap<>();
	public final Map<String, Comment> comments = new LinkedHashMap<>();
	public final List<Notification> notifications = new ArrayList<>();
	public final List<Category> categories = new ArrayList<>();
	public final List<Badge> badges = new ArrayList<>();
	public final List<String> avatars = new ArrayList<>();
	public final Map<String, Blob> files = new HashMap<>();
	public final Map<String, Upload> uploads = new HashMap<>();
	/** Absolute origin, e.g. http://127.0.0.1:8080, used to make every URL the app reads absolute. */
	public String base = "";
	private long seq = 1000;

	// ---- seed ----

	public static Store seeded() throws IOException {
		Store s = new Store();
		JsonObject seed;
		try (InputStream in = resource("seed.json")) {
			seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		long now = System.currentTimeMillis();
		for (JsonElement e : seed.getAsJsonArray("files")) {
			String name = e.getAsString();
			try (InputStream in = resource("files/" + name)) {
				s.files.put(name, new Blob(typeOf(name), in.readAllBytes()));
			}
		}
		for (JsonElement e : seed.getAsJsonArray("avatars")) s.avatars.add(e.getAsString());
		Gson gson = new Gson();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			User u = gson.fromJson(e, User.class);
			long subDays = num(e.getAsJsonObject(), "subDays");
			u.subExpires = subDays > 0 ? now + subDays * DAY : 0;
			u.created = now - 400 * DAY;
			s.users.put(u.id, u);
		}
		s.categories.addAll(List.of(gson.fromJson(seed.get("categories"), Category[].class)));
		s.badges.addAll(List.of(gson.fromJson(seed.get("badges"), Badge[].class)));
		for (JsonElement e : seed.getAsJsonArray("sounds")) {
			JsonObject o = e.getAsJsonObject();
			Sound d = new Sound();
			d.uid = str(o, "uid");
			d.label = str(o, "label");
			d.slug = o.has("slug") ? str(o, "slug") : s.uniqueSlug(d.label);
			d.description = str(o, "desc");
			d.tags = str(o, "tags");
			d.userId = str(o, "by");
			d.contentType = num(o, "ct");
			d.posted = now - num(o, "d") * DAY;
			JsonArray st = o.getAsJsonArray("stats");
			d.hearts = st.get(0).getAsInt();
			d.downloads = st.get(1).getAsInt();
			d.minutes = st.get(2).getAsInt();
			if (o.has("loc")) {
				d.lat = o.getAsJsonArray("loc").get(0).getAsDouble();
				d.lng = o.getAsJsonArray("loc").get(1).getAsDouble();
			}
			d.image = "cover.png";
			d.preview = "preview.mp3";
			d.wna = "sample.wna";
			if (o.has("links")) o.getAsJsonObject("links").entrySet().forEach(l -> d.links.put(l.getKey(), l.getValue().getAsString()));
			s.sounds.put(d.uid, d);
		}
		for (User u : s.users.values()) {
			for (String sid : u.favSounds) s.sounds.get(sid).heartedBy.add(u.id);
		}
		for (JsonElement e : seed.getAsJsonArray("comments")) {
			JsonObject o = e.getAsJsonObject();
			Comment c = new Comment();
			c.uid = str(o, "uid");
			c.soundUid = str(o, "sound");
			c.userId = str(o, "by");
			c.message = str(o, "msg");
			c.replyUid = str(o, "re");
			c.posted = now - num(o, "h") * HOUR;
			addAll(c.heartedBy, o, "hearts");
			s.comments.put(c.uid, c);
		}
		for (User u : s.users.values()) s.award(u);
		return s;
	}

	static InputStream resource(String name) throws IOException {
		InputStream in = Store.class.getResourceAsStream("/marketserver/" + name);
		if (in == null) throw new IOException("Missing resource /marketserver/" + name);
		return in;
	}

	private static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	private static int num(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsInt() : 0;
	}

	private static void addAll(Set<String> set, JsonObject o, String k) {
		if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) set.add(e.getAsString());
	}

	public static String typeOf(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".wna")) return "application/whitenoise";
		if (n.endsWith(".plist")) return "text/xml";
		return "application/octet-stream";
	}

	// ---- ids, users, tokens ----

	public String newId(String prefix) {
		return prefix + (++seq);
	}

	public User findUser(String kind, String key) {
		for (User u : users.values()) {
			if (kind.equals(u.kind) && key.equals(u.key)) return u;
		}
		return null;
	}

	public User addUser(String kind, String key, String name) {
		User u = new User();
		u.id = newId("u");
		u.kind = kind;
		u.key = key;
		u.displayName = name;
		u.created = System.currentTimeMillis();
		users.put(u.id, u);
		return u;
	}

	public Session issueToken(User u, long seconds) {
		Session s = new Session();
		s.token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
		s.userId = u.id;
		s.exp = System.currentTimeMillis() / 1000 + seconds;
		tokens.put(s.token, s);
		return s;
	}

	/** The user behind a live token, or null when it is unknown, expired or its user is gone. */
	public User userForToken(String token) {
		Session s = token == null ? null : tokens.get(token);
		if (s == null) return null;
		if (s.exp <= System.currentTimeMillis() / 1000) {
			tokens.remove(token);
			return null;
		}
		return users.get(s.userId);
	}

	// ---- sounds ----

	public String uniqueSlug(String label) {
		String base = label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		if (base.isEmpty()) base = "sound";
		String slug = base;
		for (int i = 2; slugTaken(slug); i++) slug = base + "-" + i;
		return slug;
	}

	private boolean slugTaken(String slug) {
		for (Sound s : sounds.values()) {
			if (slug.equals(s.slug)) return true;
		}
		return false;
	}

	/** All sounds, newest first. */
	public List<Sound> recent() {
		return sounds.values().stream().sorted(Comparator.comparingLong((Sound s) -> -s.posted).thenComparing(s -> s.uid))
				.collect(Collectors.toList());
	}

	public static List<String> tagList(String tags) {
		List<String> out = new ArrayList<>();
		for (String t : tags.split(",")) {
			if (!t.trim().isEmpty()) out.add(t.trim().toLowerCase(Locale.ROOT));
		}
		return out;
	}

	public int commentCount(String soundUid) {
		int n = 0;
		for (Comment c : comments.values()) {
			if (c.soundUid.equals(soundUid)) n++;
		}
		return n;
	}

	/** Removes a sound with its comments, hearts and its own files (seed files are shared and stay). */
	public void deleteSound(Sound s) {
		sounds.remove(s.uid);
		comments.values().removeIf(c -> c.soundUid.equals(s.uid));
		for (User u : users.values()) u.favSounds.remove(s.uid);
		files.keySet().removeIf(k -> k.startsWith(s.uid + "."));
	}

	/** Removes a comment and, recursively, its replies. */
	public void deleteComment(Comment c) {
		comments.remove(c.uid);
		for (Comment r : new ArrayList<>(comments.values())) {
			if (c.uid.equals(r.replyUid) && comments.containsKey(r.uid)) deleteComment(r);
		}
	}

	/** Removes a user with their sounds, comments, hearts, follows, tokens and notifications. */
	public void deleteUser(User u) {
		for (Sound s : new ArrayList<>(sounds.values())) {
			if (s.userId.equals(u.id)) deleteSound(s);
		}
		for (Comment c : new ArrayList<>(comments.values())) {
			if (c.userId.equals(u.id) && comments.containsKey(c.uid)) deleteComment(c);
		}
		for (Sound s : sounds.values()) {
			if (s.heartedBy.remove(u.id)) s.hearts = Math.max(0, s.hearts - 1);
		}
		for (Comment c : comments.values()) c.heartedBy.remove(u.id);
		for (User o : users.values()) o.follows.remove(u.id);
		tokens.values().removeIf(t -> t.userId.equals(u.id));
		notifications.removeIf(n -> n.userId.equals(u.id));
		users.remove(u.id);
	}

	// ---- stats, badges, notifications ----

	/** The user's stats{zen, comments, hearts (received), downloads (of their sounds), myUploads, minutes}. */
	public Map<String, Long> stats(User u) {
		long comm = 0, hearts = 0, downloads = 0, uploads = 0, minutes = 0;
		for (Sound s : sounds.values()) {
			if (s.userId.equals(u.id)) {
				uploads++;
				hearts += s.hearts;
				downloads += s.downloads;
				minutes += s.minutes;
			}
		}
		for (Comment c : comments.values()) {
			if (c.userId.equals(u.id)) {
				comm++;
				hearts += c.heartedBy.size();
			}
		}
		Map<String, Long> m = new LinkedHashMap<>();
		long[] v = {u.zen, comm, hearts, downloads, uploads, minutes};
		for (int i = 0; i < STATS.length; i++) m.put(STATS[i], v[i]);
		return m;
	}

	/** Adds every badge whose stat threshold the user has reached. */
	public void award(User u) {
		if (u == null) return;
		Map<String, Long> st = stats(u);
		Set<String> have = new LinkedHashSet<>(tagList(u.badges));
		for (Badge b : badges) {
			if (st.getOrDefault(b.stat, 0L) >= b.min) have.add(b.id);
		}
		u.badges = String.join(",", have);
	}

	public void zen(User u, int delta) {
		u.zen = Math.max(0, u.zen + delta);
		award(u);
	}

	/** Records a notification for the recipient, unless it is the actor or its notification settings leave it out. */
	public void notify(String recipientId, User actor, String message, String image, String url) {
		User r = users.get(recipientId);
		if (r == null || r.id.equals(actor.id) || !r.notify) return;
		if (r.notifyFrom.equals(NOTIFY_FROM[1]) && !r.follows.contains(actor.id)) return;
		for (Notification n : notifications) {
			// a repeat (e.g. a heart toggled off and on) only moves the earlier one up
			if (n.userId.equals(r.id) && n.actorId.equals(actor.id) && n.message.equals(message) && n.sent > System.currentTimeMillis() - DAY) {
				n.sent = System.currentTimeMillis();
				return;
			}
		}
		if (notifications.stream().filter(x -> x.userId.equals(r.id) && x.sent > System.currentTimeMillis() - DAY).count() >= r.notifyLimit) return;
		Notification n = new Notification();
		n.userId = r.id;
		n.actorId = actor.id;
		n.message = message;
		n.image = image;
		n.url = url;
		n.sent = System.currentTimeMillis();
		notifications.add(n);
	}

	// ---- JSON shapes ----

	/** A stored image name or path as an absolute URL. */
	public String abs(String p) {
		if (p == null || p.isEmpty()) return "";
		if (p.startsWith("http:") || p.startsWith("https:")) return p;
		if (p.startsWith("/")) return base + p;
		return base + "/files/" + p;
	}

	public String soundLink(Sound s) {
		return base + "/sound/" + s.slug + "?id=" + s.uid;
	}

	public String userLink(User u) {
		return base + "/user/" + u.id;
	}

	public static String relTime(long t) {
		long m = Math.max(0, (System.currentTimeMillis() - t) / 60000);
		if (m < 1) return "now";
		if (m < 60) return m + "m";
		if (m < 1440) return m / 60 + "h";
		if (m < 10080) return m / 1440 + "d";
		if (m < 525600) return m / 10080 + "w";
		return m / 525600 + "y";
	}

	public JsonObject soundJson(Sound s) {
		User u = users.get(s.userId);
		JsonObject o = new JsonObject();
		o.addProperty("Uid", s.uid);
		o.addProperty("Slug", s.slug);
		o.addProperty("Label", s.label);
		o.addProperty("Description", s.description);
		o.addProperty("Tags", s.tags);
		o.addProperty("ContentType", s.contentType);
		o.addProperty("ImageUrl", abs(s.image));
		o.addProperty("PreviewUrl", base + "/preview/" + s.uid);
		o.addProperty("WhiteNoiseUrl", s.wna == null ? "" : base + "/download/" + s.uid);
		o.addProperty("File", s.slug + ".wna");
		Instant at = Instant.ofEpochMilli(s.posted);
		o.addProperty("PostedAt", SHOWN_DATE.format(at));
		o.addProperty("RecordDate", ISO_DATE.format(at));
		o.addProperty("UploadDate", ISO_DATE.format(at));
		if (s.lat != null && s.lng != null) {
			JsonObject loc = new JsonObject();
			loc.addProperty("Lat", s.lat);
			loc.addProperty("Lng", s.lng);
			o.add("Location", loc);
		}
		o.addProperty("UserUid", s.userId);
		o.addProperty("DisplayName", u == null ? "" : u.displayName);
		o.addProperty("UserAvatarUrl", u == null ? "" : abs(u.avatar));
		o.addProperty("AvatarUrl", u == null ? "" : abs(u.avatar));
		o.addProperty("IsAdmin", u != null && u.isAdmin >= 1);
		o.addProperty("IsModerator", u != null && u.isModerator >= 1);
		o.addProperty("IsSubscriber", u != null && u.isSubscriber() >= 1);
		JsonObject st = new JsonObject();
		st.addProperty("Hearts", s.hearts);
		st.addProperty("Comments", commentCount(s.uid));
		st.addProperty("Downloads", s.downloads);
		st.addProperty("Minutes", s.minutes);
		o.add("Stats", st);
		s.links.forEach(o::addProperty);
		return o;
	}

	public JsonObject commentJson(Comment c, User viewer) {
		User u = users.get(c.userId);
		Sound s = sounds.get(c.soundUid);
		JsonObject o = new JsonObject();
		o.addProperty("CommentUid", c.uid);
		o.addProperty("SoundUid", c.soundUid);
		o.addProperty("SoundLabel", s == null ? "" : s.label);
		o.addProperty("SoundImageUrl", s == null ? "" : abs(s.image));
		o.addProperty("UserUid", c.userId);
		o.addProperty("DisplayName", u == null ? "" : u.displayName);
		o.addProperty("AvatarUrl", u == null ? "" : abs(u.avatar));
		o.addProperty("Message", c.message);
		o.addProperty("PostedAt", COMMENT_DATE.format(Instant.ofEpochMilli(c.posted)));
		o.addProperty("RelTime", relTime(c.posted));
		o.addProperty("ReplyUid", c.replyUid);
		o.addProperty("Hearts", c.heartedBy.size());
		o.addProperty("UserHeart", viewer != null && c.heartedBy.contains(viewer.id));
		o.addProperty("IsAdmin", u != null && u.isAdmin >= 1);
		o.addProperty("IsModerator", u != null && u.isModerator >= 1);
		o.addProperty("IsSubscriber", u != null && u.isSubscriber() >= 1);
		return o;
	}

	/** The user object; own = the caller's own view (adds email). */
	public JsonObject userJson(User u, boolean own) {
		JsonObject o = new JsonObject();
		o.addProperty("userId", u.id);
		o.addProperty("displayName", u.displayName);
		o.addProperty("avatarUrl", abs(u.avatar));
		o.addProperty("userDescription", u.description);
		o.addProperty("userWebsite", u.website);
		o.addProperty("badges", u.badges);
		JsonObject st = new JsonObject();
		stats(u).forEach(st::addProperty);
		o.add("stats", st);
		o.addProperty("isAdmin", u.isAdmin);
		o.addProperty("isModerator", u.isModerator);
		o.addProperty("isSubscriber", u.isSubscriber());
		o.addProperty("uploadSound", u.uploadSound);
		o.addProperty("uploadMix", u.uploadMix);
		// The app reads "subscription" as the subscription's expiry date (SubscriptionFragment)
		o.addProperty("subscription", u.isSubscriber() >= 1 ? ISO_DATE.format(Instant.ofEpochMilli(u.subExpires)) + "Z" : "");
		if (own) {
			o.addProperty("email", u.email);
		}
		return o;
	}

	public Category category(String value) {
		for (Category c : categories) {
			if (c.value.equalsIgnoreCase(value)) return c;
		}
		return null;
	}

	public JsonObject categoryJson(String value) {
		Category c = category(value);
		JsonObject o = new JsonObject();
		o.addProperty("Value", c == null ? value : c.value);
		o.addProperty("Label", c == null ? value : c.label);
		o.addProperty("DisplayName", c == null ? value : c.displayName);
		o.addProperty("Description", c == null ? "" : c.description);
		o.addProperty("ImageUrl", abs(c == null ? "cover.png" : c.image));
		return o;
	}

	public JsonObject badgeJson(Badge b) {
		JsonObject o = new JsonObject();
		o.addProperty("Id", b.id);
		o.addProperty("Label", b.label);
		o.addProperty("Description", b.description);
		o.addProperty("ImageUrl", abs(b.image));
		return o;
	}

	public JsonObject notificationJson(Notification n) {
		JsonObject o = new JsonObject();
		o.addProperty("Message", n.message);
		o.addProperty("Sent", COMMENT_DATE.format(Instant.ofEpochMilli(n.sent)));
		o.addProperty("User", n.actorId);
		o.addProperty("ImageUrl", abs(n.image));
		o.addProperty("Url", n.url);
		return o;
	}

	/** The server-driven settings of GET /api/user/profile (SettingItem keys). */
	public JsonArray settingsJson(User u) {
		JsonArray a = new JsonArray();
		a.add(setting("UserName", u.displayName, "Profile", "text", "Display name", "The name shown with your sounds and comments.", "^.{2,40}$"));
		a.add(setting("UserDescription", u.description, "Profile", "text", "About you", "A short description shown on your profile.", ""));
		a.add(setting("UserWebsite", u.website, "Profile", "url", "Website", "A link shown on your profile.", ""));
		a.add(setting("UserAvatarUrl", abs(u.avatar), "Profile", "avatar", "Avatar", "The picture shown with your name.", ""));
		a.add(setting("UserNotify", String.valueOf(u.notify), "Notifications", "bool", "Activity notifications", "Comments, replies, hearts and new followers.", ""));
		JsonObject from = setting("UserNotifyFrom", u.notifyFrom, "", "list", "Notify me about", "Whose activity you are told about.", "");
		from.addProperty("Options", String.join(",", NOTIFY_FROM));
		a.add(from);
		JsonObject limit = setting("UserNotifyLimit", String.valueOf(u.notifyLimit), "", "range", "Notifications a day", "The most notifications you get in a day.", "");
		limit.addProperty("Max", 50);
		limit.addProperty("Step", 5);
		a.add(limit);
		a.add(setting("DeleteAccount", "", "Account", "delete", "Delete account", "Removes your account, sounds and comments.", ""));
		return a;
	}

	private static JsonObject setting(String name, String value, String section, String type, String title, String desc, String regex) {
		JsonObject o = new JsonObject();
		String[] keys = {"Name", "Value", "Section", "Type", "Title", "Description", "DefValue", "Options", "Regex"};
		String[] values = {name, value, section, type, title, desc, "", "", regex};
		for (int i = 0; i < keys.length; i++) o.addProperty(keys[i], values[i]);
		o.addProperty("Min", 0);
		o.addProperty("Max", "UserDescription".equals(name) ? 500 : 100);
		o.addProperty("Step", 1);
		o.addProperty("Zen", 0);
		return o;
	}
}
