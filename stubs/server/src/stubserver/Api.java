package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.Store.*;

import static stubserver.Store.has;
import static stubserver.Store.map;
import static stubserver.Store.o;
import static stubserver.Store.str;

/** The /v0 paths that the app's ZibitAPI calls, one method per family of paths. */
final class Api {
	private static final Set<String> SOCIAL = Set.of("item", "talk", "event", "user");
	private static final Set<String> LIKE_OPS = Set.of("checklike", "like", "unlike", "likers");

	/** One call: its path (shape has "#" for ids), arguments, session, and what the reply carries. */
	static final class Req {
		String[] segs;
		String shape, session, newSession, event;
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		Account me;
		final JsonObject info = new JsonObject();
		Integer point, achievement, totalPoint;

		String s(String k) {
			return p.getOrDefault(k, "");
		}

		int i(String k, int def) {
			return Store.parse(p.get(k), def);
		}

		int id(int index) {
			return Integer.parseInt(segs[index]);
		}

		Account login() {
			if (me == null) throw new Fail(0, "login needed");
			return me;
		}

		void put(String k, Object v) {
			info.add(k, Store.G.toJsonTree(v));
		}
	}

	private final Store st;
	private final TwitterStandIn twitter;

	Api(Store st, TwitterStandIn twitter) {
		this.st = st;
		this.twitter = twitter;
	}

	/** Literal segments win over ids: "item/popular" is a shape of its own, "item/#" any id. */
	void call(Req r) {
		String head = r.segs[0];
		if (SOCIAL.contains(head) && LIKE_OPS.contains(r.segs[r.segs.length - 1])) {
			likes(r);
		} else if (SOCIAL.contains(head) && r.shape.matches("\\w+/#/(comment|tagname)(/.*)?")) {
			comments(r);
		} else {
			switch (head) {
			case "account" -> account(r);
			case "item" -> items(r);
			case "user" -> users(r);
			case "talk" -> talks(r);
			case "photo" -> photos(r);
			case "collection" -> collections(r);
			case "main", "media", "channel", "event" -> media(r);
			case "shop" -> shop(r);
			case "search", "info" -> search(r);
			case "update", "log" -> update(r);
			default -> throw unknown(r);
			}
		}
	}

	private static Fail unknown(Req r) {
		return new Fail(404, "Unknown path /" + String.join("/", r.segs) + "/");
	}

	/** One page: requestkey is the offset ("" or none: first page); nextRequestKey is null on the last page. */
	private static <T> List<JsonElement> page(Req r, List<T> all, int defaultCount, Function<T, ?> shape) {
		int from = Math.min(Math.max(r.i("requestkey", 0), 0), all.size());
		int to = Math.min(from + Math.max(r.i("count", defaultCount), 1), all.size());
		r.put("nextRequestKey", to < all.size() ? String.valueOf(to) : null);
		return all.subList(from, to).stream().map(t -> Store.G.toJsonTree(shape.apply(t))).collect(Collectors.toList());
	}

	private Photo photoFile(Req r, int owner) {
		byte[] bytes = r.files.get("photo");
		return bytes == null || bytes.length == 0 ? null : st.upload(owner, bytes, r.p.get("caption"));
	}

	private List<JsonObject> userInfos(List<Integer> ids) {
		return map(ids, id -> o("id", id, "user", st.user(st.account(id))));
	}

	private List<Item> items(Predicate<Item> filter) {
		return st.items.values().stream().filter(filter).collect(Collectors.toList());
	}

	private static <T> List<T> filter(List<T> in, Predicate<T> keep) {
		return in.stream().filter(keep).collect(Collectors.toList());
	}

	// ---- /{item,talk,event}/checklike/, /{kind}/{id}/{like,unlike,likers}/ and the same under /{kind}/comment/ (user: guestbook)

