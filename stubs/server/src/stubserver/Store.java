package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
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
	static final String SEP = "__zziibbiitt__";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Set<String> PHOTO_KEYS = new HashSet<>(Arrays.asList("photo", "photos", "mainPhoto", "thumbnailPhoto", "videoImage", "logo", "coverPhoto"));

	/** A failed reply; code 0 stands for "needlogin". */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class Photo {
		int id, width, height, owner;
		String secret, caption, ext = "jpg", color;
		byte[] bytes;
	}

	static final class Account {
		int id, point, level = 1, exp, isStaff, alarmFlag = 32767, achievementPublic = 1, myFeedReadId, followFeedReadId;
		String email = "", password, nickname, desc = "", website = "", webId = "", facebookToken, twitterToken, deviceToken;
		boolean reviewPointGiven;
		Photo photo, cover;
		final Set<Integer> followees = new LinkedHashSet<>(), bought = new HashSet<>();
		final Map<Integer, String> achievements = new LinkedHashMap<>();
	}

	static final class Item {
		int id, writer, categoryId, status = 1, userScore = -1, score, nameplateId, likeImageId, sellerId;
		String name, desc = "", location, price, purchaseDate, createTime, updateTime;
		Photo mainPhoto;
		List<Photo> photos = new ArrayList<>();
		List<Integer> tagNodes = new ArrayList<>();
		JsonObject product;
	}

	static final class Comment {
		int id, targetId, writer, itemId, secretId;
		String kind, text, createTime;
		Photo photo;
	}

	static final class Talk {
		int id, writer, boardId = BOARD, headerType;
		String createTime, updateTime;
		List<Object> elements = new ArrayList<>();
	}

	static final class Folder {
		int id, owner;
		String name, nameColor, createTime, updateTime;
		Photo cover;
		List<Integer> itemIds = new ArrayList<>();
	}

	static final class Feed {
		int id, owner, type, feeder, targetId;
		boolean byFollow;
		String text, createTime;
		Photo photo;
	}

	final String base;
	final JsonObject seed;
	final List<JsonObject> config = new ArrayList<>();
	final Map<Integer, Photo> photos = new HashMap<>();
	final Map<Integer, Account> accounts = new TreeMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<Integer, Item> items = new TreeMap<>(Comparator.reverseOrder());
	final Map<Integer, Talk> talks = new TreeMap<>(Comparator.reverseOrder());
	final Map<Integer, Comment> comments = new TreeMap<>(Comparator.reverseOrder());
	final Map<Integer, Folder> folders = new TreeMap<>();
	final List<Feed> feeds = new ArrayList<>();
	final Map<String, Set<Integer>> likes = new HashMap<>();
	final Random random = new Random(7);

	Store(String base) {
		this.base = base;
		String text;
		try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		seed = resolve("", JsonParser.parseString(text.replace("{base}", base))).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("config")) {
			config.add(e.getAsJsonObject());
		}
		for (JsonObject u : list("users")) {
			Account a = newAccount(str(u, "email"), str(u, "password"), str(u, "nickname"), photoOf(u.get("photo")));
			a.desc = u.has("desc") ? str(u, "desc") : "";
			a.website = u.has("website") ? str(u, "website") : "";
			a.level = num(u, "level", 1);
			a.exp = num(u, "exp", 0);
			a.isStaff = num(u, "isStaff", 0);
			a.cover = photoOf(u.get("coverPhoto"));
		}
		for (JsonObject s : list("items")) {
			Item it = new Item();
			it.id = items.size() + 1;
			it.writer = num(s, "writer", 1);
			it.categoryId = num(s, "categoryId", 0);
			it.name = str(s, "name");
			it.desc = s.has("desc") ? str(s, "desc") : "";
			it.location = str(s, "location");
			it.price = str(s, "price");
			it.purchaseDate = str(s, "purchaseDate");
			it.status = num(s, "status", 1);
			it.userScore = num(s, "userScore", -1);
			it.score = num(s, "score", 0);
			it.nameplateId = num(s, "nameplate", 0);
			it.likeImageId = num(s, "likeImage", 0);
			it.sellerId = num(s, "seller", 0);
			for (JsonElement p : s.getAsJsonArray("photos")) {
				it.photos.add(photoOf(p));
			}
			it.mainPhoto = it.photos.get(0);
			if (s.has("tagNodes")) {
				s.getAsJsonArray("tagNodes").forEach(n -> it.tagNodes.add(n.getAsInt()));
			}
			it.product = byId("sellerProducts", num(s, "product", 0));
			it.createTime = it.updateTime = now();
			items.put(it.id, it);
		}
		for (JsonObject s : list("talks")) {
			Talk t = new Talk();
			t.id = talks.size() + 1;
			t.writer = num(s, "writer", 1);
			t.headerType = num(s, "headerType", 1);
			for (JsonElement e : s.getAsJsonArray("elements")) {
				t.elements.add(e.isJsonObject() ? photoOf(e.getAsJsonObject().get("photo")) : e.getAsString());
			}
			t.createTime = t.updateTime = now();
			talks.put(t.id, t);
		}
		for (JsonElement f : seed.getAsJsonArray("follows")) {
			follow(accounts.get(f.getAsJsonArray().get(0).getAsInt()), f.getAsJsonArray().get(1).getAsInt(), true);
		}
		for (JsonObject l : list("likes")) {
			like(accounts.get(num(l, "user", 0)), str(l, "kind"), num(l, "id", 0), true);
		}
		for (JsonObject c : list("comments")) {
			comment(accounts.get(num(c, "user", 0)), str(c, "kind"), num(c, "id", 0), str(c, "text"), null, 0, 0);
		}
	}

	/** Puts the base URL into the seed and turns colour strings under photo keys into served photos. */
	private JsonElement resolve(String key, JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			for (String k : new ArrayList<>(o.keySet())) {
				o.add(k, resolve(k, o.get(k)));
			}
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) {
				a.set(i, resolve(key, a.get(i)));
			}
		} else if (PHOTO_KEYS.contains(key) && e.isJsonPrimitive() && e.getAsString().startsWith("#")) {
			return photo(newPhoto(0, e.getAsString()));
		}
		return e;
	}

	// ---- small helpers

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			j.add((String) kv[i], G.toJsonTree(kv[i + 1]));
		}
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

	List<JsonObject> list(String key) {
		List<JsonObject> out = new ArrayList<>();
		if (seed.has(key)) {
			seed.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
		}
		return out;
	}

	JsonObject byId(String key, int id) {
		for (JsonObject o : list(key)) {
			if (num(o, "id", -1) == id) {
				return withRefs(o, null);
			}
		}
		return null;
	}

	/** A copy of a seed object with its event, product and seller ids replaced by the objects. */
	JsonObject withRefs(JsonObject seedObject, Account viewer) {
		JsonObject c = seedObject.deepCopy();
		if (c.has("event") && c.get("event").isJsonPrimitive()) {
			JsonObject event = event(c.get("event").getAsInt());
			c.add("event", event);
			if (c.has("title") && c.has("text")) {
				c.add("likeCount", event.get("likeCount"));
				c.add("commentCount", event.get("commentCount"));
			}
		}
		if (c.has("product") && c.get("product").isJsonPrimitive()) {
			c.add("product", product(c.get("product").getAsInt(), viewer));
		}
		if (c.has("seller") && c.get("seller").isJsonPrimitive()) {
			c.add("seller", byId("sellers", c.get("seller").getAsInt()));
		}
		return c;
	}

	// ---- photos

	Photo newPhoto(int owner, String color) {
		Photo p = new Photo();
		p.id = photos.size() + 1;
		p.owner = owner;
		p.color = color;
		p.width = p.height = 320;
		p.secret = Integer.toHexString(0x10000 + random.nextInt(0xeffff));
		photos.put(p.id, p);
		return p;
	}

	Photo upload(int owner, byte[] bytes, String caption) {
		Photo p = newPhoto(owner, null);
		p.bytes = bytes;
		p.caption = caption;
		p.width = p.height = 640;
		if (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P') {
			p.ext = "png";
		}
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			if (img != null) {
				p.width = img.getWidth();
				p.height = img.getHeight();
			}
		} catch (IOException ignored) {
			// not an image the JDK reads: keep the default size
		}
		return p;
	}

	Photo photoOf(JsonElement photoJson) {
		return photoJson == null || !photoJson.isJsonObject() ? null : photos.get(photoJson.getAsJsonObject().get("id").getAsInt());
	}

	byte[] bytes(Photo p) {
		if (p.bytes == null) {
			p.bytes = image(p.color, p.width, p.height, "jpg");
		}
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

	JsonObject photo(Photo p) {
		if (p == null) {
			return null;
		}
		String dir = base + "/photo-files/";
		return o("id", p.id, "width", p.width, "height", p.height, "secret", p.secret, "caption", p.caption, "baseUrl", dir, "ext", p.ext,
				"url", dir + p.id + "_" + p.secret + "_o." + p.ext);
	}

	JsonObject user(Account a) {
		return o("id", a.id, "nickname", a.nickname, "desc", a.desc, "webUrl", base + "/web/user/" + a.id, "level", a.level, "exp", a.exp,
				"totalItemCount", itemsOf(a.id).size(), "isStaff", a.isStaff, "photo", photo(a.photo), "coverPhoto", photo(a.cover));
	}

	JsonObject userDetail(Account a, Account viewer) {
		List<Item> mine = itemsOf(a.id);
		List<Item> liked = likedItems(a.id);
		List<Item> popular = new ArrayList<>(mine);
		popular.sort(Comparator.comparingInt((Item it) -> -likes("item", it.id).size()));
		List<JsonObject> achievements = new ArrayList<>();
		if (a.achievementPublic == 1 || a == viewer) {
			a.achievements.forEach((id, time) -> achievements.add(o("id", id, "completionTime", time)));
		}
		List<JsonObject> mineFolders = new ArrayList<>();
		folders.values().stream().filter(f -> f.owner == a.id).forEach(f -> mineFolders.add(folder(f)));
		return o("id", a.id, "followeeCount", a.followees.size(), "followerCount", followers(a.id).size(),
				"isFollowing", viewer != null && viewer.followees.contains(a.id), "website", a.website, "webId", a.webId,
				"myItems", map(first(mine, 10), this::item), "likeItems", map(first(liked, 10), this::item),
				"itemSummary", summary(mine), "likeItemSummary", summary(liked), "achievements", achievements,
				"myPopularItems", map(first(popular, 3), this::item), "collections", mineFolders);
	}

	private static <T> List<T> first(List<T> l, int n) {
		return l.subList(0, Math.min(n, l.size()));
	}

	private List<JsonObject> summary(List<Item> list) {
		Map<Integer, List<Item>> byCategory = new TreeMap<>();
		list.forEach(it -> byCategory.computeIfAbsent(it.categoryId, k -> new ArrayList<>()).add(it));
		List<JsonObject> out = new ArrayList<>();
		byCategory.forEach((cid, l) -> out.add(o("categoryId", cid, "itemCount", l.size(), "mainItemPhoto", photo(l.get(0).mainPhoto))));
		return out;
	}

	JsonObject account(Account a) {
		int myFeed = 0, followFeed = 0, guestbook = 0;
		for (Feed f : feeds) {
			if (f.owner == a.id && f.byFollow) {
				followFeed = f.id;
			} else if (f.owner == a.id) {
				myFeed = f.id;
			}
		}
		for (Comment c : comments.values()) {
			if (c.kind.equals("user") && c.targetId == a.id) {
				guestbook = Math.max(guestbook, c.id);
			}
		}
		return o("id", a.id, "email", a.email, "point", a.point, "hasPassword", a.password == null ? 0 : 1,
				"facebookId", a.facebookToken == null ? "" : "fb" + a.id, "facebookName", a.facebookToken == null ? "" : a.nickname,
				"twitterId", a.twitterToken == null ? "" : "tw" + a.id, "twitterName", a.twitterToken == null ? "" : a.nickname,
				"myFeedRecentId", myFeed, "followFeedRecentId", followFeed, "myGuestbookRecentId", guestbook,
				"myFeedReadId", a.myFeedReadId, "followFeedReadId", a.followFeedReadId, "myGuestbookReadId", 0,
				"stat", o("viewItemCountTwoWeeks", 0, "visitCountTwoWeeks", 0, "gainPointTwoWeeks", 0),
				"alarm", o("flag", a.alarmFlag), "user", user(a), "userDetail", userDetail(a, a));
	}

	JsonObject item(Item it) {
		JsonObject nameplate = byId("nameplateInfos", it.nameplateId);
		JsonObject likeImage = byId("likeimageInfos", it.likeImageId);
		return o("id", it.id, "categoryId", it.categoryId, "name", it.name, "desc", it.desc, "location", it.location, "price", it.price,
				"purchaseDate", it.purchaseDate, "createTime", it.createTime, "updateTime", it.updateTime, "status", it.status,
				"userScore", it.userScore, "score", it.score, "likeCount", likes("item", it.id).size(),
				"commentCount", commentsOf("item", it.id).size(), "mainPhoto", photo(it.mainPhoto), "photos", map(it.photos, this::photo),
				"tagNodes", map(it.tagNodes, this::node), "writer", user(accounts.get(it.writer)),
				"namePlateInfo", nameplate != null ? nameplate : list("nameplateInfos").get(0),
				"likeImageInfo", likeImage != null ? likeImage : list("likeimageInfos").get(0),
				"product", it.product, "seller", byId("sellers", it.sellerId), "webUrl", base + "/web/item/" + it.id,
				"mainPhotoIconType", 0, "ratings", new ArrayList<>());
	}

	/** A tag/brand/model node with the media whose title or text names it. */
	JsonObject node(int id) {
		JsonObject n = byId("nodes", id);
		if (n == null) {
			return o("id", id, "name", "", "nodeType", "tag", "isTerminal", 1);
		}
		List<JsonObject> medias = new ArrayList<>();
		for (JsonObject m : list("medias")) {
			if (has(str(m, "title"), str(n, "name")) || has(str(m, "text"), str(n, "name"))) {
				medias.add(withRefs(m, null));
			}
		}
		n.addProperty("mediaCount", medias.size());
		n.add("medias", G.toJsonTree(medias));
		return n;
	}

	JsonObject comment(Comment c, Account viewer) {
		int secretType = 0;
		if (c.secretId != 0) {
			boolean sees = viewer != null && (viewer.id == c.writer || viewer.id == c.targetId || viewer.id == c.secretId);
			secretType = sees ? 2 : 1;
		}
		Item attached = secretType == 1 ? null : items.get(c.itemId);
		return o("id", c.id, "targetid", c.targetId, "text", secretType == 1 ? "" : c.text, "createTime", c.createTime,
				"likeCount", likes(c.kind + "/comment", c.id).size(), "secretType", secretType,
				"photo", secretType == 1 ? null : photo(c.photo), "item", attached == null ? null : item(attached),
				"writer", user(accounts.get(c.writer)));
	}

	JsonObject talk(Talk t) {
		List<JsonObject> elements = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		Photo firstPhoto = null;
		for (Object e : t.elements) {
			if (e instanceof Photo) {
				elements.add(o("id", elements.size() + 1, "photo", photo((Photo) e)));
				firstPhoto = firstPhoto == null ? (Photo) e : firstPhoto;
			} else {
				elements.add(o("id", elements.size() + 1, "text", e));
				text.append(text.length() > 0 ? "\n" : "").append(e);
			}
		}
		return o("id", t.id, "boardId", t.boardId, "text", text.toString(), "elements", elements, "photo", photo(firstPhoto),
				"writer", user(accounts.get(t.writer)), "createTime", t.createTime, "updateTime", t.updateTime,
				"commentCount", commentsOf("talk", t.id).size(), "likeCount", likes("talk", t.id).size(), "headerType", t.headerType);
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
		return o("id", f.id, "type", f.type, "feeder", user(accounts.get(f.feeder)), "photo", photo(f.photo), "photos", new ArrayList<>(),
				"targetId", f.targetId, "targetIds", Arrays.asList(f.targetId), "text", f.text, "message", f.text, "createTime", f.createTime);
	}

	JsonObject event(int id) {
		for (JsonObject e : list("events")) {
			if (num(e, "id", -1) == id) {
				JsonObject c = e.deepCopy();
				c.addProperty("likeCount", likes("event", id).size());
				c.addProperty("commentCount", commentsOf("event", id).size());
				return c;
			}
		}
		throw new Fail(3, "No such event.");
	}

	JsonObject product(int id, Account viewer) {
		for (JsonObject p : list("products")) {
			if (num(p, "id", -1) == id) {
				JsonObject c = p.deepCopy();
				c.addProperty("status", viewer != null && viewer.bought.contains(id) ? 2 : 0);
				return c;
			}
		}
		throw new Fail(3, "No such product.");
	}

	JsonObject likeInfo(String kind, int id, Account viewer) {
		Set<Integer> who = likes(kind, id);
		return o("id", id, "status", viewer != null && who.contains(viewer.id) ? 1 : 0, "likeCount", who.size());
	}

	JsonObject setting(String key) {
		return config.stream().filter(c -> key.equals(str(c, "key"))).findFirst().orElse(null);
	}

	// ---- queries

	Account account(int id) {
		Account a = accounts.get(id);
		if (a == null) {
			throw new Fail(3, "No such user.");
		}
		return a;
	}

	Account byNickname(String nickname) {
		return accounts.values().stream().filter(a -> a.nickname.equalsIgnoreCase(nickname)).findFirst().orElse(null);
	}

	Account byEmail(String email) {
		return accounts.values().stream().filter(a -> !a.email.isEmpty() && a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	Item item(int id) {
		Item it = items.get(id);
		if (it == null) {
			throw new Fail(3, "This item was deleted.");
		}
		return it;
	}

	Talk talk(int id) {
		Talk t = talks.get(id);
		if (t == null) {
			throw new Fail(3, "This post was deleted.");
		}
		return t;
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

	/** The category and all below it; null for 0 (every category). */
	Set<Integer> categories(int cid) {
		if (cid <= 0) {
			return null;
		}
		Set<Integer> out = new HashSet<>();
		collect(seed.getAsJsonArray("categoryInfos"), cid, false, out);
		out.add(cid);
		return out;
	}

	private void collect(JsonArray tree, int cid, boolean inside, Set<Integer> out) {
		if (tree == null) {
			return;
		}
		for (JsonElement e : tree) {
			JsonObject c = e.getAsJsonObject();
			boolean in = inside || num(c, "cid", -1) == cid;
			if (in) {
				out.add(num(c, "cid", -1));
			}
			collect(c.getAsJsonArray("subcategories"), cid, in, out);
		}
	}

	/** Who must be told about an action on this target: 0 for none; throws when it does not exist. */
	int ownerOf(String kind, int id) {
		switch (kind) {
		case "item":
			return item(id).writer;
		case "talk":
			return talk(id).writer;
		case "event":
			event(id);
			return 0;
		case "user":
			return account(id).id;
		default:
			Comment c = comments.get(id);
			if (c == null || !kind.equals(c.kind + "/comment")) {
				throw new Fail(3, "This comment was deleted.");
			}
			return c.writer;
		}
	}

	// ---- actions

	Account newAccount(String email, String password, String nickname, Photo photo) {
		if (nickname == null || nickname.trim().isEmpty()) {
			throw new Fail(6, "Enter a nickname.");
		}
		if (byNickname(nickname) != null) {
			throw new Fail(2, "This nickname is already taken.");
		}
		if (password != null && (email == null || !email.contains("@"))) {
			throw new Fail(6, "Enter a valid e-mail address.");
		}
		if (email != null && !email.isEmpty() && byEmail(email) != null) {
			throw new Fail(2, "This e-mail is already joined.");
		}
		Account a = new Account();
		a.id = accounts.isEmpty() ? 1 : ((TreeMap<Integer, Account>) accounts).lastKey() + 1;
		a.email = email == null ? "" : email;
		a.password = password;
		a.nickname = nickname.trim();
		a.photo = photo;
		a.point = seed.get("startPoint").getAsInt();
		accounts.put(a.id, a);
		return a;
	}

	String signIn(Account a) {
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + a.id;
		sessions.put(token, a.id);
		return token;
	}

	void feed(int owner, int type, Account feeder, int targetId, Photo photo, String text, boolean byFollow) {
		if (owner == 0 || owner == feeder.id) {
			return;
		}
		Feed f = new Feed();
		f.id = feeds.size() + 1;
		f.owner = owner;
		f.type = type;
		f.feeder = feeder.id;
		f.targetId = targetId;
		f.photo = photo;
		f.text = text;
		f.byFollow = byFollow;
		f.createTime = now();
		feeds.add(f);
	}

	private Photo photoOfTarget(String kind, int id) {
		if (kind.startsWith("item")) {
			return items.containsKey(id) ? items.get(id).mainPhoto : null;
		}
		if (kind.equals("talk") && talks.containsKey(id)) {
			return talks.get(id).elements.stream().filter(e -> e instanceof Photo).map(e -> (Photo) e).findFirst().orElse(null);
		}
		return null;
	}

	void like(Account who, String kind, int id, boolean on) {
		int owner = ownerOf(kind, id);
		Set<Integer> set = likes(kind, id);
		if (on && set.add(who.id)) {
			Comment c = kind.endsWith("/comment") ? comments.get(id) : null;
			Map<String, Integer> types = new HashMap<>();
			types.put("item", 0);
			types.put("talk", 2);
			types.put("item/comment", 10);
			types.put("talk/comment", 11);
			types.put("event/comment", 12);
			if (types.containsKey(kind)) {
				int target = c == null ? id : c.targetId;
				feed(owner, types.get(kind), who, target, photoOfTarget(c == null ? kind : c.kind, target), " liked your post.", false);
			}
			if (kind.equals("item")) {
				for (int follower : followers(who.id)) {
					feed(follower, 102, who, id, photoOfTarget(kind, id), "", true);
				}
			}
		} else if (!on) {
			set.remove(who.id);
		}
	}

	Comment comment(Account who, String kind, int target, String text, Photo photo, int itemId, int secretId) {
		int owner = ownerOf(kind, target);
		if ((text == null || text.trim().isEmpty()) && photo == null && itemId == 0) {
			throw new Fail(6, "Write a comment.");
		}
		Comment c = new Comment();
		c.id = comments.isEmpty() ? 1 : ((TreeMap<Integer, Comment>) comments).firstKey() + 1;
		c.kind = kind;
		c.targetId = target;
		c.writer = who.id;
		c.text = text == null ? "" : text;
		c.photo = photo;
		c.itemId = items.containsKey(itemId) && items.get(itemId).writer == who.id ? itemId : 0;
		c.secretId = secretId;
		c.createTime = now();
		comments.put(c.id, c);
		Photo shown = photoOfTarget(kind, target);
		if (kind.equals("item")) {
			feed(owner, 1, who, target, shown, ": " + c.text, false);
		} else if (kind.equals("talk")) {
			feed(owner, 3, who, target, shown, " commented on your post: " + c.text, false);
		}
		Matcher m = Pattern.compile("@(\\S+)").matcher(c.text);
		Map<String, Integer> mentionTypes = new HashMap<>();
		mentionTypes.put("item", 6);
		mentionTypes.put("talk", 7);
		mentionTypes.put("event", 13);
		while (m.find() && mentionTypes.containsKey(kind)) {
			Account mentioned = byNickname(m.group(1));
			if (mentioned != null && mentioned.id != owner) {
				feed(mentioned.id, mentionTypes.get(kind), who, target, shown, ": " + c.text, false);
			}
		}
		return c;
	}

	/** Writers may delete their comments, owners anything on what they own. */
	Comment deleteComment(Account who, String kind, int target, int id) {
		Comment c = comments.get(id);
		if (c == null || !c.kind.equals(kind) || c.targetId != target) {
			throw new Fail(3, "This comment was deleted.");
		}
		if (c.writer != who.id && ownerOf(kind, target) != who.id) {
			throw new Fail(4, "Only the writer can delete this.");
		}
		comments.remove(id);
		return c;
	}

	void follow(Account who, int target, boolean on) {
		account(target);
		if (target == who.id) {
			throw new Fail(6, "You cannot follow yourself.");
		}
		if (on && who.followees.add(target)) {
			feed(target, 4, who, who.id, who.photo, "", false);
		} else if (!on) {
			who.followees.remove(target);
		}
	}

	Integer award(Account a, int achievement) {
		boolean known = list("achievementInfos").stream().anyMatch(x -> num(x, "id", -1) == achievement);
		if (!known || a.achievements.containsKey(achievement)) {
			return null;
		}
		a.achievements.put(achievement, now());
		return achievement;
	}

	/** Creates (it == null) or edits an item from the fields of the post form. */
	Item saveItem(Account who, Item it, Map<String, String> p) {
		String name = p.getOrDefault("name", "").trim();
		if (name.isEmpty()) {
			throw new Fail(6, "Enter the item's name.");
		}
		List<Photo> chosen = new ArrayList<>();
		for (int id : ids(p.get("photos"))) {
			if (photos.containsKey(id)) {
				chosen.add(photos.get(id));
			}
		}
		Photo main = photos.get(parse(p.get("mainphotoid"), 0));
		if (main == null && !chosen.isEmpty()) {
			main = chosen.get(0);
		}
		if (main == null) {
			throw new Fail(6, "Add a photo of the item.");
		}
		if (!chosen.contains(main)) {
			chosen.add(0, main);
		}
		boolean created = it == null;
		if (created) {
			it = new Item();
			it.id = items.isEmpty() ? 1 : ((TreeMap<Integer, Item>) items).firstKey() + 1;
			it.writer = who.id;
			it.createTime = now();
		}
		it.name = name;
		it.mainPhoto = main;
		it.photos = chosen;
		it.categoryId = parse(p.get("categoryid"), 0);
		it.status = parse(p.get("statustype"), 1);
		it.nameplateId = parse(p.get("nameplateid"), 0);
		it.likeImageId = parse(p.get("likeimageid"), 0);
		it.userScore = parse(p.get("userscore"), -1);
		it.desc = p.getOrDefault("desc", "");
		it.purchaseDate = p.get("purchasedate");
		it.location = p.get("purchaselocation");
		it.price = p.get("purchaseprice");
		it.sellerId = parse(p.get("sellerid"), 0);
		int productId = parse(p.get("productid"), 0);
		it.product = productId > 0 ? byId("sellerProducts", productId)
				: p.containsKey("modelname") || p.containsKey("brandname")
						? o("id", 0, "brandName", p.get("brandname"), "modelName", p.get("modelname")) : null;
		it.tagNodes = new ArrayList<>(ids(p.get("tagnodes")));
		for (String tag : p.getOrDefault("tags", "").split(",")) {
			if (!tag.trim().isEmpty()) {
				it.tagNodes.add(tagNode(tag.trim()));
			}
		}
		it.updateTime = now();
		items.put(it.id, it);
		if (created) {
			for (int follower : followers(who.id)) {
				feed(follower, 100, who, it.id, main, "", true);
			}
		}
		return it;
	}

	private int tagNode(String name) {
		for (JsonObject n : list("nodes")) {
			if ("tag".equals(str(n, "nodeType")) && name.equalsIgnoreCase(str(n, "name"))) {
				return num(n, "id", 0);
			}
		}
		int id = list("nodes").stream().mapToInt(n -> num(n, "id", 0)).max().orElse(0) + 1;
		seed.getAsJsonArray("nodes").add(o("id", id, "parentId", 0, "name", name, "isTerminal", 1, "nodeType", "tag"));
		return id;
	}

	/** Creates (t == null) or edits a talk from "v001_" + elements joined by SEP, each "t"+text or "p"+photo id. */
	Talk saveTalk(Account who, Talk t, Map<String, String> p) {
		String content = p.getOrDefault("contentstring", "");
		List<Object> elements = new ArrayList<>();
		for (String e : content.replaceFirst("^v\\d+_", "").split(Pattern.quote(SEP))) {
			if (e.startsWith("t") && e.length() > 1) {
				elements.add(e.substring(1));
			} else if (e.startsWith("p") && photos.containsKey(parse(e.substring(1), 0))) {
				elements.add(photos.get(parse(e.substring(1), 0)));
			}
		}
		if (elements.isEmpty()) {
			throw new Fail(6, "Write something.");
		}
		if (t == null) {
			t = new Talk();
			t.id = talks.isEmpty() ? 1 : ((TreeMap<Integer, Talk>) talks).firstKey() + 1;
			t.writer = who.id;
			t.createTime = now();
		}
		boolean created = !talks.containsKey(t.id);
		t.elements = elements;
		t.boardId = parse(p.get("boardid"), BOARD);
		t.headerType = parse(p.get("headertype"), 0);
		t.updateTime = now();
		talks.put(t.id, t);
		for (int follower : created ? followers(who.id) : new ArrayList<Integer>()) {
			feed(follower, 101, who, t.id, photoOfTarget("talk", t.id), "", true);
		}
		return t;
	}

	static int parse(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static List<Integer> ids(String csv) {
		List<Integer> out = new ArrayList<>();
		for (String s : csv == null ? new String[0] : csv.split(",")) {
			if (parse(s, 0) > 0) {
				out.add(parse(s, 0));
			}
		}
		return out;
	}
}
