/*
 * Presents a popup of share targets for one item or collection taken from the Intent. Each tapped
 * row builds text from the name, web URL and login state and hands off to a target. Facebook gets
 * a session and feed dialog, Twitter goes to ShareEditorActivity, and KakaoTalk and LINE get
 * URL-scheme intents. Email and generic text sharing get send intents. The root view is clickable
 * too, and any view that is not a share row falls to the default case, which closes the popup.
 * onActivityResult passes only one request code up to SocialBaseActivity and finishes on any
 * other.
 */
package kr.cysavik.toytaku.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitCollection;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitSnsUtil;
import kr.cysavik.toytaku.sns.GZSns;
import kr.cysavik.toytaku.sns.GZSnsListener;
import kr.cysavik.toytaku.util.GZLog;

/*
 * SNS 소셜 서비스 공유에서 사용되는 SharePopup 액티비티
 */
public class SharePopupActivity extends SocialBaseActivity implements View.OnClickListener {

	private String shareName;
	private ZibitItem item;
	private ZibitCollection collection;
	/**
	 * Empty for collections; only items carry a description.
	 */
	private String shareDescription;
	private String shareWebUrl;
	private RelativeLayout sharedPopupRoot;
	private LinearLayout llFbshare;
	private LinearLayout llTwshare;
	private LinearLayout llKakaoShare;
	private LinearLayout lineShareWrapper;
	private LinearLayout llMailShare;
	private LinearLayout llEtcShare;
	/**
	 * Singleton used for login state and the cached account, including its nickname and Facebook
	 * fields.
	 */
	private ZibitPref zibitPref;
	private int shareId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		zibitPref = ZibitPref.getInstance();

		setContentView(R.layout.activity_share_popup);
		sharedPopupRoot = (RelativeLayout) findViewById(R.id.sharedPopupRoot);
		// Clicks on the backdrop reach the default case below and dismiss the popup.
		sharedPopupRoot.setOnClickListener(this);

		Intent intent = getIntent();
		/* Intent에서 데이터 수령 item, collection의 값 */
		item = intent.getParcelableExtra("item");
		collection = intent.getParcelableExtra("collection");

		if (item != null) {
			shareName = item.name;
			shareDescription = item.desc;
			shareWebUrl = item.webUrl;
			shareId = item.id;
		} else if (collection != null) {
			shareName = collection.name;
			shareDescription = "";
			shareWebUrl = collection.webUrl;
			shareId = collection.id;
		}

		llFbshare = (LinearLayout) findViewById(R.id.layout_Share00);
		llFbshare.setOnClickListener(this);

		llTwshare = (LinearLayout) findViewById(R.id.layout_Share01);
		llTwshare.setOnClickListener(this);

		llKakaoShare = (LinearLayout) findViewById(R.id.layout_Share02);
		llKakaoShare.setOnClickListener(this);

		lineShareWrapper = (LinearLayout) findViewById(R.id.lineShareWrapper);
		lineShareWrapper.setOnClickListener(this);

		llMailShare = (LinearLayout) findViewById(R.id.layout_Share03);
		llMailShare.setOnClickListener(this);

