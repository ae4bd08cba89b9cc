// Stand-in for the Facebook Android SDK 3 FacebookRequestError: a sign-in service, not rebuilt.
// Every Graph request ends with one, since no Graph server is reached.
package com.facebook;

public final class FacebookRequestError {
	FacebookRequestError() {
	}
}
