/*
 * Stand-in for the app's backend (the service behind ZibitAPI): a small in-memory server for tests
 * and tries, not the real service.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.Store.Account;
import stubserver.Store.Fail;
import stubserver.Store.Photo;

/**
 * Serves /v0/... (the API), /photo-files/ID_SECRET_SIZE.EXT (photos), /res/KEY and /resources/KEY
 * (generated icons for the seed's resources and the app's default nameplate), /package/KEY (the
 * files of the seed's package, from stubserver/package/) and /web/... (plain
 * pages for the seed's web links) on 127.0.0.1: one
 * request per connection, each on a thread of its own, answered one at a time. State lives in
 * memory and starts from stubserver/seed.json.
 * <p>
 * Plain sockets rather than com.sun.net.httpserver: that one sends header names as "Set-cookie",
 * and the app (on a JDK HttpURLConnection, as in Robolectric) looks the header up only as
 * "Set-Cookie" or "set-cookie", so it would never keep its session.
 */
public class StubServer {
	private static final Pattern PHOTO_FILE = Pattern.compile("/photo-files/(\\d+)_(\\w+)_\\w+\\.\\w+");

	private final ServerSocket socket;
	private final Thread acceptor = new Thread(this::serve, "stub-server");
	private final Store store;
	private final Api api;
	private final TwitterStandIn twitter = new TwitterStandIn();
	private final Map<String, byte[]> icons = new HashMap<>();

	private StubServer(ServerSocket socket) {
		this.socket = socket;
		this.store = new Store(baseUrl());
		this.api = new Api(store, twitter);
	}

