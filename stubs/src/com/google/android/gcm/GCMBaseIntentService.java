// Stand-in for the GCM client library's GCMBaseIntentService: a push service, not rebuilt.
// Dispatches the push service's intents: RECEIVE goes to onMessage; REGISTRATION with
// "registration_id" is stored for GCMRegistrar and goes to onRegistered, with "unregistered" to
// onUnregistered, with "error" to onError (SERVICE_NOT_AVAILABLE to onRecoverableError).
// onHandleIntent is public so a test can hand an intent in, as the push service would.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(context, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				String oldRegId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegId);
			} else if (error != null) {
				// A retry after a recoverable error would go to the server, which is never reached.
				if ("SERVICE_NOT_AVAILABLE".equals(error)) {
					onRecoverableError(context, error);
				} else {
					onError(context, error);
				}
			}
		}
	}
}
