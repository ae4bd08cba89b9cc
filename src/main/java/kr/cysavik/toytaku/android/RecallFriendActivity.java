package kr.cysavik.toytaku.android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAPI.ZibitAPIListener;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitSnsUtil;
import kr.cysavik.toytaku.sns.GZSns;
import kr.cysavik.toytaku.sns.GZSnsListener;
import kr.cysavik.toytaku.sns.KakaoLink;
import kr.cysavik.toytaku.util.GZLog;

public class RecallFriendActivity extends SocialBaseActivity {
	
	/**
	 * Supplies the session whose presence picks the layout in onCreate and whose token is sent to
	 * the server after linking.
	 */
	private GZSns facebook;
	private ZibitAPI progressApi;
	private ZibitPref zibitPref;
	
	private TextView gnbTitle;
	private ImageButton backButton;
	private Button recallFriendFacebookInterlockButton;
	private LinearLayout recallFriendAddressBookWrapper;
	private LinearLayout recallFriendKakaoTalkWrapper;
	private LinearLayout recallFriendLineWrapper;

	private LinearLayout recallFriendFacebookInterlockedWrapper;
	private TextView recallFriendFacebookMessage;
	private ImageView recallFriendFacebookArrowIcon;
	private TextView recallFriendFacebookRecalledCount;
	private TextView recallFriendFacebookRecallWaitingMessage;
	private TextView recallFriendFacebookRecalledMessage;
	private RelativeLayout recallFriendFacebookWrapper;
	
	/**
	 * Number of returned friends whose record has an installed field; the request callback
	 * increments it and nothing in this class resets it.
	 */
	private int recalledFacebookFriendCount;
	/**
	 * Size of the last non-empty friend list; the waiting count shown is this minus
	 * recalledFacebookFriendCount.
	 */
	private int facebookFriendTotalCount;
	
	private String recallFriendInviteMessage;
	private String recallFriendInviteIosUrl;
	private String recallFriendInviteAndroidUrl;
	private String recallFriendInviteCommonUrl;
	
	/**
	 * Non-null only while a dialog is open. Both show and hide change it inside runOnUiThread, so
	 * a second show reuses the open dialog and only swaps its message.
	 */
	private ProgressDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView. In onCreate this already runs on the main thread, so
		// runOnUiThread runs the show at once.
		showLoadingDialog(getString(R.string.LOADING));
		
		facebook = ZibitSnsUtil.getFacebook(this);
		zibitPref = ZibitPref.getInstance();
		progressApi = new ZibitAPI(this);
		
		recallFriendInviteMessage    = zibitPref.getRecallFriendInviteMessage();
		recallFriendInviteCommonUrl  = zibitPref.getRecallFriendInviteCommonUrl();
		recallFriendInviteIosUrl     = zibitPref.getRecallFriendInviteIosUrl();
		recallFriendInviteAndroidUrl = zibitPref.getRecallFriendInviteAndroidUrl();
		
		setContentView(R.layout.activity_recall_friend);
		
		gnbTitle                                  = (TextView) findViewById(R.id.gnbTitle);
		backButton                                = (ImageButton) findViewById(R.id.backButton);
		recallFriendFacebookInterlockButton       = (Button) findViewById(R.id.recallFriendFacebookInterlockButton);
		recallFriendAddressBookWrapper            = (LinearLayout) findViewById(R.id.recallFriendAddressBookWrapper);
		recallFriendKakaoTalkWrapper              = (LinearLayout) findViewById(R.id.recallFriendKakaoTalkWrapper);
		recallFriendLineWrapper                   = (LinearLayout) findViewById(R.id.recallFriendLineWrapper);
		recallFriendFacebookArrowIcon             = (ImageView) findViewById(R.id.recallFriendFacebookArrowIcon);
		recallFriendFacebookInterlockedWrapper    = (LinearLayout) findViewById(R.id.recallFriendFacebookInterlockedWrapper);
		recallFriendFacebookMessage               = (TextView) findViewById(R.id.recallFriendFacebookMessage);
		recallFriendFacebookWrapper               = (RelativeLayout) findViewById(R.id.recallFriendFacebookWrapper);
		recallFriendFacebookRecalledCount         = (TextView) findViewById(R.id.recallFriendFacebookRecalledCount);
		recallFriendFacebookRecallWaitingMessage  = (TextView) findViewById(R.id.recallFriendFacebookRecallWaitingMessage);
		recallFriendFacebookRecalledMessage       = (TextView) findViewById(R.id.recallFriendFacebookRecalledMessage);
		
