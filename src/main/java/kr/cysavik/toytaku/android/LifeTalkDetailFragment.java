/*
 * Shows one life-talk post in detail above the comment list supplied by CommentFragment: the
 * author header, the body built from text and photo elements, a like button with its count, a
 * report button and, for the author only, an edit/delete menu. onCreateView reads the talk from
 * the fragment arguments, builds and wires the header views, then asks the server for the current
 * like state. Like and unlike change the count and icon at once and roll them back if the request
 * fails. The handlers share likeStatus (null until the server replies, 1 meaning liked), talkId
 * and zibitTalk, and the comment-count TextView is moved by the +1/-1 post and delete hooks.
 */
package kr.cysavik.toytaku.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.comment.CommentFragment;
import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.model.ZibitReport;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitLikeInfo;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitTalk;
import kr.cysavik.toytaku.android.protocol.ZibitTalkElement;
import kr.cysavik.toytaku.android.protocol.ZibitTalkResourceInfo;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

/**
 * Adds the talk body and like/report controls as a header view of the comment list that the
 * superclass manages.
 */
public class LifeTalkDetailFragment extends CommentFragment {
	// 수정/삭제 메뉴 항목 인덱스
	private static final int MODIFY = 0;
	private static final int DELETE = 1;

	private static final int LIFE_TALK_MODIFY = 10;
	/**
	 * Copied from zibitTalk.id in onCreateView and stays 0 when the arguments carry no "talk"
	 * entry; every like, delete, report and like-check request uses it.
	 */
	private int talkId;
	private ZibitTalk zibitTalk;

	private TextView textViewUserName;
	private TextView textViewUserDesc;
	private ImageView imageViewuserPhoto;

	private LinearLayout lifeTalkDetailHeaderRoot;

	private LinearLayout lifeTalkDetailContentWrapper;
	private ImageView lifeTalkReport;

	private ImageView lifeTalkLikeIcon;
	private ImageView lifeTalkLikeImage;
	private TextView lifeTalkLikeCount;
	private TextView lifeTalkLikeMessage;

	private Toast likePopup;
	private View likePopupView;
	private TextView commentCount;

	private DisplayImageOptions lifeTalkLikeDisplayImageOption;

	private static final int DETAIL_IMAGES_REQUEST_CODE = 19191;

	private ZibitTalkResourceInfo talkResourceInfo;

	/**
	 * Stays null until talkCheckLike or a like/unlike request completes; only the value 1 is
	 * treated as liked, so null or any other value makes a tap send a like.
	 */
	private Integer likeStatus = null;
	private ZibitLikeInfo zibitLikeInfo;

