/*
 * Builds the rows of a comment list, rendering either a bare placeholder for guestbook secret
 * comments or a full comment row with the writer's profile, tappable mentions, a linked item or
 * photo thumbnail, like state and reply, delete and report controls. Subclasses supply the comment
 * list, like info keyed by comment id, reply-slide state and the click handlers, and this class
 * only binds views to them. getView asks getItemViewType for the layout and getCommentView fills
 * it. Login state from ZibitPref decides which controls are shown and what the like button does.
 * apiType must be set before rows are bound, because it selects secret handling and the likers
 * list type.
 */
package kr.cysavik.toytaku.android.comment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.cysavik.toytaku.android.DetailImagesActivity;
import kr.cysavik.toytaku.android.ItemDetailActivity;
import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.RootFragmentActivity;
import kr.cysavik.toytaku.android.UserInfoActivity;
import kr.cysavik.toytaku.android.UserListFragment;
import kr.cysavik.toytaku.android.model.ClickSpan;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitComment;
import kr.cysavik.toytaku.android.protocol.ZibitLikeInfo;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

public abstract class BaseCommentAdapter extends BaseAdapter {
	/**
	 * View types returned by getItemViewType; each must stay below the value of getViewTypeCount,
	 * which is 2.
	 */
	protected static final int COMMENT_VIEW = 0;
	protected static final int COMMENT_SECRET_VIEW = 1;

	protected static final int NO_COMMENTS = 0;
	protected static final int LAST_PAGE = 1;
	protected static final int CAN_GET_MORE = 2;
	protected static final int COMMENT = 3;


	private Pattern mentionPattern = Pattern.compile("( |^)(@[^\\s||^@]+)");
    protected RootFragmentActivity activity;
	/**
	 * Neither field is assigned in this class; apiType is read by getItemViewType and
	 * getCommentView.
	 */
	protected int targetId;
	protected CommentFragment.ApiType apiType;

	protected abstract SparseArray<ZibitLikeInfo> getLikeInfos();
	protected abstract List<ZibitComment> getComments();
	
	protected abstract int getCommentRequestState();
	protected abstract boolean isReplySlideOpened(final int position);
	protected abstract boolean toggleReplySlideAt(final int position);
	protected abstract View.OnClickListener getOnRequestButtonClickListener();
	protected abstract LayoutInflater getLayoutInflater();	
	protected abstract View.OnClickListener getLikeButtonClickListener(int commentId);
	protected abstract View.OnClickListener getDislikeButtonClickListener(int commentId);
	protected abstract void reReply(final int position, final ZibitComment comment);
	protected abstract void closeReplySlide(int position);
	protected abstract void replyDelete(int position, int commentId);
	protected abstract void replyReport(int position, int commentId);
	protected abstract Fragment getFragment();
	protected abstract boolean isNeedToShowDeleteButton();

	
	/**
	 * The cast means any Activity that is not a RootFragmentActivity throws ClassCastException
	 * here; the cast activity is later used for its support fragment manager.
	 */
	public BaseCommentAdapter(Activity activity) {
		this.activity = (RootFragmentActivity) activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A type outside the two known values returns the recycled view unchanged, which is null
		// when nothing was recycled.
		switch (getItemViewType(position)) {
			case COMMENT_VIEW:
				return getCommentView(position, convertView, parent);
			case COMMENT_SECRET_VIEW:
				return getSecretView(convertView, parent);
		}

		return convertView;
	}

