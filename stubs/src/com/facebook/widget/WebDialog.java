// Stand-in for the Facebook Android SDK 3 WebDialog: a sign-in service, not rebuilt.
// Showing it completes at once: with an open session and a result that a test handed to
// setTestResult, with those values (e.g. post_id for a feed dialog, request and to[0] for a
// requests dialog); otherwise as a user's cancel.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static Bundle testResult;

	private final Session session;
	private final OnCompleteListener listener;

	/** Test hook: the values that dialogs shown after this call complete with; null makes them cancel again. */
	public static void setTestResult(Bundle values) {
		testResult = values;
	}

	WebDialog(Session session, OnCompleteListener listener) {
		this.session = session;
		this.listener = listener;
	}

	public void show() {
		if (listener == null) {
			return;
		}
		if (session != null && session.isOpened() && testResult != null) {
			listener.onComplete(new Bundle(testResult), null);
		} else {
			listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog."));
		}
	}

	public static class BuilderBase {
		private final Session session;
		private OnCompleteListener listener;

		BuilderBase(Context context, Session session, Bundle parameters) {
			this.session = session;
		}

		public BuilderBase setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, listener);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters);
		}
	}
}