	private void likes(Req r) {
		boolean ofComment = r.segs[1].equals("comment");
		String kind = r.segs[0] + (ofComment ? "/comment" : ""), op = r.segs[r.segs.length - 1];
		if (op.equals("checklike")) {
			r.put("likeInfos", map(Store.ids(r.p.get("targetids")), id -> st.likeInfo(kind, id, r.me)));
			return;
		}
		int id = r.id(ofComment ? 2 : 1);
		if (op.equals("likers")) {
			st.ownerOf(kind, id);
			List<Integer> who = new ArrayList<>(st.likes(kind, id));
			Collections.reverse(who);
			r.put("userInfos", page(r, userInfos(who), 50, x -> x));
			return;
		}
		st.like(r.login(), kind, id, op.equals("like"));
		r.put("likeInfo", st.likeInfo(kind, id, r.me));
		r.put("likeInfos", List.of(st.likeInfo(kind, id, r.me)));
	}

	// ---- /{item,talk,event,user}/{id}/comment/[post/ | {cid}/delete/ | {cid}/report/], /{kind}/{id}/tagname/

	private void comments(Req r) {
		String kind = r.segs[0];
		int target = r.id(1);
		st.ownerOf(kind, target);
		switch (r.shape.substring(kind.length() + 3)) {
		case "tagname" -> r.put("users", st.accounts.values().stream().filter(a -> a.nickname.toLowerCase().startsWith(r.s("keyword").toLowerCase()))
				.limit(10).map(st::user).collect(Collectors.toList()));
		case "comment" -> r.put("comments", page(r, st.commentsOf(kind, target), 10, c -> st.comment(c, r.me)));
		case "comment/post" -> { // the reply carries the first page, which replaces the app's list
			Account me = r.login();
			st.comment(me, kind, target, r.s("comment"), photoFile(r, me.id), r.i("itemid", 0), r.i("secretid", 0));
			r.p.remove("requestkey");
			r.put("comments", page(r, st.commentsOf(kind, target), 10, c -> st.comment(c, r.me)));
		}
		case "comment/#/delete" -> r.put("comment", st.comment(st.deleteComment(r.login(), kind, target, r.id(3)), r.me));
		case "comment/#/report" -> { }
		default -> throw unknown(r);
		}
	}

	// ---- /account/...

	private void account(Req r) {
		String op = r.shape.equals("account") ? "" : r.shape.substring("account/".length());
		boolean facebook = op.contains("facebook"), sns = facebook || op.contains("twitter");
		switch (op) {
		case "create", "createfacebook", "createtwitter" -> {
			String token = r.p.get("accesstoken");
			check(!sns || token != null && bySns(facebook, token) == null, 2, "This account has already joined.");
			Account a = st.newAccount(r.p.get("email"), sns ? null : r.s("password"), r.p.get("nickname"), null);
			a.photo = photoFile(r, a.id);
			a.facebookToken = facebook ? token : null;
			a.twitterToken = sns && !facebook ? token : null;
			twitterUser(a);
			signIn(r, a);
			r.achievement = st.award(a, 1); // Welcome
		}
		case "login" -> {
			Account a = st.byEmail(r.s("email").trim());
			check(a != null && a.password != null && a.password.equals(r.p.get("password")), 1, "Wrong e-mail or password.");
			signIn(r, a);
		}
		case "loginfacebook", "logintwitter" -> { // an unknown token gets no account, so the app opens its join form
			Account a = bySns(facebook, r.s("accesstoken"));
			if (a != null) signIn(r, a);
			else r.put("email", "");
		}
		case "logout" -> st.sessions.remove(r.session);
		case "checknickname" -> check(st.byNickname(r.s("nickname")) == null, 2, "This nickname is already taken.");
		case "checkemail" -> check(st.byEmail(r.s("email")) == null, 2, "This e-mail has already joined.");
		case "resetpassword" -> check(st.byEmail(r.s("email")) != null, 3, "No account uses this e-mail.");
		default -> {
			ownAccount(r, op, facebook, r.login());
			r.put("account", st.account(r.me));
		}
		}
	}

	private static void check(boolean ok, int code, String message) {
		if (!ok) throw new Fail(code, message);
	}

