/*
 * Shows a pull-to-refresh list of items that loads more pages as the user scrolls down, reading
 * its mode from fragment arguments: node search, plain category listing, keyword search, a user's
 * liked items or a user's own items. onCreateView reads the arguments, builds the listeners and
 * fetches the first page through initListener, which attaches the adapter. From then on, getView
 * calls loadItems with addImgsListner to append pages, and a pull gesture calls refreshItems to
 * replace the list. The items list, the imgNextRequestKey cursor and the footer views are shared
 * by all these paths, and makeListners must run before any load.
 */
package kr.cysavik.toytaku.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAPI.ZibitAPIListener;
import kr.cysavik.toytaku.android.protocol.ZibitCoverType;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitNode;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.ZibitFadeInBitmapDisplayer;
import kr.cysavik.toytaku.util.GZLog;

public class ItemGalleryActivity extends ZibitFragment {
	/**
	 * Passed as the count argument to most API calls. The plain category listing uses 33 on load
	 * and 70 on refresh instead.
	 */
	private static final int PAGES = 30;
	private ItemGalleryImageAdapter imageAdapter;
	/**
	 * Backs the adapter. Loads append to it, and a refresh swaps in a new list, so the adapter
	 * must read this field afresh on each call rather than hold a reference.
	 */
	private List<ZibitItem> items = new ArrayList<ZibitItem>();
	private PullToRefreshListView lvItemGallery;
	/**
	 * Paging cursor taken from the last response. When it is null and the caller is the append
	 * listener, there are no more pages to fetch.
	 */
	private String imgNextRequestKey;
	private ZibitAPIListener addImgsListner;
	private ZibitAPIListener initListener;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private int category;
	private ZibitNode node;
	/**
	 * Only the value 1 is tested: together with a category above -1, it changes the title bar.
	 */
	private int type; //0 or 1
	private LayoutInflater inflater;
	/**
	 * A value of 0 means no user list. A positive value selects the liked or own items of that
	 * user, depending on like.
	 */
	private int userid;
	private boolean like;
	private String keyword;
	

	//로딩하려면 아래와 같이 값이 필요함
	public static final String ARGS_TYPE = "type";
	public static final String ARGS_CATEGORY = "category";
	public static final String ARGS_NODE = "node";
	public static final String ARGS_USERID = "userid";
	public static final String ARGS_LIKE = "like";
	public static final String ARGS_KEYWORD = "keyword";
	/**
	 * Options for the main photo: a transparent placeholder, memory and disk caching, RGB_565 (2
	 * bytes per pixel instead of 4 for ARGB_8888) and a 300 ms fade-in wrapped in the custom
	 * displayer.
	 */
	private DisplayImageOptions itemGalleryDisplayImageOption = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.delayBeforeLoading(0)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.displayer(new ZibitFadeInBitmapDisplayer(new FadeInBitmapDisplayer(300)))
			.build();

	private ProgressBar endContentWaiting;
	private ImageView endContentImage;
	/**
	 * The list footer switches between a spinner (showWaiting) and an end image (showEndContent).
	 */
	private View endContentFooter;
	
	/**
	 * The fragment must have been given an arguments bundle. The defaults are type 0, category -1,
	 * userid 0 and like false, and keyword and node stay null when absent.
	 */
	public void init(){
		Bundle args = getArguments();
		
		type = args.getInt(ARGS_TYPE,0); 
		category = args.getInt(ARGS_CATEGORY,-1);

		userid = args.getInt(ARGS_USERID,0);
		like = args.getBoolean(ARGS_LIKE,false);
		keyword =args.getString(ARGS_KEYWORD);
		
		node = (ZibitNode) args.getParcelable(ARGS_NODE);
	}
	/**
	 * Only written to the log in getView.
	 */
	private int viewMode = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs first because the title changes below read category and like.
		init();
		if (userid != 0){
			((RootFragmentActivity)getActivity()).changeGnbTitleInMypageByCategoryId(category,like);
		}

