// Stand-in for the Facebook Android SDK 3 TokenCachingStrategy: a sign-in service, not rebuilt.
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {
	public abstract Bundle load();

	public abstract void save(Bundle bundle);

	public abstract void clear();
}
