// Stand-in for the Facebook Android SDK 3 SharedPreferencesTokenCachingStrategy: a sign-in service,
// not rebuilt. Keeps the string values of a saved bundle in shared preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {
	private final SharedPreferences cache;

	public SharedPreferencesTokenCachingStrategy(Context context) {
		cache = context.getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY", Context.MODE_PRIVATE);
	}

	@Override
	public Bundle load() {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
			if (entry.getValue() instanceof String) {
				bundle.putString(entry.getKey(), (String) entry.getValue());
			}
		}
		return bundle;
	}

	@Override
	public void save(Bundle bundle) {
		SharedPreferences.Editor editor = cache.edit();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String) {
				editor.putString(key, (String) value);
			}
		}
		editor.commit();
	}

	@Override
	public void clear() {
		cache.edit().clear().commit();
	}
}
