/*
 * Shows a media feed: a header pager of banners that scrolls endlessly, above a list of media rows
 * that loads more pages as the user nears the end. The first request goes through progressApi, and
 * its listener fills both lists, attaches the adapters and places the pager. Later pages go
 * through asyncApi and are appended to the list. nextRequestKey carries the paging state between
 * requests. A null key marks the last page, and the footer then switches from a spinner to an end
 * image. Both adapters read the fragment's fields directly, so replacing a list only needs a
 * notify or a re-attach.
 */
package kr.cysavik.toytaku.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kr.cysavik.toytaku.android.photoview.HackyViewPager;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitBanner;
import kr.cysavik.toytaku.android.protocol.ZibitEvent;
import kr.cysavik.toytaku.android.protocol.ZibitMedia;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.util.GZLog;

public class MediaListFragment extends ZibitFragment {
	private static final int MEDIA_COUNT = 30;
	private static final int MEDIA_NEWS = 0;
	
	private int mediaType = MEDIA_NEWS;

	private HackyViewPager mediaMainHackyViewPager;
	private ImageView mediaMainLeftScroll;
	private ImageView mediaMainRightScroll;
	private List<ZibitBanner> bannerList = new ArrayList<ZibitBanner>();

	private ListView mediaListView;
	private List<ZibitMedia> mediaList = new ArrayList<ZibitMedia>();
	private MediaListAdapter mediaListAdapter;
	private LinearLayout mediaHeader;
	private MediaMainViewPagerAdapter mediaMainViewPagerAdapter;
	
	private String nextRequestKey;

	private ImageLoader imageLoader;
	
	private ImageView endContentImage;
	private ProgressBar endContentWaiting;
	private LinearLayout endContentRoot;
	private int mediaMainPagerStartPosition;
	
	private DisplayImageOptions displayImageOption;
	private int width;
	private LayoutInflater inflater;
	
	private Display display;
	private DisplayMetrics metrics;
	private int height;
	
	private int selectedType;
	private int prevMediaType;

