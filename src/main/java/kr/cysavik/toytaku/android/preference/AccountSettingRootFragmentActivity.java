/*
 * Hosts the account setting screens: a fixed title bar with a back button above a single
 * container, R.id.centerFragment, into which the settings fragments are placed. The fragments set
 * the title through changeGnbTitle after casting getActivity() to this class, so they fail with
 * ClassCastException in any other activity. The back button delegates to onBackPressed. Activity
 * results are forwarded to the active Facebook session when the request code matches.
 */
package kr.cysavik.toytaku.android.preference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Session;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.util.GZLog;

public class AccountSettingRootFragmentActivity extends FragmentActivity {
	private TextView gnbTitle;
	private ImageButton backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting_root_fragment);
		gnbTitle = (TextView) findViewById(R.id.gnbTitle);
		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction centerFragmentTransaction = fragmentManager.beginTransaction();
		
		// Runs only on a fresh onCreate and starts on the main settings fragment. On recreation
		// with saved state the restored fragment and back stack are kept.
		if (savedInstanceState == null) {
			centerFragmentTransaction.replace(R.id.centerFragment, new AccountSettingMainFragment());
			centerFragmentTransaction.commit();
		}
		
	}
	
	/**
	 * gnbTitle is assigned in onCreate, so this works only after setContentView has run; the
	 * fragments call it from their onCreateView, which comes later.
	 */
	public void changeGnbTitle(int resourceId) {
		gnbTitle.setText(resourceId);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GZLog.d("AccountSettingRootFragmentActivity 호출");
		// Facebook session request code
		if(requestCode == 64206) {
			// When there is no active session, the result is ignored.
			if(Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(AccountSettingRootFragmentActivity.this, requestCode, resultCode, data);
			}
		}
	}
}
