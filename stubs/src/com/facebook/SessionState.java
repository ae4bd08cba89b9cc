// Stand-in for the Facebook Android SDK 3 SessionState: a sign-in service, not rebuilt.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED
}
