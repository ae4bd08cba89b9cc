/*
 * Shows one media channel and, optionally, one event: a video area (an embedded YouTube player in
 * a WebView, or a still image), a content page in a second WebView, an optional purchase banner,
 * and like and comment buttons. onCreateView reads channelId and clickedEvent from the arguments,
 * builds the views, then fires up to two async requests whose listeners fill the screen.
 * channelListener picks the banner and the video mode, then loads the content URL.
 * onEventLikeInfoReceived syncs the like state. Like taps update the count at once and record
 * pendingLikeDelta, so a failed request can undo that change.
 */
package kr.cysavik.toytaku.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.protocol.ZibitAPI.ZibitAPIListener;
import kr.cysavik.toytaku.android.protocol.ZibitChannel;
import kr.cysavik.toytaku.android.protocol.ZibitEvent;
import kr.cysavik.toytaku.android.protocol.ZibitLikeInfo;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.utils.ZibitWebViewClient;

public class MediaChannelFragment extends ZibitFragment implements OnClickListener{
	
	/**
	 * Values of channel.videoType checked in channelListener; CHANNEL_TVING and CHANNEL_NONE both
	 * show the still image.
	 */
	private static final int CHANNEL_NONE = 0;
	private static final int CHANNEL_YOUTUBE = 1;
	private static final int CHANNEL_TVING = 2;
	
	/**
	 * -1 means no "channelId" argument was given, and then no channel request is sent.
	 */
	private int channelId = -1;
	
	private Button tvingBuyButton;
	private WebView youtubeWebView;
	private TextView tvingPrice;
	private TextView tvingUseDay;
	private RelativeLayout tvingBannerWrapper;
	private WebView webview;
	
	private ZibitChannel channel;
	private ZibitEvent event;
	
	/**
	 * Last like state the server returned; it stays null until the first response, and status 1
	 * means the user already likes the event.
	 */
	private ZibitLikeInfo likeInfo;
	/**
	 * +1 after a like tap and -1 after an unlike tap, still unconfirmed; 0 when nothing is
	 * pending. onError subtracts it to undo the shown count.
	 */
	private int pendingLikeDelta;
	/**
	 * One client serves both WebViews and is built around the progress dialog pd.
	 */
	private ZibitWebViewClient webViewClient;
	private ProgressDialog pd;
	private LinearLayout videoWrapper;
	private ImageView videoImage;
	
	private Toast likePopup;
	private View likePopupView;
	
	private ImageLoader imageLoader;
	
	private ImageView eventLikeCountBackground;
	private TextView eventLikeCount;
	private ImageView goodIcon;
	
	private ImageView eventReplyCountBackground;
	private ImageView replyIcon;
	private TextView eventReplyCount;