	private void ownAccount(Req r, String op, boolean facebook, Account me) {
		switch (op) {
		case "", "info" -> { }
		case "set" -> {
			String nickname = r.p.getOrDefault("nickname", me.nickname).trim();
			check(nickname.equalsIgnoreCase(me.nickname) || !nickname.isEmpty() && st.byNickname(nickname) == null, 2, "This nickname is already taken.");
			me.nickname = nickname;
			me.desc = r.p.getOrDefault("desc", me.desc);
			me.website = r.p.getOrDefault("website", me.website);
			Photo photo = photoFile(r, me.id);
			me.photo = photo != null ? photo : r.s("photodelete").equals("yes") ? null : me.photo;
		}
		case "setcoverphoto" -> {
			Photo photo = photoFile(r, me.id);
			me.coverPhoto = photo != null ? photo : r.s("photodelete").equals("yes") ? null : me.coverPhoto;
		}
		case "setpassword" -> {
			check(me.password == null || me.password.equals(r.p.get("prevpw")), 1, "The current password is wrong.");
			check(r.s("newpw").length() >= 6, 6, "Use at least 6 characters.");
			me.password = r.p.get("newpw");
		}
		case "alarmflag" -> r.put("flag", me.alarmFlag);
		case "alarmflag/set" -> me.alarmFlag = r.i("flag", me.alarmFlag);
		case "getachievementpublic" -> r.put("flag", me.achievementPublic);
		case "setachievementpublic" -> me.achievementPublic = r.i("public", me.achievementPublic);
		case "generatewebid" -> {
			String webId = r.s("webid").trim();
			check(me.webId.isEmpty(), 6, "You have a web id already.");
			check(!webId.isEmpty() && webId.length() <= 20, 6, "Enter a web id of 1 to 20 characters.");
			check(st.accounts.values().stream().noneMatch(a -> a.webId.equalsIgnoreCase(webId)), 2, "This web id is already taken.");
			me.webId = webId;
		}
		case "linkfacebook", "linktwitter" -> {
			Account other = bySns(facebook, r.s("accesstoken"));
			check(!r.s("accesstoken").isEmpty() && (other == null || other == me), 2, "This account is linked to another user.");
			if (facebook) me.facebookToken = r.s("accesstoken");
			else me.twitterToken = r.s("accesstoken");
			twitterUser(me);
		}
		case "unlinkfacebook", "unlinktwitter" -> { // the last way to log in stays
			check(me.password != null || (facebook ? me.twitterToken : me.facebookToken) != null, 8, "Set a password first.");
			if (facebook) me.facebookToken = null;
			else me.twitterToken = null;
		}
		case "feed", "feedbyfollow" -> { // feedbyfollow: what followees did (types 100 and up)
			boolean byFollow = op.equals("feedbyfollow");
			List<Feed> mine = st.feeds.stream().filter(f -> f.owner() == me.id && (!byFollow || f.type() >= 100))
					.sorted(Comparator.comparingInt(f -> -f.id())).collect(Collectors.toList());
			r.put("feeds", page(r, mine, 25, st::feed));
			int newest = mine.isEmpty() ? 0 : mine.get(0).id();
			if (byFollow) me.followFeedReadId = newest;
			else me.myFeedReadId = newest;
		}
		default -> throw unknown(r);
		}
	}

	/** Takes the id and screen name of the Twitter user who holds the account's token ("" when none). */
	private void twitterUser(Account a) {
		String[] holder = twitter.holder(a.twitterToken);
		a.twitterId = holder == null ? "" : holder[0];
		a.twitterName = holder == null ? "" : holder[1];
	}

	private Account bySns(boolean facebook, String token) {
		return st.accounts.values().stream().filter(a -> token.equals(facebook ? a.facebookToken : a.twitterToken)).findFirst().orElse(null);
	}

	private void signIn(Req r, Account a) {
		r.newSession = st.signIn(a);
		r.me = a;
		a.deviceToken = r.p.getOrDefault("devicetoken", a.deviceToken);
		r.put("account", st.account(a));
		r.totalPoint = a.point;
	}

	// ---- /item/...  (categoryid, except popular and search: categoryId)

