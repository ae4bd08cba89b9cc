package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.Store.Account;
import stubserver.Store.Comment;
import stubserver.Store.Fail;
import stubserver.Store.Folder;
import stubserver.Store.Item;
import stubserver.Store.Photo;
import stubserver.Store.Talk;

import static stubserver.Store.has;
import static stubserver.Store.o;
import static stubserver.Store.str;

/** The /v0 paths the app's ZibitAPI calls, one method per family of paths. */
final class Api {
	private static final Set<String> SOCIAL = new HashSet<>(Arrays.asList("item", "talk", "event", "user"));
	private static final Set<String> LIKE_OPS = new HashSet<>(Arrays.asList("checklike", "like", "unlike", "likers"));

	/** One call: its path (ids as "#" in shape), its arguments and what the reply will carry. */
	static final class Req {
		String[] segs;
		String shape, session, newSession, event;
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		Account me;
		final JsonObject info = new JsonObject();
		Integer point, achievement, totalPoint;

		String s(String k, String def) {
			return p.getOrDefault(k, def);
		}

		int i(String k, int def) {
			return Store.parse(p.get(k), def);
		}

		int id(int index) {
			return Integer.parseInt(segs[index]);
		}

		Account login() {
			if (me == null) {
				throw new Fail(0, "login needed");
			}
			return me;
		}

		void put(String k, Object v) {
			info.add(k, Store.G.toJsonTree(v));
		}
	}

	private final Store st;

	Api(Store st) {
		this.st = st;
	}

	void call(Req r) {
		String head = r.segs[0], last = r.segs[r.segs.length - 1];
		if (SOCIAL.contains(head) && LIKE_OPS.contains(last)) {
			likes(r);
		} else if (SOCIAL.contains(head) && r.shape.matches("\\w+/#/(comment|tagname)(/.*)?")) {
			comments(r);
		} else {
			switch (head) {
			case "account": account(r); break;
			case "item": items(r); break;
			case "user": users(r); break;
			case "talk": talks(r); break;
			case "photo": photos(r); break;
			case "collection": collections(r); break;
			case "main": case "media": case "channel": case "event": media(r); break;
			case "shop": shop(r); break;
			case "search": case "info": search(r); break;
			case "update": case "log": update(r); break;
			default: throw unknown(r);
			}
		}
	}

	private static Fail unknown(Req r) {
		return new Fail(404, "Unknown path /" + String.join("/", r.segs) + "/");
	}

