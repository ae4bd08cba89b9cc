/*
 * Shows a pull-to-refresh list of items fetched page by page through ZibitAPI, laid out as rows of
 * three images, with an optional header card for the first media of a node. The arguments read in
 * init choose which API call loadItems and refreshItems make. initListener takes the first page
 * and builds the adapter, addImgsListner appends later pages, and the refresh listener swaps in a
 * fresh first page. All of them share items and imgNextRequestKey. The adapter reads items on
 * every call and asks for the next page when it binds the row five from the end.
 */
package kr.cysavik.toytaku.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAPI.ZibitAPIListener;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitMedia;
import kr.cysavik.toytaku.android.protocol.ZibitNode;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

import static kr.cysavik.toytaku.android.protocol.ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL;

/**
 * progressApi, asyncApi, storeLoader, pref and isNotAvailable are not declared in this class, so
 * they come from ZibitFragment; items lives on the fragment instance and so can outlast its view.
 */
public class GridGalleryFragment extends ZibitFragment {
	/**
	 * Bundle keys that init reads; a caller must put them into the arguments before the view is
	 * created.
	 */
	public static final String ARGS_CATEGORY = "category";
	public static final String ARGS_USERID = "userid";
	public static final String ARGS_LIKE = "like";
	public static final String ARGS_KEYWORD = "keyword";
	public static final String ARGS_NODE= "node";
	public static final String ARGS_TYPE = "type";
	public static final String ARGS_INTERESTID = "interestid";
	
	/**
	 * Compared with media.type in setHeaderView to pick the header colour, and for channels and
	 * wiki entries the layout and upload-time visibility.
	 */
	private final static int MEDIA_NEWS = 1;
	private final static int MEDIA_PLAN = 2;
	private final static int MEDIA_CHANNEL = 4;
	private final static int MEDIA_WIKI = 5;
	
	/**
	 * Page size for every request except the plain category listing, which asks for 70 items.
	 */
	private final static int PAGES = 30;
	
	private int category;
	private int userid;
	private boolean like;
	private LayoutInflater inflater;
	
	private ImageLoader imageLoader;

	private PullToRefreshListView lvItemGallery;
	private List<ZibitItem> items = new ArrayList<ZibitItem>();
	private GridGalleryFragmentAdapter gridGalleryAdapter;
	
	private ImageView endContentImage;
	private ProgressBar endContentWaiting;
	
	private ZibitAPIListener addImgsListner;
	private ZibitAPIListener initListener;
	
	/**
	 * In mode 0 each list row holds three items. In mode 1 each row stands for one item and
	 * carries view tag 0, matching what createItem sets.
	 */
	private int viewMode = 0;
	private String keyword = null;
	private ZibitNode node;
	private int interestId;
	/**
	 * Next-page cursor from the last response. It is null before the first page; after a response,
	 * null means nothing is left to fetch.
	 */
	private String imgNextRequestKey = null;
	