	/**
	 * The red "like" drawable marks the not-yet-liked state; the light-gray "unlike" drawable
	 * marks the liked state, where a tap would unlike.
	 */
	private StateListDrawable eventLikeCountBackgroundDrawable;
	private StateListDrawable eventUnlikeCountBackgroundDrawable;
	private StateListDrawable eventReplyCountBackgroundDrawable;
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the player page with the fragment, so a playing video does not keep running in
		// the background.
		if (youtubeWebView != null) {
			youtubeWebView.onPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (youtubeWebView != null) {
			youtubeWebView.onResume();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getArguments() must not be null here, or this line throws; both keys are optional.
		Bundle args = getArguments();
		if (args.containsKey("channelId")) {
			this.channelId = args.getInt("channelId");
		}
		if (args.containsKey("clickedEvent")) {
			this.event = (ZibitEvent) args.getParcelable("clickedEvent");
		}
		imageLoader = ImageLoader.getInstance();
		
		this.pd = new ProgressDialog(getActivity()); 
		this.pd.setOwnerActivity(getActivity());
		this.pd.setMessage(getString(R.string.LOADING));
		this.webViewClient = new ZibitWebViewClient(pd);
		this.likePopup = new Toast(getActivity());
		
		View inflated = inflater.inflate(R.layout.fragment_media_channel, container, false);
		this.likePopupView = inflater.inflate(R.layout.toast_like_popup, null);
		this.youtubeWebView = (WebView) inflated.findViewById(R.id.youtubeWebView);
		
		this.eventLikeCountBackground = (ImageView) inflated.findViewById(R.id.eventLikeCountBackground);
		this.eventLikeCount = (TextView) inflated.findViewById(R.id.eventLikeCount);
		this.goodIcon = (ImageView) inflated.findViewById(R.id.goodIcon);

		this.eventReplyCountBackground = (ImageView) inflated.findViewById(R.id.eventReplyCountBackground);
		this.eventReplyCount = (TextView) inflated.findViewById(R.id.eventReplyCount);
		this.replyIcon = (ImageView) inflated.findViewById(R.id.replyIcon);
		
		this.webview = (WebView) inflated.findViewById(R.id.webview_webview);
		this.tvingBuyButton = (Button) inflated.findViewById(R.id.tvingBuyButton);
		this.tvingPrice = (TextView) inflated.findViewById(R.id.tvingPrice);
		this.tvingUseDay = (TextView) inflated.findViewById(R.id.tvingUseDay);
		this.tvingBannerWrapper = (RelativeLayout) inflated.findViewById(R.id.tvingBannerWrapper);
		
		this.videoWrapper = (LinearLayout) inflated.findViewById(R.id.videoWrapper);
		this.videoImage = (ImageView) inflated.findViewById(R.id.videoImage);
		
		// Makes the video area half as tall as the device is wide, e.g. a width of 1080 px gives a
		// height of 540.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoWrapper.getLayoutParams();
		final float HEIGHT_RATIO = 0.5f;
		layoutParams.height = (int) (pref.getDeviceWidth() * HEIGHT_RATIO);
		videoWrapper.setLayoutParams(layoutParams);
		
		this.youtubeWebView.setWebChromeClient(new WebChromeClient());
		this.youtubeWebView.setWebViewClient(webViewClient);
		this.youtubeWebView.getSettings().setJavaScriptEnabled(true);
		this.youtubeWebView.getSettings().setPluginState(PluginState.ON);
		this.youtubeWebView.getSettings().setSupportZoom(true);
		this.youtubeWebView.getSettings().setBuiltInZoomControls(true);
		this.youtubeWebView.getSettings().setUseWideViewPort(true);
		this.youtubeWebView.setVerticalScrollBarEnabled(false);
		this.youtubeWebView.setBackgroundColor(0xFF000000);
		// Initial scale 1 with a wide viewport fits the whole page to the view width.
		this.youtubeWebView.setInitialScale(1);
		
		this.webview.setWebChromeClient(new WebChromeClient());
		this.webview.setWebViewClient(webViewClient);
		this.webview.getSettings().setJavaScriptEnabled(true);
		this.webview.getSettings().setPluginState(PluginState.ON);
		this.webview.getSettings().setSupportZoom(true);
		this.webview.getSettings().setBuiltInZoomControls(true);
		this.webview.getSettings().setUseWideViewPort(true);
		this.webview.setInitialScale(1);

		// Shows the counts carried by the event until the like-check response replaces the like
		// count.
		if (event != null) {
			this.eventLikeCount.setText("" + event.likeCount);
			this.eventReplyCount.setText("" + event.commentCount);
		}

		eventLikeCountBackgroundDrawable = new StateListDrawable();
		eventLikeCountBackgroundDrawable.addState(new int[] {android.R.attr.state_selected},	getResources().getDrawable(R.drawable.search_btn_red_c));
		eventLikeCountBackgroundDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.search_btn_red_c));
		// The empty state set comes last because a StateListDrawable uses the first entry that
		// matches; put first, it would match always and hide the pressed and selected images.
		eventLikeCountBackgroundDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.search_btn_red));

		eventUnlikeCountBackgroundDrawable = new StateListDrawable();
		eventUnlikeCountBackgroundDrawable.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.search_btn_lightgray_c));
		eventUnlikeCountBackgroundDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.search_btn_lightgray_c));
		eventUnlikeCountBackgroundDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.search_btn_lightgray));

		eventReplyCountBackgroundDrawable = new StateListDrawable();
		eventReplyCountBackgroundDrawable.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.search_btn_gray_c));
		eventReplyCountBackgroundDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.search_btn_gray_c));
		eventReplyCountBackgroundDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.search_btn_gray));

		eventLikeCountBackground.setImageDrawable(eventLikeCountBackgroundDrawable);
		eventReplyCountBackground.setImageDrawable(eventReplyCountBackgroundDrawable);

		// Touches on the count text and icon are forwarded to the background button
		eventLikeCountBackground.setOnClickListener(this);
		// Forwarding the raw touch to the background gives it the pressed state and fires its
		// click. Returning true stops the text or icon from handling the touch itself.
		OnTouchListener eventLikeOnTouchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				eventLikeCountBackground.dispatchTouchEvent(event);
				return true;
			}
		};
		eventLikeCount.setOnTouchListener(eventLikeOnTouchListener);
		goodIcon.setOnTouchListener(eventLikeOnTouchListener);
		
		eventReplyCountBackground.setOnClickListener(this);
		OnTouchListener eventReplyOnTouchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				eventReplyCountBackground.dispatchTouchEvent(event);
				return true;
			}
		};
		eventReplyCount.setOnTouchListener(eventReplyOnTouchListener);
		replyIcon.setOnTouchListener(eventReplyOnTouchListener);

		
		// setDisplayZoomControls exists only from API 11 (Honeycomb) on, so on older devices the
		// zoom controls stay on screen.
		if (Build.VERSION.SDK_INT >= 11) {
			this.turnOffZoomControl();
		}
		
		((RootFragmentActivity) getActivity()).setWebView(webview);
		
		// Requested only with an event, because the like state belongs to event.id.
		if (event != null) {
			asyncApi.eventLikeCheck(onEventLikeInfoReceived, event.id);
		}
		if (channelId != -1) {
			asyncApi.channel(channelId, channelListener);
		}
		return inflated;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void turnOffZoomControl() {
		this.youtubeWebView.getSettings().setDisplayZoomControls(false);
		this.webview.getSettings().setDisplayZoomControls(false);
	}
	
	/**
	 * Shared by the like check, like and unlike requests, so the same handlers apply to all three.
	 */
	private ZibitAPIListener onEventLikeInfoReceived = new ZibitAPIListener() {
		
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode,
				Exception ex) {
			// Undoes an unconfirmed tap, e.g. count 10, like tap shows 11 with delta +1, and an
			// error shows 10 again. The red background returns because a positive delta means the
			// event was not liked before.
			if (pendingLikeDelta != 0) {
				int likeCount = Integer.parseInt(eventLikeCount.getText().toString()) - pendingLikeDelta;
				eventLikeCount.setText("" + likeCount);
				eventLikeCountBackground.setImageDrawable(pendingLikeDelta > 0 ? eventLikeCountBackgroundDrawable : eventUnlikeCountBackgroundDrawable);
				event.likeCount = likeCount;
				pendingLikeDelta = 0;
			}
		}
		
		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			// Success confirms any pending tap, so nothing is left to undo.
			pendingLikeDelta = 0;
			if (resultSet.info.likeInfo != null) {
				likeInfo = resultSet.info.likeInfo;
			}
			// A list result takes precedence over a single likeInfo when both are present. With
			// neither, the previous likeInfo is kept.
			if (resultSet.info.likeInfos != null && resultSet.info.likeInfos.size() > 0) {
				likeInfo = resultSet.info.likeInfos.get(0);
			}
			
			// Any nonzero status counts as liked here, while onClick tests for exactly 1.
			if (likeInfo != null && likeInfo.status != 0) {
				eventLikeCountBackground.setImageDrawable(eventUnlikeCountBackgroundDrawable);
				eventLikeCount.setText("" + likeInfo.likeCount);
			} else {
				eventLikeCountBackground.setImageDrawable(eventLikeCountBackgroundDrawable);
				if (likeInfo != null) {
					eventLikeCount.setText("" + likeInfo.likeCount);
				}
			}
		}
	};
	
	private ZibitAPIListener channelListener = new ZibitAPIListener() {
		
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode,
				Exception ex) {
			// Skips the toast when the fragment can no longer show it.
			if(isNotAvailable()){ return; }
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if (resultSet.info.channel != null) {
				channel = resultSet.info.channel;
				// Only 0 and 1 change the banner; any other value leaves the layout's own
				// visibility.
				if (channel.showTvingBanner == 0) {
					tvingBannerWrapper.setVisibility(View.GONE);
				} else if (channel.showTvingBanner == 1) {
					tvingBannerWrapper.setVisibility(View.VISIBLE);
					tvingPrice.setText(getString(R.string.TVING_PRICE_LABEL, channel.tvingPrice));
					tvingUseDay.setText(getString(R.string.TVING_USE_DAY_LABEL, channel.tvingUseDay));
					tvingBuyButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Opens the purchase URL in whatever app handles ACTION_VIEW, not in
							// this screen's WebView.
							Uri tvingContentUri = Uri.parse(channel.tvingWebUrl);
							Intent webviewIntent = new Intent(Intent.ACTION_VIEW, tvingContentUri);
							getActivity().startActivity(webviewIntent);
						}
					});
				}
				if (channel.videoType == CHANNEL_TVING || channel.videoType == CHANNEL_NONE) {
					videoImage.setVisibility(View.VISIBLE);
					youtubeWebView.setVisibility(View.GONE);
					if (channel.videoImage != null) {
						imageLoader.displayImage(channel.videoImage.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN), videoImage);
					}
					videoImage.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
				} else if (channel.videoType == CHANNEL_YOUTUBE) {
					youtubeWebView.setVisibility(View.VISIBLE);
					videoImage.setVisibility(View.GONE);
					// Builds a page that holds only a full-size embed iframe on black. The id is
					// percent-encoded with Uri.encode before it goes into the src path.
					String html = "<!DOCTYPE html><html lang=\"ko\"><head><style type=\"text/css\"> iframe " +
							"{position: absolute; top: 0; left: 0; margin: 0; padding: 0; background-color:#000;} " +
							"html, body {background-color:#000; margin:0;}</style></head>" +
							"<body><iframe width=\"100%\" height=\"100%\" src=\"http://youtube.com/embed/" + Uri.encode(channel.videoId) + "\" " +
							"frameborder=\"0\" allowfullscreen></iframe></body></html>";
					youtubeWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				}
				
				// Loads in every case with a channel, whatever video mode was chosen.
				webview.loadUrl(channel.contentUrl);
			}
		}
	};
	
	/**
	 * Handles clicks on the two background buttons, which also get clicks forwarded from their
	 * text and icon.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.eventLikeCountBackground:
			// Login is checked before the event, so a logged-out user sees the login popup even
			// without an event.
			if (!pref.isLogin()) {
				ZibitUtil.showLoginPopup(getActivity());
				break;
			}
			if (event == null) {
				break;
			}
			ImageView imageView = (ImageView) likePopupView.findViewById(R.id.imageView_likeImage);
			TextView textView = (TextView) likePopupView.findViewById(R.id.textView_msg);

			// Unlike path: lowers the shown count by one at once and sets the delta to -1 before
			// the request. The count text is numeric here because it was set from event.likeCount.
			if (likeInfo != null && likeInfo.status == 1)
			{
				imageView.setImageResource(R.drawable.like_cancel);
				textView.setText(R.string.ITEM_DETAIL_VIEW_NO_LIKE_POPUP_MESSAGE);
				int likeCount = Integer.parseInt(eventLikeCount.getText().toString());
				--likeCount;
				eventLikeCount.setText("" + likeCount);

				eventLikeCountBackground.setImageDrawable(eventLikeCountBackgroundDrawable);
				event.likeCount = likeCount;
				pendingLikeDelta = -1;

				// The response goes to the same listener, which refreshes likeInfo; until then
				// likeInfo still shows the old status, so a second tap picks the same path.
				asyncApi.eventUnlike(event.id, onEventLikeInfoReceived);
			}
			else
			{
				imageView.setImageResource(R.drawable.like_normal);
				int likeCount = Integer.parseInt(eventLikeCount.getText().toString());
				++likeCount;
				eventLikeCount.setText("" + likeCount);
				eventLikeCountBackground.setImageDrawable(eventUnlikeCountBackgroundDrawable);
				event.likeCount = likeCount;
				pendingLikeDelta = 1;
				
				textView.setText(R.string.ITEM_DETAIL_VIEW_LIKE_POPUP_MESSAGE);
				
				asyncApi.eventLike(event.id, onEventLikeInfoReceived);
			}
			// The popup view was filled in the branch above; it is shown for both paths.
			likePopup.setView(likePopupView);
			likePopup.setDuration(5);
			likePopup.show();
			break;

		case R.id.eventReplyCountBackground:
			if (event == null) {
				break;
			}
			// Opens the event's comments; the tag holds the id, e.g. event 42 gives
			// "EVENT_COMMENT_LIST_42".
			EventCommentListFragment eventCommentListFragment = new EventCommentListFragment();
			Bundle args = new Bundle();
			args.putInt("targetId", event.id);
			args.putParcelable("event", event);
			eventCommentListFragment.setArguments(args);
			FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), eventCommentListFragment, "EVENT_COMMENT_LIST_" + event.id);
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Stops both pages and closes the loading dialog before the view goes away, so the dialog
		// does not outlive its views.
		webview.stopLoading();
		youtubeWebView.stopLoading();
		if (pd.isShowing()) {
			pd.dismiss();
		}

		super.onDestroyView();
	}
}
