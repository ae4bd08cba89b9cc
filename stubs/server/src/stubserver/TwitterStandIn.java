package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Tweet;

/**
 * Stand-in for Twitter (a sign-in service, not rebuilt), under /twitter/: the OAuth 1.0a token
 * calls, the sign-in page and the status updates (with or without an image) that the app makes
 * through twitter4j. Signatures are not checked. A Twitter user is known by the screen name typed
 * on the sign-in page and keeps one access token, as an app's token at Twitter stays the same.
 * The app reaches it through twitter4j's own settings: StubServer.twitterProperties().
 */
final class TwitterStandIn {
	/** The callback registered for the app at Twitter, used when a request token names none. */
	static final String CALLBACK = "http://www.auth-callback.example/twitauth";

	private final Random random = new Random(11);
	/** Request token to {secret, callback, screen name, verifier}; the last two once the user allowed it. */
	private final Map<String, String[]> requests = new HashMap<>();
	/** Screen names; a user's id is 1001 + the index. */
	private final List<String> users = new ArrayList<>();
	final List<Tweet> tweets = new ArrayList<>();

	/** path: after "/twitter/". */
	Reply reply(String path, Map<String, String> p, Map<String, byte[]> files, String authorization) {
		String token = oauth(authorization, "oauth_token");
		switch (path) {
		case "oauth/request_token" -> {
			String request = "req" + Integer.toHexString(random.nextInt()), secret = Integer.toHexString(random.nextInt());
			String callback = oauth(authorization, "oauth_callback");
			requests.put(request, new String[] { secret, callback == null ? CALLBACK : callback, null, null });
			return text("oauth_token=" + request + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		}
		case "oauth/authorize", "oauth/authenticate" -> {
			String request = p.getOrDefault("oauth_token", "");
			String[] r = requests.get(request);
			if (r == null) return page(404, "<p>This sign-in link has expired.</p>");
			String name = p.getOrDefault("screen_name", "").trim();
			if (!name.matches("\\w{1,15}")) {
				return page(200, "<form action=\"" + path.substring("oauth/".length()) + "\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + request
						+ "\"><p>Screen name <input name=\"screen_name\"></p><input type=\"submit\" value=\"Authorize app\"></form><p><a href=\""
						+ r[1] + "?denied=" + request + "\">Cancel</a></p>");
			}
			r[2] = name;
			r[3] = Integer.toHexString(random.nextInt());
			String back = r[1] + "?oauth_token=" + request + "&amp;oauth_verifier=" + r[3];
			return page(200, "<meta http-equiv=\"refresh\" content=\"0;url=" + back + "\"><p><a href=\"" + back + "\">Back to the app</a></p>");
		}
		case "oauth/access_token" -> { // the verifier comes in the body or in the header
			String[] r = requests.get(token);
			if (r == null || r[3] == null || !r[3].equals(p.getOrDefault("oauth_verifier", oauth(authorization, "oauth_verifier")))) {
				return error(401, 89, "Invalid or expired token");
			}
			requests.remove(token);
			if (!users.contains(r[2])) users.add(r[2]);
			int id = 1001 + users.indexOf(r[2]);
			return text("oauth_token=" + id + "-" + r[2] + "&oauth_token_secret=secret" + id + "&user_id=" + id + "&screen_name=" + r[2]);
		}
		case "1.1/statuses/update.json", "1.1/statuses/update_with_media.json" -> {
			String[] holder = holder(token);
			if (holder == null) return error(401, 89, "Invalid or expired token");
			int id = Integer.parseInt(holder[0]);
			Tweet tweet = new Tweet(holder[1], p.getOrDefault("status", ""), files.get("media[]"));
			tweets.add(tweet);
			String json = Store.G.toJson(Store.o("id", 5000 + tweets.size(), "id_str", "" + (5000 + tweets.size()), "text", tweet.text(),
					"user", Store.o("id", id, "id_str", "" + id, "screen_name", tweet.screenName(), "name", tweet.screenName())));
			return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), null);
		}
		default -> {
			return error(404, 34, "Sorry, that page does not exist");
		}
		}
	}

	/** The {id, screen name} of the user who holds this access token, or null. */
	String[] holder(String token) {
		int id = token == null || !token.contains("-") ? -1 : Store.parse(token.substring(0, token.indexOf('-')), -1);
		if (id < 1001 || id > 1000 + users.size() || !token.equals(id + "-" + users.get(id - 1001))) return null;
		return new String[] { "" + id, users.get(id - 1001) };
	}

	/** A value of the OAuth Authorization header, e.g. oauth_token="x", or null. */
	private static String oauth(String authorization, String key) {
		Matcher m = Pattern.compile("[ ,]" + key + "=\"([^\"]*)\"").matcher(authorization == null ? "" : " " + authorization);
		return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
	}

	private static Reply text(String body) {
		return new Reply(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
	}

	private static Reply page(int status, String content) {
		String html = "<html><head><title>Twitter (stand-in)</title></head><body>" + content + "</body></html>";
		return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
	}

	private static Reply error(int status, int code, String message) {
		String json = Store.G.toJson(Store.o("errors", List.of(Store.o("code", code, "message", message))));
		return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), null);
	}
}