	private void items(Req r) {
		Set<Integer> categories = st.categories(r.i(r.p.containsKey("categoryId") ? "categoryId" : "categoryid", 0));
		Predicate<Item> inCategory = it -> categories == null || categories.contains(it.categoryId);
		switch (r.shape) {
		case "item" -> r.put("items", page(r, items(inCategory), 70, st::item));
		case "item/popular" -> {
			List<Item> all = items(inCategory);
			all.sort(Comparator.comparingInt(it -> -(st.likes("item", it.id).size() * 2 + st.commentsOf("item", it.id).size())));
			r.put("items", page(r, all, 33, st::item));
		}
		case "item/search" -> {
			int node = r.i("nodeid", 0);
			r.put("items", page(r, items(inCategory.and(it -> node > 0 ? hasNode(it, node) : matches(it, r.s("keyword")))), 30, st::item));
		}
		case "item/interest" -> {
			JsonObject interest = st.byId("interestInfos", r.i("interestid", 0));
			r.put("items", page(r, items(it -> interest != null && matches(it, str(interest, "name"))), 30, st::item));
		}
		case "item/zibitpick" -> {
			List<JsonObject> picks = filter(st.list("zibitpicks"), z -> st.items.containsKey(Store.num(z, "item", 0)));
			r.put("zibitpicks", page(r, picks, 33, z -> {
				Item it = st.items.get(Store.num(z, "item", 0));
				return o("id", z.get("id"), "title", z.get("title"), "item", st.item(it), "photo", st.photo(it.mainPhoto), "createTime", z.get("createTime"));
			}));
		}
		case "item/random" -> {
			List<Item> all = items(it -> true);
			if (all.isEmpty()) throw new Fail(3, "There are no items yet.");
			r.put("item", st.item(all.get(st.random.nextInt(all.size()))));
		}
		case "item/post" -> { // 10 gold a post; achievement 2 for the first
			Account me = r.login();
			boolean first = st.itemsOf(me.id).isEmpty();
			r.put("item", st.item(st.saveItem(me, null, r.p)));
			me.point += 10;
			r.point = 10;
			r.totalPoint = me.point;
			r.achievement = first ? st.award(me, 2) : null;
		}
		case "item/#" -> r.put("item", st.item(st.item(r.id(1))));
		case "item/#/edit" -> r.put("item", st.item(st.saveItem(r.login(), own(r, st.item(r.id(1))), r.p)));
		case "item/#/delete" -> st.items.remove(own(r, st.item(r.id(1))).id);
		case "item/#/report" -> st.item(r.id(1));
		case "item/#/similars" -> {
			Item it = st.item(r.id(1));
			r.put("itemPhotoInfos", page(r, items(x -> x.id != it.id && x.categoryId == it.categoryId), 10,
					x -> o("itemId", x.id, "itemName", x.name, "photo", st.photo(x.mainPhoto))));
		}
		default -> throw unknown(r);
		}
	}

	private Item own(Req r, Item it) {
		if (it.writer != r.login().id) throw new Fail(4, "Only the writer can change this item.");
		return it;
	}

	/** Tagged with the node, or its product has the node's brand or model name. */
	private boolean hasNode(Item it, int nodeId) {
		JsonObject node = st.byId("nodes", nodeId);
		String name = node == null ? "" : str(node, "name");
		return it.tagNodes.contains(nodeId) || it.product != null
				&& (name.equalsIgnoreCase(str(it.product, "brandName")) || name.equalsIgnoreCase(str(it.product, "modelName")));
	}

	/** The keyword in the name, brand, model or a tag. */
	private boolean matches(Item it, String keyword) {
		return has(it.name, keyword) || it.product != null && (has(str(it.product, "brandName"), keyword) || has(str(it.product, "modelName"), keyword))
				|| it.tagNodes.stream().anyMatch(id -> has(str(st.node(id), "name"), keyword));
	}

	// ---- /user/?nickname=, /user/search/, /user/checkfollow/, /user/{id}/...

