/*
 * A fragment that shows the account's feed as a paged ListView, mixing several row layouts.
 * onCreateView stores the inflater, builds the list and adapter, then calls updateVisibility. That
 * method inflates the footer views and calls pref. It then either starts the first request or
 * re-attaches the footers and adapter to a feed list kept from earlier. requestFeed asks acc_feed
 * for 25 entries after feedRequestKey. myFeedListener appends the results, stores the next key,
 * swaps the footer between a "more" button and an end marker, and binds or refreshes the adapter.
 * The adapter maps each feed's type to one of seven view types and hands the row to a builder for
 * that type.
 */
package kr.cysavik.toytaku.android;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAchievementInfo;
import kr.cysavik.toytaku.android.protocol.ZibitFeed;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ResourceSelector;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.FeedProfileOnClickListener;
import kr.cysavik.toytaku.util.GZLog;

public class FeedListActivity extends ZibitFragment {
	private ListView feedListView;

	/**
	 * Created once per onCreateView and reads the outer feeds list directly, so feeds must be
	 * non-null whenever it is attached to the list.
	 */
	private feedListAdapter feedAdapter;

	/**
	 * Stays null until updateVisibility first runs, which sets it to an empty list before the
	 * first request. onComplete appends to it, and the adapter reads it by position.
	 */
	private List<ZibitFeed> feeds;
	private LayoutInflater inflater;

	private ImageLoader imageLoader;

	/**
	 * Paging cursor passed to acc_feed. It is null before the first page, and onComplete sets it
	 * from the response's nextRequestKey. A null value after a response means there is no further
	 * page, and the end footer replaces the "more" footer.
	 */
	private String feedRequestKey;

	/**
	 * The "load more" footer, rebuilt on every updateVisibility call. Tapping it calls
	 * requestFeed, and its text and spinner toggle during an incremental load.
	 */
	private LinearLayout feedRequestMoreRoot;

	private ProgressBar feedRequestMoreWaiting;

	private TextView feedRequestMoreText;

	/**
	 * Footer shown once the last page has arrived, in place of feedRequestMoreRoot.
	 */
	private LinearLayout endContent;

	/**
	 * Options for a feed photo shown in the profile slot: the placeholder is the default image for
	 * id 0, there is no memory or disc caching, and images are downsampled by powers of two.
	 */
	private DisplayImageOptions displayOtherImageOption = new DisplayImageOptions.Builder()
			.showImageOnLoading(
					ZibitUtil.getColorfulProfileDefaultImage(0))
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.delayBeforeLoading(0)
			.displayer(new PhotoviewBitmapDisplayer())
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

