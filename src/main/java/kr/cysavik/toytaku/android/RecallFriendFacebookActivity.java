/*
 * Lists the user's Facebook friends and lets them send a Facebook app request to any friend who
 * has not installed the app. onCreate shows a blocking loading dialog and opens a session through
 * GZSns. Only after the session completes does requestGraphUser fetch the friend list
 * asynchronously. Its callback turns each GraphUser into a FacebookFriend, sorts them by name and
 * attaches the adapter, or leaves the screen when there is no connection or no friends. Each row's
 * invite button reopens the session, shows a requests WebDialog for that friend and, on success,
 * reports the invite to the server through ZibitAPI.
 */
package kr.cysavik.toytaku.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitSnsUtil;
import kr.cysavik.toytaku.sns.GZSns;
import kr.cysavik.toytaku.sns.GZSnsListener;
import kr.cysavik.toytaku.util.GZLog;

import org.json.JSONException;

public class RecallFriendFacebookActivity extends SocialBaseActivity {
    private LayoutInflater inflater;

    private ZibitAPI api;
    private ZibitPref zibitPref;
    private ImageLoader imageLoader;

    private TextView gnbTitle;
    private ImageButton backButton;

    private ListView facebookFriendListView;
    private FacebookFriendsListAdapter facebookFriendListAdapter;
    /**
     * Filled only by the friends-request callback and read by the adapter, so the adapter is
     * attached only after this list is complete and sorted.
     */
    private List<FacebookFriend> facebookFriends;

    /**
     * Shared by the friends request and every invite click; both read its session, and a failed
     * invite deletes that session.
     */
    private GZSns facebook;

    /**
     * Null whenever no dialog is showing; showLoadingDialog and hideLoadingDialog rely on this to
     * decide whether to create or dismiss one.
     */
    private ProgressDialog loadingDialog;

    /**
     * Read once from preferences in onCreate and sent unchanged as the message of every invite
     * request.
     */
    private String recallFriendFacebookInviteMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown before setContentView. It is hidden at the end of the friends-request
        // callback, or when opening the session fails.
        showLoadingDialog(getString(R.string.LOADING));

        zibitPref = ZibitPref.getInstance();
        recallFriendFacebookInviteMessage = zibitPref.getRecallFriendFacebookInviteMessage();

        facebookFriends = new ArrayList<FacebookFriend>();

        api = new ZibitAPI();

        setContentView(R.layout.activity_recall_friend_list);

        imageLoader = ImageLoader.getInstance();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        gnbTitle = (TextView) findViewById(R.id.gnbTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);

        facebookFriendListView = (ListView) findViewById(R.id.recallFriendListView);
        // Created here but not set on the list view until the friend data has arrived.
        facebookFriendListAdapter = new FacebookFriendsListAdapter();

        gnbTitle.setText(R.string.INVITE_FRIEND_PAGE_TITLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A friends request issued before makeSession completes would have no open session to use.
        facebook = ZibitSnsUtil.getFacebook(this);

        // The friends request needs an open session, so it is issued from onComplete. onError only
        // hides the loading dialog.
        facebook.makeSession(this, new GZSnsListener() {
            @Override
            public void onError(Exception e, String s) {
                hideLoadingDialog();
            }

            @Override
            public void onComplete(String response) {
                requestGraphUser();
            }
        });
    }