	private void users(Req r) {
		switch (r.shape) {
		case "user" -> {
			Account a = st.byNickname(r.s("nickname"));
			r.put("user", a == null ? null : st.user(a));
		}
		case "user/search" -> r.put("users", map(filter(new ArrayList<>(st.accounts.values()), a -> has(a.nickname, r.s("nickname"))), st::user));
		case "user/checkfollow" -> r.put("followInfos", map(Store.ids(r.p.get("userids")),
				id -> o("id", id, "status", r.me != null && r.me.followees.contains(id) ? 1 : 0)));
		case "user/#" -> {
			Account a = st.account(r.id(1));
			r.put("user", st.user(a));
			r.put("userDetail", st.userDetail(a, r.me));
		}
		case "user/#/items", "user/#/likeitems" -> {
			Account a = st.account(r.id(1));
			Set<Integer> categories = st.categories(r.i("categoryid", 0));
			List<Item> list = r.shape.endsWith("likeitems") ? st.likedItems(a.id) : st.itemsOf(a.id);
			r.put("items", page(r, filter(list, it -> categories == null || categories.contains(it.categoryId)), 30, st::item));
		}
		case "user/#/follow", "user/#/unfollow" -> {
			Account me = r.login();
			st.follow(me, r.id(1), r.shape.endsWith("/follow"));
			r.put("followInfo", o("id", r.id(1), "status", me.followees.contains(r.id(1)) ? 1 : 0));
		}
		case "user/#/followers" -> r.put("userInfos", page(r, userInfos(st.followers(st.account(r.id(1)).id)), 50, x -> x));
		case "user/#/followees" -> r.put("userInfos", page(r, userInfos(new ArrayList<>(st.account(r.id(1)).followees)), 50, x -> x));
		case "user/#/talks" -> {
			int id = st.account(r.id(1)).id;
			talkList(r, t -> t.writer == id);
		}
		default -> throw unknown(r);
		}
	}

	// ---- /talk/... (the lounge), /user/{id}/talks

	private void talks(Req r) {
		switch (r.shape) {
		case "talk" -> talkList(r, t -> r.i("headertype", 0) == 0 || t.headerType == r.i("headertype", 0));
		case "talk/search" -> talkList(r, t -> has(Store.text(t), r.s("keyword")));
		case "talk/post" -> r.put("talk", st.talk(st.saveTalk(r.login(), null, r.p)));
		case "talk/#" -> r.put("talk", st.talk(st.talk(r.id(1))));
		case "talk/#/edit" -> r.put("talk", st.talk(st.saveTalk(r.login(), ownTalk(r), r.p)));
		case "talk/#/delete" -> st.talks.remove(ownTalk(r).id);
		case "talk/#/report" -> st.talk(r.id(1));
		default -> throw unknown(r);
		}
	}

	private Talk ownTalk(Req r) {
		Talk t = st.talk(r.id(1));
		if (t.writer != r.login().id) throw new Fail(4, "Only the writer can change this post.");
		return t;
	}

	private void talkList(Req r, Predicate<Talk> keep) {
		int board = r.i("boardid", Store.BOARD);
		r.put("talks", page(r, filter(new ArrayList<>(st.talks.values()), t -> t.boardId == board && keep.test(t)), 33, st::talk));
	}

	// ---- /photo/ (multipart upload), /photo/{id}/caption/set/, /photo/{x}/

	private void photos(Req r) {
		switch (r.shape) {
		case "photo" -> {
			Photo p = photoFile(r, r.login().id);
			if (p == null) throw new Fail(6, "No photo was sent.");
			r.put("photo", st.photo(p));
		}
		case "photo/#/caption/set" -> {
			Photo p = st.photos.get(r.id(1));
			if (p == null || p.owner != r.login().id) throw new Fail(3, "No such photo.");
			p.caption = r.p.get("caption");
			r.put("photo", st.photo(p));
		}
		case "photo/#" -> r.put("photo", st.photo(st.photos.get(r.id(1))));
		default -> {
			if (r.segs.length != 2) throw unknown(r);
		}
		}
	}

	// ---- /collection/... (folders of one's own items)

