// Stand-in for the Facebook Android SDK 3 HttpMethod: a sign-in service, not rebuilt.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