		gnbTitle.setText(R.string.INVITE_FRIEND_PAGE_TITLE);
		
		// Chooses the layout from the session. On the null branch the counts area is GONE, so the
		// hideLoadingDialog call there writes no counts.
		if( facebook.getSession() == null ) {
			recallFriendFacebookInterlockButton.setVisibility(View.VISIBLE);
			recallFriendFacebookInterlockedWrapper.setVisibility(View.GONE);
			recallFriendFacebookMessage.setText(getString(R.string.INVITE_FACEBOOK_INTERLOCK_MESSAGE));
			recallFriendFacebookArrowIcon.setVisibility(View.GONE);
			hideLoadingDialog();
		} else {
			recallFriendFacebookInterlockButton.setVisibility(View.GONE);
			recallFriendFacebookInterlockedWrapper.setVisibility(View.VISIBLE);
			recallFriendFacebookMessage.setText(getString(R.string.INVITE_FACEBOOK_BUTTON_TITLE));
			recallFriendFacebookArrowIcon.setVisibility(View.VISIBLE);
			// Starts an asynchronous request; the dialog stays open until its callback calls
			// hideLoadingDialog, which then fills in the counts.
			requestFacebook();
			recallFriendFacebookWrapper.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RecallFriendActivity.this, RecallFriendFacebookActivity.class);
					startActivity(intent);
				}
			});
		}
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		recallFriendFacebookInterlockButton.setOnClickListener(new OnClickListener() {
	
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				showLoadingDialog(getString(R.string.LOADING));
				// The session must exist before its access token can be read, so the server link
				// call is made only from this onComplete; a makeSession error just closes the
				// dialog.
				facebook.makeSession(RecallFriendActivity.this, new GZSnsListener() {
					
					@Override
					public void onError(Exception error, String errorCode) {
						hideLoadingDialog();
					}
					
					@Override
					public void onComplete(String response) {
						// Sends the new session's token to the server; the dialog stays open until
						// the server answers with either callback.
						progressApi.accLinkFacebook(facebook.getSession().getAccessToken(), new ZibitAPIListener() {
							
							@Override
							public void onError(int reuqestTag, String errorMessage, int errorCode, Exception exception) {
								GZLog.d(errorMessage);
								hideLoadingDialog();
								// The toast is posted with runOnUiThread, as the dialog calls are,
								// so it does not depend on which thread calls this listener.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(RecallFriendActivity.this, getString(R.string.INVITE_FACEBOOK_LINK_ERROR), Toast.LENGTH_SHORT).show();
									}
								});
							}
							
							@Override
							public void onComplete(ZibitResultSet resultSet, int tag) {
								GZLog.d(resultSet.toString());
								// Copies the linked Facebook id and name from the server reply
								// into the account held by ZibitPref.
								zibitPref.account.facebookId = resultSet.info.account.facebookId;
								zibitPref.account.facebookId = resultSet.info.account.facebookId;
								zibitPref.account.facebookName = resultSet.info.account.facebookName;
								
								// Restarting this activity with CLEAR_TOP reruns onCreate, now with a
								// session, so the linked layout appears. This happens only once
								// accLinkFacebook succeeds.
								hideLoadingDialog();
								Intent intent = new Intent(RecallFriendActivity.this, RecallFriendActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
						
					}
				});
			}
		});
		
		recallFriendAddressBookWrapper.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecallFriendActivity.this, RecallFriendAddressBookActivity.class);
				startActivity(intent);
			}
		});
		
		recallFriendKakaoTalkWrapper.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A NameNotFoundException from reading this app's version name is only printed;
				// any other exception shows a generic error toast.
				try {
					sendAppData();
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				} catch(Exception e) {
					Toast.makeText(RecallFriendActivity.this, R.string.ALERT_VIEW_ERROR_TITLE, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		recallFriendLineWrapper.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = String.format("line://msg/text/%s", recallFriendInviteMessage + "\n" + recallFriendInviteCommonUrl); 
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	
		    	try{
					startActivity(intent);
				} catch(ActivityNotFoundException activityNotFoundException) {
					activityNotFoundException.printStackTrace();
					Toast.makeText(RecallFriendActivity.this, getString(R.string.COMMON_ERROR_MESSAGE_LINE_NEEDED), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Asks the Graph API for the current user's friends on a background task. The callback counts
	 * the friends that carry the installed field, then closes the dialog, which writes the counts
	 * to the views.
	 */
	private void requestFacebook() {
		Request request = Request.newMyFriendsRequest(facebook.getSession(),
				new Request.GraphUserListCallback() {
					
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						// A null list shows an error toast. A null or empty list
						// leaves both counts at zero, so the views show 0 joined and 0 waiting.
						if( users == null || users.size() == 0 ) {
							if( users == null ) {
								Toast.makeText(RecallFriendActivity.this, getString(R.string.INVITE_FACEBOOK_LINK_ERROR), Toast.LENGTH_SHORT).show();
							}
						} else {
							// friends who use the app come back with an "installed" field
							for( GraphUser user : users ) {
								if( user.asMap().containsKey("installed") ) {
									recalledFacebookFriendCount++;
								}
							}
							// Set only for a non-empty list, so an empty or null reply leaves the
							// total as it was.
							facebookFriendTotalCount = users.size();
						}
						hideLoadingDialog();
					}
				});
		
		Bundle params = new Bundle();
		// Requests the installed field that the callback's loop checks for on each friend.
		params.putString("fields", "installed");
		request.setParameters(params);

		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	/**
	 * Creates and shows a non-cancelable indeterminate dialog only when none is open; otherwise it
	 * only replaces the message. The dialog stays up until hideLoadingDialog runs.
	 */
	private void showLoadingDialog(final String message) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if( loadingDialog == null ) {
					loadingDialog = new ProgressDialog(RecallFriendActivity.this);
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCancelable(false);
					loadingDialog.show();
				}
				loadingDialog.setMessage(message);
			}
		});
	}
	
	/**
	 * Does nothing when no dialog is open, so the counts are written only while closing one, and
	 * only if the linked counts area is visible. For example, 10 friends with 3 installed shows "3
	 * " as joined and 7 as waiting.
	 */
	private void hideLoadingDialog() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if( loadingDialog != null ) {
					loadingDialog.dismiss();
					loadingDialog = null;
					if( recallFriendFacebookInterlockedWrapper.getVisibility() == View.VISIBLE ) {
						recallFriendFacebookRecalledCount.setText(recalledFacebookFriendCount + " ");
						recallFriendFacebookRecalledMessage.setText(getString(R.string.INVITE_FACEBOOK_FRIEND_JOIN_COUNT));
						recallFriendFacebookRecallWaitingMessage.setText(getString(R.string.INVITE_FACEBOOK_FRIEND_COUNT, facebookFriendTotalCount - recalledFacebookFriendCount));
					}
				}
			}
		});
	}
	
	/**
	 * Any result delivered back to this activity closes the loading dialog, whatever the request
	 * code or result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		hideLoadingDialog();
	}
	
	private void sendAppData() throws NameNotFoundException {
		ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
		Map<String,String> metaInfoAndroid = new Hashtable<String, String>(1);
		String executeUrl = String.format("toytaku://user/%d", zibitPref.account.id);
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl", recallFriendInviteAndroidUrl);
		metaInfoAndroid.put("executeurl", executeUrl);
		
		Map<String,String> metaInfoIOS = new Hashtable<String, String>(1);
		metaInfoIOS.put("os", "ios");
		metaInfoIOS.put("devicetype", "phone");
		metaInfoIOS.put("installurl", recallFriendInviteIosUrl);
		metaInfoIOS.put("executeurl", executeUrl);
		metaInfoArray.add(metaInfoAndroid);
		metaInfoArray.add(metaInfoIOS);

		KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
		// When no app can take the KakaoLink intent, only a toast is shown and nothing is sent.
		if(kakaoLink.isAvailableIntent()) {
			kakaoLink.openKakaoAppLink(this, recallFriendInviteCommonUrl, recallFriendInviteMessage, getPackageName(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName, getString(R.string.APP_NAME), "UTF-8", metaInfoArray);
		} else {
			Toast.makeText(this, getString(R.string.COMMON_ERROR_MESSAGE_KAKAOTALK_NEEDED), Toast.LENGTH_LONG).show();
		}
	}
}
