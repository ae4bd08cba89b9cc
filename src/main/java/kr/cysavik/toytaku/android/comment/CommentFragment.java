/*
 * Shows a paged list of comments for one target (an item, an event, a talk post or a user's
 * guestbook) above an input bar. The bar supports posting, @-tagging users, attaching a photo,
 * liking, replying, reporting and deleting. A subclass calls initCommentFragmentView, which
 * inflates the layout, wires the input, adds the header and footer rows and starts the first load.
 * Every network call goes through asyncApi or progressApi, and apiType picks the endpoint family.
 * Each page passes through onCommentReceive into the shared comments list and the
 * nextCommentRequestKey cursor, which the adapter, the request-more header and the tag search all
 * read; like state for each page is then fetched into likeInfos. Attachment state (bImageSetted,
 * replyMyItemId, orgImgData) and guestbook secret state (secretId, commentWriter, reReply) are set
 * by picker results and checkboxes and consumed when a comment is posted.
 */
package kr.cysavik.toytaku.android.comment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.cysavik.toytaku.android.ItemGalleryForPickPhotoActivity;
import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.ZibitFragment;
import kr.cysavik.toytaku.android.model.ZibitReport;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitComment;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitLikeInfo;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitUser;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.EditTextEx;
import kr.cysavik.toytaku.android.widget.SimpleTextWatcher;
import kr.cysavik.toytaku.util.GZLog;

/**
 * Abstract base for comment screens. Subclasses build their view by calling
 * initCommentFragmentView and must supply setZibitCommentReport and getTotalCommentCount. The
 * DefaultLocale suppression covers String.format for the counter and toLowerCase in the tag
 * search, both of which use the default locale.
 */
@SuppressLint("DefaultLocale")
public abstract class CommentFragment extends ZibitFragment {
	/**
	 * Picks the endpoint family for loading, paging, liking, posting, deleting and like checks.
	 * Every dispatcher in this class is an if/else chain over all four constants, so a new
	 * constant needs a branch in each of them or it silently does nothing.
	 */
	public enum ApiType {
		ITEM, EVENT, TALK, GUESTBOOK
	}

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell an
	 * item picked in the app's gallery activity apart from an image chosen through the device's
	 * content picker.
	 */
	private static final int PICK_FROM_ZIBIT_GALLERY = 3;
	private static final int PICK_FROM_ORIGINAL_IMAGE = 4;

	/**
	 * The first load asks for 10 comments; each later "more" request asks for 50 older ones.
	 */
	private static final int REQUEST_COMMENT_COUNT = 10;
	private static final int REQUEST_MORE_COMMENT_COUNT = 50;

	protected LayoutInflater inflater;
	private LinearLayout commentFragmentRoot;
	private EditTextEx commentInput;
	private Button commentSubmit;
	private TextView commentCount;
	/**
	 * Encoded bytes of a device image attached to the next post, or null. It is only ever non-null
	 * while replyMyItemId is 0, because each picker result clears the other attachment kind.
	 */
	private byte[] orgImgData;
	/**
	 * True while the guestbook input is answering a specific comment; set in reReply and cleared
	 * by hideCommentInputForm.
	 */
	private boolean reReply;
	private ImageView ivPhotoX, ivPhoto, ivAddPhoto, ivPhotoLink;
	private LinearLayout layoutAddPhoto, layoutAddPhotoExt;
	private TextView tvAddPhotoItem, tvAddPhotoDevice;
	protected ImageLoader imageLoader;
	/**
	 * Id of the item picked from the gallery activity and sent with the post, 0 when no item is
	 * attached.
	 */
	private int replyMyItemId;
	protected ZibitItem item;

	/**
	 * Whether an attachment is currently shown; while true, the add-photo button acts as the
	 * remove button.
	 */
	private boolean bImageSetted = false;

	private FrameLayout commentAddPhotoWrapper;
	private RelativeLayout postCommentExtraWrapper;
	private RelativeLayout commentWaiting;
	private RelativeLayout networkError;
	private TextView networkErrorTitle;

	protected LinearLayout requestMoreButtonRoot;
	private LinearLayout headerViewPadding;
	protected ListView tagnameListView;
	protected SwipeListView commentListView;
	protected TextView guestbookEmptyMessage;
	private DefaultCommentAdapter commentAdapter;
	private DefaultTagnameAdapter tagnameAdapter;
	private List<ZibitUser> tagnames;
	private List<ZibitComment> comments;
	private ProgressBar requestMoreWaiting;
	private TextView requestMoreText;
	protected ImageView replyIcon;
	protected View inflated;
	private LinearLayout listViewFooterPaddingRoot;
	private View listViewFooterPadding;

	private ApiType apiType;

	private ZibitUser user;
	private int targetId;
	protected ZibitReport zibitReport;
	/**
	 * Paging cursor for the next older page. Null means no older comments remain, and each
	 * requestMore* method then does nothing.
	 */
	private String nextCommentRequestKey;
	/**
	 * The cursor of the last "more" page that came back. The requestMore* methods skip a cursor
	 * equal to this, so the same page is not fetched and prepended twice. It is only set once the
	 * response arrives.
	 */
	private String lastSentRequestKey;

	private RelativeLayout postCommentWrapper;

	/**
	 * Input text saved before a picker activity starts, put back into commentInput in
	 * onActivityResult, then cleared.
	 */
	private String pendingCommentString;
	/**
	 * Tag-search results from the server, keyed by the exact, case-sensitive keyword. Empty
	 * results are cached too, so a keyword is asked for at most once per view.
	 */
	private Map<String, List<ZibitUser>> tagnameCache;
	/**
	 * Keyword of the latest tag search; the tag row click finds its last occurrence in the input
	 * to replace it.
	 */
	private String tagnameKeyword;
	/**
	 * Set by showCommentInputForm and cleared by hideCommentInputForm; the back-key handler reads
	 * it.
	 */
	protected boolean showedKeyboard;

