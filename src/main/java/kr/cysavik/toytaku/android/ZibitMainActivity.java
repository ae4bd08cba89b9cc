/*
 * Shows the main feed: a header with a looping banner pager and a two-slot pick row, above a list
 * of popular items that supports pull-to-refresh and load-more paging. A banner request fills
 * bannerList, and zibitMainBannerListener moves type-1 banners out of it into the pick slots
 * before the pager is refreshed. The item_popular requests fill itemList and record the server's
 * nextRequestKey. When a list row near the end is bound, loadItems fetches the next page, and
 * addImgsListner appends it. bannerList, itemList and the pager position live in fields, so a
 * later onCreateView reuses them instead of fetching again. onResume and onPause add and remove
 * the banner header in the hosting activity's ignore-view list.
 */
package kr.cysavik.toytaku.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kr.cysavik.toytaku.android.photoview.HackyViewPager;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitBanner;
import kr.cysavik.toytaku.android.protocol.ZibitCoverType;
import kr.cysavik.toytaku.android.protocol.ZibitEvent;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.ZibitFadeInBitmapDisplayer;
import kr.cysavik.toytaku.util.GZLog;

public class ZibitMainActivity extends ZibitFragment
{
	/**
	 * Passed as the first argument of every item_popular call, so the refresh, the first load and
	 * load-more all request with the same value.
	 */
	private static final int PAGES = 33;

	/**
	 * After banners load, this holds a random banner index; each page change then overwrites it
	 * with the raw pager position, which can be far above bannerList.size(). onCreateView tells
	 * the two apart by comparing it with the list size.
	 */
	private int mainEventPagerStartPosition;
	private View eventGalleryRoot;
	private ZibitMainListAdapter mainListAdapter;
	/**
	 * Both lists start empty, and onCreateView uses "size() == 0" to decide whether to build the
	 * views and fetch, or to reuse what an earlier onCreateView already loaded.
	 */
	private List<ZibitBanner> bannerList = new ArrayList<ZibitBanner>();
	private List<ZibitItem> itemList = new ArrayList<ZibitItem>();
	private ZibitAPI.ZibitAPIListener addImgsListner;
	/**
	 * imgNextRequestKey is the paging key from the last response; prevRequestKey is the key most
	 * recently sent, so loadItems can skip repeating a request for the same page.
	 */
	private String imgNextRequestKey, prevRequestKey;
	private HackyViewPager galleryEventHackyViewPager;
	private ImageView mainLeftScroll;
	private ImageView mainRightScroll;
	private LinearLayout endContentRoot;
	private ImageView endContentImage;
	private ProgressBar endContentWaiting;
	private PullToRefreshListView lvEvent;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LayoutInflater inflater;
	private Display display;
	private int height;
	private MainEventViewPagerAdapter mainEventViewPagerAdapter;
	private DisplayMetrics metrics;
	private int width;
	private List<ZibitBanner> zibitPicks = new ArrayList<ZibitBanner>();
	private RelativeLayout zibitPickImage1Wrapper;
	private RelativeLayout zibitPickImage2Wrapper;
	private View zibitPickView;
	/**
	 * Banner type whose entries are taken out of the pager and shown in the pick slots instead.
	 */
	private static final int ZIBIT_PICK = 1;


	/**
	 * Used for the large item photos: transparent while loading, and RGB_565 to use two bytes per
	 * pixel instead of four, with a 300 ms fade-in.
	 */
	private DisplayImageOptions mainListGalleryDisplayImageOption = new DisplayImageOptions.Builder()
			.showImageOnLoading(android.R.color.transparent)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.delayBeforeLoading(0).bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.displayer(new ZibitFadeInBitmapDisplayer(new FadeInBitmapDisplayer(300)))
			.build();

	private DisplayImageOptions zibitpickImageOption = new DisplayImageOptions.Builder()
			.showImageOnLoading(android.R.color.black)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.delayBeforeLoading(0)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.displayer(new PhotoviewBitmapDisplayer())
			.build();