	/** Starts a server on 127.0.0.1 at a free port. */
	public static StubServer start() {
		try {
			StubServer server = new StubServer(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
			server.acceptor.setDaemon(true);
			server.acceptor.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** "http://127.0.0.1:PORT", the value for the system property "toytaku.api". */
	public String baseUrl() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	/** Closes the port; returns once no new connection is taken. */
	public void stop() {
		try {
			socket.close();
			acceptor.join(2000);
		} catch (IOException | InterruptedException ignored) {
			// closed already
		}
	}

	// ---- what tests may arrange, as another user would

	/** Makes an e-mail account (NICKNAME@example.com, password "password"); returns its id. */
	public synchronized int addUser(String nickname) {
		return store.newAccount(nickname + "@example.com", "password", nickname, null).id;
	}

	/** The id of the account with this nickname, or -1. */
	public synchronized int userId(String nickname) {
		Account a = store.byNickname(nickname);
		return a == null ? -1 : a.id;
	}

	/** Posts an item with one generated photo as that user; returns its id. */
	public synchronized int postItem(int userId, String name, int categoryId) {
		Account a = store.account(userId);
		Map<String, String> form = new HashMap<>();
		form.put("name", name);
		form.put("categoryid", "" + categoryId);
		form.put("mainphotoid", "" + store.newPhoto(a.id).id);
		return store.saveItem(a, null, form).id;
	}

	/** Posts an item with one generated photo per caption ("": none) as that user; returns its id. */
	public synchronized int postItem(int userId, String name, int categoryId, String... captions) {
		Account a = store.account(userId);
		List<String> ids = new ArrayList<>();
		for (String caption : captions) {
			Photo p = store.newPhoto(a.id);
			p.caption = caption.isEmpty() ? null : caption;
			ids.add("" + p.id);
		}
		return store.saveItem(a, null, Map.of("name", name, "categoryid", "" + categoryId, "photos", String.join(",", ids))).id;
	}

	/** Posts a lounge talk of a text and one generated photo as that user; returns its id. */
	public synchronized int postTalk(int userId, int headerType, String text) {
		Account a = store.account(userId);
		return store.saveTalk(a, null, Map.of("contentstring", "v001_t" + text + "__zziibbiitt__p" + store.newPhoto(a.id).id,
				"headertype", "" + headerType)).id;
	}

	/** kind: item, talk, event, item/comment, talk/comment, event/comment or user/comment (guestbook entry). */
	public synchronized void like(int userId, String kind, int targetId) {
		store.like(store.account(userId), kind, targetId, true);
	}

	/** kind: item, talk, event or user (an entry in that user's guestbook); returns the comment's id. */
	public synchronized int comment(int userId, String kind, int targetId, String text) {
		return store.comment(store.account(userId), kind, targetId, text, null, 0, 0).id;
	}

	public synchronized void follow(int userId, int targetUserId) {
		store.follow(store.account(userId), targetUserId, true);
	}

	/** Sets a key of updateInfos.info, e.g. setConfig("VERSION_INFO_A", "99", title, message, url). */
	public synchronized void setConfig(String key, String... values) {
		JsonObject entry = store.config.stream().filter(c -> key.equals(Store.str(c, "key"))).findFirst().orElse(null);
		if (entry == null) {
			entry = Store.o("key", key);
			store.config.add(entry);
		}
		for (int i = 0; i < 5; i++) {
			entry.addProperty("value" + (i + 1), i < values.length ? values[i] : null);
		}
	}

	/** Sets the main popup's version; "0", the app's default, keeps the popup from being sent. */
	public synchronized void setMainPopupVer(String version) {
		store.seed.addProperty("mainPopupVer", version);
	}

	/** The Facebook invites that the app logged, as "userId:facebookId", oldest first. */
	public synchronized List<String> facebookInvites() {
		return new ArrayList<>(store.facebookInvites);
	}

	// ---- the Twitter stand-in (TwitterStandIn, under /twitter/)

	/**
	 * The twitter4j.* system properties that send twitter4j to the Twitter stand-in. twitter4j reads
	 * them once, when the app first builds a client, so they are set before that.
	 */
	public Map<String, String> twitterProperties() {
		String t = baseUrl() + "/twitter/";
		return Map.of("twitter4j.restBaseURL", t + "1.1/", "twitter4j.oauth.requestTokenURL", t + "oauth/request_token",
				"twitter4j.oauth.authorizationURL", t + "oauth/authorize", "twitter4j.oauth.authenticationURL", t + "oauth/authenticate",
				"twitter4j.oauth.accessTokenURL", t + "oauth/access_token");
	}

	/** A status posted to the Twitter stand-in; image: the uploaded file, or null. */
	public record Tweet(String screenName, String text, byte[] image) {
	}

	/** The statuses posted so far, oldest first. */
	public synchronized List<Tweet> tweets() {
		return new ArrayList<>(twitter.tweets);
	}

	// ---- HTTP

	private void serve() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				Thread call = new Thread(() -> answer(client), "stub-server-call");
				call.setDaemon(true);
				call.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	record Reply(int status, String type, byte[] body, String cookie) {
	}

	/** Reads one request, answers it and closes the connection. */
	private void answer(Socket client) {
		try (client) {
			client.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			String target = line(in).split(" ")[1];
			Map<String, String> headers = new HashMap<>();
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			byte[] body = in.readNBytes(Store.parse(headers.get("content-length"), 0));
			Reply reply = reply(target.split("\\?", 2)[0], target.contains("?") ? target.split("\\?", 2)[1] : null, headers, body);
			String head = "HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + reply.type
					+ "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n"
					+ (reply.cookie == null ? "" : "Set-Cookie: " + reply.cookie + "\r\n") + "\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply.body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// a client that went away
		}
	}

	private synchronized Reply reply(String path, String query, Map<String, String> headers, byte[] body) {
		Matcher photo = PHOTO_FILE.matcher(path);
		Photo p = photo.matches() ? store.photos.get(Integer.parseInt(photo.group(1))) : null;
		if (path.startsWith("/v0/")) {
			return api(path.substring(4), query, headers, body);
		} else if (p != null && p.secret.equals(photo.group(2))) {
			return new Reply(200, "image/" + (p.ext.equals("png") ? "png" : "jpeg"), store.bytes(p), null);
		} else if (path.startsWith("/res/") || path.startsWith("/resources/")) {
			return new Reply(200, "image/png", icons.computeIfAbsent(path, k -> Store.image(String.format("#%06x", k.hashCode() & 0x7f7f7f), 48, 48, "png")), null);
		} else if (path.matches("/package/\\w+\\.png") && StubServer.class.getResource(path.substring(1)) != null) {
			try (InputStream in = StubServer.class.getResourceAsStream(path.substring(1))) {
				return new Reply(200, "image/png", in.readAllBytes(), null);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		} else if (path.startsWith("/twitter/")) {
			Api.Req r = new Api.Req();
			params(query, headers, body, r);
			return twitter.reply(path.substring("/twitter/".length()), r.p, r.files, headers.get("authorization"));
		} else if (path.startsWith("/web/")) {
			String page = "<html><body><h1>" + path.substring(5) + "</h1><p>A page of the stand-in server.</p></body></html>";
			return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
		}
		return new Reply(404, "text/plain", "not here".getBytes(StandardCharsets.UTF_8), null);
	}

	/** Always status 200; failed replies carry errorCode; a login or join sets the session cookie. */
	private Reply api(String path, String query, Map<String, String> headers, byte[] body) {
		Api.Req r = new Api.Req();
		r.segs = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
		r.shape = Arrays.stream(r.segs).map(s -> s.matches("\\d+") ? "#" : s).collect(Collectors.joining("/"));
		params(query, headers, body, r);
		for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
			r.session = cookie.trim().startsWith("sessionid=") ? cookie.trim().substring("sessionid=".length()) : r.session;
		}
		r.me = r.session == null || !store.sessions.containsKey(r.session) ? null : store.accounts.get(store.sessions.get(r.session));
		JsonObject reply;
		try {
			if (r.segs.length == 0) throw new Fail(404, "Unknown path");
			api.call(r);
			reply = Store.o("result", "success", "info", r.info, "point", r.point, "achievement", r.achievement,
					"totalPoint", r.totalPoint, "event", r.event);
		} catch (Fail f) {
			reply = f.code == 0 ? Store.o("result", "needlogin", "info", new JsonObject())
					: Store.o("result", "failed", "errorCode", f.code, "error", f.getMessage());
			r.newSession = null;
		} catch (RuntimeException e) {
			reply = Store.o("result", "failed", "errorCode", 99, "error", "Server error: " + e);
			r.newSession = null;
		}
		String cookie = r.newSession == null ? null : "sessionid=" + r.newSession + "; Path=/";
		return new Reply(200, "application/json; charset=utf-8", Store.G.toJson(reply).getBytes(StandardCharsets.UTF_8), cookie);
	}

	/** The query's and the body's arguments: a form or the app's multipart body. */
	private static void params(String query, Map<String, String> headers, byte[] body, Api.Req r) {
		form(query, r.p);
		String type = headers.getOrDefault("content-type", "");
		if (type.startsWith("multipart/form-data")) {
			multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		} else {
			form(new String(body, StandardCharsets.UTF_8), r.p);
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) throw new IOException("connection closed");
			if (b != '\r') line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** k1=v1&k2=v2 with URL-encoded values (query strings and form bodies). */
	private static void form(String text, Map<String, String> into) {
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) into.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The app's multipart body: text parts (raw UTF-8) and file parts (with a filename, e.g. photo). */
	private static void multipart(byte[] body, String boundary, Api.Req r) {
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
			if (!name.find()) continue;
			String value = part.substring(split + 4);
			byte[] bytes = (value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, split).contains("filename=")) r.files.put(name.group(1), bytes);
			else r.p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}
}