		if (type == 1){
			if (category > -1){
				((RootFragmentActivity)getActivity()).changeGnbTitleBycategoryId(category);
			}
		}
		this.inflater = inflater;
		View v = this.inflater.inflate(R.layout.activity_item_gallery, container,false);
		lvItemGallery = (PullToRefreshListView) v.findViewById(R.id.item_gallery_listView);
		// A pull restarts paging from the first page. On success it replaces items with a new list
		// and resets the cursor. On error the items are kept and only the refresh animation stops.
		lvItemGallery.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				ItemGalleryActivity.this.refreshItems(
						new ZibitAPIListener(){

							@Override
							public void onError(int reuqestTag,String errorMessage, int errorCode,Exception ex) {
								GZLog.d("refresh failed "+errorMessage);
								refreshView.onRefreshComplete();
							}

							@Override
							public void onComplete(ZibitResultSet resultSet, int requestTag) {
								if (isNotAvailable()){
									return;
								}
								GZLog.d(resultSet.toString());
								items = new ArrayList<ZibitItem>();
								items.addAll(resultSet.info.items);
								imgNextRequestKey = resultSet.info.nextRequestKey;
								imageAdapter.notifyDataSetChanged();
								refreshView.onRefreshComplete();
							}
						}
				);

			}
		});
		// The footer is added before any setAdapter call, because older ListView versions reject
		// addFooterView after an adapter is set.
		endContentFooter = getLayoutInflater(savedInstanceState).inflate(R.layout.end_content,null,false);
		endContentImage = (ImageView) endContentFooter.findViewById(R.id.endContent);
		endContentWaiting = (ProgressBar) endContentFooter.findViewById(R.id.waiting);
		lvItemGallery.getRefreshableView().addFooterView(endContentFooter);
		imageAdapter = new ItemGalleryImageAdapter();
		// Must come before loadItems, which passes initListener and tells appends apart by
		// comparing identity with addImgsListner.
		this.makeListners();

		// If the view is rebuilt while items are still held, the list is shown without fetching
		// again. The adapter is set here because initListener, which normally sets it, will not
		// run.
		if (items.size() == 0){
			this.loadItems(initListener,false);
		}else{
			GZLog.d("imageAdapter "+imageAdapter);
			lvItemGallery.setAdapter(imageAdapter);
		}

		return v;
	}
	/**
	 * When async is false, the call goes through progressApi (used by the first load) instead of
	 * asyncApi. The branches are checked in order: a node beats every other setting, then userid 0
	 * splits on keyword, then a positive userid splits on like. A negative userid matches no
	 * branch, so no request is sent and the spinner stays.
	 */
	private void loadItems(ZibitAPIListener listener,boolean async){
		this.showWaiting();
		ZibitAPI apiItem = async ? ItemGalleryActivity.this.asyncApi: ItemGalleryActivity.this.progressApi;
		GZLog.d("nextRequestKey "+imgNextRequestKey);
		// no further page to append
		if (imgNextRequestKey == null && listener == addImgsListner){
			this.showEndContent();
			return;
		}
		if (node != null){
			apiItem.item_search(PAGES, node.name,
					category,imgNextRequestKey,node.nodeType, node.id, listener);
		}else if (userid == 0 && keyword == null){
			// Colours the footer with the stripe colour of the next row index, which getView
			// computes the same way. For example, with 30 items the footer gets the colour for
			// index 30, right after the last row at index 29.
			endContentFooter.setBackgroundColor(ZibitUtil.getColorableBackground(items.size()));
			apiItem.item(33,category, imgNextRequestKey, listener);
		}else if (userid == 0 && keyword != null) {
			apiItem.item_search(PAGES, keyword, category, imgNextRequestKey, listener);
		}else if (userid > 0 && like){
			apiItem.usr_usr_likeitems(userid,PAGES,category,imgNextRequestKey, listener);
		}else if (userid > 0 && !like){
			apiItem.usr_usr_items(userid,PAGES,category,imgNextRequestKey, listener);
		}
	}
	private void showEndContent(){
		endContentImage.setVisibility(View.VISIBLE);
		endContentWaiting.setVisibility(View.GONE);
	}
	private void showWaiting(){
		endContentImage.setVisibility(View.GONE);
		endContentWaiting.setVisibility(View.VISIBLE);
	}
	/**
	 * Passes null as the request key in every branch so the fetch starts over. It uses only
	 * asyncApi and leaves the footer as it is.
	 */
	private void refreshItems(ZibitAPIListener listener){
		GZLog.d("nextRequestKey "+imgNextRequestKey);
		if (imgNextRequestKey == null && listener == addImgsListner){
			return;
		}
		if (node != null){
			asyncApi.item_search(PAGES, node.name,
					category,null, node.nodeType, node.id, listener);
		}else if (userid == 0 && keyword == null){
			asyncApi.item(70,category, null, listener);
		}else if (userid == 0 && keyword != null) {
			asyncApi.item_search(PAGES, keyword, category,
					null, listener);
		}else if (userid > 0 && like){
			asyncApi.usr_usr_likeitems(userid,PAGES,category,null, listener);
		}else if (userid > 0 && !like){
			asyncApi.usr_usr_items(userid,PAGES,category,null, listener);
		}
	}
	/**
	 * Both listeners show the end image after a success or an error. initListener attaches the
	 * adapter for the first time, while addImgsListner only notifies the adapter that is already
	 * attached.
	 */
	private void makeListners() {
		initListener = new ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorcode,Exception ex) {
				ItemGalleryActivity.this.showEndContent();
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				// When isNotAvailable reports true, the result is dropped and items and the cursor
				// stay unchanged.
				if (isNotAvailable()){
					return;
				}
				GZLog.d(resultSet.toString());
				ItemGalleryActivity.this.showEndContent();
				items.addAll(resultSet.info.items);
				imgNextRequestKey = resultSet.info.nextRequestKey;
				lvItemGallery.setAdapter(imageAdapter);
			}
		};
		addImgsListner = new ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorcode,Exception ex) {
				ItemGalleryActivity.this.showEndContent();
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if (isNotAvailable()){
					return;
				}
				GZLog.d(resultSet.toString());
				ItemGalleryActivity.this.showEndContent();

				items.addAll(resultSet.info.items);
				imgNextRequestKey = resultSet.info.nextRequestKey;
				imageAdapter.notifyDataSetChanged();
			}
		};
	}
	/**
	 * Reads items straight from the fragment. Row taps are handled through this class's onClick
	 * and the view tag, not through list item callbacks.
	 */
	public class ItemGalleryImageAdapter extends BaseAdapter  implements View.OnClickListener{

		private static final int CHECK_POINT = 50;
		private boolean bLeft = false;
		@Override
		public void onClick(View v) {
			// Stops at once if ZibitUtil.checkLogin returns false. Otherwise it reads the row
			// position stored in the tag, passes the item as Gson JSON in the arguments and tags
			// the detail fragment with that position.
			if (!ZibitUtil.checkLogin(ItemGalleryActivity.this.getActivity())){
				return;
			}

			int pos = (Integer) v.getTag();
			ItemDetailActivity detailActivity = new ItemDetailActivity();
			Bundle args = new Bundle();
			args.putString("ARGS_ZIBIT_ITEM_JSON",new Gson().toJson(items.get(pos)));
			detailActivity.setArguments(args);
			FragmentUtil.insertCenterFragment(ItemGalleryActivity.this.getActivity().getSupportFragmentManager(), detailActivity, "ITEMDETAIL"+pos);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GZLog.d(position+" "+convertView+" mode "+viewMode);
			View v;
			// Reuses convertView when one is given. The click listener and tag are set again each
			// time because a recycled view still carries an older position.
			if (convertView == null){
				v = ItemGalleryActivity.this.inflater.inflate(R.layout.fragment_main_item, parent, false);
			}else{
				v = convertView;
			}
			v.setOnClickListener(this);
			v.setTag(position);
			// load the next page when nearing the end of the list
			if (position >= items.size() - 5){
				loadItems(addImgsListner, true);
			}
			final ImageView ivProfile = (ImageView) v.findViewById(R.id.mainItemMyPicture);
			final TextView mainItemGoodCount = (TextView) v.findViewById(R.id.mainItemGoodCount);
			final TextView mainItemReplyCount = (TextView) v.findViewById(R.id.mainItemReplyCount);
			final RelativeLayout mainItemInfoWrapper = (RelativeLayout) v.findViewById(R.id.mainItemInfoWrapper);

			final int currentPosition = position;
			final ZibitItem item =  items.get(currentPosition);
			mainItemGoodCount.setText(item.likeCount+"");
			mainItemReplyCount.setText(item.commentCount+"");
			// If the writer has no photo, a coloured default picked by writer id is shown.
			// Otherwise the thumbnail loads with that same default as placeholder and is rounded
			// by the px_78 dimension.
			if (item.writer.photo == null){
				ivProfile.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(item.writer.id));
			}else{
				DisplayImageOptions	options = new DisplayImageOptions.Builder()
						.showImageOnLoading(ZibitUtil.getColorfulRoundedProfileDefaultImage(item.writer.id))
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.delayBeforeLoading(0)
						.imageScaleType(ImageScaleType.EXACTLY)
						.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.px_78),0))
						.build();
				imageLoader.displayImage(item.writer.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), ivProfile, options,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view,
										failReason);
								GZLog.d("profile image loading failed");
							}
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								GZLog.d("profile image uri: "+imageUri);
							}

						});
			}

			final ImageView mainItemCoverTypeIcon = (ImageView) v.findViewById(R.id.mainItemCoverTypeIcon);
			if (item.mainPhotoIconType == 0) {
				mainItemCoverTypeIcon.setVisibility(View.INVISIBLE);//공간을 남기기 위해
			} else {
				mainItemCoverTypeIcon.setVisibility(View.VISIBLE);
				// A nonzero icon type is mapped to its drawable through ZibitCoverType.
				mainItemCoverTypeIcon.setImageResource(ZibitCoverType.getResourceIDForCoverType(item.mainPhotoIconType));

			}

			final TextView mainItemMyName = (TextView) v.findViewById(R.id.mainItemMyName);
			final TextView mainItemMyLevel = (TextView) v.findViewById(R.id.mainItemMyLevel);
			final TextView mainItemTitle = (TextView) v.findViewById(R.id.mainItemTitle);
			final ImageView mainItemImageView = (ImageView) v.findViewById(R.id.mainItemImageView);
			mainItemMyName.setText(item.writer.nickname);
			mainItemMyLevel.setText(getString(R.string.USERINFO_LEVEL, item.writer.level));

			// The same position-based colour fills the row and sits behind the title text, so the
			// title blends into its stripe.
			int backgroundColor = ZibitUtil.getColorableBackground(position);
			SpannableString spannableString = SpannableString.valueOf(item.name);
			spannableString.setSpan(new BackgroundColorSpan(backgroundColor), 0, spannableString.length(), 0);
			mainItemTitle.setText(spannableString);
			v.setBackgroundColor(backgroundColor);

			ViewGroup.LayoutParams mainItemImageViewLayoutParams = mainItemImageView.getLayoutParams();

			// Sets the height from the device width, for example 1080 px * 0.7222222 = 779.99998,
			// which the int cast truncates to 779.
			float mainItemImageViewRatio = 0.7222222f;
			mainItemImageViewLayoutParams.height = (int) (pref.getDeviceWidth() * mainItemImageViewRatio);
			mainItemImageView.setLayoutParams(mainItemImageViewLayoutParams);


			// Removes the shadow when a load starts and puts it back when the load completes, so a
			// recycled row does not show a shadow over an empty image. After a failed load, the
			// shadow stays off.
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
			imageLoader.displayImage(item.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE),
					mainItemImageView, itemGalleryDisplayImageOption, imageLoadingListener);
			return v;

			
		}

		@Override
		public int getCount() {
			// Reads the items field on every call, so a list replaced by refresh is picked up
			// after notifyDataSetChanged.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null here and 0 from getItemId. Taps find their item through the view tag
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