	/** One page of a list: requestkey is the offset ("" or none = first page), nextRequestKey null on the last page. */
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
		return Store.map(ids, id -> o("id", id, "user", st.user(st.account(id))));
	}

	// ---- likes: /{item,talk,event}/checklike/, /{kind}/{id}/{like,unlike,likers}/, the same under /{kind}/comment/

	private void likes(Req r) {
		boolean ofComment = r.segs[1].equals("comment");
		String kind = r.segs[0] + (ofComment ? "/comment" : "");
		String op = r.segs[r.segs.length - 1];
		if (op.equals("checklike")) {
			r.put("likeInfos", Store.map(Store.ids(r.p.get("targetids")), id -> st.likeInfo(kind, id, r.me)));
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
		JsonObject info = st.likeInfo(kind, id, r.me);
		r.put("likeInfo", info);
		r.put("likeInfos", Collections.singletonList(info));
	}

	// ---- comments: /{item,talk,event,user}/{id}/comment/[post/ | {cid}/delete/ | {cid}/report/], /{kind}/{id}/tagname/

	private void comments(Req r) {
		String kind = r.segs[0];
		int target = r.id(1);
		st.ownerOf(kind, target);
		switch (r.shape.substring(kind.length() + 3)) {
		case "tagname":
			String keyword = r.s("keyword", "");
			r.put("users", st.accounts.values().stream().filter(a -> a.nickname.toLowerCase().startsWith(keyword.toLowerCase()))
					.limit(10).map(st::user).collect(Collectors.toList()));
			break;
		case "comment/post":
			Account me = r.login();
			st.comment(me, kind, target, r.s("comment", ""), photoFile(r, me.id), r.i("itemid", 0), r.i("secretid", 0));
			r.p.remove("requestkey");
			r.put("comments", page(r, st.commentsOf(kind, target), 10, c -> st.comment(c, r.me)));
			break;
		case "comment":
			r.put("comments", page(r, st.commentsOf(kind, target), 10, c -> st.comment(c, r.me)));
			break;
		case "comment/#/delete":
			Comment c = st.deleteComment(r.login(), kind, target, r.id(3));
			r.put("comment", st.comment(c, r.me));
			break;
		case "comment/#/report":
			break;
		default:
			throw unknown(r);
		}
	}

	// ---- account

	private void account(Req r) {
		String op = r.shape.equals("account") ? "" : r.shape.substring("account/".length());
		switch (op) {
		case "create": case "createfacebook": case "createtwitter": {
			String token = r.p.get("accesstoken");
			boolean facebook = op.equals("createfacebook"), twitter = op.equals("createtwitter");
			if ((facebook || twitter) && (token == null || bySns(facebook, token) != null)) {
				throw new Fail(2, token == null ? "Log in with the service first." : "This account has already joined.");
			}
			Account a = st.newAccount(r.p.get("email"), facebook || twitter ? null : r.s("password", ""), r.p.get("nickname"), null);
			a.photo = photoFile(r, a.id);
			a.facebookToken = facebook ? token : null;
			a.twitterToken = twitter ? token : null;
			a.deviceToken = r.p.get("devicetoken");
			signIn(r, a);
			return;
		}
		case "login": {
			Account a = st.byEmail(r.s("email", "").trim());
			if (a == null || a.password == null || !a.password.equals(r.p.get("password"))) {
				throw new Fail(1, "Wrong e-mail or password.");
			}
			signIn(r, a);
			return;
		}
		case "loginfacebook": case "logintwitter": {
			Account a = bySns(op.equals("loginfacebook"), r.s("accesstoken", ""));
			if (a != null) {
				signIn(r, a);
			} else {
				r.put("email", "");
				r.put("nickname", "");
			}
			return;
		}
		case "logout":
			st.sessions.remove(r.session);
			return;
		case "checknickname":
			if (st.byNickname(r.s("nickname", "")) != null) {
				throw new Fail(2, "This nickname is already taken.");
			}
			return;
		case "checkemail":
			if (st.byEmail(r.s("email", "")) != null) {
				throw new Fail(2, "This e-mail is already joined.");
			}
			return;
		case "resetpassword":
			if (st.byEmail(r.s("email", "")) == null) {
				throw new Fail(3, "No account uses this e-mail.");
			}
			return;
		default:
			break;
		}
		Account me = r.login();
		switch (op) {
		case "": case "info":
			break;
		case "set": {
			String nickname = r.p.get("nickname");
			if (nickname != null && !nickname.equalsIgnoreCase(me.nickname)) {
				if (nickname.trim().isEmpty() || st.byNickname(nickname) != null) {
					throw new Fail(2, "This nickname is already taken.");
				}
				me.nickname = nickname.trim();
			}
			me.desc = r.s("desc", me.desc);
			me.website = r.s("website", me.website);
			Photo photo = photoFile(r, me.id);
			me.photo = photo != null ? photo : "yes".equals(r.p.get("photodelete")) ? null : me.photo;
			break;
		}
		case "setcoverphoto": {
			Photo photo = photoFile(r, me.id);
			me.cover = photo != null ? photo : "yes".equals(r.p.get("photodelete")) ? null : me.cover;
			break;
		}
		case "setpassword":
			if (me.password != null && !me.password.equals(r.p.get("prevpw"))) {
				throw new Fail(1, "The current password is wrong.");
			}
			if (r.s("newpw", "").length() < 6) {
				throw new Fail(6, "Use at least 6 characters.");
			}
			me.password = r.p.get("newpw");
			return;
		case "alarmflag":
			r.put("flag", me.alarmFlag);
			return;
		case "alarmflag/set":
			me.alarmFlag = r.i("flag", me.alarmFlag);
			return;
		case "getachievementpublic":
			r.put("flag", me.achievementPublic);
			return;
		case "setachievementpublic":
			me.achievementPublic = r.i("public", me.achievementPublic);
			return;
		case "generatewebid": {
			String webId = r.s("webid", "").trim();
			if (webId.isEmpty() || webId.length() > 20 || !me.webId.isEmpty()) {
				throw new Fail(6, "Enter a web id of 1 to 20 characters.");
			}
			if (st.accounts.values().stream().anyMatch(a -> a.webId.equalsIgnoreCase(webId))) {
				throw new Fail(2, "This web id is already taken.");
			}
			me.webId = webId;
			return;
		}
		case "linkfacebook": case "linktwitter": {
			boolean facebook = op.equals("linkfacebook");
			String token = r.s("accesstoken", "");
			Account other = bySns(facebook, token);
			if (token.isEmpty() || other != null && other != me) {
				throw new Fail(2, "This account is linked to another user.");
			}
			if (facebook) {
				me.facebookToken = token;
			} else {
				me.twitterToken = token;
			}
			break;
		}
		case "unlinkfacebook": case "unlinktwitter": {
			boolean facebook = op.equals("unlinkfacebook");
			if (me.password == null && (facebook ? me.twitterToken : me.facebookToken) == null) {
				throw new Fail(8, "Set a password before unlinking your only login.");
			}
			if (facebook) {
				me.facebookToken = null;
			} else {
				me.twitterToken = null;
			}
			break;
		}
		case "feed": case "feedbyfollow": {
			boolean byFollow = op.equals("feedbyfollow");
			List<Store.Feed> mine = st.feeds.stream().filter(f -> f.owner == me.id && f.byFollow == byFollow)
					.sorted(Comparator.comparingInt((Store.Feed f) -> -f.id)).collect(Collectors.toList());
			r.put("feeds", page(r, mine, 25, st::feed));
			if (!mine.isEmpty() && byFollow) {
				me.followFeedReadId = mine.get(0).id;
			} else if (!mine.isEmpty()) {
				me.myFeedReadId = mine.get(0).id;
			}
			return;
		}
		default:
			throw unknown(r);
		}
		r.put("account", st.account(me));
	}

	private Account bySns(boolean facebook, String token) {
		return st.accounts.values().stream().filter(a -> token.equals(facebook ? a.facebookToken : a.twitterToken)).findFirst().orElse(null);
	}

	private void signIn(Req r, Account a) {
		r.newSession = st.signIn(a);
		r.me = a;
		if (r.p.containsKey("devicetoken")) {
			a.deviceToken = r.p.get("devicetoken");
		}
		r.put("account", st.account(a));
		r.totalPoint = a.point;
	}

	// ---- items

	private void items(Req r) {
		Set<Integer> categories = st.categories(r.p.containsKey("categoryId") ? r.i("categoryId", 0) : r.i("categoryid", 0));
		Predicate<Item> inCategory = it -> categories == null || categories.contains(it.categoryId);
		List<Item> all = st.items.values().stream().filter(inCategory).collect(Collectors.toList());
		switch (r.shape) {
		case "item":
			r.put("items", page(r, all, 70, st::item));
			break;
		case "item/popular":
			all.sort(Comparator.comparingInt((Item it) -> -(st.likes("item", it.id).size() * 2 + st.commentsOf("item", it.id).size())));
			r.put("items", page(r, all, 33, st::item));
			break;
		case "item/search": {
			String keyword = r.s("keyword", "");
			int nodeId = r.i("nodeid", 0);
			r.put("items", page(r, all.stream().filter(it -> nodeId > 0 ? hasNode(it, nodeId) : matches(it, keyword))
					.collect(Collectors.toList()), 30, st::item));
			break;
		}
		case "item/interest": {
			JsonObject interest = st.byId("interestInfos", r.i("interestid", 0));
			String keyword = interest == null ? "" : str(interest, "name");
			r.put("items", page(r, all.stream().filter(it -> matches(it, keyword)).collect(Collectors.toList()), 30, st::item));
			break;
		}
		case "item/zibitpick":
			r.put("zibitpicks", page(r, st.list("zibitpicks").stream().filter(z -> st.items.containsKey(Store.num(z, "item", 0)))
					.collect(Collectors.toList()), 33, z -> {
						Item it = st.items.get(Store.num(z, "item", 0));
						return o("id", z.get("id"), "title", z.get("title"), "item", st.item(it), "photo", st.photo(it.mainPhoto),
								"createTime", z.get("createTime"));
					}));
			break;
		case "item/random":
			if (all.isEmpty()) {
				throw new Fail(3, "There are no items yet.");
			}
			r.put("item", st.item(all.get(st.random.nextInt(all.size()))));
			break;
		case "item/post": {
			Account me = r.login();
			boolean first = st.itemsOf(me.id).isEmpty();
			Item it = st.saveItem(me, null, r.p);
			me.point += 10;
			r.point = 10;
			r.totalPoint = me.point;
			r.achievement = first ? st.award(me, 2) : null;
			r.put("item", st.item(it));
			break;
		}
		case "item/#":
			r.put("item", st.item(st.item(r.id(1))));
			break;
		case "item/#/edit":
			r.put("item", st.item(st.saveItem(r.login(), own(r, st.item(r.id(1))), r.p)));
			break;
		case "item/#/delete":
			st.items.remove(own(r, st.item(r.id(1))).id);
			break;
		case "item/#/report":
			st.item(r.id(1));
			break;
		case "item/#/similars": {
			Item it = st.item(r.id(1));
			List<Item> same = st.items.values().stream().filter(x -> x.id != it.id && x.categoryId == it.categoryId).collect(Collectors.toList());
			r.put("itemPhotoInfos", page(r, same, 10, x -> o("itemId", x.id, "itemName", x.name, "photo", st.photo(x.mainPhoto))));
			break;
		}
		default:
			throw unknown(r);
		}
	}

	private Item own(Req r, Item it) {
		if (it.writer != r.login().id) {
			throw new Fail(4, "Only the writer can change this item.");
		}
		return it;
	}

	private boolean hasNode(Item it, int nodeId) {
		JsonObject node = st.byId("nodes", nodeId);
		String name = node == null ? "" : str(node, "name");
		return it.tagNodes.contains(nodeId) || it.product != null
				&& (name.equalsIgnoreCase(str(it.product, "brandName")) || name.equalsIgnoreCase(str(it.product, "modelName")));
	}

	private boolean matches(Item it, String keyword) {
		if (has(it.name, keyword) || it.product != null && (has(str(it.product, "brandName"), keyword) || has(str(it.product, "modelName"), keyword))) {
			return true;
		}
		return it.tagNodes.stream().anyMatch(id -> has(str(st.node(id), "name"), keyword));
	}

	// ---- users: /user/?nickname=, /user/search/, /user/checkfollow/, /user/{id}/...

	private void users(Req r) {
		switch (r.shape) {
		case "user": {
			Account a = st.byNickname(r.s("nickname", ""));
			r.put("user", a == null ? null : st.user(a));
			break;
		}
		case "user/search":
			r.put("users", st.accounts.values().stream().filter(a -> has(a.nickname, r.s("nickname", ""))).map(st::user).collect(Collectors.toList()));
			break;
		case "user/checkfollow":
			r.put("followInfos", Store.map(Store.ids(r.p.get("userids")),
					id -> o("id", id, "status", r.me != null && r.me.followees.contains(id) ? 1 : 0)));
			break;
		case "user/#": {
			Account a = st.account(r.id(1));
			r.put("user", st.user(a));
			r.put("userDetail", st.userDetail(a, r.me));
			break;
		}
		case "user/#/items": case "user/#/likeitems": {
			Account a = st.account(r.id(1));
			Set<Integer> categories = st.categories(r.i("categoryid", 0));
			List<Item> list = r.shape.endsWith("likeitems") ? st.likedItems(a.id) : st.itemsOf(a.id);
			list.removeIf(it -> categories != null && !categories.contains(it.categoryId));
			r.put("items", page(r, list, 30, st::item));
			break;
		}
		case "user/#/follow": case "user/#/unfollow": {
			Account me = r.login();
			st.follow(me, r.id(1), r.shape.endsWith("/follow"));
			r.put("followInfo", o("id", r.id(1), "status", me.followees.contains(r.id(1)) ? 1 : 0));
			break;
		}
		case "user/#/followers":
			r.put("userInfos", page(r, userInfos(st.followers(st.account(r.id(1)).id)), 50, x -> x));
			break;
		case "user/#/followees":
			r.put("userInfos", page(r, userInfos(new ArrayList<>(st.account(r.id(1)).followees)), 50, x -> x));
			break;
		case "user/#/talks": {
			int id = st.account(r.id(1)).id;
			talkList(r, t -> t.writer == id);
			break;
		}
		default:
			throw unknown(r);
		}
	}

	// ---- talks (the lounge)

	private void talks(Req r) {
		switch (r.shape) {
		case "talk": {
			int header = r.i("headertype", 0);
			talkList(r, t -> header == 0 || t.headerType == header);
			break;
		}
		case "talk/search":
			talkList(r, t -> has(st.talk(t).get("text").getAsString(), r.s("keyword", "")));
			break;
		case "talk/post":
			r.put("talk", st.talk(st.saveTalk(r.login(), null, r.p)));
			break;
		case "talk/#":
			r.put("talk", st.talk(st.talk(r.id(1))));
			break;
		case "talk/#/edit":
			r.put("talk", st.talk(st.saveTalk(r.login(), ownTalk(r), r.p)));
			break;
		case "talk/#/delete":
			st.talks.remove(ownTalk(r).id);
			break;
		case "talk/#/report":
			st.talk(r.id(1));
			break;
		default:
			throw unknown(r);
		}
	}

	private Talk ownTalk(Req r) {
		Talk t = st.talk(r.id(1));
		if (t.writer != r.login().id) {
			throw new Fail(4, "Only the writer can change this post.");
		}
		return t;
	}

	private void talkList(Req r, Predicate<Talk> filter) {
		int board = r.i("boardid", Store.BOARD);
		List<Talk> list = st.talks.values().stream().filter(t -> t.boardId == board && filter.test(t)).collect(Collectors.toList());
		r.put("talks", page(r, list, 33, st::talk));
	}

	// ---- photos: /photo/ (multipart upload), /photo/{id}/caption/set/, /photo/{x}/

	private void photos(Req r) {
		switch (r.shape) {
		case "photo": {
			Photo p = photoFile(r, r.login().id);
			if (p == null) {
				throw new Fail(6, "No photo was sent.");
			}
			r.put("photo", st.photo(p));
			break;
		}
		case "photo/#/caption/set": {
			Photo p = st.photos.get(r.id(1));
			if (p == null || p.owner != r.login().id) {
				throw new Fail(3, "No such photo.");
			}
			p.caption = r.p.get("caption");
			r.put("photo", st.photo(p));
			break;
		}
		case "photo/#":
			r.put("photo", st.photo(st.photos.get(r.id(1))));
			break;
		default:
			if (r.segs.length != 2) {
				throw unknown(r);
			}
		}
	}

	// ---- collections (folders of one's own items)

	private void collections(Req r) {
		switch (r.shape) {
		case "collection/post": case "collection/#/edit": {
			Account me = r.login();
			Folder f = r.shape.equals("collection/post") ? new Folder() : ownFolder(r);
			if (r.s("name", "").trim().isEmpty()) {
				throw new Fail(6, "Enter the folder's name.");
			}
			if (f.id == 0) {
				f.id = st.folders.keySet().stream().mapToInt(x -> x).max().orElse(0) + 1;
				f.owner = me.id;
				f.createTime = Store.now();
			}
			f.name = r.p.get("name").trim();
			f.nameColor = r.s("namecolor", "#000000");
			f.cover = st.photos.get(r.i("coverphotoid", 0));
			f.itemIds = Store.ids(r.p.get("itemids")).stream().filter(id -> st.items.containsKey(id) && st.items.get(id).writer == me.id)
					.collect(Collectors.toList());
			f.updateTime = Store.now();
			st.folders.put(f.id, f);
			r.put("collection", st.folder(f));
			r.put("items", Store.map(st.folderItems(f), st::item));
			break;
		}
		case "collection/#": {
			Folder f = folder(r);
			r.put("collection", st.folder(f));
			r.put("items", Store.map(st.folderItems(f), st::item));
			break;
		}
		case "collection/#/delete":
			st.folders.remove(ownFolder(r).id);
			break;
		default:
			throw unknown(r);
		}
	}

	private Folder folder(Req r) {
		Folder f = st.folders.get(r.id(1));
		if (f == null) {
			throw new Fail(3, "This folder was deleted.");
		}
		return f;
	}

	private Folder ownFolder(Req r) {
		Folder f = folder(r);
		if (f.owner != r.login().id) {
			throw new Fail(4, "Only the owner can change this folder.");
		}
		return f;
	}

	// ---- media, banners, channels, events

	private void media(Req r) {
		switch (r.shape) {
		case "main/banner":
			r.put("banners", Store.map(st.list("banners"), b -> st.withRefs(b, r.me)));
			break;
		case "media": {
			int type = r.i("type", 0);
			r.put("medias", page(r, st.list("medias").stream().filter(m -> type == 0 || Store.num(m, "type", 0) == type)
					.collect(Collectors.toList()), 30, m -> st.withRefs(m, r.me)));
			r.put("banners", Store.map(st.list("mediaBanners"), b -> st.withRefs(b, r.me)));
			break;
		}
		case "media/search": {
			String keyword = r.s("keyword", "");
			r.put("medias", page(r, st.list("medias").stream().filter(m -> has(str(m, "title"), keyword) || has(str(m, "text"), keyword))
					.collect(Collectors.toList()), 30, m -> st.withRefs(m, r.me)));
			break;
		}
		case "channel/#": {
			JsonObject channel = st.byId("channels", r.id(1));
			if (channel == null) {
				throw new Fail(3, "No such channel.");
			}
			r.put("channel", channel);
			break;
		}
		case "event/#":
			r.put("event", st.event(r.id(1)));
			break;
		default:
			throw unknown(r);
		}
	}

	// ---- gold shop

	private void shop(Req r) {
		switch (r.shape) {
		case "shop": {
			int type = r.i("type", 2);
			r.put("shopInfos", page(r, st.list("shopInfos").stream().filter(s -> type != 1 || Store.num(s, "type", 0) == 1)
					.collect(Collectors.toList()), 30, s -> st.withRefs(s, r.me)));
			r.put("shopBanners", Store.map(st.list("shopBanners"), b -> st.withRefs(b, r.me)));
			break;
		}
		case "shop/product/#":
			r.put("product", st.product(r.id(2), r.me));
			break;
		case "shop/product/#/buy": {
			Account me = r.login();
			int id = r.id(2);
			int price = st.product(id, me).get("price").getAsInt();
			if (me.bought.contains(id)) {
				throw new Fail(7, "You already bought this.");
			}
			if (me.point < price) {
				throw new Fail(5, "Not enough gold.");
			}
			me.point -= price;
			me.bought.add(id);
			r.put("product", st.product(id, me));
			r.totalPoint = me.point;
			break;
		}
		default:
			throw unknown(r);
		}
	}

	// ---- search and pickers: /search/, /search/info/, /search/seller, /search/sellerproduct/, /info/{nameplate,likeimage}/

	private void search(Req r) {
		String keyword = r.s("keyword", "");
		switch (r.shape) {
		case "search": {
			List<Item> found = st.items.values().stream().filter(it -> matches(it, keyword)).collect(Collectors.toList());
			List<Account> users = st.accounts.values().stream().filter(a -> has(a.nickname, keyword)).collect(Collectors.toList());
			List<JsonObject> medias = st.list("medias").stream().filter(m -> has(str(m, "title"), keyword) || has(str(m, "text"), keyword))
					.collect(Collectors.toList());
			r.put("items", Store.map(found.subList(0, Math.min(r.i("itemcount", 8), found.size())), st::item));
			r.put("medias", Store.map(medias.subList(0, Math.min(r.i("mediacount", 1), medias.size())), m -> st.withRefs(m, r.me)));
			r.p.put("count", r.s("usercount", "20"));
			r.put("users", page(r, users, 20, st::user));
			r.put("totalItemCount", found.size());
			r.put("totalUserCount", users.size());
			r.put("totalMediaCount", medias.size());
			break;
		}
		case "search/info": {
			String type = r.s("type", "all");
			int parent = r.i("parentid", 0);
			r.put("nodes", st.list("nodes").stream()
					.filter(n -> type.equals("all") || type.equals(str(n, "nodeType")))
					.filter(n -> r.p.containsKey("keyword") ? has(str(n, "name"), keyword) : Store.num(n, "parentId", 0) == parent)
					.map(n -> st.node(Store.num(n, "id", 0))).collect(Collectors.toList()));
			break;
		}
		case "search/seller":
			r.put("sellers", st.list("sellers").stream().filter(s -> has(str(s, "name"), keyword)).collect(Collectors.toList()));
			break;
		case "search/sellerproduct":
			r.put("keyword", keyword);
			r.put("sellerProducts", page(r, st.list("sellerProducts").stream()
					.filter(s -> has(str(s, "modelName"), keyword) || has(str(s, "brandName"), keyword)).collect(Collectors.toList()),
					10, s -> st.withRefs(s, r.me)));
			break;
		case "info/nameplate":
			r.put("nameplateInfos", st.list("nameplateInfos"));
			break;
		case "info/likeimage":
			r.put("likeimageInfos", st.list("likeimageInfos"));
			break;
		default:
			throw unknown(r);
		}
	}

	// ---- start-up check, device token, logs

	private void update(Req r) {
		switch (r.shape) {
		case "update/check": {
			Map<Integer, JsonObject> newestItem = new HashMap<>();
			for (Item it : st.items.values()) {
				newestItem.putIfAbsent(it.categoryId, o("cid", it.categoryId, "id", it.id, "time", it.createTime));
			}
			List<JsonObject> newestTalk = st.talks.values().stream().limit(1)
					.map(t -> o("boardId", t.boardId, "id", t.id, "time", t.createTime)).collect(Collectors.toList());
			JsonObject account = r.me == null ? null : st.account(r.me);
			r.put("updateInfos", o("info", st.config, "item", new ArrayList<>(newestItem.values()), "talk", newestTalk, "media", new ArrayList<>(),
					"recentMyFeedId", account == null ? 0 : account.get("myFeedRecentId"),
					"recentFollowFeedId", account == null ? 0 : account.get("followFeedRecentId")));
			versioned(r, "categoryver", "categoryVer", "categoryInfos");
			versioned(r, "interestver", "interestVer", "interestInfos");
			versioned(r, "talkresourcever", "talkResourceVer", "talkResourceInfo");
			versioned(r, "eventbannerver", "eventBannerVer", "eventBannerInfos");
			versioned(r, "achievementver", "achievementVer", "achievementInfos");
			if ("true".equals(r.p.get("requestreviewpoint")) && r.me != null && !r.me.reviewPointGiven) {
				r.me.reviewPointGiven = true;
				r.me.point += 100;
				r.point = 100;
				r.event = "recvReviewPoint";
				account = st.account(r.me);
			}
			if (account != null) {
				r.put("account", account);
				r.totalPoint = r.me.point;
			}
			break;
		}
		case "update/achievementinfo":
			r.put("achievementInfos", st.seed.get("achievementInfos"));
			break;
		case "update/devicetoken":
			if (r.me != null) {
				r.me.deviceToken = r.p.get("devicetoken");
			}
			break;
		case "log/tryshare": case "log/facebookinvite":
			break;
		default:
			throw unknown(r);
		}
	}

	/** Sends a seed block and its version when the app's stored version differs (or none was sent). */
	private void versioned(Req r, String param, String versionKey, String dataKey) {
		String version = st.seed.get(versionKey).getAsString();
		if (!version.equals(r.p.get(param))) {
			r.put(versionKey, version);
			JsonElement data = st.seed.get(dataKey);
			r.put(dataKey, data.isJsonArray() ? Store.map(st.list(dataKey), x -> st.withRefs(x, r.me)) : data);
		}
	}
}
