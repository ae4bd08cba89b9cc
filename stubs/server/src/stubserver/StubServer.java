/*
 * Stand-in for the app's backend (the service behind ZibitAPI): a small in-memory server for tests
 * and tries, not the real service.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.Store.Account;
import stubserver.Store.Fail;
import stubserver.Store.Photo;

/**
 * Serves {@code /v0/...} (the API), {@code /photo-files/<id>_<secret>_<size>.<ext>} (photos),
 * {@code /res/<key>} (generated icons for seed resources) and {@code /web/...} (plain pages for
 * the web links in the seed). State lives in memory and starts from stubserver/seed.json.
 */
public class StubServer {
	private static final Pattern PHOTO_FILE = Pattern.compile("/photo-files/(\\d+)_(\\w+)_\\w+\\.\\w+");

	private final HttpServer http;
	private final Store store;
	private final Api api;
	private final Map<String, byte[]> resources = new HashMap<>();

	private StubServer(HttpServer http) {
		this.http = http;
		this.store = new Store(baseUrl());
		this.api = new Api(store);
	}

	/** Starts a server on 127.0.0.1 at a free port. */
	public static StubServer start() {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			StubServer server = new StubServer(http);
			http.createContext("/", server::handle);
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** "http://127.0.0.1:PORT", the value for the system property "toytaku.api". */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// ---- what tests may arrange, as another user would

	/** Makes an e-mail account (nickname@example.com, password "password") and returns its id. */
	public synchronized int addUser(String nickname) {
		return store.newAccount(nickname + "@example.com", "password", nickname, null).id;
	}

	/** The id of the account with this nickname, or -1. */
	public synchronized int userId(String nickname) {
		Account a = store.byNickname(nickname);
		return a == null ? -1 : a.id;
	}

	/** Posts an item with one generated photo for the user; returns its id. */
	public synchronized int postItem(int userId, String name, int categoryId) {
		Account a = store.account(userId);
		Photo photo = store.newPhoto(a.id, "#808080");
		Map<String, String> form = new HashMap<>();
		form.put("name", name);
		form.put("categoryid", "" + categoryId);
		form.put("mainphotoid", "" + photo.id);
		return store.saveItem(a, null, form).id;
	}

	/** kind: item, talk, event, item/comment, talk/comment, event/comment or user/comment (guestbook). */
	public synchronized void like(int userId, String kind, int targetId) {
		store.like(store.account(userId), kind, targetId, true);
	}

	/** kind: item, talk, event or user (a guestbook entry on that user's page); returns the comment id. */
	public synchronized int comment(int userId, String kind, int targetId, String text) {
		return store.comment(store.account(userId), kind, targetId, text, null, 0, 0).id;
	}

	public synchronized void follow(int userId, int targetUserId) {
		store.follow(store.account(userId), targetUserId, true);
	}

	/** Sets a key of updateInfos.info, e.g. setConfig("VERSION_INFO_A", "99", title, message, url). */
	public synchronized void setConfig(String key, String... values) {
		JsonObject entry = store.setting(key);
		if (entry == null) {
			entry = Store.o("key", key);
			store.config.add(entry);
		}
		for (int i = 0; i < 5; i++) {
			entry.addProperty("value" + (i + 1), i < values.length ? values[i] : null);
		}
	}

	// ---- HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Matcher photo = PHOTO_FILE.matcher(path);
			if (path.startsWith("/v0/")) {
				api(ex, path.substring(4), body);
			} else if (photo.matches()) {
				Photo p = store.photos.get(Integer.parseInt(photo.group(1)));
				if (p == null || !p.secret.equals(photo.group(2))) {
					send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "image/" + (p.ext.equals("png") ? "png" : "jpeg"), store.bytes(p));
				}
			} else if (path.startsWith("/res/")) {
				byte[] png = resources.computeIfAbsent(path, k -> Store.image(String.format("#%06x", k.hashCode() & 0x7f7f7f), 48, 48, "png"));
				send(ex, 200, "image/png", png);
			} else if (path.startsWith("/web/")) {
				String page = "<html><body><h1>" + path.substring(5) + "</h1><p>Stand-in page of the test server.</p></body></html>";
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not here".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String path, byte[] body) throws IOException {
		Api.Req r = new Api.Req();
		r.segs = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
		r.shape = Arrays.stream(r.segs).map(s -> s.matches("\\d+") ? "#" : s).collect(Collectors.joining("/"));
		form(ex.getRequestURI().getRawQuery(), r.p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		} else {
			form(new String(body, StandardCharsets.UTF_8), r.p);
		}
		r.session = session(ex.getRequestHeaders().getFirst("Cookie"));
		Integer userId = r.session == null ? null : store.sessions.get(r.session);
		r.me = userId == null ? null : store.accounts.get(userId);
		JsonObject reply = new JsonObject();
		try {
			if (r.segs.length == 0) {
				throw new Fail(404, "Unknown path");
			}
			api.call(r);
			reply.addProperty("result", "success");
			reply.add("info", r.info);
			reply.addProperty("point", r.point);
			reply.addProperty("achievement", r.achievement);
			reply.addProperty("totalPoint", r.totalPoint);
			reply.addProperty("event", r.event);
		} catch (Fail f) {
			reply = f.code == 0 ? Store.o("result", "needlogin", "info", new JsonObject())
					: Store.o("result", "failed", "errorCode", f.code, "error", f.getMessage());
			r.newSession = null;
		} catch (RuntimeException e) {
			reply = Store.o("result", "failed", "errorCode", 99, "error", "Server error: " + e);
			r.newSession = null;
		}
		if (r.newSession != null) {
			ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + r.newSession + "; Path=/");
		}
		send(ex, 200, "application/json; charset=utf-8", Store.G.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private static String session(String cookie) {
		for (String part : cookie == null ? new String[0] : cookie.split(";")) {
			if (part.trim().startsWith("sessionid=")) {
				return part.trim().substring("sessionid=".length());
			}
		}
		return null;
	}

	/** k1=v1&k2=v2 with URL-encoded values (query strings and form bodies). */
	private static void form(String text, Map<String, String> into) {
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** The app's multipart body: text parts (raw UTF-8) and file parts (a filename in the disposition). */
	private static void multipart(byte[] body, String boundary, Api.Req r) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
			if (!name.find()) {
				continue;
			}
			String value = part.substring(split + 4);
			byte[] bytes = (value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, split).contains("filename=")) {
				r.files.put(name.group(1), bytes);
			} else {
				r.p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}
}
