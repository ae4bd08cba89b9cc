/*
 * Shows the sign-in entry screen, with Facebook, Twitter, email and skip options, each wired to a
 * click handler in onCreate. The Facebook and Twitter paths first get a session through GZSns and
 * then send its token to ZibitAPI. When the server result has no account, EmailJoinActivity opens
 * prefilled with profile data; otherwise ZibitUtil.login completes sign-in. The email icon opens a
 * two-item chooser that leads to EmailJoinActivity or LoginActivity, and skip only finishes this
 * activity.
 */
package kr.cysavik.toytaku.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitSnsUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.sns.GZSns;
import kr.cysavik.toytaku.sns.GZSnsListener;
import kr.cysavik.toytaku.util.GZLog;

public class LoginMainActivity extends SocialBaseActivity {

	// 이메일 다이얼로그 항목
	private static final int EMAIL_JOIN = 0;
	/**
	 * These values equal the positions of the two strings in the items array built in
	 * showEmailDialog, so reordering one side requires reordering the other.
	 */
	private static final int EMAIL_LOGIN = 1;

	private ImageView facebookIcon; // 페이스북
	private ImageView twitterIcon; // 트위터
	private ImageView emailIcon; // 이메일
	private TextView skipText; // 다음에

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_main);

		facebookIcon = (ImageView) findViewById(R.id.facebookIcon);
		twitterIcon = (ImageView) findViewById(R.id.twitterIcon);
		emailIcon = (ImageView) findViewById(R.id.emailIcon);
		skipText = (TextView) findViewById(R.id.skipText);

		// 페이스북 아이콘
		facebookIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goFacebookJoin();
			}
		});

		// 트위터 아이콘
		twitterIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goTwitterJoin();
			}
		});

		// 이메일 아이콘
		emailIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showEmailDialog();
			}
		});

		// 다음에 버튼
		skipText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				skip();
			}
		});
	}

	// 건너뛰기
	private void skip() {

		// Closes this screen without signing in or starting any other activity.
		finish();
	}

	// 로그인
	private void goLogin() {

		Intent intent = new Intent(LoginMainActivity.this, LoginActivity.class);
		startActivity(intent);
	}

	// 페이스북 연결
	private void goFacebookJoin() {
		// A Facebook session must be made first, because its access token is what the server login
		// call receives in onComplete.
		final GZSns facebook = ZibitSnsUtil.getFacebook(this); // 페이스북 세션
		facebook.makeSession(this, new GZSnsListener() {

			@Override
			public void onError(Exception e, String message) {
				GZLog.d(message + "");
				ZibitUtil.showErrorPopup(message, LoginMainActivity.this);
			}

			@Override
			public void onComplete(String response) {
				final Session session = facebook.getSession(); // 페이스북 세션

				GZLog.d(response);

				ZibitAPI api = new ZibitAPI(LoginMainActivity.this);
				// The server's reply decides the next step: link a new account through the join
				// screen, or log straight in.
				api.acc_loginfacebook(session.getAccessToken(),new ZibitAPI.ZibitAPIListener() {

					@Override
					public void onError(int reuqestTag, String errorMessage, int errorCode, Exception e) {
						GZLog.d("onError");

						new AlertDialog.Builder(LoginMainActivity.this)
								.setTitle(R.string.ALERT_VIEW_ERROR_TITLE)
								.setMessage(errorMessage)
								.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Retry: the session is dropped and a tap on the Facebook
										// icon is simulated, so goFacebookJoin runs again and
										// makes a new session instead of resending the rejected
										// token.
										facebook.deleteSession();
										facebookIcon.performClick();
									}
								})
								.setNegativeButton(R.string.COMMON_EDIT_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create().show();
					}

					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						GZLog.d("onComplete");

						// A null account means this Facebook identity has no server account yet,
						// so the join screen gets the token, a facebook flag and profile fields. A
						// null profile field is sent as an empty string, so the receiver never
						// reads a null extra.
						if (resultSet.info.account == null) { 
							Intent intent = new Intent(LoginMainActivity.this, EmailJoinActivity.class);
							intent.putExtra("access_token", session.getAccessToken());
							intent.putExtra("facebook", true);
							intent.putExtra("email", resultSet.info.email == null ? "" : resultSet.info.email);
							intent.putExtra("nickname", resultSet.info.nickname == null ? "" : resultSet.info.nickname);
							intent.putExtra("imgurl", resultSet.info.photoUrl == null ? "" : resultSet.info.photoUrl);
							startActivity(intent);
						} else {
							GZLog.d("resultSet.info.account is not null");
							ZibitUtil.login(LoginMainActivity.this, resultSet);
						}

					}
				});
			}
		});
	}

	// 트위터 연결
	private void goTwitterJoin() {

		final GZSns twitter = ZibitSnsUtil.getTwitter(this); // 트위터 세션
		// The instance is initialised before isEnabled is checked, so the check reflects the
		// current stored state.
		twitter.initInstance();
		// An enabled session is logged out first. Whether the logout succeeds or fails, this
		// method runs again, and it only reaches the authenticate branch once isEnabled reports
		// false.
		if (twitter.isEnabled() == true) {
			twitter.doLogout(this, new GZSnsListener() {

				@Override
				public void onError(Exception e, String message) {
					GZLog.d(message + ""); 
					// Re-entry is posted to the UI thread because nothing shown fixes which thread
					// the listener runs on.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							goTwitterJoin();
						}
					});
				}

				@Override
				public void onComplete(String response) {
					GZLog.d(response + "");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							goTwitterJoin();
						}
					});
				}
			});
		} else {
			twitter.doAuthenticate(this, new GZSnsListener() {

				@Override
				public void onError(Exception e, String message) {
					GZLog.d(message + "");
					ZibitUtil.showErrorPopup(message, LoginMainActivity.this);
				}

				@Override
				public void onComplete(String response) {
					GZLog.d(response);
					
					// The API call, and any popup or activity start that follows from it, happen
					// on the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ZibitAPI api = new ZibitAPI(LoginMainActivity.this);
							// Twitter needs both the token and its secret, unlike Facebook, which
							// sends a single access token.
							api.acc_logintwitter(twitter.getAccessToken(), twitter.getAccessTokenSecret(), new ZibitAPI.ZibitAPIListener() {

								@Override
								public void onError(int reuqestTag, String errorMessage, int errorCode, Exception e) {
									GZLog.d("onError");
									ZibitUtil.showErrorPopup(errorMessage, LoginMainActivity.this);
								}

								@Override
								public void onComplete(ZibitResultSet resultSet, int requestTag) {
									GZLog.d("onComplete");

									if (resultSet.info.account == null) {
										Intent intent = new Intent(LoginMainActivity.this, EmailJoinActivity.class);
										// Unlike the Facebook path, no token extra is passed; the
										// join screen gets only the twitter flag and the profile
										// fields.
										intent.putExtra("twitter", true);
										intent.putExtra("email", resultSet.info.email == null ? "" : resultSet.info.email);
										intent.putExtra("nickname", resultSet.info.nickname == null ? "" : resultSet.info.nickname);
										intent.putExtra("imgurl", resultSet.info.photoUrl == null ? "" : resultSet.info.photoUrl);
										startActivity(intent);
									} else {

										ZibitUtil.login(LoginMainActivity.this, resultSet);
									}
								}
							});
						}
					});
				}
			});
		}
	}

	// 이메일 가입
	private void goEmailJoin() {
		Intent intent = new Intent(LoginMainActivity.this, EmailJoinActivity.class);
		startActivity(intent);
	}

	// 이메일 다이얼로그
	private void showEmailDialog() {

		String[] items = {
				getString(R.string.EMAIL_LOGIN_SELECT_REGISTER),
				getString(R.string.EMAIL_LOGIN_SELECT_LOGIN_WITH_EMAIL)
		};

		new AlertDialog.Builder(this)
		.setTitle(R.string.EMAIL_LOGIN_SELECT_TITLE)
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped entry in items, so 0 opens the join screen and
				// 1 opens LoginActivity.
				switch (which) {
				case EMAIL_JOIN:
					goEmailJoin();
					break;
				case EMAIL_LOGIN:
					goLogin();
					break;
				default:
					break;
				}
			}
		}).show();
	}
}