    /**
     * Builds a friends request on the current session, asks only for the fields the rows need, and
     * runs it on a RequestAsyncTask; the callback below then fills the list or leaves the screen.
     */
    private void requestGraphUser() {
        Request request = Request.newMyFriendsRequest(facebook.getSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {

                // Three outcomes: a non-empty list fills the screen, null is treated as no
                // Facebook connection, and an empty list as no friends.
                if (users != null && users.size() != 0) {
                    for (GraphUser user : users) {

                        FacebookFriend friend = new FacebookFriend();
                        friend.id = user.getId();
                        friend.name = user.getName();
                        try {
                            // Reads the nested picture.data.url value of the raw JSON; if any
                            // level is missing the exception is only printed and url stays null,
                            // so the row is still added.
                            friend.url = user.getInnerJSONObject().getJSONObject("picture").getJSONObject("data").get("url").toString();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Presence of the installed key alone marks the friend as installed; its
                        // value is never read.
                        if (user.asMap().containsKey("installed")) {
                            friend.installed = true;
                        }
                        facebookFriends.add(friend);
                    }

                    // Uses FacebookFriend.compareTo, so names sort ignoring case: "alice", "Bob",
                    // "carol" stay in that order, whereas a plain compareTo would put "Bob" first.
                    Collections.sort(facebookFriends);

                    // Setting the adapter here makes the list view read the finished, sorted list.
                    facebookFriendListView.setAdapter(facebookFriendListAdapter);

                } else if (users == null) {
                    // Facebook 연결이 되지 않음.
                    Toast.makeText(
                            RecallFriendFacebookActivity.this,
                            getString(R.string.INVITE_FACEBOOK_LINK_ERROR),
                            Toast.LENGTH_SHORT
                    ).show();

                    // CLEAR_TOP makes RecallFriendActivity come to the front, removing activities
                    // above it, including this one, when it already exists in the task.
                    Intent intent = new Intent(RecallFriendFacebookActivity.this, RecallFriendActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else if (users.size() == 0) {
                    // Facebook 친구가 없음.
                    Toast.makeText(
                            RecallFriendFacebookActivity.this,
                            getString(R.string.INVITE_FACEBOOK_DONT_HAVE_FRIENDS_MESSAGE),
                            Toast.LENGTH_SHORT
                    ).show();

                    // Leaves the screen the same way as the back button in the title bar.
                    onBackPressed();
                }
                // Runs after every branch, so the dialog opened in onCreate is always dismissed
                // once the request answers.
                hideLoadingDialog();
            }
        });

        Bundle params = new Bundle();
        // The picture and installed fields are what the JSON lookup and the installed check above
        // read; without them each row would have no image and every friend would look uninstalled.
        params.putString("fields", "name, picture, installed");
        request.setParameters(params);

        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
    }

    /**
     * Posts to the UI thread so it can be called from any callback; a second call while a dialog
     * is showing only changes its message.
     */
    private void showLoadingDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(RecallFriendFacebookActivity.this);
                    loadingDialog.setIndeterminate(true);
                    // Not cancelable, so the user cannot dismiss it while the friend list is
                    // loading; only hideLoadingDialog closes it.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                }
                loadingDialog.setMessage(message);
            }
        });
    }

    /**
     * Also posted to the UI thread; calling it when no dialog exists does nothing.
     */
    private void hideLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    // Clearing the field lets the next showLoadingDialog create a fresh dialog
                    // instead of updating a dismissed one.
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * Reads the outer facebookFriends list directly, so the row count and contents always match
     * that list.
     */
    private class FacebookFriendsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return facebookFriends.size();
        }

        @Override
        public Object getItem(int position) {
            return facebookFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since rows have no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled row views are reused and only inflated when none is passed in, so every
            // field below must be set on each call.
            if (view == null) {
                view = inflater.inflate(R.layout.listview_recall_friend_item, viewGroup, false);
            }

            TextView friendName = (TextView) view.findViewById(R.id.friendName);
            final ImageView friendThumnail = (ImageView) view.findViewById(R.id.friendThumnail);
            ImageView friendInviteButton = (ImageView) view.findViewById(R.id.friendInviteButton);

            final FacebookFriend friend = (FacebookFriend) getItem(position);
            friendName.setText(friend.name);
            imageLoader.displayImage(friend.url, friendThumnail);
            // Installed friends get a disabled-looking background and no click listener; the
            // listener is cleared explicitly because a recycled view may still carry one from an
            // uninstalled friend.
            if (friend.installed) {
                friendInviteButton.setBackgroundResource(R.drawable.invite_invitebtn_d);
                friendInviteButton.setImageDrawable(null);
                friendInviteButton.setOnClickListener(null);
            } else {
                friendInviteButton.setImageResource(R.drawable.btn_invite_state);
                // Each click captures this row's friend, so the dialog and the server log use the
                // id of the friend that was tapped.
                friendInviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The session is reopened before each invite, since an earlier failed
                        // invite may have deleted it; if opening fails, onError does nothing and
                        // the tap has no visible effect.
                        facebook.makeSession(RecallFriendFacebookActivity.this, new GZSnsListener() {
                            @Override
                            public void onError(Exception e, String s) {
                            }

                            @Override
                            public void onComplete(String response) {
                                Bundle params = new Bundle();
                                // The "to" value addresses the request to this single friend, and
                                // "message" is the text shown with it.
                                params.putString("message", recallFriendFacebookInviteMessage);
                                params.putString("to", friend.id);

                                WebDialog requestsDialog = (
                                        new WebDialog.RequestsDialogBuilder(RecallFriendFacebookActivity.this,
                                                facebook.getSession(),
                                                params))
                                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                                            @Override
                                            public void onComplete(Bundle values, FacebookException error) {
                                                // A cancellation only shows a toast, while any other
                                                // error also deletes the session so the next tap
                                                // opens a new one.
                                                if (error != null) {
                                                    if (error instanceof FacebookOperationCanceledException) {
                                                        // 친구초대를 취소한 상태
                                                        Toast.makeText(
                                                                RecallFriendFacebookActivity.this,
                                                                getString(R.string.INVITE_FACEBOOK_CANCEL),
                                                                Toast.LENGTH_SHORT
                                                        ).show();
                                                    } else {
                                                        // 친구초대를 하려고 시도했으나, 에러발생
                                                        facebook.deleteSession();
                                                        Toast.makeText(
                                                                RecallFriendFacebookActivity.this,
                                                                getString(R.string.INVITE_FACEBOOK_ERROR),
                                                                Toast.LENGTH_SHORT
                                                        ).show();
                                                    }
                                                } else {
                                                    // A request id in the result is taken as proof the
                                                    // invite was sent; without one the outcome is
                                                    // treated like a cancellation.
                                                    final String requestId = values.getString("request");
                                                    if (requestId != null) {
                                                        // 친구초대 성공
                                                        Toast.makeText(
                                                                RecallFriendFacebookActivity.this,
                                                                getString(R.string.INVITE_FACEBOOK_SUCCESS),
                                                                Toast.LENGTH_SHORT
                                                        ).show();

                                                        // Reports the sent invite to the server; both
                                                        // results are only logged, so a failure here does
                                                        // not change what the user sees.
                                                        api.logFacebookInvite(friend.id, new ZibitAPI.ZibitAPIListener() {
                                                            @Override
                                                            public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
                                                                GZLog.d(String.format("error - logFacebookInvite, facebook ID : %s", friend.id));
                                                            }

                                                            @Override
                                                            public void onComplete(ZibitResultSet resultSet, int requestTag) {
                                                                GZLog.d(String.format("complte - logFacebookInvite, facebook ID : %s", friend.id));
                                                            }
                                                        });

                                                    } else {
                                                        // 친구초대를 취소한 상태
                                                        Toast.makeText(
                                                                RecallFriendFacebookActivity.this,
                                                                getString(R.string.INVITE_FACEBOOK_CANCEL),
                                                                Toast.LENGTH_SHORT
                                                        ).show();
                                                    }
                                                }
                                            }
                                        })
                                        .build();
                                requestsDialog.show();
                            }
                        });
                    }
                });
            }
            return view;
        }
    }

    /**
     * One row of the list: the Graph user id used as the invite target, the display name, the
     * picture URL (null if it could not be read) and whether the app is installed.
     */
    private class FacebookFriend implements Comparable<FacebookFriend> {
        String id;
        String name;
        String url;
        boolean installed;

        @Override
        public int compareTo(FacebookFriend facebookFriend) {
            // Orders friends by name, ignoring case, for Collections.sort in the friends callback.
            return name.compareToIgnoreCase(facebookFriend.name);
        }
    }
}