	/**
	 * Runs after the comment input form is hidden: it shows the login popup for guests, otherwise
	 * it toggles the like based on likeStatus and then shows the popup toast.
	 */
	private View.OnClickListener likeOnClickListener = new HideCommentInputFormOnClickListener() {
		@Override
		protected void postHideCommentInputForm(View v) {
			// 로그인이 않되어 있는 경우
			if (!pref.isLogin()) {
				ZibitUtil.showLoginPopup(getActivity());
			} else {
				// 좋아요를 취소하는 경우
				if (likeStatus != null && likeStatus == 1) {
					cancelLifeTalkLike();
				} 
				// 좋아요를 실행하는 경우
				else {
					// inActive like icon
					lifeTalkLikeIcon.setSelected(true);
					// add 1 like count
					String count = lifeTalkLikeCount.getText().toString();
					// The count is read back from the TextView, so it must hold a plain integer;
					// for example "3" becomes "4".
					count = "" + ((Integer.parseInt(count)) + 1);
					lifeTalkLikeCount.setText(count);
					// A final copy is needed so the anonymous listener can read the new count;
					// with "4", onError writes "3" and onComplete writes "4" again.
					final String cloneCount = count;

					// Uses the server-supplied like image and message when they are cached in
					// preferences, otherwise the bundled drawable and string.
					if (talkResourceInfo != null) {
						storeLoader.displayImage(talkResourceInfo.likeImage, lifeTalkLikeImage, lifeTalkLikeDisplayImageOption);
						lifeTalkLikeMessage.setText(talkResourceInfo.likeMessage);
					} else {
						lifeTalkLikeImage.setImageResource(R.drawable.like_lounge);
						lifeTalkLikeMessage.setText(R.string.TALK_DETAIL_VIEW_LIKE_POPUP_MESSAGE);
					}

					asyncApi.talkTalkLike(talkId, new ZibitAPI.ZibitAPIListener() {
						@Override
						public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
							lifeTalkLikeCount.setText(String.valueOf(Integer.parseInt(cloneCount) - 1));
							lifeTalkLikeIcon.setSelected(false);
						}

						@Override
						public void onComplete(ZibitResultSet resultSet, int requestTag) {
							lifeTalkLikeCount.setText(cloneCount);
							// The server's status replaces the local guess, so a following tap
							// goes to cancel only if the server reported 1.
							likeStatus = resultSet.info.likeInfo.status;
						}
					});
				}

				// Reached after both the like and the cancel branch; the popup view's image and
				// message were already set by whichever branch ran.
				likePopup.setView(likePopupView);
				likePopup.setDuration(5);
				likePopup.show();
			}
		}
	};

	private View.OnClickListener countOnClickListener = new HideCommentInputFormOnClickListener() {

		@Override
		protected void postHideCommentInputForm(View v) {
			// Compares the displayed text, so the likers list opens only when the visible count is
			// not the exact string "0".
			if (!((TextView) v).getText().toString().equals("0")) {

				UserListFragment userListFragment = new UserListFragment();
				Bundle args = new Bundle();
				args.putInt("requestType", UserListFragment.API_TALK_LIKERS);
				args.putInt("requestArg", zibitTalk.id);

				userListFragment.setArguments(args);
				FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), userListFragment, "USERLIST_TALK_LIKERS");
			}

		}
	};

	/**
	 * Scales the photo to the device width while keeping its aspect ratio; photo.width must be
	 * nonzero because it is the divisor.
	 */
	private void displayImageWithFullSize(ImageView imageView, ZibitPhoto photo) {
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		int oWidth = photo.width;
		int oHeight = photo.height;
		int mWidth = pref.getDeviceWidth();
		// Integer math truncates: an 800x600 photo on a 1080-pixel-wide device gets 1080*600/800 =
		// 810 pixels of height.
		int mHeight = mWidth * oHeight / oWidth;
		layoutParams.width = mWidth;
		layoutParams.height = mHeight;
		imageView.setLayoutParams(layoutParams);
		imageLoader.displayImage(photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN), imageView);
		GZLog.d(String.format("oWidth: %d, oHeight: %d, mWidth: %d, mHeight: %d", oWidth, oHeight, mWidth, mHeight));
	}

	/**
	 * Asks for confirmation, then deletes the talk on the server; nothing changes on screen if the
	 * request fails.
	 */
	public void deleteConfirm() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.TALK_BOARD_DELETE_ALERT_VIEW_TITLE)
				.setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						asyncApi.talkTalkDelete(talkId, new ZibitAPI.ZibitAPIListener() {
							@Override
							public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {

							}

							@Override
							public void onComplete(ZibitResultSet resultSet, int requestTag) {
								Toast.makeText(getActivity(), R.string.TALK_BOARD_DELETE_TALK_DONE_MESSAGE, Toast.LENGTH_SHORT).show();
								// Leaves the detail screen once the delete succeeds, since the
								// shown talk no longer exists.
								getActivity().onBackPressed();
							}
						});
					}
				}).setNegativeButton(R.string.ALERT_VIEW_NO_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Mirrors the like path: it decrements the shown count, clears the selected icon and fills the
	 * popup with the cancel image and message, and the caller then shows the popup; onError adds
	 * the one back and reselects the icon.
	 */
	public void cancelLifeTalkLike() {
		String count = lifeTalkLikeCount.getText().toString();
		count = String.valueOf(Integer.parseInt(count) - 1);
		final String cloneCount = count;

		lifeTalkLikeCount.setText(count);
		lifeTalkLikeIcon.setSelected(false);
		lifeTalkLikeImage.setImageResource(R.drawable.like_cancel);
		lifeTalkLikeMessage.setText(R.string.TALK_DETAIL_VIEW_NO_LIKE_POPUP_MESSAGE);

		asyncApi.talkTalkUnlike(talkId, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				lifeTalkLikeCount.setText(String.valueOf(Integer.parseInt(cloneCount) + 1));
				lifeTalkLikeIcon.setSelected(true);
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				lifeTalkLikeCount.setText(cloneCount);
				likeStatus = resultSet.info.likeInfo.status;
			}
		});
	}

	private void modifyOrDelete() {
		String[] strArray = { getString(R.string.TALK_BOARD_EDIT_OR_DELETE_ACTION_SHEET_EDIT_BUTTON_TITLE),
				getString(R.string.TALK_BOARD_EDIT_OR_DELETE_ACTION_SHEET_DELETE_BUTTON_TITLE) };

		new AlertDialog.Builder(getActivity()).setTitle(R.string.TALK_BOARD_EDIT_OR_DELETE_BUTTON_TITLE)
				.setItems(strArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "which" is the position in strArray, so 0 opens the post editor with the
						// current talk and 1 leads to deleteConfirm.
						switch (which) {
						case MODIFY:
							Intent intent = new Intent(getActivity(), LifeTalkPostActivity.class);
							intent.putExtra("isModify", true);
							intent.putExtra("talk", zibitTalk);
							startActivity(intent);
							break;
						case DELETE:
							deleteConfirm();
							break;
						}
					}
				}).show();
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The talk arrives as a Parcelable under "talk"; with no such key zibitTalk stays null and
		// talkId stays 0.
		if (args != null) {
			if (args.containsKey("talk")) {
				zibitTalk = (ZibitTalk) args.getParcelable("talk");
				talkId = zibitTalk.id;
			}

			// Clearing the arguments means a later onCreateView call on the same instance finds no
			// "talk" key and keeps the fields already set.
			args.clear();
		}

		talkResourceInfo = pref.getTalkResourceInfo();

		lifeTalkLikeDisplayImageOption = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.like_lounge).build();

		// Reads zibitTalk.writer, so zibitTalk must already be loaded at this point.
		if (isCurrentUserSameAsWriter()) {
			((RootFragmentActivity) getActivity()).showTalkEditButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					modifyOrDelete();
				}
			});
		} else {
			((RootFragmentActivity) getActivity()).changeGnbTitle(getString(R.string.LIFE_TALK_LIST_VIEW_TITLE));
		}

		((RootFragmentActivity) getActivity()).setTalkDetailGnb();

		lifeTalkDetailHeaderRoot = (LinearLayout) inflater.inflate(R.layout.fragment_talk_item_detail_head, null);

		// The header view is handed to the comment list here, and the lookups on inflated and
		// requestMoreButtonRoot further down come after this call.
		initCommentFragmentView(inflater, container, talkId, ApiType.TALK, new View[] { lifeTalkDetailHeaderRoot });

		addHideKeyboardListener(lifeTalkDetailHeaderRoot);

		// On a failed comment post the shown count drops by one, the inverse of the +1 in
		// postRequestCommentPost.
		super.setPostRequestCommentPostListener(new ZibitAPI.ZibitAPIListener() {

			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				commentCount.setText(String.valueOf( Integer.parseInt(commentCount.getText().toString()) - 1));
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {

			}
		});

		textViewUserName = (TextView) inflated.findViewById(R.id.textView_user_name);
		textViewUserDesc = (TextView) inflated.findViewById(R.id.textView_user_desc);
		imageViewuserPhoto = (ImageView) inflated.findViewById(R.id.imageView_profile_image);

		LinearLayout profileTopbarRoot = (LinearLayout) inflated.findViewById(R.id.profileTopbarRoot);

		// A tap anywhere in the profile bar, for a logged-in user, opens the writer's profile with
		// the writer passed both as a Parcelable and as Gson JSON.
		ZibitUtil.addOnClickListenerRecursive(profileTopbarRoot, new HideCommentInputFormOnClickListener() {
			@Override
			protected void postHideCommentInputForm(View v) {
				if (ZibitUtil.checkLogin(getActivity())) {

					UserInfoActivity userInfoActivity = new UserInfoActivity();
					Bundle args = new Bundle();

					args.putParcelable("writer", zibitTalk.writer);
					args.putString("zibitUser", new Gson().toJson(zibitTalk.writer));
					args.putBoolean("needLoading", true);
					userInfoActivity.setArguments(args);
					FragmentUtil.insertCenterFragment(getFragmentManager(), userInfoActivity, "USERINFO" + zibitTalk.writer.id);
				}
			}
		});

		// 좋아요 팝업 인플레이션
		likePopup = new Toast(getActivity());
		likePopupView = inflater.inflate(R.layout.toast_like_popup, null);

		// The comment count lives in the "more" row owned by the superclass, not in this header.
		commentCount = (TextView) requestMoreButtonRoot.findViewById(R.id.commentCount);
		lifeTalkDetailContentWrapper = (LinearLayout) lifeTalkDetailHeaderRoot.findViewById(R.id.talk_item_detail_top);

		lifeTalkLikeImage = (ImageView) likePopupView.findViewById(R.id.imageView_likeImage);
		lifeTalkLikeMessage = (TextView) likePopupView.findViewById(R.id.textView_msg);
		lifeTalkLikeIcon = (ImageView) lifeTalkDetailHeaderRoot.findViewById(R.id.life_talk_like_icon);
		lifeTalkLikeCount = (TextView) lifeTalkDetailHeaderRoot.findViewById(R.id.life_talk_like_count);

		// The icon toggles the like, while the count opens the list of likers.
		lifeTalkLikeIcon.setOnClickListener(likeOnClickListener);
		lifeTalkLikeCount.setOnClickListener(countOnClickListener);

		// Like 아이콘을 적용한다
		if (talkResourceInfo != null) {
			SimpleInternalStorage internalStorage = SimpleInternalStorage.getInstance();

			// The three icon images are read as raw bytes from internal storage under keys
			// supplied with the resource info.
			byte[] disabledIcon = internalStorage.loadByte(talkResourceInfo.disabledIcon.key);
			byte[] normalIcon = internalStorage.loadByte(talkResourceInfo.normalIcon.key);
			byte[] pressedIcon = internalStorage.loadByte(talkResourceInfo.pressedIcon.key);
			Resources r = getResources();

			// A StateListDrawable uses the first state set that matches, so selected (liked) comes
			// first and wins even while pressed, and the empty set must stay last as the fallback.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_selected }, BitmapUtil.getDrawableFromBytes(r, disabledIcon));
			states.addState(new int[] { android.R.attr.state_pressed }, BitmapUtil.getDrawableFromBytes(r, pressedIcon));
			states.addState(new int[] {}, BitmapUtil.getDrawableFromBytes(r, normalIcon));
			lifeTalkLikeIcon.setImageDrawable(states);
		}

		lifeTalkReport = (ImageView) lifeTalkDetailHeaderRoot.findViewById(R.id.talk_item_detail_report);

		// After a confirm dialog the talk is reported; a failure shows the server's error message
		// in a toast.
		lifeTalkReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(getActivity()).setTitle(R.string.REPORT_TALK_INFO_TITLE).setMessage(R.string.REPORT_TALK_INFO_MESSAGE)
						.setPositiveButton(R.string.REPORT_ALERT_VIEW_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								asyncApi.talkReport(talkId, new ZibitAPI.ZibitAPIListener() {
									@Override
									public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
										Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onComplete(ZibitResultSet resultSet, int requestTag) {
										Toast.makeText(getActivity(), R.string.REPORT_COMPLETION_MESSAGE, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).setNegativeButton(R.string.REPORT_ALERT_VIEW_CANCEL, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});

		// 싱글메시지로 서버에 던저주는값들
		List<Integer> arrayForSingleId = new ArrayList<Integer>();
		arrayForSingleId.add(talkId);

		if (zibitTalk != null) {
			if (zibitTalk.elements != null) {

				for (int i = 0; i < zibitTalk.elements.size(); i++) {
					final ZibitTalkElement element = zibitTalk.elements.get(i);
					// An element without a photo is rendered as text.
					if (element.photo == null) {
						TextView textView = new TextView(getActivity());
						// The view is added before setTextViewParams so that the LinearLayout has
						// converted its layout params, which makes the cast to
						// LinearLayout.LayoutParams there valid.
						lifeTalkDetailContentWrapper.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						// setTextViewParams sets the web-URL auto-link mask before setText, so
						// URLs in the text become links and the text becomes Spannable.
						setTextViewParams(textView);
						textView.setText(element.text);

						CharSequence lifeTalkDetailText = textView.getText();
						if (lifeTalkDetailText instanceof Spannable) {
							ZibitUtil.removeUnderlines((Spannable) lifeTalkDetailText);
						}
					} else {
						ImageView imageView = new ImageView(getActivity());
						lifeTalkDetailContentWrapper.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						boolean isPrevElementPhoto = false;
						// Two photos in a row get a top margin between them; a photo that follows
						// text or starts the body gets none.
						if (i > 0 && zibitTalk.elements.get(i - 1).photo != null) {
							isPrevElementPhoto = true;
						}
						setImageViewParams(imageView, isPrevElementPhoto);
						displayImageWithFullSize(imageView, element.photo);

						imageView.setOnClickListener(new HideCommentInputFormOnClickListener() {
							@Override
							protected void postHideCommentInputForm(View v) {
								Intent intent = new Intent(getActivity(), DetailImagesActivity.class);

								ArrayList<String> photourls = new ArrayList<String>();
								ArrayList<String> photocaptions = new ArrayList<String>();

								// The viewer receives only the tapped photo, with a null caption
								// sent as an empty string.
								photourls.add(element.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN));
								photocaptions.add(element.photo.caption == null ? "" : element.photo.caption);

								intent.putExtra("startpage", 0);
								intent.putStringArrayListExtra("photourls", photourls);
								intent.putStringArrayListExtra("photocaptions", photocaptions);
								startActivityForResult(intent, DETAIL_IMAGES_REQUEST_CODE);
							}
						});
					}
				}
			}

			// Line breaks in the writer description become spaces so it reads as a single line.
			textViewUserDesc.setText(zibitTalk.writer.desc.replace("\n", " "));

			textViewUserName.setText(zibitTalk.writer.nickname);

			if (zibitTalk.writer.photo != null) {
				imageLoader
						.displayImage(
								zibitTalk.writer.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL),
								imageViewuserPhoto,
								new DisplayImageOptions.Builder()
										.showImageOnLoading(
												ZibitUtil.getColorfulRoundedProfileDefaultImage(zibitTalk.writer.id))
										.cacheInMemory(true).cacheOnDisc(true).delayBeforeLoading(0).bitmapConfig(Bitmap.Config.RGB_565)
										.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
										.displayer(new RoundedBitmapDisplayer(100, 0)).build());
			} else {
				imageViewuserPhoto.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(zibitTalk.writer.id));
			}

			// Both branches write the same decimal text; the TextView must hold a plain integer
			// because the comment hooks parse it.
			if (zibitTalk.commentCount == 0) {
				commentCount.setText("0");
			} else {
				commentCount.setText(new StringBuilder(String.valueOf(zibitTalk.commentCount)).toString());
			}
		}

		// Hides the category and level row in this header.
		lifeTalkDetailHeaderRoot.findViewById(R.id.relativeLayout_category_and_level).setVisibility(View.GONE);

		// The server's like state overwrites the count and icon set so far; on error a dialog
		// whose only button leaves the screen is shown.
		asyncApi.talkCheckLike(arrayForSingleId, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, final String errorMessage, int errorCode, Exception ex) {
				AlertDialog.Builder errorConfirmBuilder = new AlertDialog.Builder(getActivity());
				errorConfirmBuilder.setMessage(errorMessage).setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().onBackPressed();
					}
				}).create().show();
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				// 호출 실패 시 예외처리
				if (resultSet.info.likeInfos == null || resultSet.info.likeInfos.get(0) == null) {
					return;
				}

				// 프래그먼트가 죽어있는 경우
				if (!isAvailable()) {
					return;
				}

				zibitLikeInfo = resultSet.info.likeInfos.get(0);

				if (zibitLikeInfo != null) {

					likeStatus = zibitLikeInfo.status;

					// The count comes from the server here, so later like and unlike taps step
					// from this value.
					lifeTalkLikeCount.setText(new StringBuilder(String.valueOf(zibitLikeInfo.likeCount)).toString());

					if (likeStatus != null && likeStatus == 1) {
						lifeTalkLikeIcon.setSelected(true);
					} else {
						lifeTalkLikeIcon.setSelected(false);
					}

				}

			}
		});

		return inflated;
	}

	/**
	 * The cast relies on imageView already being in the LinearLayout, and the top margin applies
	 * only between consecutive photos.
	 */
	private void setImageViewParams(ImageView imageView, boolean isPrevElementPhoto) {
		LinearLayout.LayoutParams imageViewLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		imageViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		imageViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		if (isPrevElementPhoto) {
			imageViewLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.px_10);
		}

		imageView.setLayoutParams(imageViewLayoutParams);
	}

	/**
	 * Sets margins, an auto-link mask for web URLs, link and text colors, and a text size in raw
	 * pixels taken from a dimension resource.
	 */
	private void setTextViewParams(TextView textView) {

		LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();

		textViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		textViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		textViewLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.px_28);
		textViewLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.px_20);
		textViewLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_26);
		textViewLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.px_26);

		textView.setLayoutParams(textViewLayoutParams);

		textView.setAutoLinkMask(Linkify.WEB_URLS);
		textView.setTextColor(Color.parseColor("#757575"));
		textView.setLinkTextColor(Color.parseColor("#188dca"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.px_30));
	}

	/**
	 * True only for a logged-in user whose account id equals the writer id.
	 */
	private boolean isCurrentUserSameAsWriter() {
		return pref.isLogin() && pref.account.id == zibitTalk.writer.id;
	}

	@Override
	protected void postRequestCommentPost() {
		// Called as a hook from CommentFragment; each post adds one to the displayed number, for
		// example "5" becomes "6".
		commentCount.setText(String.valueOf(Integer.parseInt(commentCount.getText().toString()) + 1));
	}

	@Override
	protected void postRequestCommentDelete() {
		commentCount.setText(String.valueOf(Integer.parseInt(commentCount.getText().toString()) - 1));
	}

	@Override
	protected int getTotalCommentCount() {
		// Returns the count loaded with the talk, not the on-screen number that the post and
		// delete hooks change.
		return zibitTalk.commentCount;
	}

	@Override
	protected void setZibitCommentReport() {
		// Sets the report target to this talk's comments; when zibitTalk is null, zibitReport is
		// left as it was.
		if (zibitTalk != null) {
			zibitReport = ZibitReport
					.getInstance()
					.contentId(zibitTalk.id)
					.type(ZibitReport.Type.TALK_COMMENT)
					.reportTitleResourceId(R.string.COMMENT_REPORT_ALERT_VIEW_TITLE)
					.reportDescriptionResourceId(R.string.COMMENT_REPORT_ALERT_VIEW_MESSAGE);
		}

	}
}