	public MediaListFragment() {
		// Images load cached in memory and on disc as RGB_565 bitmaps scaled exactly, showing a
		// white placeholder until loaded; these options are used only for the list thumbnails.
		displayImageOption = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.wht_bg).cacheInMemory(true)
				.cacheOnDisc(true).delayBeforeLoading(0)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new PhotoviewBitmapDisplayer()).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		imageLoader = ImageLoader.getInstance();
		width = pref.getDeviceWidth();
		
		final RootFragmentActivity rootFragmentActivity = (RootFragmentActivity) getActivity();

		this.inflater = inflater;
		final View view = inflater.inflate(R.layout.fragment_media_list, container, false);
		
		mediaListView = (ListView) view.findViewById(R.id.listViewMedia);
		display = getActivity().getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The banner pager gets a fixed aspect ratio from the stored device width, e.g. width 1000
		// gives height 472.
		height = (int) (width * 0.4722222f);

		mediaHeader = (LinearLayout) this.inflater.inflate(R.layout.fragment_media_header, null);
		mediaMainHackyViewPager = (HackyViewPager) mediaHeader.findViewById(R.id.mediaMainHackyViewPager);
		mediaMainLeftScroll = (ImageView) mediaHeader.findViewById(R.id.mediaMainLeftScroll);
		mediaMainRightScroll = (ImageView) mediaHeader.findViewById(R.id.mediaMainRightScroll);

		ViewGroup.LayoutParams layoutParams = mediaMainHackyViewPager.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        
        mediaMainHackyViewPager.setLayoutParams(layoutParams);

		
		mediaMainViewPagerAdapter = new MediaMainViewPagerAdapter();
		mediaListAdapter = new MediaListAdapter();
		
		// Keep the list from stealing horizontal swipes while the banner pager is touched
		mediaMainHackyViewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				GZLog.d("ViewPager Touch!!");
				// Returning false lets the pager still handle every event; the list is told not to
				// intercept until the finger lifts or the gesture is cancelled, so vertical list
				// scrolling cannot take over a horizontal swipe.
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					mediaListView.requestDisallowInterceptTouchEvent(false);
            	}
            	else {
            		mediaListView.requestDisallowInterceptTouchEvent(true);
            	}
				
				return false;
			}
		});
		
		endContentRoot = (LinearLayout) this.inflater.inflate(R.layout.end_content, null);
		endContentImage = (ImageView) endContentRoot.findViewById(R.id.endContent);
		endContentWaiting = (ProgressBar) endContentRoot.findViewById(R.id.waiting);

		rootFragmentActivity.changeGnbTitle(getString(R.string.MEDIA_LIST_VIEW_TITLE));
		
		// Header and footer are added here, before setViewContents can attach the adapter, since
		// older ListView versions reject header or footer views added after setAdapter.
		mediaListView.addHeaderView(mediaHeader);
		mediaListView.addFooterView(endContentRoot);
		
		setViewContents(mediaType);
		
		return view;
	}
	
	@Override
	public void onResume() {
		// Registration in onResume and removal in onPause keep the header registered with the
		// activity only while the fragment is in the foreground.
		super.onResume();
		((RootFragmentActivity) getActivity()).addIgnoreView(mediaHeader);
	}

	@Override
	public void onPause() {
		super.onPause();
		((RootFragmentActivity) getActivity()).removeIgnoreView(mediaHeader);
	}	

	/**
	 * Empties both lists so the next setViewContents call sees no data and issues a fresh
	 * first-page request.
	 */
	private void clearViewContents() {
		bannerList.clear();
		mediaList.clear();
		mediaMainViewPagerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Maps a pager index onto a banner index; bannerList must not be empty. With 4 banners, index
	 * 2003 gives banner 3.
	 */
	private int getRealPosition(int position) {
		return position % bannerList.size();
	}

	// Starts the pager in the middle of the repeated banners so it can scroll both ways
	private int getInfinitePosition() {
		// With 4 banners and a start position of 2 this returns 2002, and 2002 % 4 = 2 lands on
		// that banner with about 2000 pages available on each side.
		return bannerList.size() * 1000 / 2 + mediaMainPagerStartPosition;
	}

	/**
	 * Records the requested type but commits it to mediaType only when mediaListener succeeds;
	 * prevMediaType keeps the type to fall back to on failure.
	 */
	private void setViewContents(final int type) {
		selectedType = type;
		prevMediaType = mediaType;
		
		// Empty lists mean nothing has been loaded yet, so the first page is requested with no
		// key. Otherwise the fields still hold earlier data from when the view was rebuilt, and
		// the adapters are simply re-attached to the new views.
		if (bannerList.size() == 0 && mediaList.size() == 0) {
			progressApi.media(selectedType, MEDIA_COUNT, null, mediaListener);	
		}
		else {
			if (bannerList.size() > 0) {
				showRecursive(mediaHeader);
			}
			else {
				hideRecursive(mediaHeader);
			}
			mediaListView.setAdapter(mediaListAdapter);
			mediaMainHackyViewPager.setAdapter(mediaMainViewPagerAdapter);
		}
		
		// The arrows move one page at a time with animation; because the pager count is the banner
		// count times 1000, they rarely reach an edge.
		mediaMainLeftScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int item = mediaMainHackyViewPager.getCurrentItem();
				mediaMainHackyViewPager.setCurrentItem(item - 1, true);
			}
		});
		
		mediaMainRightScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int item = mediaMainHackyViewPager.getCurrentItem();
				mediaMainHackyViewPager.setCurrentItem(item + 1, true);
			}
		});
	}
	
	private void loadMedia(int type, ZibitAPI.ZibitAPIListener listener) {
		GZLog.d("nextRequestKey " + nextRequestKey);
		
		// A null key reached through the paging listener means the last page has arrived, so only
		// the end image is shown and no request is sent. Every request issued here reports to
		// addMediaListener, whatever listener was passed.
		if (nextRequestKey == null && listener == addMediaListener) {
			endContentWaiting.setVisibility(View.GONE);
			endContentImage.setVisibility(View.VISIBLE);
		}
		else
			asyncApi.media(type, MEDIA_COUNT, nextRequestKey, addMediaListener);		
	}

	private ZibitAPI.ZibitAPIListener addMediaListener = new ZibitAPI.ZibitAPIListener() {
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode,
				Exception ex) {
			// On failure the footer returns to the end image so the spinner does not stay up; the
			// toast is skipped when isNotAvailable reports true.
			endContentWaiting.setVisibility(View.GONE);
			endContentImage.setVisibility(View.VISIBLE);
			if (!isNotAvailable())
				Toast.makeText(getActivity(), R.string.COMMON_ERROR_MESSAGE_NETWORK_FAILED, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			GZLog.d(resultSet.toString());
			endContentWaiting.setVisibility(View.GONE);
			endContentImage.setVisibility(View.VISIBLE);

			// Appends the page; the returned key may be null, which stops further paging in
			// loadMedia.
			if (resultSet.info.medias != null)
				mediaList.addAll(resultSet.info.medias);
			nextRequestKey = resultSet.info.nextRequestKey;

			mediaListAdapter.notifyDataSetChanged();
		}
	};
	
	private ZibitAPI.ZibitAPIListener mediaListener = new ZibitAPI.ZibitAPIListener() {
		@Override
		public void onError(int reuqestTag, String errorMessage,
				int errorCode, Exception ex) {
			// Leaving the dialog clears all data and reloads the previous type, which works
			// because the empty lists make setViewContents request the first page again.
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.COMMON_ERROR_MESSAGE_NETWORK_FAILED)
					.setPositiveButton(R.string.GO_TO_PREVIOUS_BUTTON_TITLE,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									clearViewContents();
									setViewContents(prevMediaType);
								}
							}).create().show();
		}

		@Override
		public void onComplete(ZibitResultSet result, int requestTag) {
			if (isNotAvailable())
				return;
			
			// The type becomes current only now that its data has arrived.
			mediaType = selectedType;
			
			if (result.info.medias != null) {
				// The list field is replaced rather than copied; the adapter reads the field on
				// each call and so sees the new list.
				mediaList = result.info.medias;

				nextRequestKey = result.info.nextRequestKey;
			}
			
			mediaMainHackyViewPager.setAdapter(mediaMainViewPagerAdapter);
            mediaListView.setAdapter(mediaListAdapter);
			
			List<ZibitBanner> resultBanners = result.info.banners;
			// Without banners the header's children are hidden, but the header itself stays in the
			// list.
			if (resultBanners != null && resultBanners.size() > 0) {
				bannerList = result.info.banners;
				showRecursive(mediaHeader);
				((RootFragmentActivity) getActivity()).addIgnoreView(mediaHeader);
				// A random banner is picked as the first one shown each time data loads.
				mediaMainPagerStartPosition = new Random(System.currentTimeMillis()).nextInt(bannerList.size());
				
				// The count must be refreshed before setCurrentItem, or the pager would clamp the
				// index to its old, possibly zero, count.
				mediaMainViewPagerAdapter.notifyDataSetChanged();
				mediaMainHackyViewPager.setCurrentItem(getInfinitePosition());
				mediaMainHackyViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						GZLog.d("onPageSelected position: " + position);
						// Stores the banner index of each selected page, so getInfinitePosition
						// can later restore the pager to the same banner.
						mediaMainPagerStartPosition = getRealPosition(position);
					}
				});
			}
			else {
				hideRecursive(mediaHeader);
				mediaMainViewPagerAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Only the descendants are changed; rootView's own visibility is left as it is, so the header
	 * view keeps its place in the list.
	 */
	private void hideRecursive(View rootView) {
	    if (rootView instanceof ViewGroup) {
	        ViewGroup viewGroup = (ViewGroup) rootView;
	        for (int i = 0; i < viewGroup.getChildCount(); i++) {
	        	View child = viewGroup.getChildAt(i);
	        	child.setVisibility(View.GONE);
	        	hideRecursive(child);
	        }
	    }
	}
	
	/**
	 * Mirror of hideRecursive: makes every descendant visible while leaving rootView itself
	 * untouched.
	 */
	private void showRecursive(View rootView) {
	    if (rootView instanceof ViewGroup) {
	        ViewGroup viewGroup = (ViewGroup) rootView;
	        for (int i = 0; i < viewGroup.getChildCount(); i++) {
	        	View child = viewGroup.getChildAt(i);
	        	child.setVisibility(View.VISIBLE);
	        	showRecursive(child);
	        }
	    }
	}

	private class MediaListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mediaList.size();
		}

		@Override
		public Object getItem(int position) {
			return mediaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the media's own id, not from its position.
			return mediaList.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_media_item,
						parent, false);
			}

			// Near the end of the list: show the spinner and request the next page
			if (position >= mediaList.size() - 5) {
				endContentImage.setVisibility(View.GONE);
				endContentWaiting.setVisibility(View.VISIBLE);
				loadMedia(mediaType, addMediaListener);
			}

			ZibitMedia media = (ZibitMedia) this.getItem(position);

			LinearLayout mediaWrapper = (LinearLayout) convertView.findViewById(R.id.mediaWrapper);
			TextView mediaTitle = (TextView) convertView.findViewById(R.id.mediaTitle);
			TextView mediaContents = (TextView) convertView.findViewById(R.id.mediaContents);
			TextView mediaUploadTime = (TextView) convertView.findViewById(R.id.mediaUploadTime);
			TextView mediaTextGood = (TextView) convertView.findViewById(R.id.mediaTextGood);
			TextView mediaTextReply = (TextView) convertView.findViewById(R.id.mediaTextReply);
			FrameLayout layout = (FrameLayout) convertView.findViewById(R.id.mediaThumbnailWrapper);
			ImageView mediaThumbnail = (ImageView) convertView.findViewById(R.id.mediaThumbnail);
			ImageView mediaTag = (ImageView) convertView.findViewById(R.id.mediaTag);

			mediaTitle.setText(media.title);
			mediaContents.setText(media.text);
			mediaTextGood.setText(media.likeCount + "");
			mediaTextReply.setText(media.commentCount + "");
			
			// The time text is set only when the media has a creation time.
			if (!TextUtils.isEmpty(media.createTime))
			{
				mediaUploadTime.setText(TimeUtils.getInstance().getMediaDateFormat(media.createTime));
			}
			
			// Rows are recycled, so each branch resets what an earlier item may have set: the tag
			// icon is hidden when absent.
			if (media.statusIcon != null) {
				storeLoader.displayImage(media.statusIcon, mediaTag);

				mediaTag.setVisibility(View.VISIBLE);
			} else {
				mediaTag.setVisibility(View.GONE);
			}

			if (media.photo != null) {
				imageLoader.displayImage(media.photo
						.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL),
						mediaThumbnail, displayImageOption);
			} else {
				// Cancelling the pending load and clearing the drawable stops a recycled row from
				// showing, or later receiving, the thumbnail of an earlier item.
				imageLoader.cancelDisplayTask(mediaThumbnail);
				mediaThumbnail.setImageDrawable(null);
			}

			// The item travels in the view's tag, so the click handler dispatches the item bound
			// last, not one captured from an earlier bind of a recycled row.
			mediaWrapper.setTag(media);
			mediaWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZibitMedia media = (ZibitMedia) v.getTag();
					String uri = media.event.uri;

					ZibitDispatchUtil.dispatch((RootFragmentActivity) getActivity(), uri);
				}
			});

			return convertView;
		}
	}

	private class MediaMainViewPagerAdapter extends PagerAdapter {
		// Banners are repeated so the pager appears endless
		@Override
		public int getCount() {
			// 1000 copies of the banner sequence are exposed; getRealPosition folds each index
			// back onto a real banner.
			return bannerList.size() * 1000;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new page view is inflated for each position; destroyItem removes it again, so no
			// views are reused.
			View convertView = inflater.inflate(R.layout.zibitmedia_item, null);

			TextView mediaMainTitle = (TextView) convertView.findViewById(R.id.mediaMainTitle);
			ImageView mediaMainImage = (ImageView) convertView.findViewById(R.id.mediaMainImage);
			ViewGroup.LayoutParams mediaMainImagelayoutParams = mediaMainImage.getLayoutParams();
			mediaMainImagelayoutParams.width = width;
			// Banner images are sized from the device width, e.g. width 1000 gives 388 pixels of
			// height.
			mediaMainImagelayoutParams.height = (int) (width * 0.3888889f);
	        mediaMainImage.setLayoutParams(mediaMainImagelayoutParams);

			int realPosition = getRealPosition(position);
			ZibitBanner banner = bannerList.get(realPosition);
			
			GZLog.d(banner.toString());
			GZLog.d("banner type : " + banner.type);

			if (banner.photo != null) {
				imageLoader.displayImage(
						banner.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE),
						mediaMainImage);
			}
			if (banner.title != null) {
				mediaMainTitle.setText(banner.title);
			}
			
			convertView.setTag(banner);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZibitBanner banner = (ZibitBanner) v.getTag();
					// Each banner click dispatches the URI of its event through the shared
					// dispatcher, the same way media rows do.
					ZibitEvent event = banner.event;
					String uri = event.uri;
					
					ZibitDispatchUtil.dispatch((RootFragmentActivity) getActivity(), uri);
				}
			});
			
			container.addView(convertView);

			return convertView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so a new banner
			// list is never shown in stale views.
			return POSITION_NONE;
		}
	}
}