	/**
	 * The placeholder binds no data, so a recycled view of this type is returned as is.
	 */
	private View getSecretView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.comment_secret_item, parent, false);
		}
		return convertView;
	}

	private View getCommentView(final int position, View convertView, ViewGroup parent) {
		// A recycled view tagged "emptyContent" belongs to the "more" section, so it is discarded
		// and a fresh comment layout is inflated in its place.
		if (convertView == null || "emptyContent".equals(convertView.getTag())) { // 더보기 섹션은 삭제한다.
			convertView = getLayoutInflater().inflate(R.layout.comment_package_item, parent, false);
		}

		final ZibitComment comment = getComments().get(position);
		ImageView imageViewProfile = (ImageView) convertView.findViewById(R.id.imageView_profile_picture);
		ImageView secretIcon = (ImageView) convertView.findViewById(R.id.secretIcon);
		
		LinearLayout replySlideButtonWrapper = (LinearLayout) convertView.findViewById(R.id.replySlideButtonWrapper);
		View replyButton = convertView.findViewById(R.id.replyButton);
		View reportButton = convertView.findViewById(R.id.reportButton);
		View deleteButton = convertView.findViewById(R.id.deleteButton);
		
		TextView textViewUserId = (TextView) convertView.findViewById(R.id.textView_user_id);
		ImageView adminBadge = (ImageView) convertView.findViewById(R.id.adminBadge);
		TextView textViewLastUpdate = (TextView) convertView.findViewById(R.id.textView_last_update);
		TextView textViewComment = (TextView) convertView.findViewById(R.id.textView_comment);
		final ImageView imageViewLinkedPhoto = (ImageView) convertView.findViewById(R.id.imageView_linked_photo);
		ImageView linkedItemIndicator = (ImageView) convertView.findViewById(R.id.linkedItemIndicator);

		final LinearLayout linearLayoutCommentItemDummy = (LinearLayout) convertView
				.findViewById(R.id.linearLayout_comment_item_dummy);

		final RelativeLayout linearLayoutCommentItem = (RelativeLayout) convertView
				.findViewById(R.id.linearLayout_comment_item);

		RelativeLayout likeCountStarLayout = (RelativeLayout) convertView.findViewById(R.id.likeCountStarLayout);
		
		// 운영자 뱃지 표시
		if (comment.writer.isStaff == 1) {
			adminBadge.setVisibility(View.VISIBLE);
		} else {
			adminBadge.setVisibility(View.GONE);
		}
		
		// 비밀글 아이콘 표시
		if(apiType == CommentFragment.ApiType.GUESTBOOK && comment.secretType == 2) {
			secretIcon.setVisibility(View.VISIBLE);
		} else {
			secretIcon.setVisibility(View.GONE);
		}

		if (ZibitPref.getInstance().isLogin()) {
			// Tapping the overlay only acts while this row's reply slide is open: it closes the
			// slide and hides the overlay.
			linearLayoutCommentItemDummy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(isReplySlideOpened(position)) {
						// close slide view first
						closeReplySlide(position);
						linearLayoutCommentItemDummy.setVisibility(View.GONE);
					}
				}
			});
			
			replySlideButtonWrapper.setVisibility(View.VISIBLE);
			replySlideButtonWrapper.setTag(comment);
			replySlideButtonWrapper.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleReplySlideAt(position);
				}
			});
			
			// All three buttons are disabled on every bind, so a recycled row never keeps an
			// enabled state left from an earlier comment.
			replyButton.setEnabled(false);
			deleteButton.setEnabled(false);
			reportButton.setEnabled(false);
			
			replyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					reReply(position, comment);
				}
			});
			
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					replyDelete(position, comment.id);
				}
			});
			
			reportButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					replyReport(position, comment.id);
				}
			});
			
			// 본인 댓글일 경우 삭제 버튼 보여주고
			// 타인 댓글일 경우 신고 버튼 보여줌

			if(comment.writer.id == ZibitPref.getInstance().account.id || isNeedToShowDeleteButton()) {
				reportButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
			}
			else {
				reportButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.GONE);
			}
		} else {
			// INVISIBLE rather than GONE keeps the wrapper's space, so the comment text positioned
			// left of it still lays out the same way.
			replySlideButtonWrapper.setVisibility(View.INVISIBLE);
			replyButton.setEnabled(false);
			deleteButton.setEnabled(false);
			reportButton.setEnabled(false);
		}
		

		TextView textViewLike = (TextView) convertView.findViewById(R.id.TextView_like);
		TextView textViewLikeCount = (TextView) convertView.findViewById(R.id.TextView_like_count);
		ImageView imageViewIsLikedByMe = (ImageView) convertView.findViewById(R.id.imageView_is_liked_by_me);

		textViewComment.setText(comment.text);
		// The text is read back from the view because the TextView may hold it as a Spannable;
		// underlines are stripped only in that case, and the mention scan below also works on this
		// text.
		CharSequence commentText = textViewComment.getText();

		if (commentText instanceof Spannable) {
			ZibitUtil.removeUnderlines((Spannable) commentText);
		}

		textViewLike.setText(this.activity.getString(R.string.COMMENT_LIKE_BUTTON_TITLE));
		textViewLastUpdate.setText(TimeUtils.getInstance().timeAgo(comment.createTime));

		int bottom = linearLayoutCommentItem.getPaddingBottom();
		int top = linearLayoutCommentItem.getPaddingTop();
		int right = linearLayoutCommentItem.getPaddingRight();
		int left = linearLayoutCommentItem.getPaddingLeft();

		linearLayoutCommentItem.setPadding(left, top, right, bottom);

		// display thumbnail

		if (comment.writer != null) {

			// Writers without a photo get a default image chosen from their id.
			if (comment.writer.photo != null) {
				ImageLoader.getInstance().displayImage(
						comment.writer.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), imageViewProfile);
			} else {
				imageViewProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(comment.writer.id));
			}

			textViewUserId.setText(comment.writer.nickname);

			// Tapping the nickname or the picture opens the writer's profile from the comment's
			// own writer data.
			textViewUserId.setOnClickListener(dispatchUserProfileView(comment));
			imageViewProfile.setOnClickListener(dispatchUserProfileView(comment));
			

		}

		String str = commentText.toString();
		// Mentions are collected in full before any span is added, and each is then made
		// clickable.
		Matcher matcher = mentionPattern.matcher(str);
		List<String> mentions = new ArrayList<String>();

		while (matcher.find()) {
			mentions.add(matcher.group(2));
		}

		for (final String mention : mentions) {
			ZibitUtil.clickify(textViewComment, mention, new ClickSpan.OnClickListener() {

				@Override
				public void onClick() {
					
					// While the reply slide is open, a mention tap only closes the slide; a second
					// tap does the lookup.
					if(isReplySlideOpened(position)) {
						// close slide view first
						closeReplySlide(position);
					} else {
						ZibitAPI api = new ZibitAPI(activity);
						// The user is looked up by nickname with the "@" removed, so "@kim" is
						// sent as "kim".
						api.usr_usr_nickname(mention.replace("@", ""), new ZibitAPI.ZibitAPIListener() {

							@Override
							public void onError(int requestTag, String errorMessage, int errorCode, Exception exception) {
								Toast.makeText(activity, R.string.COMMON_ERROR_MESSAGE_USER_INFO_NEEDED, Toast.LENGTH_LONG).show();
							}

							@Override
							public void onComplete(ZibitResultSet result, int requestTag) {
								if (ZibitUtil.checkLogin(activity)) {
									// A completed request with no user shows the same error toast
									// as a failed request.
									if(result.info.user == null) {
										Toast.makeText(activity, R.string.COMMON_ERROR_MESSAGE_USER_INFO_NEEDED, Toast.LENGTH_LONG).show();
										return;
									}
									
									UserInfoActivity userInfoActivity = new UserInfoActivity();
									Bundle bundle = new Bundle();
									bundle.putString("zibitUser", new Gson().toJson(result.info.user));
									bundle.putBoolean("needLoading", true);
									userInfoActivity.setArguments(bundle);
									// The fragment tag carries the user id, giving each profile
									// its own tag.
									FragmentUtil.insertCenterFragment(activity.getSupportFragmentManager(), userInfoActivity, 
											"USERINFO" + result.info.user.id);
								}
							}
						});
					}
				}
			});
		}


		((RelativeLayout.LayoutParams) textViewComment.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
				R.id.imageView_linked_photo);

		// A linked item takes priority over a photo; with neither, the thumbnail is hidden and the
		// comment text is re-anchored left of the reply wrapper instead of the thumbnail.
		if (comment.item != null) {

			// The item's main photo is shown as a large thumbnail, and a tap opens item detail
			// with the whole item passed as JSON.
			ImageLoader.getInstance().displayImage(
					comment.item.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), imageViewLinkedPhoto);
			imageViewLinkedPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (ZibitUtil.checkLogin(activity)) {
						ItemDetailActivity detailActivity = new ItemDetailActivity();
						Bundle bundle = new Bundle();
						bundle.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(comment.item));

						detailActivity.setArguments(bundle);
						FragmentUtil.insertCenterFragment(activity.getSupportFragmentManager(), detailActivity, "ITEMDETAIL");
					}
				}
			});

			imageViewLinkedPhoto.setVisibility(View.VISIBLE);
			linkedItemIndicator.setVisibility(View.VISIBLE);
		}
		else if (comment.photo != null) {
			ImageLoader.getInstance().displayImage(
					comment.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), imageViewLinkedPhoto);
			imageViewLinkedPhoto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GZLog.d("comment photo clicked");
					// The photo opens in the image viewer as a single-entry list holding the
					// original-size URL, with "single" set to true.
					Intent intent = new Intent(activity, DetailImagesActivity.class);
					ArrayList<String> photoruls = new ArrayList<String>();
					photoruls.add(comment.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN));
					intent.putStringArrayListExtra("photourls", photoruls);
					intent.putExtra("single", true);
					activity.startActivity(intent);
				}
			});
			imageViewLinkedPhoto.setVisibility(View.VISIBLE);
			linkedItemIndicator.setVisibility(View.GONE);
		} else {
			imageViewLinkedPhoto.setVisibility(View.GONE);
			linkedItemIndicator.setVisibility(View.GONE);

			((RelativeLayout.LayoutParams) textViewComment.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
					R.id.replySlideButtonWrapper);
		}

		// Maps apiType to the matching likers request; any other type leaves the request type at
		// 0.
		final View.OnClickListener commentLikersListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserListFragment userListFragment = new UserListFragment();
				Bundle bundle = new Bundle();
				int userListFragmentApiType = 0;
				if(apiType == CommentFragment.ApiType.ITEM) {
					userListFragmentApiType = UserListFragment.API_ITEM_COMMENT_LIKERS;
				} else if(apiType == CommentFragment.ApiType.EVENT) {
					userListFragmentApiType = UserListFragment.API_EVENT_COMMENT_LIKERS;
				} else if(apiType == CommentFragment.ApiType.TALK) {
					userListFragmentApiType = UserListFragment.API_TALK_COMMENT_LIKERS;
				} else if(apiType == CommentFragment.ApiType.GUESTBOOK) {
					userListFragmentApiType = UserListFragment.API_GUESTBOOK_LIKERS;
				}
				bundle.putInt("requestType", userListFragmentApiType);
				bundle.putInt("requestArg", comment.id);
				userListFragment.setArguments(bundle);
				FragmentUtil.insertCenterFragment(activity.getSupportFragmentManager(), userListFragment, "USERLIST_COMMENT_LIKERS");
			}
		};

		// Like info is looked up by comment id; when present, its count and status replace the
		// count carried on the comment.
		ZibitLikeInfo likeInfo = getLikeInfos().get(comment.id);
		if (likeInfo != null) {
			if (likeInfo.likeCount > 0) {
				likeCountStarLayout.setVisibility(View.VISIBLE);
				textViewLikeCount.setText(String.valueOf(likeInfo.likeCount));
				imageViewIsLikedByMe.setImageResource(R.drawable.icon_star_blank);
				likeCountStarLayout.setOnClickListener(commentLikersListener);
			} else {
				likeCountStarLayout.setVisibility(View.INVISIBLE);
				likeCountStarLayout.setOnClickListener(null);
			}

			// Status 1 marks a comment the current user has liked, so the label offers to cancel
			// the like.
			textViewLike.setText(likeInfo.status == 1 ? this.activity.getString(R.string.COMMENT_LIKE_CANCEL_BUTTON_TITLE)
					: this.activity.getString(R.string.COMMENT_LIKE_BUTTON_TITLE));

			if (ZibitPref.getInstance().isLogin()) {
				// The filled star appears only for a logged-in user who liked the comment.
				imageViewIsLikedByMe.setImageResource(likeInfo.status == 1 ? R.drawable.icon_star : R.drawable.icon_star_blank);
			} else {
				imageViewIsLikedByMe.setImageResource(R.drawable.icon_star_blank);
			}

		} else {

			// Without like info, the comment's own count is shown only to logged-out users; a
			// logged-in user sees the count layout hidden until like info arrives.
			if (!ZibitPref.getInstance().isLogin() && comment.likeCount > 0) {
				likeCountStarLayout.setVisibility(View.VISIBLE);
				textViewLikeCount.setText(String.valueOf(comment.likeCount));
				imageViewIsLikedByMe.setImageResource(R.drawable.icon_star_blank);
				textViewLike.setText(this.activity.getString(R.string.COMMENT_LIKE_BUTTON_TITLE));
				likeCountStarLayout.setOnClickListener(commentLikersListener);
			} else {
				likeCountStarLayout.setVisibility(View.INVISIBLE);
			}
		}

		if (ZibitPref.getInstance().isLogin()) {
			// The tag and the listener both carry the comment id; a liked comment gets the dislike
			// handler and any other comment gets the like handler.
			if (likeInfo != null && likeInfo.status == 1) {
				textViewLike.setTag(Integer.valueOf(comment.id));
				textViewLike.setOnClickListener(getDislikeButtonClickListener(comment.id));
			} else {
				textViewLike.setTag(Integer.valueOf(comment.id));
				textViewLike.setOnClickListener(getLikeButtonClickListener(comment.id));
			}
		} else {
			textViewLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logged-out users are sent to the login popup instead of liking.
					ZibitUtil.showLoginPopup(activity);
				}
			});
		}

		return convertView;
	}

	/**
	 * Builds a listener that opens the writer's profile from the writer data already on the
	 * comment, unlike mention taps, which first fetch the user by nickname.
	 */
	private View.OnClickListener dispatchUserProfileView(final ZibitComment comment) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ZibitUtil.checkLogin(activity)) {
					UserInfoActivity userInfoActivity = new UserInfoActivity();
					Bundle bundle = new Bundle();
					bundle.putString("zibitUser", new Gson().toJson(comment.writer));
					bundle.putBoolean("needLoading", true);
					userInfoActivity.setArguments(bundle);
					FragmentUtil.insertCenterFragment(activity.getSupportFragmentManager(), userInfoActivity, 
							"USERINFO" + comment.writer.id);
				}
			}
		};
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter shows no rows.
		return getComments() == null ? 0 : getComments().size();
	}

	@Override
	public Object getItem(int position) {
		return getComments().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are comment ids, or 0 when there is no list.
		return getComments() == null ? 0 : getComments().get(position).id;
	}

	 @Override
	 public int getViewTypeCount() {
	    // Count of different layouts
	    return 2;
	 }


	 @Override
	 public int getItemViewType(int position) {
		 
		 // Guestbook comments with secretType 1 use the placeholder layout; every other comment
		 // uses the full row.
		 ZibitComment comment = (ZibitComment) getItem(position);
		 if(apiType == CommentFragment.ApiType.GUESTBOOK && comment.secretType == 1)
			 return COMMENT_SECRET_VIEW;
		 
		 return COMMENT_VIEW;
	 }
}
