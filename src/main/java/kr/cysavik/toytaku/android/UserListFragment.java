/*
 * Shows a paged list of users, either a user's followers or followees or the likers of an item,
 * talk, event, comment or guestbook entry, as chosen by the fragment arguments. requestUsers asks
 * the server for up to 50 users at a time, sending the next-request key from the previous answer,
 * and appends them to userList. The adapter renders those users plus one trailing footer row,
 * which either loads the next page or shows the end of the list. For the follower and followee
 * types, each page also starts a follow-state lookup; its answers fill followInfoMap and rebind
 * the list so the follow buttons redraw. The isWaitingResponse flag keeps at most one page request
 * pending at a time.
 */
package kr.cysavik.toytaku.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitFollowInfo;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitUser;
import kr.cysavik.toytaku.android.protocol.ZibitUserInfo;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;

public class UserListFragment extends ZibitFragment{

	/**
	 * Request types read from ARGS_REQUEST_TYPE. Only the follower and followee types count as
	 * follow types, which get follow buttons and follow-state lookups.
	 */
	public static final int API_USER_FOLLOWERS      = 1;
	public static final int API_USER_FOLLOWEES      = 2;
	public static final int API_ITEM_LIKERS         = 3;
	public static final int API_ITEM_COMMENT_LIKERS = 4;
	public static final int API_TALK_LIKERS         = 5;
	public static final int API_TALK_COMMENT_LIKERS = 6;
	public static final int API_EVENT_COMMENT_LIKERS = 7;
	public static final int API_EVENT_LIKERS = 8;
	public static final int API_GUESTBOOK_LIKERS = 9;

	/**
	 * Bundle keys read by init; status is passed only to the talk-likers request.
	 */
	public static final String ARGS_REQUEST_TYPE = "requestType";
	public static final String ARGS_REQUEST_ARG  = "requestArg";
	public static final String ARGS_STATUS_ARG   = "status";

	/**
	 * Page size sent with each list request.
	 */
	private static final int COUNT_PER_REQUEST = 50;
	private LayoutInflater inflater;
	/**
	 * Users from all pages received so far, in arrival order; the adapter shows one row per entry
	 * plus the footer.
	 */
	private List<ZibitUser> userList = new ArrayList<ZibitUser>();
	/**
	 * Follow state keyed by user id, filled by onFollowInfoReceive; a user with no entry yet gets
	 * a follow button that only prompts for login.
	 */
	private SparseArray<ZibitFollowInfo> followInfoMap = new SparseArray<ZibitFollowInfo>();
	/**
	 * Starts empty to ask for the first page; each answer replaces it with the server's next key,
	 * and null means no pages remain, which stops requestUsers and turns the footer into the end
	 * view.
	 */
	private String requestKey = "";
	private int requestType;
	private int requestArg;
	private int status;
	private UserListAdapter adapter = new UserListAdapter();
	/**
	 * Footer views, reassigned each time the footer row is bound; requestUsers(true) uses them,
	 * and that call comes only from a footer click, after they are set.
	 */
	private TextView requestMoreText;
	private ProgressBar waiting;
	private RelativeLayout recallFriendWrapper;