		llEtcShare = (LinearLayout) findViewById(R.id.layout_Share04);
		llEtcShare.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* 페이스북 세션 요청 결과만 상위로 전달 */
		if (requestCode == 64206) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// This covers returning from the Twitter editor, which is started with request code
			// R.id.layout_Share00. The popup closes whatever the result code is.
			finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(final View v) {
		GZLog.d("SharedPopupActivity clicked!!");

		// Inserted into the KakaoTalk and LINE payloads.
		final String appName = getString(R.string.SHARE_APP_NAME);
		String subject = null;
		String mailTextMessage = null;

		// Subject and body are built on every click but are read only by the email and generic
		// share cases. With neither item nor collection, both stay null.
		if (item != null) {
			subject = getString(R.string.EMAIL_SHARE_SUBJECT);
			// Logged-in users get a message that includes their nickname; otherwise a variant
			// without an account is used.
			if (zibitPref.isLogin()) {
				mailTextMessage = getString(R.string.EMAIL_SHARE_MESSAGE, ZibitPref.getInstance().account.user.nickname, shareName, shareWebUrl);
			} else {
				mailTextMessage = getString(R.string.EMAIL_SHARE_MESSAGE_NO_ACCOUNT, shareName, shareWebUrl);
			}
		} else if (collection != null) {
			subject = getString(R.string.COLLECTION_EMAIL_SHARE_SUBJECT);
			if (zibitPref.isLogin()) {
				mailTextMessage = getString(R.string.COLLECTION_EMAIL_SHARE_MESSAGE, ZibitPref.getInstance().account.user.nickname,
						shareName, shareWebUrl);
			} else {
				mailTextMessage = getString(R.string.COLLECTION_EMAIL_SHARE_MESSAGE_NO_ACCOUNT, shareName, shareWebUrl);
			}
		}

		switch (v.getId()) {
		case R.id.layout_Share00:
			/*
			 * 세션을 만든 후 Feed Dialog를 띄워준다.
			 */
			final Bundle feedParams = new Bundle();
			feedParams.putString("name", shareName);
			feedParams.putString("description", shareDescription);
			feedParams.putString("link", shareWebUrl);

			final GZSns facebook = ZibitSnsUtil.getFacebook(this);

			facebook.makeSession(this, new GZSnsListener() {

				// If making the session fails, nothing is shown and the popup stays open.
				public void onError(Exception exception, String statusMessage) {}

				public void onComplete(String statusMessage) {
					final ZibitAPI api = new ZibitAPI();
					// Logged as soon as the session exists, before the user actually posts.
					api.logShare("facebook", shareId, new ZibitAPI.ZibitAPIListener() {

						@Override
						public void onError(int requestTag, String errorMessage, int errorCode,
								Exception ex) {
						}

						@Override
						public void onComplete(ZibitResultSet resultSet, int requestTag) {
							GZLog.d("Complete");
						}
					});
					
					/*
					 * 페이스북 계정 api 연동
					 */
					api.accLinkFacebook(facebook.getSession().getAccessToken(), new ZibitAPI.ZibitAPIListener() {
						
						@Override
						public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
							GZLog.d(errorMessage);
						}
						
						@Override
						public void onComplete(ZibitResultSet resultSet, int requestTag) {
							GZLog.d(resultSet.toString());
							zibitPref.account.facebookId = resultSet.info.account.facebookId;
							zibitPref.account.facebookId = resultSet.info.account.facebookId;
							zibitPref.account.facebookName = resultSet.info.account.facebookName;
							
						}
					});

					WebDialog feedDialog = new WebDialog.FeedDialogBuilder(SharePopupActivity.this, facebook.getSession(), feedParams)
							.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								public void onComplete(Bundle values,
										FacebookException error) {
									// With no error, a post_id means the post was published. A
									// missing post_id means the dialog closed without posting.
									if (error == null) {
										String postId = values.getString("post_id");
										if (postId != null) {
											Toast.makeText(getApplicationContext(), R.string.SHARE_VIA_FACEBOOK_SUCCESS,
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(getApplicationContext(), R.string.SHARE_VIA_FACEBOOK_FAILED, Toast.LENGTH_SHORT)
													.show();
										}
									} else if (error instanceof FacebookOperationCanceledException) {
										Toast.makeText(getApplicationContext(), R.string.SHARE_VIA_FACEBOOK_FAILED, Toast.LENGTH_SHORT)
												.show();

									} else {
										// Any other error drops the Facebook session, so the next
										// tap makes a fresh one.
										facebook.deleteSession();
										Toast.makeText(getApplicationContext(), R.string.SHARE_VIA_FACEBOOK_FAILED, Toast.LENGTH_SHORT)
												.show();
									}
									// Every dialog outcome closes the popup.
									SharePopupActivity.this.finish();

								}
							}).build();
					feedDialog.show();
				}
			});
			break;
		case R.id.layout_Share01:
			Intent intent = new Intent(SharePopupActivity.this, ShareEditorActivity.class);
			// Passes R.id.layout_Share01 itself, which the editor's switch matches as the Twitter
			// case.
			intent.putExtra("serviceProviderId", v.getId());
			if (item != null) {
				intent.putExtra("item", item);
			} else if (collection != null) {
				intent.putExtra("collection", collection);
			}

			// The request code is a view id, not the Facebook one, so onActivityResult finishes
			// the popup when the editor returns.
			startActivityForResult(intent, R.id.layout_Share00);
			// Hides the popup's content while the editor is on top. The activity stays alive to
			// receive the result.
			sharedPopupRoot.setVisibility(View.INVISIBLE);

			break;
		case R.id.layout_Share02:
			// 카카오링크 sendurl 을 이용해서 링크 전송
			String message = null;

			if (item != null) {
				message = getString(R.string.KAKAOTALK_LINK_MESSAGE, shareName);
			} else if (collection != null) {
				message = getString(R.string.COLLECTION_KAKAOTALK_LINK_MESSAGE, shareName);
			}

			// The sendurl query carries the message, web URL, package id, version "1.0" and app
			// name. If neither item nor collection is set, msg is the word "null".
			final String kakaoLinkUrl = "kakaolink://sendurl?msg=" + message + "&url=" + shareWebUrl + "&appid=" + "kr.cysavik.toytaku.android"
					+ "&appver=" + "1.0" + "&appname=" + appName;
			Intent kakaoIntent = new Intent(Intent.ACTION_SEND, Uri.parse(kakaoLinkUrl));
			kakaoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(kakaoIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.ALERT_VIEW_ERROR_TITLE, Toast.LENGTH_LONG).show();
			} finally {
				// In finally, so the popup closes whether or not KakaoTalk could be started.
				finish();
			}
			break;
		case R.id.lineShareWrapper:
			String lineMessage = null;

			if (item != null) {
				lineMessage = getString(R.string.LINE_SHARE_MESSAGE, appName, shareName, shareWebUrl);
			} else if (collection != null) {
				lineMessage = getString(R.string.COLLECTION_LINE_SHARE_MESSAGE, appName, shareName, shareWebUrl);
			}

			String lineUrl = String.format("line://msg/text/%s", lineMessage);

			Intent lineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl));
			lineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(lineIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();

				// Unlike the other targets, this case never calls finish, so the popup stays open
				// on both success and failure.
				Toast.makeText(this, getString(R.string.COMMON_ERROR_MESSAGE_LINE_NEEDED), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.layout_Share03:
			// ACTION_SENDTO with a bare mailto: limits the choice to email apps; the recipient is
			// left for the user.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTextMessage);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.ALERT_VIEW_ERROR_TITLE, Toast.LENGTH_LONG).show();
			}
			finish();
			break;
		case R.id.layout_Share04:
			// Generic text/plain send that reuses the email subject and body.
			Intent etcIntent = new Intent(Intent.ACTION_SEND);
			etcIntent.setType("text/plain");
			etcIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);			
			etcIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTextMessage);
			etcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(etcIntent);
			finish();
			break;
		default:
			/* 영역 통과 */
			finish();
			break;
		}
	}
}