	/**
	 * Simulates an endless carousel: it reports 1000 pages per banner and maps each page back with
	 * a modulo. With no banners the count is 0, so instantiateItem, and with it the modulo, is
	 * never called on an empty list.
	 */
	private class MainEventViewPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return bannerList.size() * 1000;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View convertView = inflater.inflate(R.layout.viewpager_main_item, null);
			TextView mainBannerType = (TextView)convertView.findViewById(R.id.mainBannerType);
			TextView mainBannerTitle = (TextView)convertView.findViewById(R.id.mainBannerTitle);
			ImageView mainBannerImage = (ImageView)convertView.findViewById(R.id.mainBannerImage);
			android.view.ViewGroup.LayoutParams layoutParams = mainBannerImage.getLayoutParams();
			layoutParams.width = width;
			// The banner image fills the screen width at a 4:9 aspect, e.g. about 480 px tall on a
			// 1080-px-wide screen.
			layoutParams.height = (int) (width * 0.44444445f);
			mainBannerImage.setLayoutParams(layoutParams);

			// For example, with 3 banners, page 1501 gives 1501 % 3 = 1, the second banner.
			int realPosition = position % bannerList.size();
			ZibitBanner banner = bannerList.get(realPosition);
			GZLog.d(""+banner.toString());
			if(banner.photo != null) imageLoader.displayImage(banner.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE), mainBannerImage);
			if(banner.title != null) mainBannerTitle.setText(banner.title);
			// Type 0 hides the label. A ZIBIT_PICK banner keeps the layout's defaults, though such
			// banners are normally removed before the pager is refreshed. Types 2 to 6 set a label
			// and color, and any other type gets an empty label.
			switch(banner.type){
			case 0:
				mainBannerType.setVisibility(View.GONE);
				break;
			case ZIBIT_PICK:
				break;
			case 2: // event
				mainBannerType.setText(getString(R.string.MAIN_BANNER_TYPE_EVENT));
				mainBannerType.setTextColor(getResources().getColor(R.color.main_banner_type_event));
				break;
			case 3: // interview
				mainBannerType.setText(getString(R.string.MAIN_BANNER_TYPE_ZIBITTALK));
				mainBannerType.setTextColor(getResources().getColor(R.color.main_banner_type_interview));
				break;
			case 4: // notice
				mainBannerType.setText(getString(R.string.MAIN_BANNER_TYPE_NOTICE));
				mainBannerType.setTextColor(getResources().getColor(R.color.main_banner_type_notice));
				break;
			case 5: // magazine
				mainBannerType.setText(getString(R.string.MAIN_BANNER_TYPE_MAGAZINE));
				mainBannerType.setTextColor(getResources().getColor(R.color.main_banner_type_magazine));
				break;
			case 6: // review
				mainBannerType.setText(getString(R.string.MAIN_BANNER_TYPE_REVIEW));
				mainBannerType.setTextColor(getResources().getColor(R.color.main_item_text_box_color_4));
				break;
			default :
				mainBannerType.setText("");
				mainBannerType.setTextColor(getResources().getColor(R.color.main_banner_type_event));
			}
			// The banner is stored on the view so the click listener reads it back from the
			// clicked view rather than from the loop variables. Its event must be non-null when
			// tapped.
			convertView.setTag(banner);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ZibitBanner clickedBanner = (ZibitBanner) v.getTag();
					ZibitEvent event = clickedBanner.event;
					String uri = event.uri;
					ZibitDispatchUtil.dispatch((RootFragmentActivity)getActivity(), uri);
				}
			});
			container.addView(convertView);
			return convertView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View)object);
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged drop and rebuild every live page, so a replaced
		 * bannerList is shown instead of stale pages.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Kept so both adapters can inflate rows and pages later.
		this.inflater = inflater;
	    View inflatedRootView = this.inflater.inflate(R.layout.activity_zibit_main, container, false);

	    // The footer starts with its image hidden; load-more swaps its spinner and image as
	    // requests start and finish.
	    endContentRoot = (LinearLayout)inflater.inflate(R.layout.end_content, null);
	    endContentImage = (ImageView) endContentRoot.findViewById(R.id.endContent);
	    endContentImage.setVisibility(View.INVISIBLE);
	    endContentWaiting = (ProgressBar)endContentRoot.findViewById(R.id.waiting);
	    lvEvent = (PullToRefreshListView)inflatedRootView.findViewById(R.id.zibitevent_listView);
	    // A pull sends two independent requests. Only the item request ends the refresh animation,
	    // on success and on error, so a slow or failed banner request never holds it open.
	    lvEvent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				asyncApi.mainBanner(new ZibitAPI.ZibitAPIListener() {
					public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
					}

					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						if(!isNotAvailable()){
							if(resultSet.info.banners != null){
								// The new banner list replaces the old one. The step after that
								// then takes type-1 entries out of it before the adapter is told
								// to redraw.
								bannerList = resultSet.info.banners;
								removeZibitPickInTheBannerListAndSetZibitPickData();
								mainEventViewPagerAdapter.notifyDataSetChanged();
								galleryEventHackyViewPager.setCurrentItem(getNextItemPosition(), false);
							}
						}
					}

					// Moves one page forward without animation after the refresh, so the user sees
					// a different banner.
					private int getNextItemPosition() {
						return galleryEventHackyViewPager.getCurrentItem() + 1;
					}
				});
				asyncApi.item_popular(PAGES , 0, null, new ZibitAPI.ZibitAPIListener() {
					@Override
					public void onError(int reuqestTag, String errorMessageCode, int errorCode, Exception ex) {
						if (ex != null) ex.printStackTrace();
						if (isNotAvailable())return;
						refreshView.onRefreshComplete();
					}
					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						if (isNotAvailable())return;
						itemList = resultSet.info.items;
						imgNextRequestKey = resultSet.info.nextRequestKey;
						// Cleared so that loadItems does not treat the new key as a page that was
						// already requested.
						prevRequestKey = "";
						mainListAdapter.notifyDataSetChanged();
						refreshView.onRefreshComplete();
					}
				});
			}
		});


	    // First-time setup runs only while no banners are held. If the banner load failed or
	    // returned nothing, the next onCreateView builds the header again.
	    if(bannerList.size() == 0){
		    display = getActivity().getWindowManager().getDefaultDisplay();
		    width = pref.getDeviceWidth();
		    metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// Pager height is about 0.528 of the screen width, e.g. about 570 px on a 1080-px-wide
			// screen.
			height = (int) (width * 0.5277778f);
			mainEventViewPagerAdapter = new MainEventViewPagerAdapter();
			eventGalleryRoot = inflater.inflate(R.layout.zibitevent_item_header, null);
			galleryEventHackyViewPager = (HackyViewPager) eventGalleryRoot.findViewById(R.id.mainHackyViewPager);
			mainLeftScroll = (ImageView)eventGalleryRoot.findViewById(R.id.mainLeftScroll);
			mainRightScroll = (ImageView)eventGalleryRoot.findViewById(R.id.mainRightScroll);

			zibitPickView = inflater.inflate(R.layout.zibitpick_item, null);
			zibitPickImage1Wrapper = (RelativeLayout)zibitPickView.findViewById(R.id.zibitPickImage1Wrapper);
			zibitPickImage2Wrapper = (RelativeLayout)zibitPickView.findViewById(R.id.zibitPickImage2Wrapper);

			galleryEventHackyViewPager.setAdapter(mainEventViewPagerAdapter);
			mainLeftScroll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The arrows step one page with animation. Because the pager starts near the
					// middle of a range of 1000 pages per banner, stepping rarely reaches either
					// end.
					int item = galleryEventHackyViewPager.getCurrentItem();
					galleryEventHackyViewPager.setCurrentItem(--item, true);
				}
			});
			mainRightScroll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int item = galleryEventHackyViewPager.getCurrentItem();
					galleryEventHackyViewPager.setCurrentItem(++item, true);
				}
			});

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			ViewGroup.LayoutParams layoutParams = galleryEventHackyViewPager.getLayoutParams();
			layoutParams.height = height;
			galleryEventHackyViewPager.setLayoutParams(layoutParams);
			// The response is handled by zibitMainBannerListener, which also picks the random
			// start page.
			asyncApi.mainBanner(zibitMainBannerListener);
	    }else{
			mainEventViewPagerAdapter.notifyDataSetChanged();
			GZLog.d("current position: " + mainEventPagerStartPosition);
			// A value below the banner count is still a banner index and is centred, e.g. index 2
			// with 5 banners gives 2502. A larger value is already a pager position from
			// onPageSelected and is reused as is.
			galleryEventHackyViewPager.setCurrentItem(
					mainEventPagerStartPosition < bannerList.size() ? getInfinitePosition() : mainEventPagerStartPosition);
	    }

	    // While the banner pager is touched, keep the list from intercepting the gesture
	    galleryEventHackyViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GZLog.d("ViewPager Touch!!");

				// Returning false below lets the pager still handle the gesture. On ACTION_UP or
				// ACTION_CANCEL the list may intercept touches again.
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
					lvEvent.getRefreshableView().requestDisallowInterceptTouchEvent(false);
					lvEvent.setPullToRefreshOverScrollEnabled(false);
					lvEvent.setScrollingWhileRefreshingEnabled(false);
				}else{
					lvEvent.getRefreshableView().requestDisallowInterceptTouchEvent(true);
					lvEvent.setPullToRefreshOverScrollEnabled(true);
					lvEvent.setScrollingWhileRefreshingEnabled(true);
				}

				return false;
			}
		});


		// With no items yet, a fresh adapter is made and the first page is fetched. Headers are
		// added only while the list has exactly one header, so this branch never stacks the banner
		// and pick headers twice.
		if(itemList.size() == 0){
			mainListAdapter = new ZibitMainListAdapter();
			if (lvEvent.getRefreshableView().getHeaderViewsCount() == 1){
				lvEvent.getRefreshableView().addHeaderView(eventGalleryRoot);
				lvEvent.getRefreshableView().addHeaderView(zibitPickView);
			}

			if (lvEvent.getRefreshableView().getFooterViewsCount() == 0) {
				lvEvent.getRefreshableView().addFooterView(endContentRoot);
			}

			lvEvent.setAdapter(mainListAdapter);

			// This first page replaces itemList and sets the paging key. On error only
			// prevRequestKey is cleared, and the list stays empty.
			progressApi.item_popular(PAGES , 0, null, new ZibitAPI.ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String errorMessageCode, int errorCode,
						Exception ex) {
					prevRequestKey = "";
				}
				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					itemList = resultSet.info.items;
					imgNextRequestKey = resultSet.info.nextRequestKey;
					mainListAdapter.notifyDataSetChanged();
				}
			});
		}else{
			// Items already exist from an earlier onCreateView, so the existing header and footer
			// views and the adapter are attached to the newly inflated list.
			lvEvent.getRefreshableView().addFooterView(endContentRoot);
			lvEvent.getRefreshableView().addHeaderView(eventGalleryRoot);
			lvEvent.getRefreshableView().addHeaderView(zibitPickView);
			lvEvent.setAdapter(mainListAdapter);
		}

		//Load More
		addImgsListner = new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, final String errorMessage, final int errorcode,
					Exception ex) {
				prevRequestKey = "";
				endContentWaiting.setVisibility(View.GONE);
				endContentImage.setVisibility(View.VISIBLE);
			}
			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				GZLog.d(resultSet.toString());
				endContentWaiting.setVisibility(View.GONE);
				endContentImage.setVisibility(View.VISIBLE);
				itemList.addAll(resultSet.info.items);
				imgNextRequestKey = resultSet.info.nextRequestKey;
				mainListAdapter.notifyDataSetChanged();
			}
		};
	    return inflatedRootView;
	  }

	@Override
	public void onResume() {
		super.onResume();
		((RootFragmentActivity) getActivity()).addIgnoreView(eventGalleryRoot);
	}

	@Override
	public void onPause() {
		super.onPause();
		((RootFragmentActivity) getActivity()).removeIgnoreView(eventGalleryRoot);
	}


	/**
	 * Centres the pager in its range and then offsets it by the banner index, e.g. 4 banners and
	 * index 1 give 4000 / 2 + 1 = 2001, and 2001 % 4 = 1.
	 */
	private int getInfinitePosition() {
		return (bannerList.size()*1000)/2 + mainEventPagerStartPosition;
	}

	/**
	 * Collects the type-1 banners, removes them from bannerList, and hands them to the pick slots.
	 * If there are none, the slots are left as they were.
	 */
	private void removeZibitPickInTheBannerListAndSetZibitPickData() {
		List<ZibitBanner> zibitPicks = new ArrayList<ZibitBanner>();
		for( ZibitBanner banner : bannerList ){
			if ( banner.type == ZIBIT_PICK) {
				zibitPicks.add(banner);
			}
		}

		if (zibitPicks != null && zibitPicks.size() > 0) {
			for(ZibitBanner shouldBeRemoveData: zibitPicks ){
				bannerList.remove(shouldBeRemoveData);
			}
			
			setZibitPickData(zibitPicks, zibitPickImage1Wrapper, zibitPickImage2Wrapper);
		}
	}

	/**
	 * Fills one wrapper per pick in order, and picks beyond the number of wrappers are ignored.
	 * Each wrapper's child 0 must be an ImageView and child 1 a TextView.
	 */
	private void setZibitPickData(List<ZibitBanner> list, RelativeLayout... zibitPickImageWrappers) {
		zibitPicks = list;
		GZLog.d("zibitPicks size : " + zibitPicks.size());
		// Two slots share the width minus a px_4 gap, each 0.7 as tall as wide. For example, if
		// px_4 is 4 px on a 1080-px screen: (1080 - 4) / 2 = 538 wide, 376 tall.
		int zibitPickImageWidth = (width - getResources().getDimensionPixelSize(R.dimen.px_4) ) / 2;
		int zibitPickImageHeight = (int) (zibitPickImageWidth * 0.7);
		int index = 0;
		for(ZibitBanner zibitPick : zibitPicks){
			if( index >= zibitPickImageWrappers.length) break;
			zibitPickImageWrappers[index].setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParams = zibitPickImageWrappers[index].getLayoutParams();
			layoutParams.width = zibitPickImageWidth;
			layoutParams.height = zibitPickImageHeight;
			zibitPickImageWrappers[index].setLayoutParams(layoutParams);
			ImageView zibitPickImage = (ImageView)zibitPickImageWrappers[index].getChildAt(0);
			TextView zibitPickTitle = (TextView) zibitPickImageWrappers[index].getChildAt(1);
			if(zibitPick.title != null) zibitPickTitle.setText(zibitPick.title);
			imageLoader.displayImage(zibitPick.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_MEDIUM), zibitPickImage, zibitpickImageOption);
			zibitPickImageWrappers[index].setTag(zibitPick);
			zibitPickImageWrappers[index].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dispatching a pick happens only after ZibitUtil.checkLogin returns true.
					if(ZibitUtil.checkLogin(getActivity())){
						final ZibitBanner clickedBanner = (ZibitBanner) v.getTag();
						ZibitEvent event = clickedBanner.event;
						String uri = event.uri;
						ZibitDispatchUtil.dispatch((RootFragmentActivity)getActivity(), uri);
					}
				}
			});
			index++;
		}
	}

	/**
	 * Handles the first banner load: errors are ignored. On success it replaces the list, splits
	 * out picks, redraws the pager, jumps without animation to a random banner centred in the
	 * range, and from then on records each selected page.
	 */
	private ZibitAPI.ZibitAPIListener zibitMainBannerListener = new ZibitAPI.ZibitAPIListener() {

		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if(isNotAvailable())return;
			if(resultSet.info.banners == null) return;
			bannerList = resultSet.info.banners;
			removeZibitPickInTheBannerListAndSetZibitPickData();
			mainEventViewPagerAdapter.notifyDataSetChanged();

			// The index falls in [0, size), and the isEmpty guard keeps nextInt from receiving 0.
			mainEventPagerStartPosition = bannerList.isEmpty() ? 0 : new Random(System.currentTimeMillis()).nextInt(bannerList.size());
			galleryEventHackyViewPager.setCurrentItem(getInfinitePosition(), false);
			galleryEventHackyViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					GZLog.d("onPageSelected position: "+position);
					mainEventPagerStartPosition = position;
				}
			});
		}
	};

	private void loadItems(ZibitAPI.ZibitAPIListener listner) {
		GZLog.d("nextRequestKey "+imgNextRequestKey);
		// && binds tighter than ||, so this reads (key is null and listener is addImgsListner) or
		// key equals prevRequestKey. Either case means there is no new page, so the footer shows
		// its end image instead of sending a request.
		if (imgNextRequestKey == null && listner == addImgsListner || imgNextRequestKey.equals(prevRequestKey)) {
			endContentWaiting.setVisibility(View.GONE);
			endContentImage.setVisibility(View.VISIBLE);
		} else {
			// Recorded before sending, so rows bound while this request is in flight hit the
			// equals check above and do not request the same page again.
			prevRequestKey = imgNextRequestKey;
			asyncApi.item_popular(PAGES, 0, imgNextRequestKey, addImgsListner);
		}
	}

	/**
	 * Binds itemList rows. Binding any of the last few rows also starts load-more through
	 * loadItems.
	 */
	public class ZibitMainListAdapter extends BaseAdapter {

		private Display display;
		private DisplayMetrics metrics;

		public ZibitMainListAdapter() {
			display = getActivity().getWindowManager().getDefaultDisplay();
			metrics = new DisplayMetrics();
			display.getMetrics(metrics);
		}
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return itemList.get(position).id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.fragment_main_item, parent, false);
			}

			// Triggers on the last four rows: with 33 items, positions 29 to 32. Several of these
			// can fire, but the key check in loadItems lets only one request through per key.
			if(position > itemList.size()-5){
				endContentImage.setVisibility(View.GONE);
				endContentWaiting.setVisibility(View.VISIBLE);
				// The footer takes the color that getColorableBackground gives for index
				// itemList.size(), the same function used for row positions below, so it continues
				// the row color sequence.
				endContentRoot.setBackgroundColor(ZibitUtil.getColorableBackground(itemList.size()));
				loadItems(addImgsListner);
			}

			final ImageView mainItemMyPicture = (ImageView)convertView.findViewById(R.id.mainItemMyPicture);
			TextView mainItemGoodCount = (TextView)convertView.findViewById(R.id.mainItemGoodCount);
			TextView mainItemReplyCount = (TextView)convertView.findViewById(R.id.mainItemReplyCount);
			final RelativeLayout mainItemInfoWrapper = (RelativeLayout)convertView.findViewById(R.id.mainItemInfoWrapper);
			ImageView mainItemCoverTypeIcon = (ImageView)convertView.findViewById(R.id.mainItemCoverTypeIcon);
			TextView mainItemMyName = (TextView)convertView.findViewById(R.id.mainItemMyName);
			TextView mainItemMyLevel = (TextView)convertView.findViewById(R.id.mainItemMyLevel);
			TextView mainItemTitle = (TextView)convertView.findViewById(R.id.mainItemTitle);
			ImageView mainItemImageView = (ImageView)convertView.findViewById(R.id.mainItemImageView);

			ZibitItem item = (ZibitItem)getItem(position);
			mainItemGoodCount.setText(""+item.likeCount);
			mainItemReplyCount.setText(""+item.commentCount);

			// Without a writer photo, a default picture chosen by writer id is shown. The same
			// picture is the placeholder while a real photo loads.
			if(item.writer.photo == null){
				mainItemMyPicture.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(item.writer.id));
			}else{
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(ZibitUtil.getColorfulRoundedProfileDefaultImage(item.writer.id))
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.px_78), 0))
				.build();
				imageLoader.displayImage(item.writer.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), mainItemMyPicture, options,
						new SimpleImageLoadingListener(){

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
								GZLog.d("profile image loading failed");
							}

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								GZLog.d("profile image uri: "+imageUri);
							}

						});
			}

			// INVISIBLE rather than GONE, so the icon's space stays in the layout whether or not a
			// cover type is shown.
			if(item.mainPhotoIconType == 0){
				mainItemCoverTypeIcon.setVisibility(View.INVISIBLE);
			}else{
				mainItemCoverTypeIcon.setVisibility(View.VISIBLE);
				mainItemCoverTypeIcon.setImageResource(ZibitCoverType.getResourceIDForCoverType(item.mainPhotoIconType));
			}

			mainItemMyName.setText(item.writer.nickname);
			mainItemMyLevel.setText(getString(R.string.USERINFO_LEVEL, item.writer.level));

			// Row background and title highlight use the same position-based color, so the title
			// text blends with its row.
			int backgroundColor = ZibitUtil.getColorableBackground(position);
			final SpannableString spannableString = SpannableString.valueOf(item.name);
			final BackgroundColorSpan background = new BackgroundColorSpan(backgroundColor);
			spannableString.setSpan(background, 0, spannableString.length(), 0);
			mainItemTitle.setText(spannableString);
			convertView.setBackgroundColor(backgroundColor);

			android.view.ViewGroup.LayoutParams mainItemImageViewLayoutParams = mainItemImageView.getLayoutParams();
			float mainItemImageViewRatio = 0.7222222f;

			// The photo is sized from the device width at about 0.722, e.g. about 780 px tall for
			// a 1080-px width.
			mainItemImageViewLayoutParams.height = (int)(pref.getDeviceWidth() * mainItemImageViewRatio);
			mainItemImageView.setLayoutParams(mainItemImageViewLayoutParams);

			// The shadow behind the info area is removed when loading starts and restored only on
			// completion, so a failed load leaves the row without it.
			SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mainItemInfoWrapper.setBackgroundResource(0);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mainItemInfoWrapper.setBackgroundResource(R.drawable.contents_shadow);
				}
			};
			imageLoader.displayImage(item.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_HQ), mainItemImageView, mainListGalleryDisplayImageOption, imageLoadingListener);
			mainItemImageView.setTag(item);
			// After the login check, the tapped item is serialized to JSON in the arguments, and
			// the detail fragment is inserted with a tag built from the item id.
			mainItemImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ZibitUtil.checkLogin(getActivity())){
						final ZibitItem item = (ZibitItem) v.getTag();
						ItemDetailActivity detailActivity = new ItemDetailActivity();
						Bundle args = new Bundle();
						String itemjson = new Gson().toJson(item);
						args.putString("ARGS_ZIBIT_ITEM_JSON",itemjson);
						detailActivity.setArguments(args);
						FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), detailActivity, "ITEMDETAIL"+item.id);
					}
				}
			});
			return convertView;
		}

	}

}