	/**
	 * Used only for the header thumbnail; grid cells call displayImage without options. RGB_565
	 * stores two bytes per pixel instead of four.
	 */
	private DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.wht_bg)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.delayBeforeLoading(0)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.EXACTLY)
	.displayer(new PhotoviewBitmapDisplayer())
	.build();
	
	/**
	 * Copies the fragment arguments into fields. getArguments must not be null, or the first
	 * getInt throws a NullPointerException. Absent ints default to 0, so the branches in loadItems
	 * treat a missing userid or interestid as not set.
	 */
	public void init()
	{
		Bundle args = getArguments();
		category = args.getInt(ARGS_CATEGORY, 0);
		userid = args.getInt(ARGS_USERID, 0);
		like = args.getBoolean(ARGS_LIKE, false);
		keyword = args.getString(ARGS_KEYWORD);
		node = (ZibitNode)args.getParcelable(ARGS_NODE);
		interestId = args.getInt(ARGS_INTERESTID, 0);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Must run before any read of userid, node, keyword or interestId, since loadItems and the
		// header logic branch on them.
		init();
		
		// Only a user listing changes the activity title; the cast requires the host to be a
		// RootFragmentActivity.
		if(userid != 0)
		{
			((RootFragmentActivity)getActivity()).changeGnbTitleInMypageByCategoryId(category, like);
		}
		
		this.inflater = inflater;
		imageLoader = ImageLoader.getInstance();
		
		View view = this.inflater.inflate(R.layout.activity_item_gallery, container, false);
		
		// The footer holds the end-of-content image and the spinner that showWaiting and
		// showEndContentImage swap between.
		View endContentFooter = getLayoutInflater(savedInstanceState).inflate(R.layout.end_content, null);
		endContentImage = (ImageView)endContentFooter.findViewById(R.id.endContent);
		endContentWaiting = (ProgressBar)endContentFooter.findViewById(R.id.waiting);
		
		lvItemGallery = (PullToRefreshListView)view.findViewById(R.id.item_gallery_listView);
		lvItemGallery.getRefreshableView().addFooterView(endContentFooter);
		
		lvItemGallery.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				// Refresh always restarts from the first page, because refreshItems passes a null
				// cursor.
				refreshItems(new ZibitAPIListener() {
					
					@Override
					public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
						refreshView.onRefreshComplete();
					}
					
					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						// Drops the result if the fragment is no longer available, so no views are
						// touched after it has gone.
						if(isNotAvailable())
							return;
						
						GZLog.d(resultSet.toString());
						// Assigns a new list rather than clearing the old one. This works because
						// the adapter is an inner class that reads the items field on every call.
						items = new ArrayList<ZibitItem>();
						items.addAll(resultSet.info.items);
						
						imgNextRequestKey = resultSet.info.nextRequestKey;
						
						// The adapter is still null here only if the first page failed, because
						// initListener creates it only on success.
						if (gridGalleryAdapter == null) {
							gridGalleryAdapter = new GridGalleryFragmentAdapter();
							if (node != null && node.medias != null && node.mediaCount > 0) {
								setHeaderView();
							}
							lvItemGallery.setAdapter(gridGalleryAdapter);
						} else {
							gridGalleryAdapter.notifyDataSetChanged();
						}
						
						refreshView.onRefreshComplete();
					}
				});
			}
		});
		
		makeListners();

		// Empty items means a first load. Otherwise the fragment kept its items from an earlier
		// view, so only the header and the existing adapter are attached to the new list view.
		if (items.size() == 0) {
			loadItems(initListener, progressApi);
		} else {
			if(node != null && node.medias != null && node.mediaCount > 0) {
				setHeaderView();
				
				lvItemGallery.setAdapter(gridGalleryAdapter);
			} else {
				GZLog.d("imageAdapter " + gridGalleryAdapter );
				
				// With no media header, a spacer of height px_16 is added as the first header
				// instead.
				LinearLayout listViewPadding = (LinearLayout)inflater.inflate(R.layout.listview_padding, null);
				View paddingDummy = listViewPadding.findViewById(R.id.listViewPaddingDummy);
				paddingDummy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.px_16)));
				lvItemGallery.getRefreshableView().addHeaderView(listViewPadding);
				lvItemGallery.setAdapter(gridGalleryAdapter);
			}
		}

		return view;
	}

	/**
	 * Fetches the page after imgNextRequestKey and hands the response to listener. initListener is
	 * used for the first page and addImgsListner for later ones. The spinner is shown before any
	 * request goes out.
	 */
	private void loadItems(ZibitAPIListener listener, ZibitAPI api) {
		showWaiting();
		GZLog.d("nextRequestKey " + imgNextRequestKey);
		
		// A null cursor blocks only the paging listener. The first load also starts with a null
		// cursor and must still go through.
		if (imgNextRequestKey == null && listener == addImgsListner) {
			return;
		}
		
		// The first matching source wins: node, then interest, then category or keyword, then the
		// user's liked or own items. If userid is negative and node and interestId are not set, no
		// branch matches and nothing is requested.
		if(node != null) {
			api.item_search(PAGES, node.name, category, imgNextRequestKey, node.nodeType, node.id, listener);
		} else if (interestId > 0){
			api.itemInterest(PAGES, interestId, imgNextRequestKey, listener);
		} else if(userid == 0 && keyword == null) {
			api.item(70, category, imgNextRequestKey, listener);	
		} else if(userid == 0 && keyword != null) {
			api.item_search(PAGES, keyword, category, imgNextRequestKey, listener);
		} else if(userid > 0 && like == true) {
			api.usr_usr_likeitems(userid, PAGES, category, imgNextRequestKey, listener);
		} else if(userid > 0 && like == false) {
			api.usr_usr_items(userid, PAGES, category, imgNextRequestKey, listener);
		}
	}
	
	private void showWaiting() {
		endContentImage.setVisibility(View.GONE);
		endContentWaiting.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same source choice as loadItems, but always from the first page via asyncApi and without
	 * touching the footer. The listener itself then resets imgNextRequestKey from the response.
	 */
	private void refreshItems(ZibitAPIListener listener) {
		GZLog.d("nextRequestKey " + imgNextRequestKey);
		
		if (imgNextRequestKey == null && listener == addImgsListner) {
			return;
		}
		
		if(node != null) {
			asyncApi.item_search(PAGES, node.name, category, null, node.nodeType, node.id, listener);
		} else if (interestId > 0){
			asyncApi.itemInterest(PAGES, interestId, null, listener);
		} else if(userid == 0 && keyword == null) {
			asyncApi.item(70, category, null, listener);	
		} else if(userid == 0 && keyword != null) {
			asyncApi.item_search(PAGES, keyword, category, null, listener);
		} else if(userid > 0 && like == true) {
			asyncApi.usr_usr_likeitems(userid, PAGES, category, null, listener);
		} else if(userid > 0 && like == false) {
			asyncApi.usr_usr_items(userid, PAGES, category, null, listener);
		}
	}
	
	/**
	 * Builds the header card from node.medias.get(0) and adds it to the list. Callers check that
	 * node.medias is non-null and mediaCount > 0 first, and set the adapter afterwards. On older
	 * Android versions ListView accepts header views only before setAdapter.
	 */
	private void setHeaderView() {
		View gridGalleryHeader = inflater.inflate(R.layout.fragment_grid_garllery_header, null);
		
		LinearLayout mediaWrapper = (LinearLayout)gridGalleryHeader.findViewById(R.id.mediaWrapper);
		TextView mediaTitle = (TextView)gridGalleryHeader.findViewById(R.id.mediaTitle);
		TextView mediaContents = (TextView)gridGalleryHeader.findViewById(R.id.mediaContents);
		TextView mediaUploadTime = (TextView)gridGalleryHeader.findViewById(R.id.mediaUploadTime);
		
		TextView mediaTextGood = (TextView)gridGalleryHeader.findViewById(R.id.mediaTextGood);
		TextView mediaTextReply = (TextView)gridGalleryHeader.findViewById(R.id.mediaTextReply);
		
		FrameLayout mediaThumbnailWrapper = (FrameLayout)gridGalleryHeader.findViewById(R.id.mediaThumbnailWrapper);
		ImageView mediaThumbnail = (ImageView)gridGalleryHeader.findViewById(R.id.mediaThumbnail);
		ImageView mediaTag = (ImageView)gridGalleryHeader.findViewById(R.id.mediaTag);
		
		LinearLayout infoCountWrapper = (LinearLayout)gridGalleryHeader.findViewById(R.id.infoCountWrapper);
		TextView infoCount = (TextView)gridGalleryHeader.findViewById(R.id.infoCount);
		
		// mediaCount
		if(node.mediaCount == 1) {
			infoCountWrapper.setVisibility(View.GONE);
		} else {
			infoCountWrapper.setVisibility(View.VISIBLE);
			infoCount.setText(getString(R.string.GALLERY_VIEW_MORE_MEDIA_INFO_BUTTON_TITLE, node.mediaCount));
			infoCountWrapper.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MediaSearchResultFragment mediaSearchResultFragment = new MediaSearchResultFragment ();
					
					Bundle data = new Bundle();
					data.putString("keyword", node.name);
					mediaSearchResultFragment.setArguments(data);
					
					String tag = "MEDIA_RESULT";
					FragmentUtil.insertCenterFragment(getFragmentManager(), mediaSearchResultFragment, tag);
				}
			});
		}
		
		// media
		ZibitMedia media = node.medias.get(0);
		// Only the first media is shown, whatever mediaCount says.
		mediaTitle.setText(media.title);
		mediaContents.setText(media.text);
		
		mediaTextGood.setText("" + media.likeCount);
		mediaTextReply.setText("" + media.commentCount);
		
		// Wiki entries have no upload time; every other type shows createTime formatted by
		// TimeUtils.
		if (media.type == MEDIA_WIKI) {
			mediaUploadTime.setVisibility(View.GONE);
		} else {
			mediaUploadTime.setText(TimeUtils.getInstance().getMediaDateFormat(media.createTime));
			mediaUploadTime.setVisibility(View.VISIBLE);
		}
		
		if (media.statusIcon != null) {
			storeLoader.displayImage(media.statusIcon, mediaTag);
			
			mediaTag.setVisibility(View.VISIBLE);
		} else {
			mediaTag.setVisibility(View.GONE);
		}
		
		// Background colour by media type; unknown types keep the layout's own background.
		if (media.type == MEDIA_NEWS) {
			mediaWrapper.setBackgroundColor(getResources().getColor(R.color.mediaNews));
		} else if (media.type == MEDIA_PLAN) {
			mediaWrapper.setBackgroundColor(getResources().getColor(R.color.mediaPlan));
		} else if (media.type == MEDIA_WIKI) {
			mediaWrapper.setBackgroundColor(getResources().getColor(R.color.mediaWiki));
		} else if (media.type == MEDIA_CHANNEL) {
			mediaWrapper.setBackgroundColor(getResources().getColor(R.color.mediaChannel));
			
			// Channels get shorter text and a fixed thumbnail frame of px_160 by px_120. They also
			// hide the upload time that was made visible just above.
			mediaTitle.setMaxLines(1);
			mediaContents.setMaxLines(2);
			
			mediaThumbnailWrapper.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.px_160);
			mediaThumbnailWrapper.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.px_120);
			
			mediaUploadTime.setVisibility(View.GONE);
		}
		
		if (media.photo != null) {
			imageLoader.displayImage(media.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), mediaThumbnail, displayImageOption);
		} 
		
		// The click handler reads the media back from this tag and dispatches its event.uri
		// through ZibitDispatchUtil.
		mediaWrapper.setTag(media);
		
		mediaWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ZibitMedia media = (ZibitMedia)v.getTag();
				String uri = media.event.uri;
				
				ZibitDispatchUtil.dispatch((RootFragmentActivity)getActivity(), uri);
			}
		});
		
		lvItemGallery.getRefreshableView().addHeaderView(gridGalleryHeader);
	}
	
	
	private void makeListners()
	{
		// First-page handler: it appends the page, stores the cursor, creates the adapter, adds
		// the media header if there is one, and only then calls setAdapter. On error it just swaps
		// the spinner for the end image.
		initListener = new ZibitAPIListener() {
			
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
				showEndContentImage();
			}
			
			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if(isNotAvailable())
					return;
				
				GZLog.d(resultSet.toString());
				
				showEndContentImage();
				
				items.addAll(resultSet.info.items);
				
				imgNextRequestKey = resultSet.info.nextRequestKey;
				
				// The adapter exists only after the first page arrives, so addImgsListner relies on
				// it being set by then; the refresh path creates it if the first page failed.
				gridGalleryAdapter = new GridGalleryFragmentAdapter();
				
				if (node != null && node.medias != null && node.mediaCount > 0) {
					setHeaderView();
				}
				
				lvItemGallery.setAdapter(gridGalleryAdapter);
			}
		};
		
		// Paging handler: it appends the page and notifies the existing adapter, so the rows
		// already shown keep their positions.
		addImgsListner = new ZibitAPIListener() {
			
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
				showEndContentImage();
			}
			
			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if(isNotAvailable())
					return;
				
				GZLog.d(resultSet.toString());
				
				showEndContentImage();
				
				items.addAll(resultSet.info.items);
				
				imgNextRequestKey = resultSet.info.nextRequestKey;
				
				gridGalleryAdapter.notifyDataSetChanged();
			}
		};
	}
	
	private void showEndContentImage() {
		endContentImage.setVisibility(View.VISIBLE);
		endContentWaiting.setVisibility(View.GONE);
	}
	
	//=============================================================================================
	// GridGalleryFragmentAdapter
	//=============================================================================================

	public class GridGalleryFragmentAdapter extends BaseAdapter implements OnClickListener {

		/**
		 * Items scoring at least this much cause their row to use a layout with one large cell.
		 */
		private static final int CHECK_POINT = 50;
		/**
		 * Flips each time createItem builds a large-cell row, so consecutive such rows alternate
		 * between types 2 and 3.
		 */
		private boolean bLeft = false;

		public GridGalleryFragmentAdapter() { }

		@Override
		public int getCount() {
			
			int count;
			
			// In grid mode rows are items divided by three, rounded up. For example, 7 items give
			// 7 / 3 = 2 plus 1 for the remainder, which makes 3 rows.
			if(viewMode == 0) {
				count = items.size() / 3 + (items.size() % 3 == 0 ? 0 : 1);
			} else {
				count = items.size();
			}
			return count;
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
		 * Opens the detail screen for the tapped image, only in grid mode and only when
		 * ZibitUtil.checkLogin returns true.
		 */
		@Override
		public void onClick(View v) {
			if(viewMode == 0&& ZibitUtil.checkLogin(getActivity()) == true)
			{
				// The item index that getView stored on the image view, which is position * 3 plus
				// 0, 1 or 2.
				int pos = (Integer)(v.getTag());
				
				ItemDetailActivity itemDetailActivity = new ItemDetailActivity();
				Bundle args = new Bundle();
				// The item goes across as Gson JSON in the arguments. The fragment tag includes
				// the index, so each item gets a distinct tag.
				args.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(items.get(pos)));
				itemDetailActivity.setArguments(args);
				
				FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), itemDetailActivity, "ITEMDETAIL" + pos);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GZLog.d(position + " " + convertView + " mode " + viewMode);
			boolean created = false;
			if(convertView == null)
			{
				convertView = createItem(position, parent);
				created = true;
			}
			
			// The row's layout type as set by createItem. If the tag is missing or not an Integer,
			// the exception is caught and 0 is kept.
			int orgTag = 0;
			try
			{
				orgTag = (Integer)(convertView.getTag());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// recreate the row when its layout doesn't match the current mode or view type
			if(viewMode == 1 && orgTag != 0)
			{
				convertView = createItem(position, parent);
			}
			else if(viewMode == 0 && orgTag == 0)
			{
				convertView = createItem(position, parent);
			}
			else if(viewMode == 0 && !created && orgTag != getGalleryViewType(position * 3))
			{
				convertView = createItem(position, parent);
			}
			
			if(viewMode == 0)
			{
				ImageView img1 = (ImageView)convertView.findViewById(R.id.itemGallery_imageView_1);
				ImageView img2 = (ImageView)convertView.findViewById(R.id.itemGallery_imageView_2);
				ImageView img3 = (ImageView)convertView.findViewById(R.id.itemGallery_imageView_3);
				
				img1.setOnClickListener(this);
				img2.setOnClickListener(this);
				img3.setOnClickListener(this);
				
				// Row position p covers items 3p, 3p+1 and 3p+2; for example, row 2 shows items 6,
				// 7 and 8.
				int itemIndex1 = position * 3;
				int itemIndex2 = itemIndex1 + 1;
				int itemIndex3 = itemIndex2 + 1;
				
				ZibitItem item1 = null, item2 = null, item3 = null;
				// The last row may be partial. Missing cells are made invisible rather than gone,
				// so the cells that remain keep their places.
				if(itemIndex1 < items.size()) item1 = items.get(itemIndex1);
				if(itemIndex2 < items.size()) item2 = items.get(itemIndex2);
				if(itemIndex3 < items.size()) item3 = items.get(itemIndex3);
				
				String tmpUrl = null;
				
				if(item1 != null)
				{
					img1.setVisibility(View.VISIBLE);
					tmpUrl = item1.mainPhoto.getUrl(PHOTO_DATA_TYPE_SMALL);
					imageLoader.displayImage(tmpUrl, img1);
				}
				else
				{
					img1.setVisibility(View.INVISIBLE);
				}
				// The index tag is set even on hidden cells, but hidden views receive no clicks,
				// so onClick only sees indices that exist.
				img1.setTag(itemIndex1);
				if(item2 != null)
				{
					img2.setVisibility(View.VISIBLE);
					tmpUrl = item2.mainPhoto.getUrl(PHOTO_DATA_TYPE_SMALL);
					imageLoader.displayImage(tmpUrl, img2);
				}
				else
				{
					img2.setVisibility(View.INVISIBLE);
				}
				
				img2.setTag(itemIndex2);
				if(item3 != null)
				{
					img3.setVisibility(View.VISIBLE);
					tmpUrl = item3.mainPhoto.getUrl(PHOTO_DATA_TYPE_SMALL);
					imageLoader.displayImage(tmpUrl, img3);
				}
				else
				{
					img3.setVisibility(View.INVISIBLE);
				}
				
				img3.setTag(itemIndex3);
				
				// With no cursor left, the footer shows the end image. Otherwise binding the row
				// five from the end fetches the next page. For example, 30 items make 10 rows, so
				// the fetch starts at row 5. With fewer than five rows, getCount() - 5 is
				// negative, so this path never fetches.
				if (imgNextRequestKey == null) {
					showEndContentImage();
				} else if (position == getCount()-5) {
					loadItems(addImgsListner, asyncApi);
				}
			}

			return convertView;
		}
		
		/**
		 * Returns the layout type for the row starting at itemIndex. A full row whose three scores
		 * are all below CHECK_POINT gets type 1; any other full row gets 2 or 3, depending on
		 * bLeft at call time. The result for such a row can therefore change between calls.
		 */
		public int getGalleryViewType(int itemIndex)
		{
			// 1: three equal cells; 2 and 3: one large cell with two small ones, alternating
			int viewType = 1;

			// A partial last row always keeps type 1, since the three-item check needs itemIndex +
			// 2 to exist.
			if(itemIndex + 2 < items.size())
			{
				if(items.get(itemIndex).score < CHECK_POINT
						&& items.get(itemIndex + 1).score < CHECK_POINT
						&& items.get(itemIndex + 2).score < CHECK_POINT) {
					viewType = 1;
				}
				else
				{
					GZLog.d("bLeft = " + bLeft);
					if(bLeft) viewType = 2;
					else viewType = 3;
				}
			}

			return viewType;
		}
		

		/**
		 * Inflates a row layout and sizes its image views from the device width. It tags the row
		 * with its layout type: 0 for list mode, otherwise the value from getGalleryViewType.
		 */
		public View createItem(int position, ViewGroup parent) {
			View tmpView = null;

			if(viewMode == 1)
			{
				tmpView = inflater.inflate(R.layout.listview_item_gallery_type0, parent, false);
				tmpView.setTag(0);
			}
			else
			{
				int itemIndex = position * 3;
				int viewtype = getGalleryViewType(itemIndex);
				
				switch(viewtype)
				{
				case 1: 
					tmpView = inflater.inflate(R.layout.listview_item_gallery_type1, parent, false);

					ImageView img1 = (ImageView)tmpView.findViewById(R.id.itemGallery_imageView_1);
					ImageView img2 = (ImageView)tmpView.findViewById(R.id.itemGallery_imageView_2);
					ImageView img3 = (ImageView)tmpView.findViewById(R.id.itemGallery_imageView_3);
					
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					
					int width = pref.getDeviceWidth();
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);
					
					// Removes 24 dp of margins before splitting into thirds. For example, a width
					// of 1080 at density 3 gives 1080 - 72 = 1008, and 1008 / 3 = 336 per cell.
					width -= 24 * metrics.density;
					
					int itemsize = width / 3;
					
					ViewGroup.LayoutParams layoutParams = img1.getLayoutParams();
					layoutParams.width = itemsize;
					layoutParams.height = itemsize;
					img1.setLayoutParams(layoutParams);

					layoutParams = img2.getLayoutParams();
					layoutParams.width = itemsize;
					layoutParams.height = itemsize;
					img2.setLayoutParams(layoutParams);

					layoutParams = img3.getLayoutParams();
					layoutParams.width = itemsize;
					layoutParams.height = itemsize;
					img3.setLayoutParams(layoutParams);
					
					break;
				case 2: 
				case 3: 
					if(viewtype == 2)
					{
						tmpView = inflater.inflate(R.layout.listview_item_gallery_type2, parent, false);
					}
					else
					{
						tmpView = inflater.inflate(R.layout.listview_item_gallery_type3, parent, false);
					}
					
					// The toggle happens after the layout choice, so the next large-cell row picks
					// the other side.
					bLeft = !bLeft;
					
					img1 = (ImageView)tmpView.findViewById(R.id.itemGallery_imageView_1);
					img2 = (ImageView)tmpView.findViewById(R.id.itemGallery_imageView_2);
					img3 = (ImageView)tmpView.findViewById(R.id.itemGallery_imageView_3);
					
					display = getActivity().getWindowManager().getDefaultDisplay();
					
					width = pref.getDeviceWidth();
					metrics = new DisplayMetrics();
					display.getMetrics(metrics);
					
					width -= 24 * metrics.density;
					
					int smallItemsize = width / 3;
					// The large cell spans two small cells plus a 5 dp gap. For example, with the
					// numbers above it is 336 * 2 + 15 = 687 pixels.
					int bigItemSize = smallItemsize * 2 + (int)(5 * metrics.density);
					
					layoutParams = img1.getLayoutParams();
					layoutParams.width = bigItemSize;
					layoutParams.height = bigItemSize;
					img1.setLayoutParams(layoutParams);

					layoutParams = img2.getLayoutParams();
					layoutParams.width = smallItemsize;
					layoutParams.height = smallItemsize;
					img2.setLayoutParams(layoutParams);

					layoutParams = img3.getLayoutParams();
					layoutParams.width = smallItemsize;
					layoutParams.height = smallItemsize;
					img3.setLayoutParams(layoutParams);
					
					break;
				}
				
				// getView compares this tag with the current mode and row type to decide whether a
				// recycled row can be reused.
				tmpView.setTag(viewtype);
				
				GZLog.d("createItem " + tmpView);
			}


			return tmpView;
		}
	}
}
