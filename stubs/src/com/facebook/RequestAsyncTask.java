// Stand-in for the Facebook Android SDK 3 RequestAsyncTask: a sign-in service, not rebuilt.
// The background step reaches no server; the request's callback gets an error Response on the UI thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return new Response(new FacebookRequestError());
	}

	@Override
	protected void onPostExecute(Response response) {
		request.complete(response);
	}
}
