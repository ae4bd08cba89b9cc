// Stand-in for the Flurry analytics SDK's FlurryAgent: an analytics service, not rebuilt. Does nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
