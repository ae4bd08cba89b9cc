/*
 * Base fragment for a web page with an event like and comment bar and a bet and price row.
 * onCreateView inflates the layout, reads the optional "clickedEvent" argument, sets up the
 * WebView with a ZibitWebViewClient tied to the loading dialog, and wires the like and reply
 * badges, forwarding touches on their text and icons to the badge images so each badge acts as one
 * button. Likes are updated at once on click: the count and background change, pendingLikeDelta
 * records the change, and the shared listener onEventLikeInfoReceived either replaces it with
 * server data or undoes it on error. Subclasses use the protected webview, tvPrice, btnBet and
 * inflated fields after calling super.onCreateView.
 */
package kr.cysavik.toytaku.android.webview.event;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.RootFragmentActivity;
import kr.cysavik.toytaku.android.ZibitFragment;
import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitEvent;
import kr.cysavik.toytaku.android.protocol.ZibitLikeInfo;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.utils.ZibitWebViewClient;

public class WebToolbarBaseFragment extends ZibitFragment implements
		View.OnClickListener {
	private ProgressDialog pd;

	protected WebView webview;
	// like & comment
	private ZibitEvent	event;
	private ImageView eventLikeCountBackground;
	/**
	 * Red background, set while the event is not liked, including when the like state is unknown.
	 */
	private StateListDrawable eventLikeCountBackgroundDrawable;
	/**
	 * Light gray background, set once the user has liked the event.
	 */
	private StateListDrawable eventUnlikeCountBackgroundDrawable;
	private TextView eventLikeCount;
	private ImageView goodIcon;
	private ImageView eventReplyCountBackground;
	private StateListDrawable eventReplyCountBackgroundDrawable;
	private TextView eventReplyCount;
	private ImageView replyIcon;

	// like popup
	private Toast likePopup;
	private View likePopupView;

	// bet & price
	protected TextView tvPrice;
	protected Button btnBet;

	protected View inflated;

	/**
	 * Uses fields assigned in onCreateView, so subclasses may call it only after
	 * super.onCreateView.
	 */
	protected void hideProductView(){
		btnBet.setVisibility(View.GONE);
		tvPrice.setVisibility(View.GONE);
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflated = inflater.inflate(R.layout.activity_shop_product_detail, container,
				false);
		
		// Must run first because event is read further down, for the counts and the like check.
		initWebToolbarBaseFragment(); // 가장 먼저 초기화 하도록
		
		pd = new ProgressDialog(getActivity());
		pd.setOwnerActivity(getActivity());
		pd.setMessage(getString(R.string.LOADING));
		webview = (WebView) inflated.findViewById(R.id.webview_webview);
		webview.setWebChromeClient(new WebChromeClient());

		// The client is given the loading dialog created above, so pd must exist before this line.
		webview.setWebViewClient(new ZibitWebViewClient(pd));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setUseWideViewPort(true);

		webview.setInitialScale(1);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			turnOffZoomControl();
		}

		// bet & price
		btnBet = (Button) inflated.findViewById(R.id.button_bet);
		tvPrice = (TextView) inflated.findViewById(R.id.textView_price);
		
		// like & comment
		eventLikeCountBackground = (ImageView) inflated.findViewById(R.id.eventLikeCountBackground);
		eventLikeCount = (TextView) inflated.findViewById(R.id.eventLikeCount);
		goodIcon = (ImageView) inflated.findViewById(R.id.goodIcon);
		eventReplyCountBackground = (ImageView) inflated.findViewById(R.id.eventReplyCountBackground);
		eventReplyCount = (TextView) inflated.findViewById(R.id.eventReplyCount);
		replyIcon = (ImageView) inflated.findViewById(R.id.replyIcon);

		// like popup
		likePopup = new Toast(getActivity());
		likePopupView = inflater.inflate(R.layout.toast_like_popup, null);

		// Counts from the passed event appear at once; the like count is replaced when
		// eventLikeCheck answers.
		if(event!=null){
			eventLikeCount.setText("" + event.likeCount);
			eventReplyCount.setText("" + event.commentCount);
		}
				
		// A StateListDrawable uses the first state set that matches, so selected and pressed map
		// to the "_c" image and the empty catch-all set must come last.
		eventLikeCountBackgroundDrawable = new StateListDrawable();
		eventLikeCountBackgroundDrawable.addState(new int[] {android.R.attr.state_selected }, getResources().getDrawable(R.drawable.search_btn_red_c));
		eventLikeCountBackgroundDrawable.addState(new int[] {android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.search_btn_red_c));
		eventLikeCountBackgroundDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.search_btn_red));

		eventUnlikeCountBackgroundDrawable = new StateListDrawable();
		eventUnlikeCountBackgroundDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.search_btn_lightgray_c));
		eventUnlikeCountBackgroundDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.search_btn_lightgray_c));
		eventUnlikeCountBackgroundDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.search_btn_lightgray));

		eventReplyCountBackgroundDrawable = new StateListDrawable();
		eventReplyCountBackgroundDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.search_btn_gray_c));
		eventReplyCountBackgroundDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.search_btn_gray_c));
		eventReplyCountBackgroundDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.search_btn_gray));

		eventLikeCountBackground.setImageDrawable(eventLikeCountBackgroundDrawable);
		eventReplyCountBackground.setImageDrawable(eventReplyCountBackgroundDrawable);
		
		eventLikeCountBackground.setOnClickListener(this);
		
		// Each touch on the count or icon is sent to the background image and consumed, so
		// pressing any part of the badge shows its pressed state and fires its click listener.
		View.OnTouchListener eventLikeOnTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				eventLikeCountBackground.dispatchTouchEvent(event);

				return true;
			}
		};
		eventLikeCount.setOnTouchListener(eventLikeOnTouchListener);
		goodIcon.setOnTouchListener(eventLikeOnTouchListener);

		eventReplyCountBackground.setOnClickListener(this);

		View.OnTouchListener eventReplyOnTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				eventReplyCountBackground.dispatchTouchEvent(event);

				return true;
			}
		};

		eventReplyCount.setOnTouchListener(eventReplyOnTouchListener);
		replyIcon.setOnTouchListener(eventReplyOnTouchListener);
		
		if(event!=null){
			// Initial like state; this request starts with pendingLikeDelta at 0, so an error here
			// changes nothing.
			asyncApi.eventLikeCheck(onEventLikeInfoReceived, event.id);
		}
		
		((RootFragmentActivity) getActivity()).setWebView(webview);
		
		return inflated;
	}
	
	private void initWebToolbarBaseFragment(){
		Bundle args = getArguments();
		if(args.containsKey("clickedEvent")){
			event = (ZibitEvent) args.getParcelable("clickedEvent");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void turnOffZoomControl() {
		webview.getSettings().setDisplayZoomControls(false);
	}

	/**
	 * Last like state from the server; kept as is when a reply carries none.
	 */
	private ZibitLikeInfo likeInfo;
	/**
	 * +1 after a like click, -1 after an unlike click, 0 when no change is waiting for the server.
	 */
	private int pendingLikeDelta;
	private ZibitAPI.ZibitAPIListener onEventLikeInfoReceived = new ZibitAPI.ZibitAPIListener() {

		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			if (pendingLikeDelta != 0) {
				// Undoes the click: after a like, 11 goes back to 10 with the red background
				// restored; after an unlike, 9 goes back to 10 with gray restored.
				int likeCount = Integer.parseInt(eventLikeCount.getText().toString()) - pendingLikeDelta;
				eventLikeCount.setText("" + likeCount);
				eventLikeCountBackground.setImageDrawable(pendingLikeDelta > 0 ? eventLikeCountBackgroundDrawable : eventUnlikeCountBackgroundDrawable);
				event.likeCount = likeCount;
				pendingLikeDelta = 0;
			}
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			// On success the server data wins: a single likeInfo is used, and the first entry of
			// likeInfos overrides it when present.
			pendingLikeDelta = 0;
			if (resultSet.info.likeInfo != null) {
				likeInfo = resultSet.info.likeInfo;
			}

			if (resultSet.info.likeInfos != null && resultSet.info.likeInfos.size() > 0) {
				likeInfo = resultSet.info.likeInfos.get(0);
			}
			
			// A nonzero status counts as liked and shows gray; otherwise red, with the count
			// changed only when likeInfo exists.
			if (likeInfo != null && likeInfo.status != 0) {
				eventLikeCountBackground.setImageDrawable(eventUnlikeCountBackgroundDrawable);
				eventLikeCount.setText("" + likeInfo.likeCount);
			} else {
				eventLikeCountBackground.setImageDrawable(eventLikeCountBackgroundDrawable);
				if(likeInfo!=null){
					eventLikeCount.setText("" + likeInfo.likeCount);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.eventLikeCountBackground: {
			// Liking needs a login; opening comments does not.
			if(!pref.isLogin()){
				ZibitUtil.showLoginPopup(getActivity());
				break;
			}
			
			if (event == null) {
				break;
			}
			ImageView imageView = (ImageView) likePopupView.findViewById(R.id.imageView_likeImage);
			TextView textView = (TextView) likePopupView.findViewById(R.id.textView_msg);
			
			// Status 1 unlikes, any other or unknown state likes; the decision uses the last
			// server answer.
			if (likeInfo != null && likeInfo.status == 1) {
				imageView.setImageResource(R.drawable.like_cancel);
				textView.setText(R.string.ITEM_DETAIL_VIEW_NO_LIKE_POPUP_MESSAGE);

				// The count moves by one in the view and on the event before the request, e.g. 10
				// becomes 9 here.
				int likeCount = Integer.parseInt(eventLikeCount.getText().toString()) - 1;
				eventLikeCount.setText("" + likeCount);
				eventLikeCountBackground.setImageDrawable(eventLikeCountBackgroundDrawable);
				
				event.likeCount = likeCount;
				pendingLikeDelta = -1;
				asyncApi.eventUnlike(event.id, onEventLikeInfoReceived);
			} else {
				imageView.setImageResource(R.drawable.like_normal);

				int likeCount = Integer.parseInt(eventLikeCount.getText().toString()) + 1;
				eventLikeCount.setText("" + likeCount);
				eventLikeCountBackground.setImageDrawable(eventUnlikeCountBackgroundDrawable);
				
				event.likeCount = likeCount;
				pendingLikeDelta = 1;
				textView.setText(R.string.ITEM_DETAIL_VIEW_LIKE_POPUP_MESSAGE);
				asyncApi.eventLike(event.id, onEventLikeInfoReceived);
			}

			likePopup.setView(likePopupView);
			likePopup.setDuration(5);
			likePopup.show();
			break;
		}

		case R.id.eventReplyCountBackground: {
			if (event == null) {
				break;
			}
			// The comment list gets the event id as "targetId" and the event itself; the tag ends
			// in the id, so each event gets its own tag.
			EventCommentListFragment eventCommentListFragment = new EventCommentListFragment();

			Bundle args = new Bundle();
			args.putInt("targetId", event.id);
			args.putParcelable("event", event);
			eventCommentListFragment.setArguments(args);

			FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), eventCommentListFragment,
					"EVENT_COMMENT_LIST_" + event.id);
			break;
		}
		}
	}

	@Override
	public void onDestroyView() {
		// Stops the current load and closes the dialog before the base class tears the view down.
		webview.stopLoading();
		if (pd.isShowing()) {
			pd.dismiss();
		}

		super.onDestroyView();
	}
}
