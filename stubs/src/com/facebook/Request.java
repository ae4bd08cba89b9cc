// Stand-in for the Facebook Android SDK 3 Request: a sign-in service, not rebuilt.
// Requests reach no Graph server: each ends with a Response holding a FacebookRequestError, and the
// user callbacks get a null user or user list, except for an opened session (one a test opened
// with its token): "me" is that session's user, and "me/friends" the users a test handed to
// Session.setTestFriends (an empty list if none).
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(session.isOpened() ? me(session.getAccessToken()) : null, response);
				}
			}
		});
	}

	public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(session != null && session.isOpened() ? friends() : null, response);
				}
			}
		});
	}

	public void setParameters(Bundle parameters) {
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	void complete(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	/** The user of a session opened with a test token: the token stands for the id and the name. */
	private static GraphUser me(String token) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", token);
		fields.put("name", token);
		return new User(new JSONObject(fields));
	}

	/** The users handed to Session.setTestFriends, each a fresh User. */
	private static List<GraphUser> friends() {
		List<GraphUser> users = new ArrayList<GraphUser>();
		for (JSONObject friend : Session.testFriends) {
			users.add(new User(friend));
		}
		return users;
	}

	/** A user as the Graph API sends it: the fields are those of its JSON object. */
	private static final class User implements GraphUser {
		private final JSONObject json;

		User(JSONObject json) {
			this.json = json;
		}

		@Override
		public String getId() {
			return json.optString("id", null);
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}

		@Override
		public Map<String, Object> asMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, json.opt(key));
			}
			return map;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}
	}
}
