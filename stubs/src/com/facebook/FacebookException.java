// Stand-in for the Facebook Android SDK 3 FacebookException: a sign-in service, not rebuilt.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