	/**
	 * Handles every acc_feed response, whether it was started by progressApi or asyncApi. Both
	 * callbacks return early when isNotAvailable() is true, so no view is touched then.
	 */
	private ZibitAPI.ZibitAPIListener myFeedListener = new ZibitAPI.ZibitAPIListener() {

		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			GZLog.d(errorMessage);
			if (isNotAvailable()) {
				return;
			}

			// On failure the spinner goes back to the tappable text. The "more" footer and adapter
			// are attached if they are missing, so a failed first request still leaves a button
			// for retrying through requestFeed.
			hideLoadingFooter();
			if (feedListView.getFooterViewsCount() == 0) {
				feedListView.addFooterView(feedRequestMoreRoot);
			}
			if (feedListView.getAdapter() == null) {
				feedListView.setAdapter(feedAdapter);
			}
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if (isNotAvailable()) {
				return;
			}

			// New entries are appended only when both lists exist, and only then is the cursor
			// advanced. If feeds were null, the response list is adopted as it is and
			// feedRequestKey keeps its old value.
			if (resultSet.info.feeds != null && feeds != null) {
				feeds.addAll(resultSet.info.feeds);
				feedRequestKey = resultSet.info.nextRequestKey;
			} else if(resultSet.info.feeds != null) {
				feeds = resultSet.info.feeds;
			}

			// The end marker is removed first so that repeated completions never stack it. It is
			// added back only if this page turns out to be the last.
			feedListView.removeFooterView(endContent);
			if (feedRequestKey == null) {
				//마지막 페이지일 경우 처리
				feedListView.removeFooterView(feedRequestMoreRoot);
				feedListView.addFooterView(endContent);
			} else {
				//다음페이지가 있을 경우 처리
				if (feedListView.getFooterViewsCount() == 0 ) {
					feedListView.addFooterView(feedRequestMoreRoot);	
				}
			}

			hideLoadingFooter();
			// The adapter is set on the first successful load, after the footers have been added.
			// Later pages only notify it, which keeps the scroll position.
			if (feedListView.getAdapter() == null) {
				feedListView.setAdapter(feedAdapter);
			} else {
				feedAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Runs on each onCreateView. It inflates fresh footer views, sets the footer to its idle state
	 * (text visible, spinner hidden) and calls pref before choosing how to fill the list.
	 */
	private void updateVisibility() {
		endContent = (LinearLayout)inflater.inflate(R.layout.end_content, null);
		
		feedRequestMoreRoot = (LinearLayout)inflater.inflate(R.layout.listview_request_progress_footer_by_tab, null, false);
		feedRequestMoreWaiting = (ProgressBar)feedRequestMoreRoot.findViewById(R.id.waiting);
		feedRequestMoreText = (TextView)feedRequestMoreRoot.findViewById(R.id.requestMoreText);

		feedRequestMoreText.setVisibility(View.VISIBLE);
		feedRequestMoreWaiting.setVisibility(View.INVISIBLE);

		pref.readExistFollowingFeed();
		pref.readExistMyFeed();
		pref.rootFragmentActivity.refreshTopbarLeftNewIcon();

		// A null list means nothing has been fetched. It becomes an empty list so that getCount
		// works, and the first page is requested with a null key. The adapter is attached later,
		// in onComplete or onError.
		if (feeds == null) {
			feeds = new ArrayList<ZibitFeed>();
			this.requestFeed();
		} else {
			// An existing list is re-shown at once: the footer matching the stored cursor is
			// restored and the adapter is attached without a new request.
			if (feedRequestKey == null) {
				feedListView.removeFooterView(feedRequestMoreRoot);
				feedListView.addFooterView(endContent);
			} else {
				if (feedListView.getFooterViewsCount() == 0) {
					feedListView.addFooterView(feedRequestMoreRoot);
				}
			}
			
			feedListView.setAdapter(feedAdapter);
		}

		// Each tap on the footer asks for the next page using the current feedRequestKey.
		feedRequestMoreRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestFeed();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity is assumed to be a RootFragmentActivity. The cast throws
		// ClassCastException otherwise.
		RootFragmentActivity root = (RootFragmentActivity)getActivity();
		root.changeGnbTitle(getString(R.string.TAB_FEED_TITLE));
		
		// inflater, feedListView and feedAdapter must be set before updateVisibility, which uses
		// all three. imageLoader is assigned afterwards but before any row is bound.
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.activity_feed_list, container, false);
		feedListView = (ListView)v.findViewById(R.id.feedListView);
		feedAdapter = new feedListAdapter();

		this.updateVisibility();

		imageLoader = ImageLoader.getInstance();

		return v;
	}

	/**
	 * Fetches 25 entries per call. A null cursor goes through progressApi without the footer
	 * spinner. A non-null cursor shows the spinner in the footer and goes through asyncApi. Both
	 * report back to myFeedListener.
	 */
	private void requestFeed() {
		if (feedRequestKey == null) {
			progressApi.acc_feed(25, feedRequestKey, myFeedListener);
		} else {
			showLoadingInFooter();
			asyncApi.acc_feed(25, feedRequestKey, myFeedListener);
		}
	}

	/**
	 * Swaps the footer's text for its spinner while a page is loading. hideLoadingFooter reverses
	 * this when a response or error arrives.
	 */
	private void showLoadingInFooter() {
		feedRequestMoreText.setVisibility(View.INVISIBLE);
		feedRequestMoreWaiting.setVisibility(View.VISIBLE);
	}

	private void hideLoadingFooter() {
		feedRequestMoreText.setVisibility(View.VISIBLE);
		feedRequestMoreWaiting.setVisibility(View.INVISIBLE);
	}


	/**
	 * Adapter over the outer feeds list. Its view-type constants 0 to 6 must stay below
	 * getViewTypeCount's 7, because ListView recycles rows per type. That way each builder only
	 * receives a convertView it inflated itself.
	 */
	private class feedListAdapter extends BaseAdapter{

		/**
		 * Re-read from the activity on every getView and passed to the FeedProfileOnClickListener
		 * instances created while binding.
		 */
		private FragmentManager fm;


		private static final int FEED_DATA_TYPE_ADMIN_MESSAGE = 0;
		private static final int FEED_DATA_TYPE_ZIBITPICKED = 1;
		private static final int FEED_DATA_TYPE_LEVELUP = 2;
		private static final int FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED_OR_POPULAR = 3;
		private static final int FEED_DATA_TYPE_STATISTICS_ITEM_LIKE = 4;
		private static final int FEED_DATA_TYPE_ACHIEVEMENT = 5;
		private static final int FEED_DATA_TYPE_OTHERS = 6;


		public feedListAdapter() {

		}

		@Override
		public int getCount() {
			return FeedListActivity.this.feeds.size();
		}

		@Override
		public Object getItem(int position) {
			return FeedListActivity.this.feeds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return FeedListActivity.this.feeds.get(position).id;
		}

		@Override
		public int getViewTypeCount() {
			return 7;
		}

		/**
		 * Reduces the server feed type to a row layout. Followee pick and followee popular share
		 * one row type. Every type not listed here, including the generic one, falls to
		 * FEED_DATA_TYPE_OTHERS and is drawn by getGenericView.
		 */
		@Override
		public int getItemViewType(int position) {
			ZibitFeed feed = (ZibitFeed) getItem(position);

			int viewType;
			ZibitFeed.FeedDataType feedDataType = ZibitFeed.FeedDataType.getTypeByInt(feed.type);

			if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_ADMIN_MESSAGE){
				viewType = FEED_DATA_TYPE_ADMIN_MESSAGE;
			}else if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_ZIBITPICKED){
				viewType = FEED_DATA_TYPE_ZIBITPICKED;
			}else if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_LEVELUP){
				viewType = FEED_DATA_TYPE_LEVELUP;
			}else if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED ||
					feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_FOLLOWEE_POPULAR){
				viewType = FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED_OR_POPULAR;
			}else if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_STATISTICS_ITEM_LIKE){
				viewType = FEED_DATA_TYPE_STATISTICS_ITEM_LIKE;
			}else if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_ACHIEVEMENT){
				viewType = FEED_DATA_TYPE_ACHIEVEMENT;
			}else{
				viewType = FEED_DATA_TYPE_OTHERS;
			}

			return viewType;
		}

		/**
		 * Dispatches to one builder per view type and returns the view that builder bound. Because
		 * recycling is per type, getAchievementView and getGenericView never share rows, even
		 * though both inflate listview_item_feed_type1.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ZibitFeed feed = (ZibitFeed) getItem(position);

			int feedViewType = this.getItemViewType(position);

			fm = getActivity().getSupportFragmentManager();

			if(feedViewType == FEED_DATA_TYPE_ADMIN_MESSAGE){
				convertView = this.getAdminMessageView(convertView, parent, feed);
			}else if(feedViewType == FEED_DATA_TYPE_ZIBITPICKED){
				convertView = this.getZibitPickedView(convertView, parent, feed);
			}else if(feedViewType == FEED_DATA_TYPE_LEVELUP){
				convertView = this.getLevelUpView(convertView, parent, feed);
			}else if(feedViewType ==  FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED_OR_POPULAR){
				convertView = this.getFollweeZibitPickedOrPopularView(convertView, parent, feed);
			}else if(feedViewType == FEED_DATA_TYPE_STATISTICS_ITEM_LIKE){
				convertView = this.getStatisticsItemLikeView(convertView, parent, feed);
			}else if(feedViewType == FEED_DATA_TYPE_ACHIEVEMENT){
				convertView = this.getAchievementView(convertView, parent, feed);
			}else{
				convertView = this.getGenericView(position, convertView, parent, feed);
			}

			return convertView;
		}

		/**
		 * Binds the generic row layout. For FEED_DATA_TYPE_GENERIC it builds the text from the
		 * nickname prefix and message, and shows the feed's own text without quotes. Every other
		 * type goes through the switch, which picks images, visibility and text from
		 * ResourceSelector.getFeedString. Both paths end by hiding the gold label, setting the
		 * time and installing a row click handler.
		 */
		private View getGenericView(int position, View convertView, ViewGroup parent, final ZibitFeed feed) {

			ZibitFeed.FeedDataType feedDataType = ZibitFeed.FeedDataType.getTypeByInt(feed.type);

			//set layout
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listview_item_feed_type1, parent, false);
			}

			GZLog.d("position: "+position);
			
			// Hex colour given to the nickname-prefix string resource. It is used only on the
			// generic path below.
			String nickNameColor = "#078BCB";
			
			// builld layout elements
			ImageView ivProfile = (ImageView) convertView.findViewById(R.id.imageView_profile);
			ImageView ivFeed = (ImageView) convertView.findViewById(R.id.imageView_feed_photo);
			TextView tvFeed = (TextView) convertView.findViewById(R.id.textView_feed);
			TextView tvFeedText = (TextView) convertView.findViewById(R.id.textView_feed_text);
			TextView tvLastUpdate = (TextView) convertView.findViewById(R.id.textView_last_update);
			TextView tvAcquireGold = (TextView) convertView.findViewById(R.id.textView_acquire_gold);
			View line = convertView.findViewById(R.id.line);

			// Colours and background are reset on every bind because the followee-post case
			// changes them. A recycled row would otherwise keep that styling.
			line.setBackgroundColor(getResources().getColor(R.color.feed_data_generic_line_color));
			tvFeed.setTextColor(getResources().getColor(R.color.feed_data_generic_font_color));
			tvLastUpdate.setTextColor(getResources().getColor(R.color.feed_data_generic_font_date_color));
			convertView.setBackgroundResource(0);

			if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_GENERIC){
				if(feed.photo != null){
					ivFeed.setVisibility(View.VISIBLE);
					imageLoader.displayImage(feed.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivFeed);
				}else{
					ivFeed.setVisibility(View.GONE);
				}

				// A separate options object is built per row so that the loading placeholder is
				// the default image for this feeder's id.
				if(feed.feeder.photo != null){

					imageLoader.displayImage(feed.feeder.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivProfile, 
							new DisplayImageOptions.Builder().showImageOnLoading(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id)).cacheInMemory(false)
							.cacheOnDisc(false)
							.delayBeforeLoading(0)
							.displayer(new PhotoviewBitmapDisplayer())
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build());

				}else{
					ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id));
				}

				ivProfile.setOnClickListener(new FeedProfileOnClickListener(fm, feed));
				
				// build media
				if(feed.message != null){
					// The nickname prefix is formatted with nickNameColor and the nickname, and
					// the message is appended before the whole string is parsed as HTML. When
					// message is null, the text is cleared.
					tvFeed.setText(Html.fromHtml(getString(R.string.ANDROID_FEED_DATA_TYPE_PROFILE_NAME_PREFIX, nickNameColor, feed.feeder.nickname)+feed.message));
				}else{
					tvFeed.setText("");
				}
				// On the generic path, text is shown as it is, without the quotes that the other
				// types add below.
				if(feed.text != null){
					tvFeedText.setText(feed.text);
					tvFeedText.setVisibility(View.VISIBLE);
				}else{
					tvFeedText.setText("");
					tvFeedText.setVisibility(View.GONE);
				}
			}else{
				// Sets a first profile image for the non-generic types, in this order: the feed's
				// photo, then the feeder's photo, then the feeder's default image, then the
				// default image for id 0. The like and followee-post cases overwrite it with the
				// feeder's photo.
				if(feed.photo != null){
					imageLoader.displayImage(feed.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), ivProfile, displayOtherImageOption);
				}else if(feed.feeder != null && feed.feeder.photo != null){
					imageLoader.displayImage(feed.feeder.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), ivProfile, 
							new DisplayImageOptions.Builder().showImageOnLoading(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id)).cacheInMemory(false)
							.cacheOnDisc(false)
							.delayBeforeLoading(0)
							.displayer(new PhotoviewBitmapDisplayer())
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build());
				}else if(feed.feeder != null){
					ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id));
				}else{
					ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(0));
				}

				// The text view starts visible on every bind. The TALK_LIKE case and the quote
				// block at the end may hide it again.
				tvFeedText.setVisibility(View.VISIBLE);
				// Types below that set no profile listener must not keep a recycled row's one.
				ivProfile.setOnClickListener(null);
				ivProfile.setClickable(false);

				switch (feedDataType) {
					
				// Item-like rows: the profile opens the feeder, and the feeder's thumbnail
				// replaces the image chosen above. The feed photo is loaded only when present.
				case FEED_DATA_TYPE_FOLLOWEE_LIKE_ITEM:
				case FEED_DATA_TYPE_ITEM_LIKE:
				case FEED_DATA_TYPE_MERGED_ITEM_LIKE:
					ivFeed.setVisibility(View.VISIBLE);
					ivProfile.setVisibility(View.VISIBLE);

					ivProfile.setOnClickListener(new FeedProfileOnClickListener(fm, feed));

					tvFeed.setText(Html.fromHtml(ResourceSelector.getFeedString(getActivity(), feed)));

					if(feed.feeder.photo != null){
						imageLoader.displayImage(feed.feeder.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), ivProfile, 
								new DisplayImageOptions.Builder().showImageOnLoading(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id)).cacheInMemory(false)
								.cacheOnDisc(false)
								.delayBeforeLoading(0)
								.displayer(new PhotoviewBitmapDisplayer())
								.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build());
					}else{
						ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id));
					}

					if(feed.photo != null){
						ImageLoader.getInstance().displayImage(feed.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivFeed);
					}

					break;
					
				// These types show no feed photo and keep the non-clickable profile set above.
				case FEED_DATA_TYPE_ITEM_COMMENT_LIKE:
				case FEED_DATA_TYPE_TALK_COMMENT_LIKE:
				case FEED_DATA_TYPE_FOLLOW:
					ivFeed.setVisibility(View.GONE);
					ivProfile.setVisibility(View.VISIBLE);
					tvFeed.setText(Html.fromHtml(ResourceSelector.getFeedString(getActivity(), feed)));
					break;
					
				// The text is hidden here, and the quote block below only ever hides, so a
				// talk-like row never shows its text even when it has some.
				case FEED_DATA_TYPE_TALK_LIKE:
					ivFeed.setVisibility(View.GONE);
					tvFeedText.setVisibility(View.GONE);
					ivProfile.setVisibility(View.VISIBLE);
					tvFeed.setText(Html.fromHtml(ResourceSelector.getFeedString(getActivity(), feed)));
					break;

				// Followee posts get their own background, line colour and font colours, which the
				// reset at the top of the method undoes on the next bind.
				case FEED_DATA_TYPE_FOLLOWEE_POST_ITEM:
				case FEED_DATA_TYPE_FOLLOWEE_POST_TALK:
					convertView.setBackgroundColor(getResources().getColor(R.color.feed_data_type_followee_post));
					ivFeed.setVisibility(View.VISIBLE);
					ivProfile.setVisibility(View.VISIBLE);

					ivProfile.setOnClickListener(new FeedProfileOnClickListener(fm, feed));

					line.setBackgroundColor(getResources().getColor(R.color.feed_data_post_line_color));
					tvLastUpdate.setTextColor(getResources().getColor(R.color.feed_data_post_font_color));
					tvFeed.setTextColor(getResources().getColor(R.color.feed_data_post_font_color));

					tvFeed.setText(Html.fromHtml(ResourceSelector.getFeedString(getActivity(), feed)));

					if(feed.feeder.photo != null){
						imageLoader.displayImage(feed.feeder.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), ivProfile,
								new DisplayImageOptions.Builder().showImageOnLoading(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id)).cacheInMemory(false)
								.cacheOnDisc(false)
								.delayBeforeLoading(0)
								.displayer(new PhotoviewBitmapDisplayer())
								.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build());
					}else{
						ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id));
					}

					if(feed.photo != null){
						ivFeed.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(feed.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivFeed);
					}else{
						ivFeed.setVisibility(View.GONE);
					}

					break;
					
				// Comment rows keep the non-clickable profile and show the feed photo only when
				// one exists.
				case FEED_DATA_TYPE_TALK_COMMENT:
				case FEED_DATA_TYPE_TALK_COMMENT_TO_ME:
				case FEED_DATA_TYPE_TALK_COMMENT_TO_COMMENT:
					ivProfile.setVisibility(View.VISIBLE);
					tvFeed.setText(Html.fromHtml(ResourceSelector.getFeedString(getActivity(), feed)));

					if(feed.photo != null){
						ivFeed.setVisibility(View.VISIBLE);
						imageLoader.displayImage(feed.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivFeed);
					}else{
						ivFeed.setVisibility(View.GONE);
					}

					break;

				// Any other type shows the feed photo, or the default image for id 0 when there is
				// none. It re-derives the profile image from the feeder when one exists. The two
				// event-comment types then hide the feed photo.
				default:
					if(feed.photo != null){
						imageLoader.displayImage(feed.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivFeed);
					}else{
						ivFeed.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(0));
					}

					if(feed.feeder != null && feed.feeder.photo != null){
						imageLoader.displayImage(feed.feeder.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), ivProfile, 
								new DisplayImageOptions.Builder().showImageOnLoading(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id)).cacheInMemory(false)
								.cacheOnDisc(false)
								.delayBeforeLoading(0)
								.displayer(new PhotoviewBitmapDisplayer())
								.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build());
					}else if(feed.feeder != null){
						ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id));
					}else{
						ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(0));
					}
					ivProfile.setVisibility(View.VISIBLE);

					if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_EVENT_COMMENT_LIKE ||
							feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_EVENT_COMMENT_TO_ME){
						ivFeed.setVisibility(View.GONE);
					}else{
						ivFeed.setVisibility(View.VISIBLE);
					}

					tvFeed.setText(Html.fromHtml(ResourceSelector.getFeedString(getActivity(), feed)));

					break;
				}

				// Non-empty text is wrapped in quotes, so nice shows as "nice". Empty text clears
				// and hides the view instead.
				if(feed.text != null && !TextUtils.isEmpty(feed.text)){
					tvFeedText.setText("\""+feed.text+"\"");
				}else{
					tvFeedText.setText("");
					tvFeedText.setVisibility(View.GONE);
				}
			}

			// The gold label is never shown in this layout.
			tvAcquireGold.setVisibility(View.GONE);

			tvLastUpdate.setText(TimeUtils.getInstance().timeAgo(feed.createTime));
			// The whole row opens the feed through ResourceSelector.onFeedClick. The listener is
			// replaced on each bind, so it always refers to the current feed.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ResourceSelector.onFeedClick((RootFragmentActivity)getActivity(), feed);

				}
			});

			return convertView;
		}

		/**
		 * feed.data is parsed as an int achievement id and looked up in pref.totalAchievementMap.
		 * Integer.parseInt throws NumberFormatException on non-numeric data. When no entry is
		 * found, the wrapper is hidden and a fixed "unknown achievement" text is shown. The
		 * profile, photo, text and gold views are always hidden for this type.
		 */
		private View getAchievementView(View convertView, ViewGroup parent, ZibitFeed feed) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listview_item_feed_type1, parent, false);
			}

			ImageView ivProfile = (ImageView) convertView.findViewById(R.id.imageView_profile);
			ImageView ivFeed = (ImageView) convertView.findViewById(R.id.imageView_feed_photo);
			TextView tvFeed = (TextView) convertView.findViewById(R.id.textView_feed);
			TextView tvFeedText = (TextView) convertView.findViewById(R.id.textView_feed_text);
			TextView tvLastUpdate = (TextView) convertView.findViewById(R.id.textView_last_update);
			TextView tvAcquireGold = (TextView) convertView.findViewById(R.id.textView_acquire_gold);
			LinearLayout achievementWrapper = (LinearLayout)convertView.findViewById(R.id.achievementWrapper);

			ZibitAchievementInfo achievementInfo = FeedListActivity.this.pref.totalAchievementMap.get(Integer.parseInt(feed.data));

			ImageView achievementIcon = (ImageView)achievementWrapper.findViewById(R.id.achievementIcon);
			TextView achievementTitle = (TextView)achievementWrapper.findViewById(R.id.achievementTitle);
			TextView achievementDescription = (TextView)achievementWrapper.findViewById(R.id.achievementDescription);

			ivProfile.setVisibility(View.GONE);
			ivFeed.setVisibility(View.GONE);
			tvFeedText.setVisibility(View.GONE);
			tvAcquireGold.setVisibility(View.GONE);

			if (achievementInfo != null) {
				achievementWrapper.setVisibility(View.VISIBLE);
				tvFeed.setText(getString(R.string.ANDROID_FEED_DATA_TYPE_ACHIEVEMENT_TEXT, achievementInfo.name));

				// The achievement icon is loaded through storeLoader rather than this fragment's
				// imageLoader.
				FeedListActivity.this.storeLoader.displayImage(achievementInfo.iconSmall, achievementIcon);

				achievementTitle.setText(achievementInfo.name);
				achievementDescription.setText(achievementInfo.desc);

				tvLastUpdate.setText(TimeUtils.getInstance().timeAgo(feed.createTime));
			} else {
				achievementWrapper.setVisibility(View.GONE);
				tvFeed.setText(getString(R.string.ANDROID_FEED_DATA_TYPE_UNKNOWN_ACHIEVEMENT_TEXT));
				tvLastUpdate.setText(TimeUtils.getInstance().timeAgo(feed.createTime));
			}
			return convertView;
		}

		/**
		 * Shows up to three liked-item thumbnails. All three are hidden first so a recycled row
		 * keeps no stale images. Then one is shown for each entry of targetIds, paired by index
		 * with photos. With more than three ids, ivFeedPhotos.get throws
		 * IndexOutOfBoundsException, and photos must have at least as many entries as targetIds.
		 */
		private View getStatisticsItemLikeView(View convertView,
				ViewGroup parent, final ZibitFeed feed) {
			if(convertView == null){
				convertView = inflater.inflate(
						R.layout.listview_item_feed_type3, parent, false);
			}

			// builld layout elements
			TextView tvFeed = (TextView) convertView.findViewById(R.id.textView_feed);
			TextView tvLastUpdate = (TextView) convertView.findViewById(R.id.textView_last_update);
			ImageView ivFeedPhoto1 = (ImageView) convertView.findViewById(R.id.imageView_feed_photo1);
			ImageView ivFeedPhoto2 = (ImageView) convertView.findViewById(R.id.imageView_feed_photo2);
			ImageView ivFeedPhoto3 = (ImageView) convertView.findViewById(R.id.imageView_feed_photo3);

			ivFeedPhoto1.setVisibility(View.GONE);
			ivFeedPhoto2.setVisibility(View.GONE);
			ivFeedPhoto3.setVisibility(View.GONE);

			List<Integer> targetIds = feed.targetIds;
			List<ZibitPhoto> photos = feed.photos;

			List<ImageView> ivFeedPhotos = Arrays.asList(ivFeedPhoto1, ivFeedPhoto2, ivFeedPhoto3);

			View.OnClickListener imageOnClickListener = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int itemId = (Integer)v.getTag();

					feed.uri = String.format("toytaku://item/%d", itemId);
					ResourceSelector.onFeedClick((RootFragmentActivity)getActivity(), feed);

				}
			};

			for(int i=0; i<targetIds.size(); i++){
				ImageView ivFeedPhoto = ivFeedPhotos.get(i);
				ivFeedPhoto.setVisibility(View.VISIBLE);

				int itemId = targetIds.get(i);

				imageLoader.displayImage(photos.get(i).getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivFeedPhoto);
				ivFeedPhoto.setTag(itemId);
				ivFeedPhoto.setOnClickListener(imageOnClickListener);
			}

			// build media
			tvFeed.setText(feed.message);

			tvLastUpdate.setText(TimeUtils.getInstance().timeAgo(feed.createTime));
			return convertView;
		}

		/**
		 * Followee pick and followee popular rows. The profile image comes from the feeder and
		 * opens the feeder on tap. A pick or star icon is chosen by type, and feed.photo is loaded
		 * as the main image, so it must be non-null for these types. Tapping the row opens the
		 * feed.
		 */
		private View getFollweeZibitPickedOrPopularView(View convertView, ViewGroup parent, final ZibitFeed feed) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.listview_item_feed_type4, parent, false);
			}

			//build layout elements
			ImageView ivProfile = (ImageView) convertView.findViewById(R.id.imageView_profile);
			ImageView ivFeedIcon = (ImageView) convertView.findViewById(R.id.imageView_feed_icon);
			ImageView ivFeed = (ImageView) convertView.findViewById(R.id.imageView_feed_photo);
			TextView tvFeed = (TextView) convertView.findViewById(R.id.textView_feed);
			TextView tvLastUpdate = (TextView) convertView.findViewById(R.id.textView_last_update);

			if(feed.feeder.photo != null){
				imageLoader.displayImage(feed.feeder.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivProfile, 
						new DisplayImageOptions.Builder().showImageOnLoading(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id)).cacheInMemory(false)
						.cacheOnDisc(false)
						.delayBeforeLoading(0)
						.displayer(new PhotoviewBitmapDisplayer())
						.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build());
			}else{
				ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(feed.feeder.id));
			}

			ZibitFeed.FeedDataType feedDataType = ZibitFeed.FeedDataType.getTypeByInt(feed.type);

			ivProfile.setOnClickListener(new FeedProfileOnClickListener(fm, feed));

			tvFeed.setText(Html.fromHtml(ResourceSelector.getFeedString(getActivity(), feed)));

			tvLastUpdate.setText(TimeUtils.getInstance().timeAgo(feed.createTime));

			if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED){
				ivFeedIcon.setImageResource(R.drawable.main_icon_pick);
			}else if(feedDataType == ZibitFeed.FeedDataType.FEED_DATA_TYPE_FOLLOWEE_POPULAR){
				ivFeedIcon.setImageResource(R.drawable.main_icon_star);
			}

			imageLoader.displayImage(feed.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivFeed);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ResourceSelector.onFeedClick((RootFragmentActivity)getActivity(), feed);

				}
			});

			return convertView;
		}


		/**
		 * Level-up rows: feed.data is parsed as the level, and ResourceSelector turns it into a
		 * medal drawable. The feed string is set without HTML parsing.
		 */
		private View getLevelUpView(View convertView, ViewGroup parent, ZibitFeed feed) {

			if(convertView == null){
				convertView = inflater.inflate(
						R.layout.listview_item_feed_type2, parent, false);
			}

			ImageView levelUpImageView = (ImageView) convertView.findViewById(R.id.imageResource);
			TextView tvFeed = (TextView) convertView.findViewById(R.id.textView_feed);
			ImageView ivFeed = (ImageView) convertView.findViewById(R.id.imageView_feed_photo);
			TextView tvLastUpdate = (TextView) convertView.findViewById(R.id.textView_last_update);

			int level = Integer.parseInt(feed.data);
			int medalResId = ResourceSelector.get2xMedalImage(level);

			ivFeed.setVisibility(View.GONE);

			levelUpImageView.setImageResource(medalResId);
			tvFeed.setText(ResourceSelector.getFeedString(getActivity(), feed));
			tvLastUpdate.setText(TimeUtils.getInstance().timeAgo(feed.createTime));

			((RelativeLayout.LayoutParams)levelUpImageView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.px_10);
			((RelativeLayout.LayoutParams)levelUpImageView.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.px_14);
			((RelativeLayout.LayoutParams)levelUpImageView.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(R.dimen.px_28);

			return convertView;
		}

		/**
		 * Picked rows reuse the type2 layout with the pick icon, HTML feed text and feed.photo as
		 * the photo. feed.photo must be non-null here.
		 */
		private View getZibitPickedView(View convertView, ViewGroup parent, ZibitFeed feed) {

			if(convertView == null){
				convertView = inflater.inflate(
						R.layout.listview_item_feed_type2, parent, false);
			}

			ImageView zibitPickedImageView = (ImageView) convertView.findViewById(R.id.imageResource);
			ImageView ivFeed = (ImageView) convertView.findViewById(R.id.imageView_feed_photo);
			TextView tvFeed = (TextView) convertView.findViewById(R.id.textView_feed);
			TextView tvLastUpdate = (TextView) convertView.findViewById(R.id.textView_last_update);

			tvFeed.setText(Html.fromHtml(ResourceSelector.getFeedString(getActivity(), feed)));
			tvLastUpdate.setText(TimeUtils.getInstance().timeAgo(feed.createTime));
			zibitPickedImageView.setImageResource(R.drawable.main_icon_pick);
			imageLoader.displayImage(feed.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivFeed);


			((RelativeLayout.LayoutParams)zibitPickedImageView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.px_14);
			((RelativeLayout.LayoutParams)zibitPickedImageView.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.px_14);
			((RelativeLayout.LayoutParams)zibitPickedImageView.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(R.dimen.px_28);

			return convertView;
		}

		/**
		 * Admin messages show only feed.text as plain text in their own layout.
		 */
		private View getAdminMessageView(View convertView, ViewGroup parent, ZibitFeed feed) {

			if(convertView == null){
				convertView = inflater.inflate(R.layout.listview_item_feed_type_admin, parent, false);
			}

			TextView zmFeedContent = (TextView) convertView.findViewById(R.id.zmFeedContent);
			zmFeedContent.setText(feed.text);

			return convertView;
		}


	}

}
