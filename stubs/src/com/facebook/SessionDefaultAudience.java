// Stand-in for the Facebook Android SDK 3 SessionDefaultAudience: a sign-in service, not rebuilt.
package com.facebook;

public enum SessionDefaultAudience {
	ONLY_ME
}
