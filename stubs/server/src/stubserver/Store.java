/*
 * Keeps a server's state in memory, loaded from the seed.json resource after every "{base}" is
 * replaced by the base URL and colour strings under photo keys are turned into generated photos.
 * The constructor adds the seed's accounts, items and talks, then replays its follows, likes and
 * comments through the same action methods the API uses, so those also produce feed entries. Query
 * methods find records by id or owner and throw Fail with a code and message when a target is
 * missing. The JSON shape methods turn records into reply objects, taking like and comment counts
 * from the shared likes and comments maps. Action methods such as like, comment, follow, saveItem
 * and saveTalk change that state and append Feed entries for the owners, followers or mentioned
 * users concerned.
 */
package stubserver;

import com.google.gson.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The stand-in server's state: the seed catalogue, what clients made, the JSON shapes the app reads
 * (field names as in the app's protocol classes) and the actions shared by the API and the tests.
 */
final class Store {
	static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
	static final int BOARD = 10001;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Map<String, Integer> LIKE_FEED = Map.of("item", 0, "talk", 2, "item/comment", 10, "talk/comment", 11, "event/comment", 12);
	private static final Map<String, Integer> MENTION_FEED = Map.of("item", 6, "talk", 7, "event", 13);
	private static final Set<String> PHOTO_KEYS = new HashSet<>(Arrays.asList("photo", "photos", "mainPhoto", "thumbnailPhoto", "videoImage", "logo", "coverPhoto"));

	/** A failed reply; code 0 stands for "needlogin". */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class Photo {
		int id, width = 320, height = 320, owner;
		String secret, caption, ext = "jpg", color;
		transient byte[] bytes;
	}

	static final class Account {
		int id, point, level = 1, exp, isStaff, alarmFlag = 32767, achievementPublic = 1, myFeedReadId, followFeedReadId;
		String email = "", password, nickname, desc = "", website = "", webId = "", facebookToken, twitterToken, deviceToken;
		/** The Twitter user who holds twitterToken, as the Twitter stand-in knows them. */
		String twitterId = "", twitterName = "";
		boolean reviewPointGiven;
		Photo photo, coverPhoto;
		final Set<Integer> followees = new LinkedHashSet<>(), bought = new HashSet<>();
		final Map<Integer, String> achievements = new LinkedHashMap<>();
	}

	static final class Item {
		int id, writer, categoryId, status = 1, userScore = -1, score, nameplate, likeImage, seller;
		String name, desc = "", location, price, purchaseDate, createTime = now(), updateTime = createTime;
		Photo mainPhoto;
		List<Photo> photos = new ArrayList<>();
		List<Integer> tagNodes = new ArrayList<>();
		JsonObject product;
	}

	static final class Comment {
		int id, targetId, writer, itemId, secretId;
		String kind, text, createTime = now();
		Photo photo;
	}

	static final class Talk {
		int id, writer, boardId = BOARD, headerType;
		String createTime = now(), updateTime = createTime;
		List<Object> elements = new ArrayList<>();
	}

	static final class Folder {
		int id, owner;
		String name, nameColor, createTime = now(), updateTime = createTime;
		Photo cover;
		List<Integer> itemIds = new ArrayList<>();
	}

	record Feed(int id, int owner, int type, int feeder, int targetId, Photo photo, String text, String createTime) { }

	final String base;
	final JsonObject seed;
	final List<JsonObject> config = new ArrayList<>();
	final Map<Integer, Photo> photos = new HashMap<>();
	final TreeMap<Integer, Account> accounts = new TreeMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	/** Newest first. */
	final TreeMap<Integer, Item> items = new TreeMap<>(Comparator.reverseOrder());
	final TreeMap<Integer, Talk> talks = new TreeMap<>(Comparator.reverseOrder());
	final TreeMap<Integer, Comment> comments = new TreeMap<>(Comparator.reverseOrder());
	final TreeMap<Integer, Folder> folders = new TreeMap<>();
	final List<Feed> feeds = new ArrayList<>();
	/** Logged Facebook invites: "userId:facebookId", oldest first. */
	final List<String> facebookInvites = new ArrayList<>();
	/** "kind:id" to the ids of the users who like it, in order. */
	final Map<String, Set<Integer>> likes = new HashMap<>();
	final Random random = new Random(7);
	/** The last id given per kind of thing; ids are never given twice. */
	private final Map<String, Integer> lastIds = new HashMap<>();

	Store(String base) {
		this.base = base;
		try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
			seed = resolve("", JsonParser.parseString(text)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		list("config").forEach(config::add);
		for (JsonObject u : list("users")) {
			Account a = G.fromJson(u, Account.class);
			a.photo = photoOf(a.photo);
			a.coverPhoto = photoOf(a.coverPhoto);
			add(a);
		}
		for (JsonObject s : list("items")) {
			Item it = G.fromJson(s, Item.class);
			it.id = next("item");
			it.photos = map(it.photos, this::photoOf);
			it.mainPhoto = it.photos.get(0);
			it.product = byId("sellerProducts", num(s, "productId", 0));
			items.put(it.id, it);
		}
		for (JsonObject s : list("talks")) {
			Talk t = G.fromJson(s, Talk.class);
			t.id = next("talk");
			t.elements = new ArrayList<>();
			for (JsonElement e : s.getAsJsonArray("elements")) {
				t.elements.add(e.isJsonPrimitive() ? e.getAsString() : photoOf(G.fromJson(e.getAsJsonObject().get("photo"), Photo.class)));
			}
			talks.put(t.id, t);
		}
		for (JsonElement f : seed.getAsJsonArray("follows")) {
			follow(accounts.get(f.getAsJsonArray().get(0).getAsInt()), f.getAsJsonArray().get(1).getAsInt(), true);
		}
		list("likes").forEach(l -> like(accounts.get(num(l, "user", 0)), str(l, "kind"), num(l, "id", 0), true));
		list("comments").forEach(c -> comment(accounts.get(num(c, "user", 0)), str(c, "kind"), num(c, "id", 0), str(c, "text"), null, 0, 0));
	}

	/** Turns colour strings under photo keys ("photo": "#c03030") into generated, served photos. */
	private JsonElement resolve(String key, JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			new ArrayList<>(o.keySet()).forEach(k -> o.add(k, resolve(k, o.get(k))));
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) a.set(i, resolve(key, a.get(i)));
		} else if (PHOTO_KEYS.contains(key) && e.isJsonPrimitive() && e.getAsString().startsWith("#")) {
			Photo p = newPhoto(0);
			p.color = e.getAsString();
			return photo(p);
		}
		return e;
	}

	// ---- helpers

	int next(String kind) {
		return lastIds.merge(kind, 1, Integer::sum);
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** A JSON object from key, value pairs; null values are left out of the reply. */
	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], G.toJsonTree(kv[i + 1]));
		return j;
	}

	static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	static int num(JsonObject o, String k, int def) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
	}

	static <T, R> List<R> map(List<T> in, Function<T, R> f) {
		return in.stream().map(f).collect(Collectors.toList());
	}

	static boolean has(String text, String keyword) {
		return text != null && text.toLowerCase().contains(keyword.toLowerCase());
	}

	static int parse(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static List<Integer> ids(String csv) {
		return Arrays.stream(csv == null ? new String[0] : csv.split(",")).map(s -> parse(s, 0)).filter(i -> i > 0).collect(Collectors.toList());
	}

	/** The objects of a seed list (live: changes stay). */
	List<JsonObject> list(String key) {
		List<JsonObject> out = new ArrayList<>();
		if (seed.has(key)) seed.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
		return out;
	}

	JsonObject byId(String key, int id) {
		return list(key).stream().filter(o -> num(o, "id", -1) == id).findFirst().map(o -> withRefs(o, null)).orElse(null);
	}

	/** A copy of a seed object with its event, product and seller ids replaced by those objects. */
	JsonObject withRefs(JsonObject seedObject, Account viewer) {
		JsonObject c = seedObject.deepCopy();
		if (c.has("event") && c.get("event").isJsonPrimitive()) {
			JsonObject event = event(c.get("event").getAsInt());
			c.add("event", event);
			if (c.has("text")) { // a media entry counts its event's likes and comments
				c.add("likeCount", event.get("likeCount"));
				c.add("commentCount", event.get("commentCount"));
			}
		}
		if (c.has("product") && c.get("product").isJsonPrimitive()) c.add("product", product(c.get("product").getAsInt(), viewer));
		if (c.has("seller") && c.get("seller").isJsonPrimitive()) c.add("seller", byId("sellers", c.get("seller").getAsInt()));
		return c;
	}

	// ---- photos

	Photo newPhoto(int owner) {
		Photo p = new Photo();
		p.id = photos.size() + 1;
		p.owner = owner;
		p.secret = Integer.toHexString(0x10000 + random.nextInt(0xeffff));
		photos.put(p.id, p);
		return p;
	}

	Photo upload(int owner, byte[] bytes, String caption) {
		Photo p = newPhoto(owner);
		p.bytes = bytes;
		p.caption = caption;
		p.width = p.height = 640;
		if (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P') p.ext = "png";
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			if (img != null) {
				p.width = img.getWidth();
				p.height = img.getHeight();
			}
		} catch (IOException ignored) {
			// not an image the JDK reads: it keeps the default size
		}
		return p;
	}

	Photo photoOf(Photo parsed) {
		return parsed == null ? null : photos.get(parsed.id);
	}

	byte[] bytes(Photo p) {
		if (p.bytes == null) p.bytes = image(p.color == null ? "#808080" : p.color, p.width, p.height, "jpg");
		return p.bytes;
	}

	static byte[] image(String color, int w, int h, String format) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[w * h];
		Arrays.fill(px, Integer.decode(color.replace("#", "0x")));
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// ---- JSON shapes

	/** The app builds image URLs as baseUrl + id + "_" + secret + "_" + size + "." + ext. */
	JsonObject photo(Photo p) {
		String dir = base + "/photo-files/";
		return p == null ? null : o("id", p.id, "width", p.width, "height", p.height, "secret", p.secret, "caption", p.caption,
				"baseUrl", dir, "ext", p.ext, "url", dir + p.id + "_" + p.secret + "_o." + p.ext);
	}

	JsonObject user(Account a) {
		return o("id", a.id, "nickname", a.nickname, "desc", a.desc, "webUrl", base + "/web/user/" + a.id, "level", a.level, "exp", a.exp,
				"totalItemCount", itemsOf(a.id).size(), "isStaff", a.isStaff, "photo", photo(a.photo), "coverPhoto", photo(a.coverPhoto));
	}

	JsonObject userDetail(Account a, Account viewer) {
		List<Item> mine = itemsOf(a.id), liked = likedItems(a.id), popular = new ArrayList<>(mine);
		popular.sort(Comparator.comparingInt(it -> -likes("item", it.id).size()));
		List<JsonObject> achievements = new ArrayList<>();
		if (a.achievementPublic == 1 || a == viewer) a.achievements.forEach((id, time) -> achievements.add(o("id", id, "completionTime", time)));
		List<JsonObject> own = folders.values().stream().filter(f -> f.owner == a.id).map(this::folder).collect(Collectors.toList());
		return o("id", a.id, "followeeCount", a.followees.size(), "followerCount", followers(a.id).size(),
				"isFollowing", viewer != null && viewer.followees.contains(a.id), "website", a.website, "webId", a.webId,
				"myItems", map(first(mine, 10), this::item), "likeItems", map(first(liked, 10), this::item),
				"itemSummary", summary(mine), "likeItemSummary", summary(liked), "achievements", achievements,
				"myPopularItems", map(first(popular, 3), this::item), "collections", own);
	}

	private static <T> List<T> first(List<T> l, int n) {
		return l.subList(0, Math.min(n, l.size()));
	}

	private List<JsonObject> summary(List<Item> list) {
		Map<Integer, List<Item>> byCategory = list.stream().collect(Collectors.groupingBy(it -> it.categoryId, TreeMap::new, Collectors.toList()));
		List<JsonObject> out = new ArrayList<>();
		byCategory.forEach((cid, l) -> out.add(o("categoryId", cid, "itemCount", l.size(), "mainItemPhoto", photo(l.get(0).mainPhoto))));
		return out;
	}

	JsonObject account(Account a) {
		int myFeed = feeds.stream().filter(f -> f.owner() == a.id).mapToInt(Feed::id).max().orElse(0);
		int followFeed = feeds.stream().filter(f -> f.owner() == a.id && f.type() >= 100).mapToInt(Feed::id).max().orElse(0);
		int guestbook = commentsOf("user", a.id).stream().mapToInt(c -> c.id).max().orElse(0);
		return o("id", a.id, "email", a.email, "point", a.point, "hasPassword", a.password == null ? 0 : 1,
				"facebookId", a.facebookToken == null ? "" : "fb" + a.id, "facebookName", a.facebookToken == null ? "" : a.nickname,
				"twitterId", a.twitterToken == null ? "" : a.twitterId, "twitterName", a.twitterToken == null ? "" : a.twitterName,
				"myFeedRecentId", myFeed, "followFeedRecentId", followFeed, "myGuestbookRecentId", guestbook,
				"myFeedReadId", a.myFeedReadId, "followFeedReadId", a.followFeedReadId, "myGuestbookReadId", 0,
				"stat", o("viewItemCountTwoWeeks", 0, "visitCountTwoWeeks", 0, "gainPointTwoWeeks", 0),
				"alarm", o("flag", a.alarmFlag), "user", user(a), "userDetail", userDetail(a, a));
	}

	JsonObject item(Item it) {
		JsonObject nameplate = byId("nameplateInfos", it.nameplate), likeImage = byId("likeimageInfos", it.likeImage);
		return o("id", it.id, "categoryId", it.categoryId, "name", it.name, "desc", it.desc, "location", it.location, "price", it.price,
				"purchaseDate", it.purchaseDate, "createTime", it.createTime, "updateTime", it.updateTime, "status", it.status,
				"userScore", it.userScore, "score", it.score, "likeCount", likes("item", it.id).size(),
				"commentCount", commentsOf("item", it.id).size(), "mainPhoto", photo(it.mainPhoto), "photos", map(it.photos, this::photo),
				"tagNodes", map(it.tagNodes, this::node), "writer", user(accounts.get(it.writer)),
				"namePlateInfo", nameplate != null ? nameplate : list("nameplateInfos").get(0),
				"likeImageInfo", likeImage != null ? likeImage : list("likeimageInfos").get(0),
				"product", it.product, "seller", byId("sellers", it.seller), "webUrl", base + "/web/item/" + it.id,
				"mainPhotoIconType", 0, "ratings", new ArrayList<>());
	}

	/** A brand/model/tag node with the media whose title or text names it. */
	JsonObject node(int id) {
		JsonObject n = byId("nodes", id);
		if (n == null) return o("id", id, "name", "", "nodeType", "tag", "isTerminal", 1);
		List<JsonObject> medias = list("medias").stream().filter(m -> has(str(m, "title"), str(n, "name")) || has(str(m, "text"), str(n, "name")))
				.map(m -> withRefs(m, null)).collect(Collectors.toList());
		n.addProperty("mediaCount", medias.size());
		n.add("medias", G.toJsonTree(medias));
		return n;
	}

	/** Guestbook entries with a secretId are shown (secretType 2) to the writer, the page owner and that user only (else 1). */
	JsonObject comment(Comment c, Account viewer) {
		boolean sees = c.secretId == 0 || viewer != null && (viewer.id == c.writer || viewer.id == c.targetId || viewer.id == c.secretId);
		Item attached = sees ? items.get(c.itemId) : null;
		return o("id", c.id, "targetid", c.targetId, "text", sees ? c.text : "", "createTime", c.createTime,
				"likeCount", likes(c.kind + "/comment", c.id).size(), "secretType", c.secretId == 0 ? 0 : sees ? 2 : 1,
				"photo", sees ? photo(c.photo) : null, "item", attached == null ? null : item(attached), "writer", user(accounts.get(c.writer)));
	}

	JsonObject talk(Talk t) {
		List<JsonObject> elements = new ArrayList<>();
		for (Object e : t.elements) elements.add(o("id", elements.size() + 1, e instanceof Photo ? "photo" : "text", e instanceof Photo ? photo((Photo) e) : e));
		return o("id", t.id, "boardId", t.boardId, "text", text(t), "elements", elements, "photo", photo(firstPhoto(t)),
				"writer", user(accounts.get(t.writer)), "createTime", t.createTime, "updateTime", t.updateTime,
				"commentCount", commentsOf("talk", t.id).size(), "likeCount", likes("talk", t.id).size(), "headerType", t.headerType);
	}

	static String text(Talk t) {
		return t.elements.stream().filter(e -> e instanceof String).map(e -> (String) e).collect(Collectors.joining("\n"));
	}

	static Photo firstPhoto(Talk t) {
		return t.elements.stream().filter(e -> e instanceof Photo).map(e -> (Photo) e).findFirst().orElse(null);
	}

	JsonObject folder(Folder f) {
		List<Item> in = folderItems(f);
		Photo cover = f.cover != null ? f.cover : in.isEmpty() ? null : in.get(0).mainPhoto;
		return o("id", f.id, "name", f.name, "nameColor", f.nameColor, "coverPhoto", photo(cover), "owner", user(accounts.get(f.owner)),
				"createTime", f.createTime, "updateTime", f.updateTime, "itemCount", in.size(), "webUrl", base + "/web/collection/" + f.id);
	}

	List<Item> folderItems(Folder f) {
		return f.itemIds.stream().filter(items::containsKey).map(items::get).collect(Collectors.toList());
	}

	JsonObject feed(Feed f) {
		return o("id", f.id(), "type", f.type(), "feeder", user(accounts.get(f.feeder())), "photo", photo(f.photo()), "photos", List.of(),
				"targetId", f.targetId(), "targetIds", List.of(f.targetId()), "text", f.text(), "message", f.text(), "createTime", f.createTime());
	}

	JsonObject event(int id) {
		JsonObject e = list("events").stream().filter(x -> num(x, "id", -1) == id).findFirst().orElseThrow(() -> new Fail(3, "No such event.")).deepCopy();
		e.addProperty("likeCount", likes("event", id).size());
		e.addProperty("commentCount", commentsOf("event", id).size());
		return e;
	}

	/** status 2 = bought by the viewer. */
	JsonObject product(int id, Account viewer) {
		JsonObject p = list("products").stream().filter(x -> num(x, "id", -1) == id).findFirst().orElseThrow(() -> new Fail(3, "No such product.")).deepCopy();
		p.addProperty("status", viewer != null && viewer.bought.contains(id) ? 2 : 0);
		return p;
	}

	JsonObject likeInfo(String kind, int id, Account viewer) {
		Set<Integer> who = likes(kind, id);
		return o("id", id, "status", viewer != null && who.contains(viewer.id) ? 1 : 0, "likeCount", who.size());
	}

	// ---- queries

	static <T> T found(T value, String message) {
		if (value == null) throw new Fail(3, message);
		return value;
	}

	Account account(int id) {
		return found(accounts.get(id), "No such user.");
	}

	Account byNickname(String nickname) {
		return accounts.values().stream().filter(a -> a.nickname.equalsIgnoreCase(nickname)).findFirst().orElse(null);
	}

	Account byEmail(String email) {
		return accounts.values().stream().filter(a -> !a.email.isEmpty() && a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	Item item(int id) {
		return found(items.get(id), "This item was deleted.");
	}

	Talk talk(int id) {
		return found(talks.get(id), "This post was deleted.");
	}

	List<Item> itemsOf(int user) {
		return items.values().stream().filter(it -> it.writer == user).collect(Collectors.toList());
	}

	List<Item> likedItems(int user) {
		return items.values().stream().filter(it -> likes("item", it.id).contains(user)).collect(Collectors.toList());
	}

	List<Integer> followers(int user) {
		return accounts.values().stream().filter(a -> a.followees.contains(user)).map(a -> a.id).collect(Collectors.toList());
	}

	Set<Integer> likes(String kind, int id) {
		return likes.computeIfAbsent(kind + ":" + id, k -> new LinkedHashSet<>());
	}

	List<Comment> commentsOf(String kind, int target) {
		return comments.values().stream().filter(c -> c.kind.equals(kind) && c.targetId == target).collect(Collectors.toList());
	}

	/** The category and all under it; null for 0 (all categories). */
	Set<Integer> categories(int cid) {
		if (cid <= 0) return null;
		Set<Integer> out = new HashSet<>(Arrays.asList(cid));
		collect(seed.getAsJsonArray("categoryInfos"), cid, false, out);
		return out;
	}

	private void collect(JsonArray tree, int cid, boolean inside, Set<Integer> out) {
		for (JsonElement e : tree == null ? new JsonArray() : tree) {
			JsonObject c = e.getAsJsonObject();
			boolean in = inside || num(c, "cid", -1) == cid;
			if (in) out.add(num(c, "cid", -1));
			collect(c.getAsJsonArray("subcategories"), cid, in, out);
		}
	}

	/** Whom an action on this target concerns (0: nobody); fails when the target does not exist. */
	int ownerOf(String kind, int id) {
		switch (kind) {
		case "item": return item(id).writer;
		case "talk": return talk(id).writer;
		case "user": return account(id).id;
		case "event": event(id); return 0;
		default:
			Comment c = comments.get(id);
			if (c == null || !kind.equals(c.kind + "/comment")) throw new Fail(3, "This comment was deleted.");
			return c.writer;
		}
	}

	private Photo photoOfTarget(String kind, int id) {
		return kind.equals("item") && items.containsKey(id) ? items.get(id).mainPhoto : kind.equals("talk") && talks.containsKey(id) ? firstPhoto(talks.get(id)) : null;
	}

	// ---- actions

	Account newAccount(String email, String password, String nickname, Photo photo) {
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.nickname = nickname;
		a.photo = photo;
		return add(a);
	}

	/** Checks and registers a new account (a password means an e-mail account). */
	Account add(Account a) {
		a.nickname = a.nickname == null ? "" : a.nickname.trim();
		a.email = a.email == null ? "" : a.email.trim();
		if (a.nickname.isEmpty()) throw new Fail(6, "Enter a nickname.");
		if (byNickname(a.nickname) != null) throw new Fail(2, "This nickname is already taken.");
		if (a.password != null && !a.email.contains("@")) throw new Fail(6, "Enter a valid e-mail address.");
		if (!a.email.isEmpty() && byEmail(a.email) != null) throw new Fail(2, "This e-mail has already joined.");
		a.id = next("account");
		a.point = seed.get("startPoint").getAsInt();
		accounts.put(a.id, a);
		return a;
	}

	String signIn(Account a) {
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "x" + a.id;
		sessions.put(token, a.id);
		return token;
	}

	void feed(int owner, int type, Account feeder, int targetId, Photo photo, String text) {
		if (owner != 0 && owner != feeder.id) feeds.add(new Feed(feeds.size() + 1, owner, type, feeder.id, targetId, photo, text, now()));
	}

	/** Feed types: item like 0, talk like 2, comment likes 10/11/12; followers hear of item likes (102). */
	void like(Account who, String kind, int id, boolean on) {
		int owner = ownerOf(kind, id);
		if (!on) {
			likes(kind, id).remove(who.id);
		} else if (likes(kind, id).add(who.id)) {
			Comment c = kind.endsWith("/comment") ? comments.get(id) : null;
			int target = c == null ? id : c.targetId;
			if (LIKE_FEED.containsKey(kind)) feed(owner, LIKE_FEED.get(kind), who, target, photoOfTarget(c == null ? kind : c.kind, target), " liked your post.");
			if (kind.equals("item")) followers(who.id).forEach(f -> feed(f, 102, who, id, photoOfTarget(kind, id), ""));
		}
	}

	/** Feed types: comment on my item 1 / talk 3; a mention (@nickname) 6 item, 7 talk, 13 event. */
	Comment comment(Account who, String kind, int target, String text, Photo photo, int itemId, int secretId) {
		int owner = ownerOf(kind, target);
		if ((text == null || text.trim().isEmpty()) && photo == null && itemId == 0) throw new Fail(6, "Write a comment.");
		Comment c = new Comment();
		c.id = next("comment");
		c.kind = kind;
		c.targetId = target;
		c.writer = who.id;
		c.text = text == null ? "" : text;
		c.photo = photo;
		c.itemId = items.containsKey(itemId) && items.get(itemId).writer == who.id ? itemId : 0;
		c.secretId = secretId;
		comments.put(c.id, c);
		Photo shown = photoOfTarget(kind, target);
		if (kind.equals("item")) feed(owner, 1, who, target, shown, ": " + c.text);
		if (kind.equals("talk")) feed(owner, 3, who, target, shown, " commented: " + c.text);
		for (Matcher m = Pattern.compile("@(\\S+)").matcher(c.text); m.find() && MENTION_FEED.containsKey(kind);) {
			Account mentioned = byNickname(m.group(1));
			if (mentioned != null && mentioned.id != owner) feed(mentioned.id, MENTION_FEED.get(kind), who, target, shown, ": " + c.text);
		}
		return c;
	}

	/** Writers may delete their comments; owners anything on what they own (the guestbook owner any entry). */
	Comment deleteComment(Account who, String kind, int target, int id) {
		Comment c = comments.get(id);
		if (c == null || !c.kind.equals(kind) || c.targetId != target) throw new Fail(3, "This comment was deleted.");
		if (c.writer != who.id && ownerOf(kind, target) != who.id) throw new Fail(4, "Only the writer can delete this.");
		return comments.remove(id);
	}

	/** Feed type 4 to the one followed. */
	void follow(Account who, int target, boolean on) {
		account(target);
		if (target == who.id) throw new Fail(6, "You cannot follow yourself.");
		if (on && who.followees.add(target)) feed(target, 4, who, who.id, who.photo, "");
		if (!on) who.followees.remove(target);
	}

	/** Gives an achievement of the seed's list once; returns its id or null. */
	Integer award(Account a, int achievement) {
		boolean known = list("achievementInfos").stream().anyMatch(x -> num(x, "id", -1) == achievement);
		if (!known || a.achievements.containsKey(achievement)) return null;
		a.achievements.put(achievement, now());
		return achievement;
	}

	/** Creates (it == null) or edits an item from the post form; followers get feed type 100. */
	Item saveItem(Account who, Item it, Map<String, String> p) {
		String name = p.getOrDefault("name", "").trim();
		if (name.isEmpty()) throw new Fail(6, "Enter the item's name.");
		List<Photo> chosen = ids(p.get("photos")).stream().filter(photos::containsKey).map(photos::get).collect(Collectors.toList());
		Photo main = photos.getOrDefault(parse(p.get("mainphotoid"), 0), chosen.isEmpty() ? null : chosen.get(0));
		if (main == null) throw new Fail(6, "Add a photo of the item.");
		if (!chosen.contains(main)) chosen.add(0, main);
		boolean created = it == null;
		if (created) {
			it = new Item();
			it.id = next("item");
			it.writer = who.id;
		}
		it.name = name;
		it.mainPhoto = main;
		it.photos = chosen;
		it.categoryId = parse(p.get("categoryid"), 0);
		it.status = parse(p.get("statustype"), 1);
		it.nameplate = parse(p.get("nameplateid"), 0);
		it.likeImage = parse(p.get("likeimageid"), 0);
		it.userScore = parse(p.get("userscore"), -1);
		it.desc = p.getOrDefault("desc", "");
		it.purchaseDate = p.get("purchasedate");
		it.location = p.get("purchaselocation");
		it.price = p.get("purchaseprice");
		it.seller = parse(p.get("sellerid"), 0);
		int productId = parse(p.get("productid"), 0);
		boolean named = p.containsKey("modelname") || p.containsKey("brandname");
		it.product = productId > 0 ? byId("sellerProducts", productId) : named ? o("id", 0, "brandName", p.get("brandname"), "modelName", p.get("modelname")) : null;
		it.tagNodes = ids(p.get("tagnodes"));
		for (String tag : p.getOrDefault("tags", "").split(",")) {
			if (!tag.trim().isEmpty()) it.tagNodes.add(tagNode(tag.trim()));
		}
		it.updateTime = now();
		items.put(it.id, it);
		final Item saved = it;
		if (created) followers(who.id).forEach(f -> feed(f, 100, who, saved.id, main, ""));
		return it;
	}

	/** The tag node of this name, made when new. */
	private int tagNode(String name) {
		for (JsonObject n : list("nodes")) {
			if ("tag".equals(str(n, "nodeType")) && name.equalsIgnoreCase(str(n, "name"))) return num(n, "id", 0);
		}
		int id = list("nodes").stream().mapToInt(n -> num(n, "id", 0)).max().orElse(0) + 1;
		seed.getAsJsonArray("nodes").add(o("id", id, "parentId", 0, "name", name, "isTerminal", 1, "nodeType", "tag"));
		return id;
	}

	/**
	 * Creates (t == null) or edits a talk. contentstring: "v001_" + elements joined by "__zziibbiitt__",
	 * each "t" + text or "p" + photo id. Followers get feed type 101 for a new one.
	 */
	Talk saveTalk(Account who, Talk t, Map<String, String> p) {
		List<Object> elements = new ArrayList<>();
		for (String e : p.getOrDefault("contentstring", "").replaceFirst("^v\\d+_", "").split("__zziibbiitt__")) {
			if (e.startsWith("t") && e.length() > 1) elements.add(e.substring(1));
			if (e.startsWith("p") && photos.containsKey(parse(e.substring(1), 0))) elements.add(photos.get(parse(e.substring(1), 0)));
		}
		if (elements.isEmpty()) throw new Fail(6, "Write something.");
		boolean created = t == null;
		if (created) {
			t = new Talk();
			t.id = next("talk");
			t.writer = who.id;
		}
		t.elements = elements;
		t.boardId = parse(p.get("boardid"), BOARD);
		t.headerType = parse(p.get("headertype"), 0);
		t.updateTime = now();
		talks.put(t.id, t);
		final Talk saved = t;
		if (created) followers(who.id).forEach(f -> feed(f, 101, who, saved.id, firstPhoto(saved), ""));
		return t;
	}
}
