// Stand-in for the Facebook Android SDK 3 Session API: a sign-in service, not rebuilt.
// A session opens only with the access token a test hands to setTestAccessToken; otherwise
// opening ends as a user cancel (CLOSED_LOGIN_FAILED with a FacebookOperationCanceledException).
// The friends that Request.newMyFriendsRequest answers for an open session are the ones a test
// hands to setTestFriends (none if it hands none).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	private static final String TOKEN_KEY = "com.facebook.Session.accessToken";

	private static Session activeSession;
	private static String testAccessToken;
	/** The users handed to setTestFriends, read by Request. */
	static List<JSONObject> testFriends = new ArrayList<JSONObject>();

	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Test hook: sign-ins after this call succeed with the given token; null makes them cancel again. */
	public static void setTestAccessToken(String accessToken) {
		testAccessToken = accessToken;
	}

	/**
	 * Test hook: the friends of an open session, as a Graph API JSON array of users, e.g.
	 * [{"id":"501","name":"Ann","picture":{"data":{"url":"..."}},"installed":true}]; null for none.
	 */
	public static void setTestFriends(String graphJson) {
		List<JSONObject> friends = new ArrayList<JSONObject>();
		try {
			JSONArray users = new JSONArray(graphJson == null ? "[]" : graphJson);
			for (int i = 0; i < users.length(); i++) {
				friends.add(users.getJSONObject(i));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		testFriends = friends;
	}

	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(TOKEN_KEY, session.accessToken);
	}

	/** Null unless the bundle holds a session saved by saveSession. */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(TOKEN_KEY) == null) {
			return null;
		}
		Session session = new Session();
		session.accessToken = bundle.getString(TOKEN_KEY);
		session.state = SessionState.OPENED;
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	private void open(StatusCallback callback) {
		Exception exception = null;
		if (testAccessToken != null) {
			accessToken = testAccessToken;
			state = SessionState.OPENED;
		} else {
			state = SessionState.CLOSED_LOGIN_FAILED;
			exception = new FacebookOperationCanceledException("User canceled log in.");
		}
		if (callback != null) {
			callback.call(this, state, exception);
		}
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** No login activity is ever started, so no result belongs to the session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}
}
