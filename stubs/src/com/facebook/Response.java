// Stand-in for the Facebook Android SDK 3 Response: a sign-in service, not rebuilt.
// No Graph server is reached, so a response holds no graph object, only an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return null;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
