// Stand-in for the Facebook Android SDK 3 Request: a sign-in service, not rebuilt.
// Requests reach no Graph server: each ends with a Response holding a FacebookRequestError, and the
// user callbacks get a null user or user list, except that "me" of an opened session (one a test
// opened with its token) is that session's user.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.HashMap;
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
					callback.onCompleted(session.isOpened() ? new Me(session.getAccessToken()) : null, response);
				}
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(null, response);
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
	private static final class Me implements GraphUser {
		private final String token;

		Me(String token) {
			this.token = token;
		}

		@Override
		public String getId() {
			return token;
		}

		@Override
		public String getName() {
			return token;
		}

		@Override
		public Map<String, Object> asMap() {
			return new HashMap<String, Object>();
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return new JSONObject();
		}
	}
}