	/**
	 * Reads the request arguments; onCreateView calls this first, so a fragment created without
	 * arguments fails here on the null Bundle.
	 */
	public void init() {
		Bundle args = getArguments();
		requestType = args.getInt(ARGS_REQUEST_TYPE);
		requestArg  = args.getInt(ARGS_REQUEST_ARG);
		status      = args.getInt(ARGS_STATUS_ARG);

	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init();
		this.inflater = inflater;
		View inflated = inflater.inflate(R.layout.activity_user_list, container, false);
		ListView listView = (ListView)inflated.findViewById(R.id.listView_users);
		recallFriendWrapper = (RelativeLayout)inflated.findViewById(R.id.recallFriendWrapper);
		recallFriendWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RecallFriendActivity.class);
				startActivity(intent);
			}
		});

		// The recall-friend row appears only when the logged-in user views their own follower or
		// followee list.
		if(pref.isLogin() && requestArg == pref.account.id && isFollowType(requestType)) {
			recallFriendWrapper.setVisibility(View.VISIBLE);
		} else {
			recallFriendWrapper.setVisibility(View.GONE);
		}

		listView.setAdapter(adapter);
		// The first page goes through progressApi and leaves the footer alone, because the footer
		// row has not been bound yet.
		requestUsers(false);
		return inflated;
	}

	/**
	 * Both follow cases fall through to the assignment; any other value stays false.
	 */
	private boolean isFollowType(int type) {
		boolean is = false;
		switch(type) {
			case API_USER_FOLLOWERS:
			case API_USER_FOLLOWEES:
				is = true;
		}
		return is;
	}


	private void requestUsers(final boolean moreRequest) {
		// Sends nothing when no pages remain (null key) or when a page is still pending.
		if(requestKey != null && ! isWaitingResponse) {
			isWaitingResponse = true;
			if(moreRequest) {
				requestMoreText.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.VISIBLE);
			}

			ZibitAPI.ZibitAPIListener apiListener =new ZibitAPI.ZibitAPIListener() {

				@Override
				public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
					// A failed page can be asked for again from the footer.
					isWaitingResponse = false;
					if(moreRequest) {
						requestMoreText.setVisibility(View.VISIBLE);
						waiting.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					// Drops the answer when isNotAvailable reports the fragment can no longer show
					// it.
					if(isNotAvailable()) {
						return;
					}
					for(ZibitUserInfo userInfo: resultSet.info.userInfos) {
						userList.add(userInfo.user);
					}
					requestKey = resultSet.info.nextRequestKey;

					// Follow states are looked up only for this page's users, so followInfoMap
					// grows page by page; until the lookup answers, these rows show the
					// login-prompt button.
					if(isFollowType(requestType)) {
						List<Integer> userIds = new ArrayList<Integer>();
						for(ZibitUserInfo userInfo: resultSet.info.userInfos) {
							userIds.add(userInfo.user.id);
						}
						asyncApi.usr_check_follow(userIds, onFollowInfoReceive);
					}

					adapter.notifyDataSetChanged();
					// Cleared here and on error, so no further page can be requested until this
					// one is answered.
					isWaitingResponse = false;
					if(moreRequest) {
						requestMoreText.setVisibility(View.VISIBLE);
						waiting.setVisibility(View.INVISIBLE);
					}
				}


			};

			// The first page goes through progressApi and later pages through asyncApi, both
			// inherited from ZibitFragment.
			ZibitAPI api;
			if(moreRequest) {
				api = asyncApi;
			} else {
				api = progressApi;
			}

			// A type outside these cases sends nothing and leaves isWaitingResponse set, so no
			// later page request is made.
			switch(requestType) {

				case API_EVENT_COMMENT_LIKERS: {
					api.eventCommentLikers(requestArg, COUNT_PER_REQUEST, requestKey, apiListener);
					break;
				}

				case API_EVENT_LIKERS: {
					api.eventLikers(requestArg, COUNT_PER_REQUEST, requestKey, apiListener);
					break;
				}

				case API_USER_FOLLOWERS: {
					api.usr_followers(requestArg, COUNT_PER_REQUEST, requestKey, apiListener);
					break;
				}

				case API_USER_FOLLOWEES: {
					api.usr_followees(requestArg, COUNT_PER_REQUEST, requestKey, apiListener);
					break;
				}

				case API_ITEM_LIKERS: {
					api.item_item_likers(requestArg, COUNT_PER_REQUEST, requestKey, apiListener);
					break;
				}

				case API_ITEM_COMMENT_LIKERS: {
					api.item_comment_likers(requestArg, COUNT_PER_REQUEST, requestKey, apiListener);
					break;
				}
				
				case API_TALK_LIKERS: {
					// Only the talk-likers call also takes the status argument.
					api.talkTalkLikers(requestArg, COUNT_PER_REQUEST, status, requestKey, apiListener);
					break;
				}
				
				case API_TALK_COMMENT_LIKERS: {
					api.talkCommentLikers(requestArg, COUNT_PER_REQUEST, requestKey, apiListener);
					break;
				}

				case API_GUESTBOOK_LIKERS: {
					api.guestBookLikers(requestArg, COUNT_PER_REQUEST, requestKey, apiListener);
					break;
				}
			}
		}
	}

	/**
	 * Rows 0 to size-1 are users and row size is the footer; with 50 users, getCount is 51 and
	 * position 50 is the footer.
	 */
	public class UserListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return userList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Chooses the image and click action from followInfoMap. With no known state or no login,
		 * it shows follow and a click opens the login popup. With status 0 it shows follow and a
		 * click follows. With any other status it shows unfollow and a click unfollows.
		 */
		private void setFollowButton(final int userId, final ImageView followButton) {
			ZibitFollowInfo followInfo = followInfoMap.get(userId);
			if(followInfo == null || !pref.isLogin()) {
				followButton.setImageResource(R.drawable.btn_follow_state);
				followButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ZibitUtil.showLoginPopup(getActivity());
					}
				});

			} else {
				if(!pref.isLogin() || followInfo.status == 0) {
					followButton.setImageResource(R.drawable.btn_follow_state);
					followButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							progressApi.usr_follow(userId, onFollowInfoReceive);
							// The image flips before the server answers; onFollowInfoReceive then
							// stores the returned state and rebinds the row.
							followButton.setImageResource(R.drawable.btn_unfollow_state);
						}
					});
				} else {
					followButton.setImageResource(R.drawable.btn_unfollow_state);
					followButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							progressApi.usr_unfollow(userId, onFollowInfoReceive);
							followButton.setImageResource(R.drawable.btn_follow_state);
						}
					});
				}
			}
		}

		/**
		 * Binds a user row with a follow button; requestType is fixed for the fragment, so every
		 * view-type-0 row uses this same layout and convertView can be reused.
		 */
		private View getFollowTypeView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView =
					inflater.inflate(R.layout.listview_item_userlist_follow, parent, false);
			}
			final ZibitUser user = userList.get(position);
			RelativeLayout followUserListRoot =
				(RelativeLayout)convertView.findViewById(R.id.followUserListRoot);
			ImageView imageViewProfile =
				(ImageView)convertView.findViewById(R.id.imageView_profile_image);
			TextView textViewUserId =
				(TextView)convertView.findViewById(R.id.textView_user_name);
			TextView textViewUserDesc =
				(TextView)convertView.findViewById(R.id.textView_user_desc);
			final ImageView buttonFollow =
				(ImageView)convertView.findViewById(R.id.Button_follow);

			if(user.photo != null) {
				ImageLoader.getInstance().displayImage(
					user.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL),
					imageViewProfile
				);
			} else {
				imageViewProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(user.id));	
			}

			textViewUserId.setText(user.nickname);
			textViewUserDesc.setText(user.desc);
			
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the user's profile only after checkLogin passes, passing the user as
					// JSON under "zibitUser" with needLoading set.
					if(ZibitUtil.checkLogin(getActivity())){
						UserInfoActivity userInfoActivity = new UserInfoActivity();
						Bundle args = new Bundle();
						args.putString("zibitUser", new Gson().toJson(user));
						args.putBoolean("needLoading", true);
						userInfoActivity.setArguments(args);
						FragmentUtil.insertCenterFragment(getFragmentManager(), userInfoActivity, "USERINFO");
					}
				}
			};
			
			followUserListRoot.setOnClickListener(onClickListener);

			// No follow button on the viewer's own row.
			if(pref.isLogin() && pref.account.id == user.id) {
				buttonFollow.setVisibility(View.GONE);
			} else {
				buttonFollow.setVisibility(View.VISIBLE);
				setFollowButton(user.id, buttonFollow);
			}

			return convertView;
		}

		/**
		 * Binds the same fields as a follow row but with its own layout and no follow button.
		 */
		private View getNonFollowTypeView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_userlist, parent, false);
			}

			final ZibitUser user = userList.get(position);

			RelativeLayout itemUserListRoot =
				(RelativeLayout)convertView.findViewById(R.id.itemUserListRoot);

			ImageView imageViewProfile =
				(ImageView)convertView.findViewById(R.id.imageView_profile_image);

			TextView textViewUserId =
				(TextView)convertView.findViewById(R.id.textView_user_name);

			TextView textViewUserDesc = 
				(TextView)convertView.findViewById(R.id.textView_user_desc);

			if(user.photo != null) {
				ImageLoader.getInstance().displayImage(
					user.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL),
					imageViewProfile
				);
			} else {
				imageViewProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(user.id));	
			}

			textViewUserId.setText(user.nickname);
			textViewUserDesc.setText(user.desc);

			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ZibitUtil.checkLogin(getActivity())){
						UserInfoActivity userInfoActivity = new UserInfoActivity();
						Bundle args = new Bundle();
						args.putString("zibitUser", new Gson().toJson(user));
						args.putBoolean("needLoading", true);
						userInfoActivity.setArguments(args);
						FragmentUtil.insertCenterFragment(getFragmentManager(), userInfoActivity, "USERINFO");
					}
				}
			};
			
			itemUserListRoot.setOnClickListener(onClickListener);

			return convertView;
		}

		private View getRequestMoreView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_request_progress_footer_by_tab, parent, false);
			}
			// Refetched on every bind, so requestUsers changes the footer that is currently on
			// screen.
			requestMoreText = (TextView)convertView.findViewById(R.id.requestMoreText);
			waiting = (ProgressBar)convertView.findViewById(R.id.waiting);
			// When no pages remain, a fresh end_content view replaces the footer on each bind and
			// has no click action.
			if(requestKey == null ) {
				convertView = inflater.inflate(R.layout.end_content, parent, false);
				convertView.setOnClickListener(null);

			} else {
				requestMoreText.setText(R.string.LOADING_FOOTER_VIEW_LOAD_MORE_BUTTON_TITLE);
				convertView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						requestUsers(true);	
					}
				});
			}
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The position equal to the list size is the single trailing footer.
			if(position == userList.size()) {
				return getRequestMoreView(position, convertView, parent);
			} else {
				if(isFollowType(requestType)) {
					return getFollowTypeView(position, convertView, parent);
				} else {
					return getNonFollowTypeView(position, convertView, parent);
				}
			}
		}

		/**
		 * Separate types keep a recycled footer view from being handed to a user row, and the
		 * reverse.
		 */
		@Override
		public int getItemViewType(int position) {
			return (position == userList.size())? 1:0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}

	private boolean isWaitingResponse = false;
	/**
	 * Handles answers to both the per-page follow lookup and the follow and unfollow clicks. A
	 * single followInfo or a followInfos list is merged into followInfoMap by user id, replacing
	 * older entries, and then the list is rebound.
	 */
	private ZibitAPI.ZibitAPIListener onFollowInfoReceive = new ZibitAPI.ZibitAPIListener() {

		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			if(isNotAvailable()) {
				return;
			}
			// The rebind redraws each follow button from followInfoMap, undoing a flip the server refused.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if(isNotAvailable()) {
				return;
			}
			if(resultSet.info.followInfo != null) {
				followInfoMap.put(resultSet.info.followInfo.id, resultSet.info.followInfo);
			}
			if(resultSet.info.followInfos != null) {
				for(ZibitFollowInfo followInfo: resultSet.info.followInfos) {
					followInfoMap.put(followInfo.id, followInfo);
				}
			}
			adapter.notifyDataSetChanged();
		}
	};

}
