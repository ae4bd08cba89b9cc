/*
 * Asks the server to send a password-reset email for the entered address, reporting the outcome
 * with toasts.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.util.StringUtil;

public class ForgotPWActivity extends Activity implements ZibitAPI.ZibitAPIListener {
	private EditText etEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pw);
		
		etEmail = (EditText)findViewById(R.id.forgotpw_email_et);
	}
	
	public void resetpw(View v) {
		String email = etEmail.getText().toString();
		// An address that StringUtil.isNull rejects never reaches the server; only a toast is
		// shown.
		if (StringUtil.isNull(email)) {
			Toast.makeText(this, R.string.ERROR_EMAIL_IS_MISSING, Toast.LENGTH_SHORT).show();
		} else {
			ZibitAPI api = new ZibitAPI(this);
			api.acc_reset_password(email, this);
		}
	}

	@Override
	public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onComplete(ZibitResultSet resultSet, int requestTag) {
		Toast.makeText(this, R.string.FORGOT_PASSWORD_SEND_EMAIL, Toast.LENGTH_SHORT).show();
		// Closes the screen only on success; on error the user stays here to correct the address.
		finish();
	}
}