	private void collections(Req r) {
		switch (r.shape) {
		case "collection/post", "collection/#/edit" -> {
			Account me = r.login();
			Folder f = r.shape.equals("collection/post") ? new Folder() : folder(r, true);
			if (r.s("name").trim().isEmpty()) throw new Fail(6, "Enter the folder's name.");
			if (f.id == 0) {
				f.id = st.next("folder");
				f.owner = me.id;
			}
			f.name = r.s("name").trim();
			f.nameColor = r.p.getOrDefault("namecolor", "#000000");
			f.cover = st.photos.get(r.i("coverphotoid", 0));
			f.itemIds = filter(Store.ids(r.p.get("itemids")), id -> st.items.containsKey(id) && st.items.get(id).writer == me.id);
			f.updateTime = Store.now();
			st.folders.put(f.id, f);
			r.put("collection", st.folder(f));
			r.put("items", map(st.folderItems(f), st::item));
		}
		case "collection/#" -> {
			Folder f = folder(r, false);
			r.put("collection", st.folder(f));
			r.put("items", map(st.folderItems(f), st::item));
		}
		case "collection/#/delete" -> st.folders.remove(folder(r, true).id);
		default -> throw unknown(r);
		}
	}

	private Folder folder(Req r, boolean toChange) {
		Folder f = Store.found(st.folders.get(r.id(1)), "This folder was deleted.");
		if (toChange && f.owner != r.login().id) throw new Fail(4, "Only the owner can change this folder.");
		return f;
	}

	// ---- /main/banner/, /media/, /media/search/, /channel/{id}/, /event/{id}/

	private List<JsonObject> medias(String keyword) {
		return filter(st.list("medias"), m -> has(str(m, "title"), keyword) || has(str(m, "text"), keyword));
	}

	private void media(Req r) {
		switch (r.shape) {
		case "main/banner" -> r.put("banners", map(st.list("banners"), b -> st.withRefs(b, r.me)));
		case "media" -> {
			int type = r.i("type", 0);
			r.put("medias", page(r, filter(st.list("medias"), m -> type == 0 || Store.num(m, "type", 0) == type), 30, m -> st.withRefs(m, r.me)));
			r.put("banners", map(st.list("mediaBanners"), b -> st.withRefs(b, r.me)));
		}
		case "media/search" -> r.put("medias", page(r, medias(r.s("keyword")), 30, m -> st.withRefs(m, r.me)));
		case "channel/#" -> r.put("channel", Store.found(st.byId("channels", r.id(1)), "No such channel."));
		case "event/#" -> r.put("event", st.event(r.id(1)));
		default -> throw unknown(r);
		}
	}

	// ---- /shop/ (type 1 hot, 2 all), /shop/product/{id}/[buy/]: buying spends the account's gold

	private void shop(Req r) {
		switch (r.shape) {
		case "shop" -> {
			int type = r.i("type", 2);
			r.put("shopInfos", page(r, filter(st.list("shopInfos"), s -> type != 1 || Store.num(s, "type", 0) == 1), 30, s -> st.withRefs(s, r.me)));
			r.put("shopBanners", map(st.list("shopBanners"), b -> st.withRefs(b, r.me)));
		}
		case "shop/product/#" -> r.put("product", st.product(r.id(2), r.me));
		case "shop/product/#/buy" -> {
			Account me = r.login();
			int id = r.id(2), price = st.product(id, me).get("price").getAsInt();
			if (me.bought.contains(id)) throw new Fail(7, "You already bought this.");
			if (me.point < price) throw new Fail(5, "Not enough gold.");
			me.point -= price;
			me.bought.add(id);
			r.put("product", st.product(id, me));
			r.totalPoint = me.point;
		}
		default -> throw unknown(r);
		}
	}

	// ---- /search/, /search/info/, /search/seller, /search/sellerproduct/, /info/nameplate/, /info/likeimage/

