/*
 * Sends clicks from the close button, the full-screen root and the dialog wrapper to one onClick.
 * A wrapper click does nothing; any other click finishes the activity without setting a result.
 */
package kr.cysavik.toytaku.android.popup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.cysavik.toytaku.android.R;

/**
 * Welcome popup shown with the first achievement. Close or a tap outside finishes it.
 */
public class WelcomePopupActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_popup);

		FrameLayout welcomePopupRoot = (FrameLayout) findViewById(R.id.welcomePopupRoot);
		LinearLayout welcomePopupWrapper = (LinearLayout) findViewById(R.id.welcomePopupWrapper);
		Button closeButton = (Button) findViewById(R.id.welcomePopupClose);

		closeButton.setOnClickListener(this);
		welcomePopupRoot.setOnClickListener(this);
		// Giving the wrapper a listener makes it consume its own taps, so a tap inside the dialog
		// does not fall through to the root and close the popup.
		welcomePopupWrapper.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.welcomePopupWrapper: // a tap inside the dialog
				break;
			// Covers the close button and the root. No setResult is called, so a caller waiting
			// for a result gets RESULT_CANCELED.
			default:
				finish();
		}
	}
}
