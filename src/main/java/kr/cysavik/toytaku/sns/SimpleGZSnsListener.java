/*
 * Base listener that ignores success and shows each error message in an alert dialog, built on the
 * Activity that a subclass supplies.
 */
package kr.cysavik.toytaku.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import kr.cysavik.toytaku.android.R;

public abstract class SimpleGZSnsListener implements GZSnsListener {

	@Override
	public void onComplete(String response) {}

	@Override
	public void onError(Exception e, String error) {

	    // Builds and shows UI, so it must be called on the UI thread.
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(getActivity().getString(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE))
	            .setMessage(error)
	            .setPositiveButton(getActivity().getString(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE), new DialogInterface.OnClickListener() {
		    	            public void onClick(DialogInterface dialog, int id) {
		    	                dialog.dismiss();
		    	            }
	            }).create().show();

	}

	/**
	 * Must return a live Activity; onError calls it three times.
	 */
	protected abstract Activity getActivity();

}