	private void search(Req r) {
		String keyword = r.s("keyword");
		switch (r.shape) {
		case "search" -> { // the requestkey pages the users
			List<Item> found = items(it -> matches(it, keyword));
			List<Account> users = filter(new ArrayList<>(st.accounts.values()), a -> has(a.nickname, keyword));
			List<JsonObject> medias = medias(keyword);
			r.put("items", map(found.subList(0, Math.min(r.i("itemcount", 8), found.size())), st::item));
			r.put("medias", map(medias.subList(0, Math.min(r.i("mediacount", 1), medias.size())), m -> st.withRefs(m, r.me)));
			r.p.put("count", r.p.getOrDefault("usercount", "20"));
			r.put("users", page(r, users, 20, st::user));
			r.put("totalItemCount", found.size());
			r.put("totalUserCount", users.size());
			r.put("totalMediaCount", medias.size());
		}
		case "search/info" -> { // type all/brand/model/tag; a keyword searches, else the children of parentid
			String type = r.p.getOrDefault("type", "all");
			r.put("nodes", st.list("nodes").stream()
					.filter(n -> type.equals("all") || type.equals(str(n, "nodeType")))
					.filter(n -> r.p.containsKey("keyword") ? has(str(n, "name"), keyword) : Store.num(n, "parentId", 0) == r.i("parentid", 0))
					.map(n -> st.node(Store.num(n, "id", 0))).collect(Collectors.toList()));
		}
		case "search/seller" -> r.put("sellers", filter(st.list("sellers"), s -> has(str(s, "name"), keyword)));
		case "search/sellerproduct" -> {
			r.put("keyword", keyword);
			r.put("sellerProducts", page(r, filter(st.list("sellerProducts"), s -> has(str(s, "modelName"), keyword) || has(str(s, "brandName"), keyword)),
					10, s -> st.withRefs(s, r.me)));
		}
		case "info/nameplate" -> r.put("nameplateInfos", st.list("nameplateInfos"));
		case "info/likeimage" -> r.put("likeimageInfos", st.list("likeimageInfos"));
		default -> throw unknown(r);
		}
	}

	// ---- /update/check/, /update/achievementinfo/, /update/devicetoken/, /log/...

	private void update(Req r) {
		switch (r.shape) {
		case "update/check" -> {
			Map<Integer, JsonObject> newestItem = new HashMap<>();
			st.items.values().forEach(it -> newestItem.putIfAbsent(it.categoryId, o("cid", it.categoryId, "id", it.id, "time", it.createTime)));
			List<JsonObject> newestTalk = st.talks.values().stream().limit(1).map(t -> o("boardId", t.boardId, "id", t.id, "time", t.createTime))
					.collect(Collectors.toList());
			if ("true".equals(r.p.get("requestreviewpoint")) && r.me != null && !r.me.reviewPointGiven) {
				r.me.reviewPointGiven = true;
				r.me.point += 100;
				r.point = 100;
				r.event = "recvReviewPoint";
			}
			JsonObject account = r.me == null ? null : st.account(r.me);
			r.put("updateInfos", o("info", st.config, "item", new ArrayList<>(newestItem.values()), "talk", newestTalk, "media", List.of(),
					"recentMyFeedId", account == null ? 0 : account.get("myFeedRecentId"),
					"recentFollowFeedId", account == null ? 0 : account.get("followFeedRecentId")));
			versioned(r, "categoryver", "categoryVer", "categoryInfos");
			versioned(r, "interestver", "interestVer", "interestInfos");
			versioned(r, "packagever", "packageVer", "packageInfos");
			versioned(r, "talkresourcever", "talkResourceVer", "talkResourceInfo");
			versioned(r, "eventbannerver", "eventBannerVer", "eventBannerInfos");
			versioned(r, "achievementver", "achievementVer", "achievementInfos");
			versioned(r, "mainpopupver", "mainPopupVer", "mainPopupInfo");
			r.put("account", account);
			r.totalPoint = r.me == null ? null : r.me.point;
		}
		case "update/achievementinfo" -> r.put("achievementInfos", st.seed.get("achievementInfos"));
		case "update/devicetoken" -> {
			if (r.me != null) r.me.deviceToken = r.p.get("devicetoken");
		}
		case "log/tryshare" -> { }
		case "log/facebookinvite" -> st.facebookInvites.add(r.login().id + ":" + r.s("facebookid"));
		default -> throw unknown(r);
		}
	}

	/** Sends a seed block and its version unless the app sent that version already. */
	private void versioned(Req r, String param, String versionKey, String dataKey) {
		String version = st.seed.get(versionKey).getAsString();
		if (version.equals(r.p.get(param))) return;
		r.put(versionKey, version);
		JsonElement data = st.seed.get(dataKey);
		r.put(dataKey, data.isJsonArray() ? map(st.list(dataKey), x -> st.withRefs(x, r.me)) : st.withRefs(data.getAsJsonObject(), r.me));
	}
}
