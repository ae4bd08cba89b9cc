package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

/**
 * Base of the screens that sign in or share through GZSns. It passes the Facebook login result
 * (request code 64206) to the active session, as AccountSettingRootFragmentActivity does.
 */
public class SocialBaseActivity extends Activity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook session request code
		if (requestCode == 64206) {
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}
}
