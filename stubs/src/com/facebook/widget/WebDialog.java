// Stand-in for the Facebook Android SDK 3 WebDialog: a sign-in service, not rebuilt.
// Showing it completes at once: a cancel without an open session, an error (no page loads) with one.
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

	private final Session session;
	private final OnCompleteListener listener;

	WebDialog(Session session, OnCompleteListener listener) {
		this.session = session;
		this.listener = listener;
	}

	public void show() {
		if (listener == null) {
			return;
		}
		if (session != null && session.isOpened()) {
			listener.onComplete(null, new FacebookException("The dialog page could not be loaded."));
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