	/**
	 * Restores the input bar to its one-line height, px_100, the same base value afterTextChanged
	 * uses for a single line.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (postCommentWrapper != null) {
			postCommentWrapper.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.px_100);
		}
	}

	/**
	 * Fetches the next 50 older item comments. It runs only with a cursor that differs from the
	 * last completed one and while the fragment is attached to an activity.
	 */
	protected void requestMoreComment() {
		if (nextCommentRequestKey != null && !nextCommentRequestKey.equals(lastSentRequestKey) && getActivity() != null) {
			asyncApi.item_item_comment(targetId, REQUEST_MORE_COMMENT_COUNT, nextCommentRequestKey, new ZibitAPI.ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
					// On failure the spinner gives way to a failure label, and the header click is
					// rebound to retry the same call.
					requestMoreWaiting.setVisibility(View.INVISIBLE);
					requestMoreText.setVisibility(View.VISIBLE);
					requestMoreText.setText(R.string.LOADING_FOOTER_VIEW_LOAD_FAILED_BUTTON_TITLE);
					requestMoreButtonRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestMoreComment();
						}
					});
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					if (CommentFragment.this.isNotAvailable()) return;
					// The key must be recorded before onCommentReceive, which overwrites
					// nextCommentRequestKey with the following page's key.
					lastSentRequestKey = nextCommentRequestKey;
					onCommentReceive(resultSet, requestTag, false);
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Same flow as requestMoreComment, against the event comment endpoint.
	 */
	protected void requestMoreEventComment() {
		if (nextCommentRequestKey != null && !nextCommentRequestKey.equals(lastSentRequestKey) && getActivity() != null) {
			asyncApi.eventComment(targetId, REQUEST_MORE_COMMENT_COUNT, nextCommentRequestKey, new ZibitAPI.ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
					requestMoreWaiting.setVisibility(View.INVISIBLE);
					requestMoreText.setVisibility(View.VISIBLE);
					requestMoreText.setText(R.string.LOADING_FOOTER_VIEW_LOAD_FAILED_BUTTON_TITLE);
					requestMoreButtonRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestMoreEventComment();
						}
					});
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					if (CommentFragment.this.isNotAvailable()) return;
					lastSentRequestKey = nextCommentRequestKey;
					onCommentReceive(resultSet, requestTag, false);
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Loads the newest 10 item comments with a null cursor. When update is true the result
	 * replaces the list; otherwise it fills an empty list or is prepended.
	 */
	protected void requestComment(boolean update) {
		asyncApi.item_item_comment(targetId, REQUEST_COMMENT_COUNT, null, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
				commentWaiting.setVisibility(View.GONE);
				networkError.setVisibility(View.VISIBLE);
				// Clicking the network error title retries with the same update flag.
				networkErrorTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestComment(update);
					}
				});
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if (CommentFragment.this.isNotAvailable()) return;
				// The spinner is shown here only briefly; onCommentReceive and
				// notifyDataSetChanged both set it back to GONE.
				commentWaiting.setVisibility(View.VISIBLE);
				networkError.setVisibility(View.GONE);
				onCommentReceive(resultSet, requestTag, update);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Same flow as requestComment, against the event comment endpoint.
	 */
	protected void requestEventComment(boolean update) {
		asyncApi.eventComment(targetId, REQUEST_COMMENT_COUNT, null, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
				commentWaiting.setVisibility(View.GONE);
				networkError.setVisibility(View.VISIBLE);
				networkErrorTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestEventComment(update);
					}
				});
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if (CommentFragment.this.isNotAvailable()) return;
				commentWaiting.setVisibility(View.VISIBLE);
				networkError.setVisibility(View.GONE);
				onCommentReceive(resultSet, requestTag, update);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Same flow as requestComment, against the talk comment endpoint.
	 */
	protected void requestTalkComment(boolean update) {
		asyncApi.talkTalkComment(targetId, REQUEST_COMMENT_COUNT, null, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
				commentWaiting.setVisibility(View.GONE);
				networkError.setVisibility(View.VISIBLE);
				networkErrorTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestTalkComment(update);
					}
				});
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if (CommentFragment.this.isNotAvailable()) return;
				commentWaiting.setVisibility(View.VISIBLE);
				networkError.setVisibility(View.GONE);
				onCommentReceive(resultSet, requestTag, update);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Same flow as requestMoreComment, against the talk comment endpoint.
	 */
	protected void requestMoreTalkComment() {
		if (nextCommentRequestKey != null && !nextCommentRequestKey.equals(lastSentRequestKey) && getActivity() != null) {
			asyncApi.talkTalkComment(targetId, REQUEST_MORE_COMMENT_COUNT, nextCommentRequestKey, new ZibitAPI.ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
					requestMoreWaiting.setVisibility(View.INVISIBLE);
					requestMoreText.setVisibility(View.VISIBLE);
					requestMoreText.setText(R.string.LOADING_FOOTER_VIEW_LOAD_FAILED_BUTTON_TITLE);
					requestMoreButtonRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestMoreTalkComment();
						}
					});
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					if (CommentFragment.this.isNotAvailable()) return;
					lastSentRequestKey = nextCommentRequestKey;
					onCommentReceive(resultSet, requestTag, false);
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Same flow as requestComment, against the guestbook search endpoint.
	 */
	protected void requestGuestBookComment(boolean update) {
		asyncApi.guestBookSearch(targetId, REQUEST_COMMENT_COUNT, null, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
				commentWaiting.setVisibility(View.GONE);
				networkError.setVisibility(View.VISIBLE);
				networkErrorTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestGuestBookComment(update);
					}
				});
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if (CommentFragment.this.isNotAvailable()) return;
				commentWaiting.setVisibility(View.VISIBLE);
				networkError.setVisibility(View.GONE);
				onCommentReceive(resultSet, requestTag, update);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Same flow as requestMoreComment, against the guestbook search endpoint.
	 */
	protected void requestMoreGuestBookComment() {
		if (nextCommentRequestKey != null && !nextCommentRequestKey.equals(lastSentRequestKey) && getActivity() != null) {
			asyncApi.guestBookSearch(targetId, REQUEST_MORE_COMMENT_COUNT, nextCommentRequestKey, new ZibitAPI.ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
					requestMoreWaiting.setVisibility(View.INVISIBLE);
					requestMoreText.setVisibility(View.VISIBLE);
					requestMoreText.setText(R.string.LOADING_FOOTER_VIEW_LOAD_FAILED_BUTTON_TITLE);
					requestMoreButtonRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestMoreGuestBookComment();
						}
					});
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					if (CommentFragment.this.isNotAvailable()) return;
					lastSentRequestKey = nextCommentRequestKey;
					onCommentReceive(resultSet, requestTag, false);
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Like and unlike calls for all four api types share commentLikeAndUnLikeListener, whose
	 * response goes through onLikeInfoReceive to update likeInfos for that comment.
	 */
	protected void requestLike(Integer commentId) {
		asyncApi.item_comment_like(commentId, commentLikeAndUnLikeListener);
	}

	protected void requestEventCommentLike(Integer commentId) {
		asyncApi.eventCommentLike(commentId, commentLikeAndUnLikeListener);
	}

	protected void requestTalkCommentLike(Integer commentId) {
		asyncApi.talkCommentLike(commentId, commentLikeAndUnLikeListener);
	}

	protected void requestGuestBookCommentLike(Integer commentId) {
		asyncApi.guestBookLike(commentId, commentLikeAndUnLikeListener);
	}

	protected void requestUnlike(Integer commentId) {
		asyncApi.item_comment_unlike(commentId, commentLikeAndUnLikeListener);
	}

	protected void requestEventCommentUnlike(Integer commentId) {
		asyncApi.eventCommentUnlike(commentId, commentLikeAndUnLikeListener);
	}

	protected void requestTalkCommentUnlike(Integer commentId) {
		asyncApi.talkCommentUnlike(commentId, commentLikeAndUnLikeListener);
	}

	protected void requestGuestBookCommentUnlike(Integer commentId) {
		asyncApi.guestBookUnlike(commentId, commentLikeAndUnLikeListener);
	}

	/**
	 * Hook called right after a post request is sent, before its response arrives; the default
	 * does nothing.
	 */
	protected void postRequestCommentPost() {
	}

	/**
	 * Registers an extra listener that replyListener forwards each post result or error to after
	 * its own handling.
	 */
	protected void setPostRequestCommentPostListener(ZibitAPI.ZibitAPIListener postRequestCommentPostListener) {
		this.postRequestCommentPostListener = postRequestCommentPostListener;
	}

	/**
	 * Posts the input text to the item endpoint; empty input sends nothing. Any attachment goes
	 * along as replyMyItemId or orgImgData.
	 */
	protected void requestCommentPost() {
		if (commentInput.getText().toString().length() != 0) {
			String content = commentInput.getText().toString();
			// The text has to be read first, because hideCommentInputForm clears the input.
			hideCommentInputForm();
			progressApi.item_item_comment_post(targetId, content, replyMyItemId, orgImgData, replyListener);
			postRequestCommentPost();
		}
	}

	/**
	 * Same as requestCommentPost, against the event endpoint.
	 */
	protected void requestEventCommentPost() {
		if (commentInput.getText().toString().length() != 0) {
			String content = commentInput.getText().toString();
			hideCommentInputForm();
			progressApi.eventCommentPost(targetId, content, replyMyItemId, orgImgData, replyListener);
			postRequestCommentPost();
		}
	}

	/**
	 * Same as requestCommentPost, against the talk endpoint.
	 */
	protected void requestTalkCommentPost() {
		if (commentInput.getText().toString().length() != 0) {
			String content = commentInput.getText().toString();
			hideCommentInputForm();
			progressApi.talkTalkCommentPost(targetId, content, replyMyItemId, orgImgData, replyListener);
			postRequestCommentPost();
		}
	}

	/**
	 * Same as requestCommentPost, but also sends secretId, which the secret checkboxes set and
	 * which is 0 for a public entry.
	 */
	protected void requestGuestBookCommentPost() {
		if (commentInput.getText().toString().length() != 0) {
			String content = commentInput.getText().toString();
			hideCommentInputForm();
			progressApi.guestBookPost(targetId, content, replyMyItemId, orgImgData, secretId, replyListener);
			postRequestCommentPost();
		}

	}

	/**
	 * One click handler for the submit button, the add-photo toggle, both picker entries and the
	 * remove-photo button, told apart by view id.
	 */
	private class CommentPostClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.commentSubmit:
				if (apiType == ApiType.ITEM) {
					requestCommentPost();
				} else if (apiType == ApiType.EVENT) {
					requestEventCommentPost();
				} else if (apiType == ApiType.TALK) {
					requestTalkCommentPost();
				} else if (apiType == ApiType.GUESTBOOK) {
					requestGuestBookCommentPost();
				}
				break;
			case R.id.item_detail_outer_reply_add_photo_ll:
				// With an attachment set, this button works as remove by clicking the X view.
				// Otherwise it opens or closes the panel with the two picker choices and swaps the
				// icon to match.
				if (bImageSetted) {
					ivPhotoX.performClick();
				} else {
					if (layoutAddPhotoExt.getVisibility() == View.GONE) {
						layoutAddPhotoExt.setVisibility(View.VISIBLE);
						ivAddPhoto.setImageResource(R.drawable.icon_add_close);
					} else {
						layoutAddPhotoExt.setVisibility(View.GONE);
						ivAddPhoto.setImageResource(R.drawable.icon_add_open);
					}
				}
				break;
			// The current text is stashed so onActivityResult can restore it when the picker
			// returns.
			case R.id.item_detail_outer_reply_add_photo_my_item_tv:
				pendingCommentString = commentInput.getText().toString();
				Intent intent = new Intent(getActivity(), ItemGalleryForPickPhotoActivity.class);
				startActivityForResult(intent, PICK_FROM_ZIBIT_GALLERY);
				break;
			case R.id.item_detail_outer_reply_add_photo_device_tv:
				pendingCommentString = commentInput.getText().toString();
				doTakeOriginalPhoto();
				break;
			// Drops the attachment of either kind and returns the add-photo controls to their
			// closed state.
			case R.id.item_detail_outer_reply_x_iv:
				bImageSetted = false;
				replyMyItemId = 0;
				orgImgData = null;
				ivAddPhoto.setVisibility(View.VISIBLE);
				ivAddPhoto.setImageResource(R.drawable.icon_add_open);
				ivPhoto.setVisibility(View.INVISIBLE);
				ivPhotoX.setVisibility(View.INVISIBLE);
				ivPhotoLink.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	/**
	 * Refreshes the comment rows and hides the loading spinner in the header.
	 */
	protected void notifyDataSetChanged() {
		commentAdapter.notifyDataSetChanged();
		commentWaiting.setVisibility(View.GONE);
	}

	/**
	 * User id sent with a guestbook post to mark it secret; 0 means not secret. The two checkbox
	 * listeners set it.
	 */
	private int secretId;

	/**
	 * Subclasses assign zibitReport here. Report and delete both read it, and delete uses its
	 * content id without a null check.
	 */
	protected abstract void setZibitCommentReport();


	/**
	 * Guestbook screens must come through this overload, because guestbook setup and isMyGuestBook
	 * read user, which only this overload stores.
	 */
	protected void initCommentFragmentView(LayoutInflater inflater, ViewGroup container, ZibitUser user, ApiType apiType, View... headers) {
		this.user = user;
		initCommentFragmentView(inflater, container, user.id, apiType, headers);
	}

	/**
	 * Builds the whole comment view. It looks up all widgets, inflates the request-more header and
	 * the footer spacer, sets up guestbook and login-dependent behaviour, and then calls
	 * setZibitCommentReport and initCommentView, which starts the first load.
	 */
	protected void initCommentFragmentView(LayoutInflater inflater, ViewGroup container, int targetId, ApiType apiType, View... headers) {
		this.apiType = apiType;
		this.targetId = targetId;
		this.inflater = inflater;
		imageLoader = ImageLoader.getInstance();
		this.inflated = inflater.inflate(R.layout.comment, container, false);

		commentSubmit = (Button) inflated.findViewById(R.id.commentSubmit);
		commentCount = (TextView) inflated.findViewById(R.id.commentCount);
		commentInput = (EditTextEx) inflated.findViewById(R.id.commentInput);
		postCommentWrapper = (RelativeLayout) inflated.findViewById(R.id.postCommentWrapper);
		commentListView = (SwipeListView) inflated.findViewById(R.id.listView_comment);
		guestbookEmptyMessage = (TextView) inflated.findViewById(R.id.guestbookEmptyMessage);
		commentFragmentRoot = (LinearLayout) inflated.findViewById(R.id.commentFragmentRoot);
		ivPhotoX = (ImageView) inflated.findViewById(R.id.item_detail_outer_reply_x_iv);
		ivPhoto = (ImageView) inflated.findViewById(R.id.item_detail_outer_reply_photo_iv);
		ivAddPhoto = (ImageView) inflated.findViewById(R.id.item_detail_outer_reply_add_photo_iv);
		commentAddPhotoWrapper = (FrameLayout) inflated.findViewById(R.id.commentAddPhotoWrapper);
		ivPhotoLink = (ImageView) inflated.findViewById(R.id.item_detail_outer_reply_icon_link_iv);
		postCommentExtraWrapper = (RelativeLayout) inflated.findViewById(R.id.postCommentExtraWrapper);
		layoutAddPhoto = (LinearLayout) inflated.findViewById(R.id.item_detail_outer_reply_add_photo_ll);
		tvAddPhotoItem = (TextView) inflated.findViewById(R.id.item_detail_outer_reply_add_photo_my_item_tv);
		tvAddPhotoDevice = (TextView) inflated.findViewById(R.id.item_detail_outer_reply_add_photo_device_tv);
		layoutAddPhotoExt = (LinearLayout) inflated.findViewById(R.id.item_detail_outer_reply_add_photo_ext_ll);
		guestbookTitleWrapper = (LinearLayout) inflated.findViewById(R.id.guestbookTitleWrapper);
		guestbookTitle = (TextView) inflated.findViewById(R.id.guestbookTitle);
		secretCheckBoxWrapper = (LinearLayout) inflated.findViewById(R.id.secretCheckBoxWrapper);
		secretCheckBox = (CheckBox) inflated.findViewById(R.id.secretCheckBox);
		mySecretCheckBox = (CheckBox) inflated.findViewById(R.id.mySecretCheckBox);
		mySecretCancelButtonWrapper = (LinearLayout) inflated.findViewById(R.id.secretCancelButtonWrapper);

		// The request-more row is inflated separately because it is added to the list as a header;
		// the spinner, error and cursor widgets live inside it.
		requestMoreButtonRoot = (LinearLayout) inflater.inflate(R.layout.listview_request_more_top, null);
		commentWaiting = (RelativeLayout) requestMoreButtonRoot.findViewById(R.id.commentWaiting);
		networkError = (RelativeLayout) requestMoreButtonRoot.findViewById(R.id.networkError);
		networkErrorTitle = (TextView) requestMoreButtonRoot.findViewById(R.id.networkErrorTitle);
		requestMoreWaiting = (ProgressBar) requestMoreButtonRoot.findViewById(R.id.waiting);
		requestMoreText = (TextView) requestMoreButtonRoot.findViewById(R.id.requestMoreText);

		replyIcon = (ImageView) requestMoreButtonRoot.findViewById(R.id.reply);
		// Footer spacer that keeps the last rows clear of the input bar; afterTextChanged resizes
		// it to the bar's height.
		listViewFooterPaddingRoot = (LinearLayout) inflater.inflate(R.layout.listview_padding, null);
		listViewFooterPadding = listViewFooterPaddingRoot.findViewById(R.id.listViewPaddingDummy);
		listViewFooterPadding.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.px_96);

		tagnames = new ArrayList<ZibitUser>();
		tagnameAdapter = new DefaultTagnameAdapter();
		tagnameCache = new HashMap<String, List<ZibitUser>>();

		tagnameListView = (ListView) inflated.findViewById(R.id.tagnameListView);
		// The footer is added before setAdapter, which older platform versions require for header
		// and footer views.
		tagnameListView.addFooterView(listViewFooterPaddingRoot);
		tagnameListView.setAdapter(tagnameAdapter);

		commentInput.setHint(getCommentInputHintResourceId());

		// Guestbook only: the title shows the owner's nickname, and one of two secret checkboxes
		// is chosen. The owner gets mySecretCheckBox, and visitors get secretCheckBox.
		if (apiType == ApiType.GUESTBOOK) {
			guestbookTitle.setText(Html.fromHtml(getString(R.string.GUESTBOOK_TITLE, user.nickname)));
			guestbookTitleWrapper.setVisibility(View.VISIBLE);

			CheckBox checkBox;
			if (isMyGuestBook()) {
				secretCheckBoxWrapper.setBackgroundResource(R.drawable.myinfo_secret_c);
				secretCheckBox.setVisibility(View.GONE);
				mySecretCheckBox.setVisibility(View.VISIBLE);

				checkBox = mySecretCheckBox;
			} else {
				secretCheckBoxWrapper.setVisibility(View.VISIBLE);
				secretCheckBoxWrapper.setBackgroundResource(R.drawable.myinfo_secret_d);

				secretCheckBox.setVisibility(View.VISIBLE);
				mySecretCheckBox.setVisibility(View.GONE);

				checkBox = secretCheckBox;
			}

			// A visitor's secret entry is addressed to the guestbook owner's id. Unchecking sends
			// 0.
			secretCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((((CheckBox) v).isChecked()) && isGuestbookOwner()) {
						secretId = CommentFragment.this.user.id;
					} else {
						secretId = 0;
					}
				}
			});

			// The owner's secret reply is addressed to the author of the comment being answered,
			// so it relies on commentWriter having been set by reReply.
			mySecretCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((((CheckBox) v).isChecked()) && isMyGuestBook()) {
						secretId = commentWriter.id;
					} else {
						secretId = 0;
					}
				}
			});

			// Left padding for the chosen checkbox is px_50 up to Jelly Bean and px_12 on later
			// versions.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				checkBox.setPadding(
						getResources().getDimensionPixelSize(R.dimen.px_50),
						0, 0, 0);
			} else {
				checkBox.setPadding(
						getResources().getDimensionPixelSize(R.dimen.px_12),
						0, 0, 0);
			}

			// Cancelling the owner's secret reply unchecks the box through performClick, so the
			// listener also resets secretId to 0, and then hides the secret controls.
			mySecretCancelButtonWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mySecretCheckBox.isChecked()) {
						mySecretCheckBox.performClick();
					}
					secretCheckBoxWrapper.setVisibility(View.GONE);
					mySecretCancelButtonWrapper.setVisibility(View.GONE);
				}
			});
		}

		// 별도의 request more 버튼을 누를 때는 따로 onclick 함수를 호출해줘야한다.
		requestMoreButtonRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a cursor the click does nothing. Otherwise the label is swapped for the
				// spinner before the apiType dispatch.
				if (nextCommentRequestKey != null) {
					requestMoreText.setVisibility(View.INVISIBLE);
					requestMoreWaiting.setVisibility(View.VISIBLE);
					if (apiType == ApiType.ITEM) {
						requestMoreComment();
					} else if (apiType == ApiType.EVENT) {
						requestMoreEventComment();
					} else if (apiType == ApiType.TALK) {
						requestMoreTalkComment();
					} else if (apiType == ApiType.GUESTBOOK) {
						requestMoreGuestBookComment();
					}
				}
			}
		});

		// Only a logged-in user gets an editable input with handlers. For guests, every touch on
		// the input area opens the login popup instead.
		if (pref.isLogin()) {
			commentInput.setEnabled(true);
			// Focus drives the form: gaining it shows the extra controls, and losing it hides the
			// form, which also clears the text.
			commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						showCommentInputForm();
					} else {
						hideCommentInputForm();
					}
				}
			});

			// Enter on key-down submits through the submit button's click handler. Returning false
			// lets the key event continue.
			commentInput.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
						commentSubmit.performClick();
					}
					return false;
				}
			});
			// Back closes the form only while it is shown.
			commentInput.setExListener(new EditTextEx.EditTextExListener() {
				@Override
				public boolean onKeycodeBackPressed(EditTextEx editTextEx) {
					if (showedKeyboard) {
						hideCommentInputForm();
					}
					return true;
				}
			});
			// Watches the input for an @ tag at the end of the text and enforces the length limit
			// and the bar's height.
			commentInput.addTextChangedListener(new SimpleTextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					super.onTextChanged(s, start, before, count);
					// The space is prepended because the pattern needs a space before @, so a tag
					// at the very start, such as "@kim", still matches.
					String searchKeyword = " " + s.toString();
					GZLog.d("keyword: " + searchKeyword);
					// The trailing $ anchor means only a tag at the end of the text counts. For "
					// hi @kim" it matches, and for " @kim hi" it does not, which closes the tag
					// list.
					String matchedKeyword = ZibitUtil.getLastMatch(" @(\\w+)[\\S]?$", searchKeyword);
					GZLog.d("last matched: " + (matchedKeyword == null ? "null" : matchedKeyword));
					if (matchedKeyword != null) {
						searchTagname(matchedKeyword);
					} else {
						if (tagnameListView.getVisibility() == View.VISIBLE) {
							hideTagnameListView();
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					// With the default limit of 200, text of 205 characters is cut to 200, written
					// back with setText, and the cursor is moved to the end.
					int commentCountInt = getCommentWordCountLimit();

					final int longTextLimitCount = commentCountInt;
					final int limitCount = commentCountInt;

					String textLimitText = s.toString();
					if (s.length() > limitCount) {
						textLimitText = s.toString().substring(0, longTextLimitCount);
						commentInput.setText(textLimitText);
						commentInput.setSelection(textLimitText.length());
					}
					// The counter takes the warning colour once the length reaches the limit, and
					// the grey colour below it.
					if (s.length() >= longTextLimitCount) {
						commentCount.setTextColor(Color.parseColor("#ff3d3d"));
					} else {
						commentCount.setTextColor(Color.parseColor("#C8C8C8"));
					}

					if (s.length() > 0) {
						// The count shown comes from textLimitText, so after truncation it reads
						// "200/200" rather than the longer pre-cut length.
						commentCount.setText(String.format("%d/%d", textLimitText.length(), limitCount));
						commentCount.setVisibility(View.VISIBLE);
					} else {
						commentCount.setVisibility(View.GONE);
					}

					// The bar grows by one px_38 step per extra line, capped at three steps. One
					// line gives px_100, two lines give px_100 + px_38, and five lines give px_100
					// + 3 × px_38.
					int lineCount = commentInput.getLineCount();
					int variableHeight = getResources().getDimensionPixelSize(R.dimen.px_100)
							+ (lineCount <= 3 ? (lineCount - 1) : 3) * getResources().getDimensionPixelSize(R.dimen.px_38);

					if (postCommentWrapper != null) {
						ViewGroup.LayoutParams layoutParams = postCommentWrapper.getLayoutParams();
						layoutParams.height = variableHeight;
					}

					// The list footer is given the same height so the last comment stays visible
					// above the taller bar.
					if (listViewFooterPaddingRoot != null && listViewFooterPaddingRoot.getLayoutParams() != null) {
						listViewFooterPaddingRoot.getLayoutParams().height = variableHeight;
					}

				}
			});

			// The photo controls get listeners only when logged in; tapping outside the attachment
			// preview clears the attachment.
			commentSubmit.setOnClickListener(postClickListener);
			layoutAddPhoto.setOnClickListener(postClickListener);
			tvAddPhotoDevice.setOnClickListener(postClickListener);
			tvAddPhotoItem.setOnClickListener(postClickListener);
			ivPhotoX.setOnClickListener(postClickListener);
			commentAddPhotoWrapper.setOnClickListener(closeCommentAddPhotoWrapperOnClickListener);
		} else {
			// Returning true consumes the touch, so the input never gets focus for a guest.
			ZibitUtil.addOnTouchListenerRecursively(postCommentWrapper, new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						ZibitUtil.showLoginPopup(getActivity());
					}
					return true;
				}
			});
		}

		// zibitReport must be set before the list is built, since the adapter's delete and report
		// actions read it.
		setZibitCommentReport();
		initCommentView(headers);
	}

	/**
	 * True when no reply target is set or the reply target is the guestbook owner.
	 */
	private boolean isGuestbookOwner() {
		return commentWriter == null || commentWriter.id == user.id;
	}

	/**
	 * Merges new users into tagnames, skipping any the list already contains by equals. The tag
	 * list is shown if anything is left and hidden otherwise.
	 */
	protected void onTagnameReceive(List<ZibitUser> tagnames) {
		GZLog.d("onTagnameReceive: " + tagnames);
		for (ZibitUser user : tagnames) {
			if (!this.tagnames.contains(user)) {
				this.tagnames.add(user);
			}
		}
		GZLog.d("tagname merged: " + this.tagnames);
		if (this.tagnames.size() > 0) {
			showTagnameListView();
			tagnameAdapter.notifyDataSetChanged();
		} else {
			hideTagnameListView();
		}
	}

	/**
	 * Hook called once a response carries no further cursor; the default does nothing.
	 */
	protected void postAllCommentReceived() {
	}

	/**
	 * Merges one page into comments, updates the cursor and header, and then asks the matching
	 * endpoint for like state of just this page's comments. When overwrite is true the list is
	 * replaced instead of extended.
	 */
	protected void onCommentReceive(ZibitResultSet resultSet, int requestTag, boolean overwrite) {
		if (overwrite || !resultSet.info.comments.isEmpty()) {
			commentListView.invalidate();
		}

		// The page is reversed in place, so the oldest of the page comes first; the same reversed
		// list is later used for the like check ids.
		Collections.reverse(resultSet.info.comments);
		if (overwrite || comments == null) {
			comments = resultSet.info.comments;
			// The older pages are gone from the list, so they may be asked for again.
			lastSentRequestKey = null;
		} else {
			// Older pages go to the front. Existing [c5, c6] plus a page reversed to [c3, c4]
			// gives [c3, c4, c5, c6].
			comments.addAll(0, resultSet.info.comments);
		}

		// A null key here ends paging, and updateRequestMoreRootHeaderView then hides the "more"
		// label.
		nextCommentRequestKey = resultSet.info.nextRequestKey;
		updateRequestMoreRootHeaderView();

		if (nextCommentRequestKey == null) {
			postAllCommentReceived();
		}

		final List<Integer> commentIds = new ArrayList<Integer>();
		for (ZibitComment comment : resultSet.info.comments) {
			commentIds.add(comment.id);
		}

		// Like checks and the empty message are skipped once the fragment has no activity.
		if (getActivity() != null) {
			if (apiType == ApiType.ITEM) {
				asyncApi.item_comment_check_like(commentIds, commentCheckLikeListener);
			} else if (apiType == ApiType.EVENT) {
				asyncApi.eventCommentLikeCheck(commentIds, commentCheckLikeListener);
			} else if (apiType == ApiType.TALK) {
				asyncApi.talkCommentCheckLike(commentIds, commentCheckLikeListener);
			} else if (apiType == ApiType.GUESTBOOK) {
				asyncApi.guestBookCheckLike(commentIds, commentCheckLikeListener);
			}
			showGuestbookEmptyMessage();
		}
	}

	/**
	 * Shows the guestbook empty text when no comments are loaded; for other api types it stays
	 * hidden. Callers reach it only after comments is set.
	 */
	private void showGuestbookEmptyMessage() {
		if (comments.size() == 0 && apiType == ApiType.GUESTBOOK) {
			guestbookEmptyMessage.setVisibility(View.VISIBLE);
		} else {
			guestbookEmptyMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the header into one of three states: no comments, more pages available with the label
	 * showing, or everything loaded with no label and no click action.
	 */
	private void updateRequestMoreRootHeaderView() {
		// 코멘트가 아직 없으면 기본 view를 그대로 유지
		if (comments == null || comments.size() == 0) {
			requestMoreButtonRoot.setVisibility(View.VISIBLE);
			requestMoreText.setVisibility(View.GONE);
			requestMoreWaiting.setVisibility(View.GONE);
		} else {
			if (nextCommentRequestKey != null) {
				requestMoreButtonRoot.setVisibility(View.VISIBLE);
				requestMoreText.setVisibility(View.VISIBLE);
				requestMoreWaiting.setVisibility(View.INVISIBLE);
			} else {
				requestMoreButtonRoot.setVisibility(View.VISIBLE);
				requestMoreText.setVisibility(View.GONE);
				requestMoreWaiting.setVisibility(View.GONE);
				// With no cursor the row has no click action. Only the error path of a "more"
				// request rebinds one.
				requestMoreButtonRoot.setOnClickListener(null);
			}
		}

		// All three states end with the loading spinner hidden.
		commentWaiting.setVisibility(View.GONE);
	}


	/**
	 * Comment being replied to, set in reReply; showCommentInputForm reads its secretType for the
	 * owner's secret reply.
	 */
	private ZibitComment guestbookComment;
	/**
	 * Stores each received like state in likeInfos by comment id, whether the response carries a
	 * list (like check) or a single entry (like/unlike), and redraws the rows.
	 */
	protected void onLikeInfoReceive(ZibitResultSet resultSet, int requestTag) {
		if (resultSet.info.likeInfos != null) {
			for (ZibitLikeInfo likeInfo : resultSet.info.likeInfos) {
				likeInfos.put(likeInfo.id, likeInfo);
			}
		}
		if (resultSet.info.likeInfo != null) {
			likeInfos.put(resultSet.info.likeInfo.id, resultSet.info.likeInfo);
		}
		commentAdapter.notifyDataSetChanged();
		if (apiType == ApiType.GUESTBOOK) {
			// Posted so the scroll to the newest guestbook entry runs after the list has processed
			// the data change.
			commentListView.post(new Runnable() {
				@Override
				public void run() {
					commentListView.setSelection(comments.size() - 1);
				}
			});
		}
	}

	/**
	 * Lets a caller seed the paging cursor directly.
	 */
	public void setRequestKey(String requestKey) {
		this.nextCommentRequestKey = requestKey;
	}

	/**
	 * Puts the caller's headers, or a px_14 spacer when none are given, above the request-more
	 * row. That row is always the last header, so it sits directly above the comments.
	 */
	private void addHeaderViewAndAttachRequestMoreButton(View... views) {
		if (views != null && views.length > 0) {
			for (View view : views) {
				commentListView.addHeaderView(view);
			}
		} else {
			headerViewPadding = (LinearLayout) inflater.inflate(R.layout.listview_padding, null);
			View listViewPaddingDummy = headerViewPadding.findViewById(R.id.listViewPaddingDummy);
			listViewPaddingDummy.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.px_14);
			commentListView.addHeaderView(headerViewPadding);
		}
		commentListView.addHeaderView(requestMoreButtonRoot);
	}

	/**
	 * Attaches the header and footer rows, starts the first load when nothing is loaded yet, and
	 * then installs the adapter and swipe listener.
	 */
	private void initCommentView(View... headers) {
		addHeaderViewAndAttachRequestMoreButton(headers);
		commentListView.addFooterView(listViewFooterPaddingRoot);
		updateRequestMoreRootHeaderView();
		// When comments already hold data, for example kept from an earlier view, no request is
		// made and only the spinner is hidden.
		if (comments == null) {
			if (apiType == ApiType.ITEM) {
				requestComment(false);
			} else if (apiType == ApiType.EVENT) {
				requestEventComment(false);
			} else if (apiType == ApiType.TALK) {
				requestTalkComment(false);
			} else if (apiType == ApiType.GUESTBOOK) {
				requestGuestBookComment(false);
			}
		} else {
			commentWaiting.setVisibility(View.GONE);
		}

		// The load callbacks call notifyDataSetChanged on commentAdapter, which is only assigned
		// here, so those callbacks have to arrive after this method returns.
		commentAdapter = new DefaultCommentAdapter(getActivity());
		commentAdapter.targetId = targetId;
		commentAdapter.apiType = apiType;
		// A row's report, delete and reply buttons sit in the row's parent FrameLayout. They are
		// enabled only while the row is swiped open, so hidden buttons cannot take clicks.
		commentListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClosed(View view, int position, boolean fromRight) {
				super.onClosed(view, position, fromRight);
				((ImageView) view.findViewById(R.id.replySlideButton)).setImageResource(R.drawable.mark_slide_l);
				((FrameLayout) view.getParent()).findViewById(R.id.reportButton).setEnabled(false);
				((FrameLayout) view.getParent()).findViewById(R.id.deleteButton).setEnabled(false);
				((FrameLayout) view.getParent()).findViewById(R.id.replyButton).setEnabled(false);
				((FrameLayout) view.getParent()).findViewById(R.id.linearLayout_comment_item_dummy).setVisibility(View.GONE);

			}

			@Override
			public void onOpened(View view, int toPosition, boolean toRight) {
				((ImageView) view.findViewById(R.id.replySlideButton)).setImageResource(R.drawable.mark_slide_r);
				((FrameLayout) view.getParent()).findViewById(R.id.reportButton).setEnabled(true);
				((FrameLayout) view.getParent()).findViewById(R.id.deleteButton).setEnabled(true);
				((FrameLayout) view.getParent()).findViewById(R.id.replyButton).setEnabled(true);
				((FrameLayout) view.getParent()).findViewById(R.id.linearLayout_comment_item_dummy).setVisibility(View.VISIBLE);
			}

			@Override
			public void onStartClose(View view, int position, boolean right) {
				((FrameLayout) view.getParent()).findViewById(R.id.reportButton).setEnabled(false);
				((FrameLayout) view.getParent()).findViewById(R.id.deleteButton).setEnabled(false);
				((FrameLayout) view.getParent()).findViewById(R.id.replyButton).setEnabled(false);
				((FrameLayout) view.getParent()).findViewById(R.id.linearLayout_comment_item_dummy).setVisibility(View.GONE);
			}
		});
		commentListView.setAdapter(commentAdapter);

	}

	/**
	 * The tag suggestions replace the comment list on screen rather than overlaying it.
	 */
	private void showTagnameListView() {
		tagnameListView.setVisibility(View.VISIBLE);
		commentListView.setVisibility(View.GONE);
	}

	/**
	 * Clears the suggestions as well, so the next search starts from an empty list.
	 */
	private void hideTagnameListView() {
		tagnames.clear();
		tagnameAdapter.notifyDataSetChanged();
		tagnameListView.setVisibility(View.GONE);
		commentListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the system content picker for images, but only while external storage is mounted;
	 * otherwise nothing happens.
	 */
	private void doTakeOriginalPhoto() {
		GZLog.i("doTakeOriginalPhoto");
		String state = Environment.getExternalStorageState();
		if (state.contentEquals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_FROM_ORIGINAL_IMAGE);
		}
	}

	/**
	 * Builds suggestions for keyword in up to two rounds. First come writers of loaded comments
	 * whose nickname contains it, ignoring case; then cached or freshly fetched server results are
	 * merged in by onTagnameReceive.
	 */
	protected void searchTagname(final String keyword) {
		GZLog.d("searchTagname: " + keyword);
		tagnames.clear();
		tagnameKeyword = keyword;

		List<ZibitUser> commentWriters = new ArrayList<ZibitUser>();
		if (comments != null) {
			for (ZibitComment comment : comments) {
				if (comment.writer.nickname.toLowerCase().contains(keyword.toLowerCase())) {
					commentWriters.add(comment.writer);
				}
			}
		}

		if (commentWriters.size() > 0) {
			onTagnameReceive(commentWriters);
		}

		// A cached empty result adds nothing; a cache miss fetches from the server and stores the
		// result, even an empty one.
		if (tagnameCache.containsKey(keyword)) {
			List<ZibitUser> cachedTagnames = tagnameCache.get(keyword);
			if (cachedTagnames.size() > 0) {
				onTagnameReceive(cachedTagnames);
			}
		} else {
			asyncApi.tagname(targetId, keyword, ZibitAPI.Tagname.getTagname(apiType), new ZibitAPI.ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					tagnameCache.put(keyword, resultSet.info.users);
					onTagnameReceive(resultSet.info.users);
				}
			});
		}
	}

	private LinearLayout secretCheckBoxWrapper;
	private CheckBox mySecretCheckBox;
	private LinearLayout mySecretCancelButtonWrapper;
	private CheckBox secretCheckBox;
	private TextView guestbookTitle;
	private LinearLayout guestbookTitleWrapper;
	/**
	 * Author of the comment being replied to; hideCommentInputForm clears it in guestbook mode.
	 */
	private ZibitUser commentWriter;

	/**
	 * Shows the extra controls. In the guestbook, every secret box is first reset to unchecked,
	 * and secretId goes back to 0.
	 */
	protected void showCommentInputForm() {
		showedKeyboard = true;
		postCommentExtraWrapper.setVisibility(View.VISIBLE);

		if (apiType == ApiType.GUESTBOOK) {
			initCheckBox();
			if (isMyGuestBook()) {
				// When the owner answers someone else's comment whose secretType is 2, the owner's
				// box is forced into the checked state with performClick, so secretId becomes that
				// writer's id. In other cases the owner's secret controls are hidden.
				if (reReply && pref.account.id != commentWriter.id) {
					if (guestbookComment.secretType == 2) {
						if (mySecretCheckBox.isChecked()) {
							mySecretCheckBox.setChecked(false);
						}
						mySecretCheckBox.performClick();
					}

					secretCheckBoxWrapper.setVisibility(View.VISIBLE);
					mySecretCancelButtonWrapper.setVisibility(View.VISIBLE);
				} else {
					secretCheckBoxWrapper.setVisibility(View.GONE);
					mySecretCancelButtonWrapper.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * performClick both toggles a checked box off and runs its listener, which is what resets
	 * secretId to 0; setChecked alone would leave secretId stale.
	 */
	private void initCheckBox() {
		if (secretCheckBox.isChecked()) {
			secretCheckBox.performClick();
		}

		if (mySecretCheckBox.isChecked()) {
			mySecretCheckBox.performClick();
		}
	}

	/**
	 * True only for a logged-in user viewing their own guestbook.
	 */
	private boolean isMyGuestBook() {
		return apiType == ApiType.GUESTBOOK && pref.isLogin() && pref.account.id == user.id;
	}

	/**
	 * Closes the form: hides the keyboard, clears the text, and drops any guestbook reply target.
	 * The attachment state is left as it is.
	 */
	protected void hideCommentInputForm() {
		showedKeyboard = false;
		ZibitUtil.hideKeyboard(getActivity());
		commentInput.setText("");
		// Moving focus to the root takes it off the input, so the input's focus listener runs
		// again; that second pass finds the form already closed.
		commentFragmentRoot.requestFocus();
		postCommentExtraWrapper.setVisibility(View.GONE);
		if (apiType == ApiType.GUESTBOOK) {
			reReply = false;
			commentWriter = null;
		}
	}

	/**
	 * Recursively makes each view close the input form when clicked, replacing any click listener
	 * it had. EditText and AdapterView are skipped (AdapterView rejects setOnClickListener), but
	 * their children are still visited.
	 */
	protected void addHideKeyboardListener(View view) {
		if (!(view instanceof EditText) && !(view instanceof AdapterView)) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideCommentInputForm();
				}
			});
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				addHideKeyboardListener(innerView);
			}
		}
	}

	/**
	 * Restores the saved text for either picker and applies the chosen attachment. resultCode is
	 * not checked; a missing result just keeps the text.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_FROM_ZIBIT_GALLERY:
			ZibitUtil.showKeyboard(commentInput);
			commentInput.setText(pendingCommentString);
			pendingCommentString = null;
			// A gallery pick needs both extras. It attaches the item id, clears any device image,
			// and shows the preview with the link icon.
			if (data != null && data.hasExtra("imgurl") && data.hasExtra("itemID")) {
				bImageSetted = true;
				imageLoader.displayImage(data.getStringExtra("imgurl"), ivPhoto);
				replyMyItemId = data.getIntExtra("itemID", 0);
				orgImgData = null;
				ivPhoto.setVisibility(View.VISIBLE);
				ivPhotoX.setVisibility(View.VISIBLE);
				ivAddPhoto.setVisibility(View.INVISIBLE);
				layoutAddPhotoExt.setVisibility(View.GONE);
				commentAddPhotoWrapper.setVisibility(View.VISIBLE);
				ivPhotoLink.setVisibility(View.VISIBLE);
				break;
			}
			// Without a usable gallery result the method returns here, so super.onActivityResult
			// is not called for that case.
			return;

		case PICK_FROM_ORIGINAL_IMAGE:
			ZibitUtil.showKeyboard(commentInput);
			commentInput.setText(pendingCommentString);
			pendingCommentString = null;
			if (data != null) {
				Uri imgUri = data.getData();
				if (imgUri != null) {
					// handleImage also stores the encoded bytes in orgImgData, and the item id is
					// reset so only the device image is sent.
					Bitmap bm = handleImage(data.getData());
					bImageSetted = true;
					ivPhoto.setImageBitmap(bm);
					replyMyItemId = 0;
					ivPhoto.setVisibility(View.VISIBLE);
					ivPhotoX.setVisibility(View.VISIBLE);
					ivAddPhoto.setVisibility(View.INVISIBLE);
					layoutAddPhotoExt.setVisibility(View.GONE);
					commentAddPhotoWrapper.setVisibility(View.VISIBLE);
					ivPhotoLink.setVisibility(View.INVISIBLE);
				}

			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Adapter over tagnames for the suggestion list. Rows are recycled through convertView and
	 * fully rebound on each call.
	 */
	private class DefaultTagnameAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tagnames.size();
		}

		@Override
		public Object getItem(int position) {
			return tagnames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return tagnames.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = CommentFragment.this.inflater.inflate(R.layout.listview_item_userlist, parent, false);
			}

			View root = convertView.findViewById(R.id.itemUserListRoot);
			ImageView profileImage = (ImageView) convertView.findViewById(R.id.imageView_profile_image);
			ImageButton userInfoButton = (ImageButton) convertView.findViewById(R.id.imageButton_userinfo);
			TextView userName = (TextView) convertView.findViewById(R.id.textView_user_name);
			TextView userDescription = (TextView) convertView.findViewById(R.id.textView_user_desc);

			final ZibitUser user = (ZibitUser) getItem(position);
			userName.setText(user.nickname);
			if (user.desc != null) {
				userDescription.setText(user.desc);
			} else {
				userDescription.setText("");
			}

			if (user.photo != null) {
				imageLoader.displayImage(user.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), profileImage);
			} else {
				profileImage.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(user.id));
			}
			userInfoButton.setVisibility(View.GONE);
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Replaces the text from the last occurrence of tagnameKeyword to the end with
					// the nickname and a space. If tagnameKeyword is "ki", then "hi @ki" becomes
					// "hi @kim " for nickname "kim". The keyword must still be present in the
					// input.
					String inputString = commentInput.getText().toString();
					int lastIndex = inputString.lastIndexOf(tagnameKeyword);
					inputString = inputString.substring(0, lastIndex) + user.nickname + " ";
					commentInput.setText(inputString);
					// The cursor is moved to the end only when the result is 100 characters or
					// fewer.
					if (inputString.length() <= 100) {
						commentInput.setSelection(inputString.length());
					}
					hideTagnameListView();
				}
			});

			return convertView;

		}
	}

	private ZibitAPI.ZibitAPIListener postRequestCommentPostListener;

	/**
	 * Like state per comment id, filled by onLikeInfoReceive and read by the adapter.
	 */
	private SparseArray<ZibitLikeInfo> likeInfos = new SparseArray<ZibitLikeInfo>();
	private CommentPostClickListener postClickListener = new CommentPostClickListener();

	/**
	 * Click listener for subclasses that always closes the input form before running its own
	 * action.
	 */
	public abstract class HideCommentInputFormOnClickListener implements View.OnClickListener {

		protected HideCommentInputFormOnClickListener() {
		}

		@Override
		public final void onClick(View v) {
			hideCommentInputForm();
			postHideCommentInputForm(v);
		}

		protected abstract void postHideCommentInputForm(View v);
	}

	/**
	 * Tapping the attachment preview discards the attachment and reopens the picker choices.
	 */
	private View.OnClickListener closeCommentAddPhotoWrapperOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			replyMyItemId = 0;
			orgImgData = null;
			bImageSetted = false;
			ivAddPhoto.setVisibility(View.VISIBLE);
			layoutAddPhotoExt.setVisibility(View.VISIBLE);
			commentAddPhotoWrapper.setVisibility(View.GONE);
		}
	};

	/**
	 * Receives like state for a page of comments; errors are ignored.
	 */
	private ZibitAPI.ZibitAPIListener commentCheckLikeListener = new ZibitAPI.ZibitAPIListener() {
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if (CommentFragment.this.isNotAvailable()) return;
			onLikeInfoReceive(resultSet, requestTag);
		}
	};

	/**
	 * Receives the like state after a like or unlike; errors are only logged.
	 */
	private ZibitAPI.ZibitAPIListener commentLikeAndUnLikeListener = new ZibitAPI.ZibitAPIListener() {
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			if (ex != null) {
				GZLog.d(ex.getMessage());
			}

			if (errorMessage != null) {
				GZLog.d(errorMessage);
			}
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if (CommentFragment.this.isNotAvailable()) return;
			onLikeInfoReceive(resultSet, requestTag);
		}
	};

	/**
	 * Handles a finished post. It shows a confirmation, clears the attachment, and replaces the
	 * comment list with the response.
	 */
	private ZibitAPI.ZibitAPIListener replyListener = new ZibitAPI.ZibitAPIListener() {
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
			if (postRequestCommentPostListener != null) {
				postRequestCommentPostListener.onError(reuqestTag, errorMessage, errorCode, ex);
			}
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if (CommentFragment.this.isNotAvailable()) return;

			String message = "";
			if (apiType == ApiType.GUESTBOOK) {
				message = getString(R.string.GUESTBOOK_POST_COMPLETE_MESSAGE);
			} else {
				message = getString(R.string.ITEM_DETAIL_VIEW_POST_COMMENT_COMPLETION_MESSAGE);
			}

			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

			bImageSetted = false;
			ivAddPhoto.setVisibility(View.VISIBLE);
			ivAddPhoto.setImageResource(R.drawable.icon_add_open);
			ivPhoto.setVisibility(View.INVISIBLE);
			ivPhotoX.setVisibility(View.INVISIBLE);
			ivPhotoLink.setVisibility(View.INVISIBLE);
			commentWaiting.setVisibility(View.GONE);

			orgImgData = null;
			replyMyItemId = 0;
			bImageSetted = false;

			// overwrite is true, so the response's comments replace the list and
			// lastSentRequestKey is reset.
			onCommentReceive(resultSet, requestTag, true);
			if (postRequestCommentPostListener != null) {
				postRequestCommentPostListener.onComplete(resultSet, requestTag);
			}
		}
	};

	/**
	 * Handed to the adapter for its own request-more control; it dispatches like the header's
	 * click, without the cursor pre-check.
	 */
	private View.OnClickListener requestButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (apiType == ApiType.ITEM) {
				requestMoreComment();
			} else if (apiType == ApiType.EVENT) {
				requestMoreEventComment();
			} else if (apiType == ApiType.TALK) {
				requestMoreTalkComment();
			} else if (apiType == ApiType.GUESTBOOK) {
				requestMoreGuestBookComment();
			}
		}
	};

	/**
	 * Expects the clicked view's tag to hold the comment id as an Integer; the unlike listener
	 * below reads it the same way.
	 */
	private View.OnClickListener likeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer commentId = (Integer) v.getTag();
			if (apiType == ApiType.ITEM) {
				requestLike(commentId);
			} else if (apiType == ApiType.EVENT) {
				requestEventCommentLike(commentId);
			} else if (apiType == ApiType.TALK) {
				requestTalkCommentLike(commentId);
			} else if (apiType == ApiType.GUESTBOOK) {
				requestGuestBookCommentLike(commentId);
			}
		}
	};

	private View.OnClickListener unlikeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer commentId = (Integer) v.getTag();
			if (apiType == ApiType.ITEM) {
				requestUnlike(commentId);
			} else if (apiType == ApiType.EVENT) {
				requestEventCommentUnlike(commentId);
			} else if (apiType == ApiType.TALK) {
				requestTalkCommentUnlike(commentId);
			} else if (apiType == ApiType.GUESTBOOK) {
				requestGuestBookCommentUnlike(commentId);
			}
		}
	};

	/**
	 * Adapter that reads the fragment's shared state (comments, likeInfos, cursor) and routes row
	 * actions back to the fragment.
	 */
	private class DefaultCommentAdapter extends BaseCommentAdapter {
		public DefaultCommentAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public LayoutInflater getLayoutInflater() {
			return inflater;
		}

		@Override
		public List<ZibitComment> getComments() {
			return comments;
		}

		@Override
		public SparseArray<ZibitLikeInfo> getLikeInfos() {
			return likeInfos;
		}

		@Override
		public View.OnClickListener getOnRequestButtonClickListener() {
			return requestButtonClickListener;
		}

		/**
		 * Returns 0 with no comments loaded, 1 when all are loaded, and 2 when older pages remain.
		 */
		@Override
		public int getCommentRequestState() {
			if (comments == null || comments.size() == 0) {
				return 0;
			} else if (nextCommentRequestKey == null) {
				return 1;
			} else {
				return 2;
			}
		}

		/**
		 * The commentId argument is ignored; the shared listener reads the id from the view tag
		 * instead.
		 */
		@Override
		public View.OnClickListener getLikeButtonClickListener(int commentId) {
			return likeButtonClickListener;
		}

		@Override
		public View.OnClickListener getDislikeButtonClickListener(int commentId) {
			return unlikeButtonClickListener;
		}

		@Override
		public Fragment getFragment() {
			return CommentFragment.this;
		}

		/**
		 * Adapter positions exclude headers, while the swipe list counts them. With no caller
		 * headers there are two headers (spacer and request-more row), so comment 0 is row 2.
		 * Opening a row first closes any other open row.
		 */
		@Override
		protected boolean toggleReplySlideAt(int position) {
			int realPosition = position + commentListView.getHeaderViewsCount();
			boolean opened = commentListView.isOpened(realPosition);
			if (opened) {
				commentListView.closeAnimate(realPosition);
			} else {
				commentListView.closeOpenedItems();
				commentListView.openRightAnimate(realPosition);
			}

			return !opened;
		}

		@Override
		protected void reReply(int position, ZibitComment comment) {
			toggleReplySlideAt(position);
			guestbookComment = comment;
			commentWriter = comment.writer;
			commentInput.setText("@" + commentWriter.nickname + " ");
			if (apiType == ApiType.GUESTBOOK) {
				reReply = true;
				mySecretCheckBox.setText(getString(R.string.GUESTBOOK_CHECK_BOX_WITH_USER_NICK_NAME_TITLE, commentWriter.nickname));
			}
			ZibitUtil.showKeyboard(commentInput);
		}

		/**
		 * Does nothing when no zibitReport is set. Otherwise it aims the report at this comment
		 * and sends it only after the user confirms the dialog.
		 */
		@Override
		protected void replyReport(int position, final int commentId) {
			if (zibitReport != null) {
				toggleReplySlideAt(position);
				zibitReport.replyId(commentId);
				AlertDialog.Builder reportConfirmBuilder = new AlertDialog.Builder(getActivity());
				reportConfirmBuilder
					.setTitle(zibitReport.getReportTitleResourceId())
					.setMessage(zibitReport.getReportDescriptionResourceId())
					.setPositiveButton(R.string.REPORT_ALERT_VIEW_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							progressApi.report(zibitReport, new ZibitAPI.ZibitAPIListener() {
								@Override
								public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
								}

								@Override
								public void onComplete(ZibitResultSet resultSet, int requestTag) {
									Toast.makeText(getActivity(), R.string.REPORT_COMPLETION_MESSAGE, Toast.LENGTH_SHORT).show();
								}
							});
						}
					})
					.setNegativeButton(R.string.REPORT_ALERT_VIEW_CANCEL, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
			}
		}

		/**
		 * Closes the row's slide, asks for confirmation, and then deletes through the endpoint for
		 * apiType, using zibitReport's content id as the parent id.
		 */
		@Override
		protected void replyDelete(int position, final int commentId) {
			toggleReplySlideAt(position);
			String dialogTitle = "";
			if (apiType == ApiType.GUESTBOOK) {
				dialogTitle = getString(R.string.GUESTBOOK_DELETE_ALERT_VIEW_TITLE);
			} else {
				dialogTitle = getString(R.string.COMMENT_DELETE_ALERT_VIEW_TITLE);
			}

			AlertDialog.Builder deleteConfirmBuilder = new AlertDialog.Builder(getActivity());
			deleteConfirmBuilder
				.setTitle(dialogTitle)
				.setPositiveButton(R.string.COMMENT_DELETE_CONFIRM_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (apiType == ApiType.ITEM) {
							asyncApi.item_item_comment_delete(zibitReport.getReportContentId(), commentId, commentDeletedListener);
						} else if (apiType == ApiType.EVENT) {
							asyncApi.eventCommentDelete(zibitReport.getReportContentId(), commentId, commentDeletedListener);
						} else if (apiType == ApiType.TALK) {
							asyncApi.talkTalkCommentDelete(zibitReport.getReportContentId(), commentId, commentDeletedListener);
						} else if (apiType == ApiType.GUESTBOOK) {
							asyncApi.guestBookDelete(zibitReport.getReportContentId(), commentId, commentDeletedListener);
						}
					}
				})
				.setNegativeButton(R.string.COMMENT_DELETE_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
		}

		/**
		 * Both methods shift by the header count, the same way toggleReplySlideAt does.
		 */
		@Override
		protected boolean isReplySlideOpened(int position) {
			int realPosition = position + commentListView.getHeaderViewsCount();
			return commentListView.isOpened(realPosition);
		}

		@Override
		protected void closeReplySlide(int position) {
			int realPosition = position + commentListView.getHeaderViewsCount();
			commentListView.closeAnimate(realPosition);
		}

		/**
		 * The delete button is offered only on the viewer's own guestbook.
		 */
		@Override
		protected boolean isNeedToShowDeleteButton() {
			return isMyGuestBook();
		}

		/**
		 * On success it removes the returned comment from the list by equals, then refreshes the
		 * header, the rows and the empty message.
		 */
		ZibitAPI.ZibitAPIListener commentDeletedListener = new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				String completeMessage = "";
				if (apiType == ApiType.GUESTBOOK) {
					completeMessage = getString(R.string.GUESTBOOK_DELETE_COMPLETION_MESSAGE);
				} else {
					completeMessage = getString(R.string.COMMENT_DELETE_COMPLETION_MESSAGE);
				}

				Toast.makeText(getActivity(), completeMessage, Toast.LENGTH_LONG).show();
				comments.remove(resultSet.info.comment);
				updateRequestMoreRootHeaderView();
				postRequestCommentDelete();
				commentAdapter.notifyDataSetChanged();
				showGuestbookEmptyMessage();
			}
		};
	}

	/**
	 * Hook run after a successful delete; the default does nothing.
	 */
	protected void postRequestCommentDelete() {
	}


	/**
	 * Loads the picked image, rotates it by the degree BitmapUtil reports for its file path,
	 * resizes it with a short-edge limit of 1024, and stores the encoded bytes in orgImgData. On
	 * an exception the stack trace is printed, orgImgData keeps its old value, and the bitmap from
	 * the last successful step, or null, is returned.
	 */
	private Bitmap handleImage(Uri data) {
		Bitmap bm = null;
		try {
			bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data);

			String filename = setUriToFilename(data);
			// Without a file path the rotation is 0.
			int degree = filename != null ? BitmapUtil.getDegree(filename) : 0;

			bm = BitmapUtil.getRotatedBitmap(bm, degree);
			bm = BitmapUtil.resizeToMaxOfShortEdgeSize(bm, 1024);

			orgImgData = BitmapUtil.bitmapToByteArray(bm);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bm;
	}

	private String setUriToFilename(Uri uri) {
		// Returns the DATA column of the first row for the URI, or null when the provider has none.
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		} catch (IllegalArgumentException e) {
			// The provider has no DATA column.
		} finally {
			cursor.close();
		}

		return path;
	}

	/**
	 * Maximum input length; subclasses may override. The text watcher cuts longer text to this
	 * size.
	 */
	protected int getCommentWordCountLimit() {
		return 200;
	}

	protected abstract int getTotalCommentCount();

	/**
	 * Hint text resource shown in the empty input; subclasses may override.
	 */
	protected int getCommentInputHintResourceId() {
		return R.string.COMMENT_INPUT_PLACEHOLDER;
	}
}
