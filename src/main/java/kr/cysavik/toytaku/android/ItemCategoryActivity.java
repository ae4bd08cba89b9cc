/*
 * Shows item categories as a two-column list, each cell with a photo, category name and item
 * count, and opens a gallery for the tapped category. init() reads the fragment arguments in one
 * of two ways: a JSON list of category summaries, kept in the given order, or a user-detail JSON
 * plus a like flag, whose like or upload summaries are sorted by count. onCreateView() runs init()
 * first, then uses the fragment tag to set the title and add a header, either like percentages or
 * popular uploads. The adapter, the click handler and pull-to-refresh all read and replace the
 * shared fields categoryItems, zibitUser, zibitUserDetail and likeItems.
 */
package kr.cysavik.toytaku.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitCategoryInfo;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitItemSummaryInfo;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitUser;
import kr.cysavik.toytaku.android.protocol.ZibitUserDetail;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;

/**
 * 물품 카테고리 목록을 보여준다.
 * Fragment 태그에 따라 업로드 인기 물품(MyPopularItems) 또는 좋아요 통계를
 * 목록 상단에 추가로 보여준다.
 */
public class ItemCategoryActivity extends ZibitFragment {
	
	private int categoryId;
	/**
	 * Chooses likeItemSummary over itemSummary in init() and on refresh, and chooses the "like"
	 * gallery arguments on click; it is read from the arguments only on the profile path.
	 */
	private boolean likeItems; // likeItem 데이터인가
	
	/**
	 * Stays null until the first init(); once set, later init() calls skip parsing and only
	 * re-sort, and refresh swaps in a new list that the adapter reads on every call.
	 */
	private List<ZibitItemSummaryInfo> categoryItems; // 물품 카테고리 목록.
	
	/**
	 * Created once and re-attached to each newly inflated list view, so a recreated view keeps the
	 * same adapter.
	 */
	private ItemCategoryAdapter categoryAdapter;
	/**
	 * Needed by pull-to-refresh for the user id and by the other-user title for the nickname; it
	 * stays null unless a user JSON was passed or a refresh succeeded.
	 */
	private ZibitUser zibitUser; // 유저 정보
	/**
	 * Null means the plain category mode, which onClick uses to pick gallery arguments without a
	 * user id.
	 */
	private ZibitUserDetail zibitUserDetail; // 유저 상세 정보
	
	/**
	 * Kept from onCreateView so the header builders and getView can inflate layouts later.
	 */
	private LayoutInflater inflater;
	
	/**
	 * Set in onCreateView before any row can be clicked, and used by the adapter's onClick.
	 */
	private FragmentManager fragmentManager;
	/* UNIVERSAL IMAGE LOADER */
	private DisplayImageOptions lowQualityDisplayImageOption;
	/**
	 * Assigned in onCreateView, so getView must not run before it; getView uses it for left
	 * images.
	 */
	private ImageLoader imageLoader;
	/* UNIVERSAL IMAGE LOADER */
	/* ITEM CATEGORY ADAPTER args */
	public static final String ARGS_LIKEITEMS = "likeItems";
	/**
	 * When this key holds a JSON array, init() treats the fragment as opened from a category and
	 * ignores the user keys.
	 */
	public static final String ARGS_ARR_ITEMSUMMARY = "arr_itemsummary";
	/**
	 * Holds the user as JSON; it is optional on the profile path.
	 */
	public static final String ARGS_ZIBIT_USER = "zibit_user";
	/**
	 * Holds the user detail as JSON; on the profile path init() dereferences the parsed object, so
	 * it must be present there.
	 */
	public static final String ARGS_ZIBIT_USER_DETAIL = "zibit_user_detail";
	/* ITEM CATEGORY ADAPTER args */

	private PullToRefreshListView itemCategoryListView;
	
	/**
	 * Inflated fresh by whichever header builder runs and added to the list as a header view.
	 */
	private RelativeLayout statisticsRoot; // 물품 카테고리 상단 리스트 목록.
	
	/**
	 * Builds the image options once per instance: a black placeholder while loading, memory and
	 * disc caching, RGB_565 bitmaps using 2 bytes per pixel instead of 4 for ARGB_8888, and
	 * power-of-two downsampling.
	 */
	public ItemCategoryActivity() {
		lowQualityDisplayImageOption = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.black)
				.cacheInMemory(true).cacheOnDisc(true).delayBeforeLoading(0).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new PhotoviewBitmapDisplayer()).build();
	}
	
	// 갯수 순으로 리스트 정렬을 위한 comparator 객체
	private Comparator<ZibitItemSummaryInfo> comparator = new Comparator<ZibitItemSummaryInfo>() {
		@Override
		public int compare(ZibitItemSummaryInfo lhs, ZibitItemSummaryInfo rhs) {
			// Orders by itemCount descending, so counts 3, 7, 5 sort to 7, 5, 3; ties return 0,
			// and because Collections.sort is stable, equal counts keep their incoming order.
			return lhs.itemCount > rhs.itemCount ? -1 : lhs.itemCount == rhs.itemCount ? 0 : 1;
		}
	};
	
	/**
	 * Fills categoryItems from the arguments; onCreateView calls it first because the title logic,
	 * the headers and the adapter all read the fields it sets.
	 */
	public void init() {
		// Fragment가 실행됐을 때 넘어온 인자들.
		Bundle args = getArguments();
		// Null when the fragment was opened from a profile rather than from a category.
		String itemSummaryJson = args.getString(ARGS_ARR_ITEMSUMMARY);
		
		// 물품 카테고리 목록을 위한 객체 생성.
		if (categoryItems == null) {
			// Reached only on the first call; a recreated view finds the list already filled and
			// falls through to the sort.
			categoryItems = new ArrayList<ZibitItemSummaryInfo>();
			
			// 넘어왔을 때 카테고리를 확인하는 부분
			// itemSummaryJSON인 경우는 카테고리로부터 넘어오는 경우...
			// 나머지 부분은 프로필 등의 화면에서 넘어오는 경우...
			/* 카테고리에서 Fragment 로드되는 경우 */
			if (itemSummaryJson != null) {
				// Clearing the detail puts onClick into plain category mode.
				zibitUserDetail = null;
				// The TypeToken supplies the full generic List type, which Gson cannot get from a
				// class literal because of erasure.
				List<ZibitItemSummaryInfo> result = new Gson().fromJson(itemSummaryJson, new TypeToken<List<ZibitItemSummaryInfo>>(){}.getType());
				// Returning here skips the sort below, so the category list keeps the order of the
				// JSON.
				categoryItems.addAll(result);
				// 이 경우에는 정렬하지 않는다.
				return;
			} else /*  프로필 등의 화면에서 넘어온 경우 */ {
				// 넘어온 자식 값들이 Json인 경우가 있기 때문에 일단 Json으로 받음.
				String zibitUserDetailJson = args.getString(ARGS_ZIBIT_USER_DETAIL);
				String zibitUserJson = args.getString(ARGS_ZIBIT_USER);
				
				// Missing key defaults to false, meaning uploaded items.
				likeItems = args.getBoolean(ARGS_LIKEITEMS, false); // 넘어온 데이터가 like데이터 인가?
				
				// 좋아요, 업로드 갯수를 확인해서 카테고리 항목에 새로 삽입.
				if (zibitUserDetail == null) {
					// zibitUserDetail is always null here on the first call, so this check always
					// parses.
					zibitUserDetail = new Gson().fromJson(zibitUserDetailJson, ZibitUserDetail.class);
				}
				
				// The list was just created, so it is empty here and likeItems alone decides which
				// summary list is copied.
				if (categoryItems.size() == 0 && likeItems) {
					categoryItems.addAll(zibitUserDetail.likeItemSummary);
				}
				else if (categoryItems.size() == 0) {
					// The uploaded-item summaries are copied when the like flag is false.
					categoryItems.addAll(zibitUserDetail.itemSummary);
				}
				
				// 프로필 등의 화면에서 오는 경우에도 zibtiUser가 있는 경우가 있음.
				if (zibitUser == null && zibitUserJson != null) {
					// Without a user JSON zibitUser stays null, and pull-to-refresh then ends at
					// once without a request.
					zibitUser = new Gson().fromJson(zibitUserJson, ZibitUser.class);
				}
			}
		}

		// 카테고리 갯수별로 목록을 재정렬 시도.
		Collections.sort(categoryItems, comparator);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fragment요청시 넘어온 자식 정보 및 기본 설정 parsing, 설정 부분.
		init();
		
		// Cast assumes the host activity is a RootFragmentActivity, whose title methods are called
		// below.
		RootFragmentActivity rootFragmentActivity = (RootFragmentActivity) getActivity();
		
		this.inflater = inflater;
		
		/* UNIVERSAL IMAGE LOADER */
		imageLoader = ImageLoader.getInstance();
		/* UNIVERSAL IMAGE LOADER */
		
		// XML 생성하는 부분.
		View view = this.inflater.inflate(R.layout.activity_item_category, container, false);
		
		// 현재 View의 목록(Pull To Refresh 적용한 ListView), GNB적용부분
		itemCategoryListView = (PullToRefreshListView) view.findViewById(R.id.item_category_listView);
		
		// 태그에 따라 GNB 제목과 상단 리스트를 설정.
		if (getTag().contains("ITEMCATEGORY_myupload_")) {	// 내가 업로드한 경우...
			// Uses the own-profile title only for a logged-in account whose id matches the detail
			// id; otherwise the title embeds zibitUser.nickname, so zibitUser must be set on that
			// path.
			if (pref.isLogin() && pref.account.id == zibitUserDetail.id) { // 로그인 상태이고 본인의 프로필인 경우
				rootFragmentActivity.changeGnbTitle(getString(R.string.PROFILE_MY_PHOTOS_FIELD_TITLE));
			} else { // 타인의 프로필인 경우 
				rootFragmentActivity.changeGnbTitle(getString(R.string.PROFILE_MY_PHOTOS_FIELD_TITLE_WITH_NICKNAME, zibitUser.nickname));
			}
			// Runs after init(), because it reads zibitUserDetail.myPopularItems and the inflater
			// stored above.
			initUploadItemStatistics();
		} else if (getTag().contains("ITEMCATEGORY_like_")) { // 내가 좋아요한 경우...
			if (pref.isLogin() && pref.account.id == zibitUserDetail.id) { // 로그인 상태이고 본인의 프로필인 경우
				rootFragmentActivity.changeGnbTitle(getString(R.string.PROFILE_LIKE_PHOTOS_FIELD_TITLE));
			} else { // 타인의 프로필인 경우 
				rootFragmentActivity.changeGnbTitle(getString(R.string.WISH_LIST_NAME));
			}
			// Must follow init(), since it reads the sorted categoryItems to compute the
			// percentages.
			initLikeItemStatistics();
		} else { // 일반 카테고리인 경우...
			RootFragmentActivity rootActivity = (RootFragmentActivity) this.getActivity();
			// Uses categoryId to set the title in category mode.
			rootActivity.changeGnbTitleBycategoryId(categoryId);
		}
		
		// 각종 정보에 대한 Listener, Adapter 등록 및 데이터 리로딩 부분
		// PTR Listener, 상세정보에 대한 Listener 등록.
		if (categoryAdapter == null) {
			// The first creation builds the adapter; its gridSize field is computed at this point
			// from device width and resources.
			categoryAdapter = new ItemCategoryAdapter();
			itemCategoryListView.setAdapter(categoryAdapter);
		} else {
			// On a recreated view the existing adapter and its data are reused unchanged.
			itemCategoryListView.setAdapter(categoryAdapter);
		}
		
		// FragmentActivity로부터 FragmentManager 획득
		fragmentManager = this.getActivity().getSupportFragmentManager();

		// 콜랙션 목록 Ptr Listener.
		itemCategoryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				// With no user id there is nothing to reload, so the spinner is stopped
				// immediately.
				if (zibitUser == null) {
					refreshView.onRefreshComplete();
					return;
				}
				// Fetches the user again by id; the callback below rebuilds the list from the
				// response.
				asyncApi.usr_usr(zibitUser.id, new ZibitAPI.ZibitAPIListener() {
					@Override
					public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
						// The spinner is stopped only while isNotAvailable() returns false.
						if (!isNotAvailable()) {
							refreshView.onRefreshComplete();
						}
					}
					
					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						// Returns before touching any fields when isNotAvailable() is true.
						if (isNotAvailable()) {
							return;
						}
						
						// A new list replaces the old one; the adapter reads the field on every
						// call, so it picks up the replacement.
						categoryItems = new ArrayList<ZibitItemSummaryInfo>();
						zibitUser = resultSet.info.user;
						zibitUserDetail = resultSet.info.userDetail;
						
						// Follows the same like/upload choice as init(), so a refresh keeps the
						// same kind of list.
						if (likeItems) {
							categoryItems.addAll(zibitUserDetail.likeItemSummary);
						} else {
							categoryItems.addAll(zibitUserDetail.itemSummary);
						}

						// 아이템 목록에 대한 재정렬 시도.
						Collections.sort(categoryItems, comparator);
						// Only the grid is refreshed; the header statistics built in onCreateView
						// keep their earlier values.
						categoryAdapter.notifyDataSetChanged();
						refreshView.onRefreshComplete();
					}
				});
			}
		});
		
		return view;
	}
	
	// ======================================================================
	// LikeItem에 대한 상단부 뷰를 생성하는 부분.
	// ======================================================================
	private void initLikeItemStatistics() {
		
		// XML에서 해당 객체를 생성.
		statisticsRoot = (RelativeLayout) inflater.inflate(R.layout.listview_like_item_statistics, null);
		
		// 좋아요 물품 합계
		int totalLikeItem = 0;
		// The total is the sum of every category's count, and each bar's percent below is measured
		// against it.
		for (ZibitItemSummaryInfo itemSummaryInfo : categoryItems) {
			totalLikeItem += itemSummaryInfo.itemCount;
		}
		
		TextView likeItemTotalCount = (TextView) statisticsRoot.findViewById(R.id.likeItemTotalCount);
		likeItemTotalCount.setText(String.valueOf(totalLikeItem));
		
		// 해당 기기의 Width를 저장.
		int deviceWidth = pref.getDeviceWidth();
		// 기기 Width의 70%를 대충 계산.
		int fullGraphWidth = (int)((double)deviceWidth * 0.7);
		
		// Stores the first row's percent so rows 2 and 3 can be scaled relative to it.
		int fullGraphPercent = 0;
		
		// 상위 3개 카테고리만 표시하므로, 표시할 갯수를 알아낸다.
		int loopCount = categoryItems.size() >= 3 ? 3 : categoryItems.size();
		
		// 요소갯수가 3개 미만인 경우에는 필요없는 비율들을 Gone 시키는 처리를 해준다.
		if (loopCount < 3) {
			// Hides the unused rows so that only rows with data remain visible.
			hideOthers(loopCount);
		}
		
		// 카테고리 이름, 비율 표시부.
		TextView likeLabel = null;
		TextView likeImg = null;
		// This wrapper holding the total count is re-anchored below the last visible bar in case
		// 0.
		LinearLayout totalLikeTextViewWrapper = (LinearLayout)statisticsRoot.findViewById(R.id.likeItemTotalCountWrapper);
		
		// 각 Row 데이터에 대해 그래프와 텍스트를 처리한다.
		for (int i = 0; i < loopCount; i++) {
			
			View bar = null;
			ZibitItemSummaryInfo itemSummaryInfo = categoryItems.get(i);
			// Integer truncation: 7 of 15 gives 46.66, shown as 46; if the total is 0, the float
			// NaN casts to 0.
			int percent = (int) ((float) itemSummaryInfo.itemCount / (float) totalLikeItem * 100);
			// Looks up the category name by id in the preferences map; the result is dereferenced
			// at the end of the loop.
			ZibitCategoryInfo itemNode = pref.categoryInfoMap.get(itemSummaryInfo.categoryId);
			
			switch (i) {
			case 0:
				likeLabel = (TextView) statisticsRoot.findViewById(R.id.likeItem1Title);
				likeImg = (TextView) statisticsRoot.findViewById(R.id.likeItem1Percent);
				bar = statisticsRoot.findViewById(R.id.likeItem1Graph);
				
				// The first bar width is proportional to its percent of the full width: 40% of 756
				// gives 302.
				int width = (int) (((double)fullGraphWidth * (double)percent) / 100d);
				
				// The first bar is kept at least half the full width; in the example 302 becomes
				// 378, and the full width shrinks to 378 so the later rows scale against it.
				if (width < (fullGraphWidth / 2)) {
					width = fullGraphWidth / 2;
					fullGraphWidth = width;
				}
				
				fullGraphPercent = percent;
				bar.getLayoutParams().width = width;
				
				// With one or two rows, the total text is placed under the last visible graph
				// instead of where the layout puts it.
				if (loopCount == 1) {
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)totalLikeTextViewWrapper.getLayoutParams();
					param.addRule(RelativeLayout.BELOW, R.id.likeItem1Graph);
				} else if (loopCount == 2) {
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)totalLikeTextViewWrapper.getLayoutParams();
					param.addRule(RelativeLayout.BELOW, R.id.likeItem2Graph);
				}
				break;

			case 1:
				likeLabel = (TextView) statisticsRoot.findViewById(R.id.likeItem2Title);
				likeImg = (TextView) statisticsRoot.findViewById(R.id.likeItem2Percent);
				bar = statisticsRoot.findViewById(R.id.likeItem2Graph);
				// When the first percent is under 50, later bars are scaled relative to the first:
				// 378 × 30 / 40 gives 283, so the bars stay in proportion to the first one.
				if (fullGraphPercent < 50) {
					bar.getLayoutParams().width = (int) ((float)(fullGraphWidth * percent) / (float)fullGraphPercent);
				} else {
					// Otherwise each bar is its plain share of the full width: 25% of 756 gives
					// 189.
					bar.getLayoutParams().width = (int) (((double)fullGraphWidth * (double)percent) / 100d);
				}
				break;

			case 2:
				likeLabel = (TextView) statisticsRoot.findViewById(R.id.likeItem3Title);
				likeImg = (TextView) statisticsRoot.findViewById(R.id.likeItem3Percent);
				bar = statisticsRoot.findViewById(R.id.likeItem3Graph);
				if (fullGraphPercent < 50) {
					bar.getLayoutParams().width = (int) ((float)(fullGraphWidth * percent) / (float)fullGraphPercent);
				} else {
					bar.getLayoutParams().width = (int) (((double)fullGraphWidth * (double)percent) / 100d);
				}
				break;
			}
			
			// itemNode comes from the map lookup above, so every shown category id needs an entry
			// there.
			likeLabel.setText(itemNode.name);
			likeImg.setText(percent + "%");
		}
		
		// 해당 View의 상단부로 이 Root View에 등록된 요소가 붙어야 한다.
		itemCategoryListView.getRefreshableView().addHeaderView(statisticsRoot);
	}
	
	// ======================================================================
	// Upload에 대한 상단부 뷰를 생성하는 부분.
	// ======================================================================
	private void initUploadItemStatistics() {
		// Inflated without a parent; addHeaderView below attaches it.
		statisticsRoot = (RelativeLayout) inflater.inflate(R.layout.listview_my_item_statistics, null);
		
		// 업로드에 대한 인기 사진들을 이곳에 등록한다.
		for (int i = 0; i < zibitUserDetail.myPopularItems.size(); i++) {
			ZibitItem item = zibitUserDetail.myPopularItems.get(i);
			
			ImageView itemImage = null;
			TextView itemTitle = null;
			FrameLayout wrapper = null;
			// Only indices 0, 1 and 2 map to a slot in the layout.
			switch (i) {
			case 0:
				wrapper = (FrameLayout) statisticsRoot.findViewById(R.id.myTop1Wrapper);
				itemImage = (ImageView) statisticsRoot.findViewById(R.id.myTop1ItemImage);
				itemTitle = (TextView) statisticsRoot.findViewById(R.id.myTop1ItemTitle);
				break;
			case 1:
				wrapper = (FrameLayout) statisticsRoot.findViewById(R.id.myTop2Wrapper);
				itemImage = (ImageView) statisticsRoot.findViewById(R.id.myTop2ItemImage);
				itemTitle = (TextView) statisticsRoot.findViewById(R.id.myTop2ItemTitle);
				break;
			case 2:
				wrapper = (FrameLayout) statisticsRoot.findViewById(R.id.myTop3Wrapper);
				itemImage = (ImageView) statisticsRoot.findViewById(R.id.myTop3ItemImage);
				itemTitle = (TextView) statisticsRoot.findViewById(R.id.myTop3ItemTitle);
				break;
			}
			
			// 이미지 로드.
			ImageLoader.getInstance().displayImage(
					item.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_HQ), itemImage, lowQualityDisplayImageOption);

			itemTitle.setText(item.name);
			// Each slot that receives an item is made visible here.
			wrapper.setVisibility(View.VISIBLE);
			wrapper.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 로그인 여부 체크.
					if (ZibitUtil.checkLogin(getActivity())) {
						Bundle args = new Bundle();
						// The item is passed as JSON under this key, and the detail fragment is
						// tagged with the item id.
						args.putString("ARGS_ZIBIT_ITEM_JSON", (new Gson()).toJson(item));
						ItemDetailActivity detailActivity = new ItemDetailActivity();
						detailActivity.setArguments(args);
						
						// 상세 화면 삽입.
						FragmentUtil.insertCenterFragment(getActivity()
								.getSupportFragmentManager(), detailActivity, "itemDetail" + item.id);
					}
				}
			});
		}
		
		itemCategoryListView.getRefreshableView().addHeaderView(statisticsRoot);
	}
	
	// 상단부 LikeItem View의 나머지 요소들을 Hide하는 함수.
	private void hideOthers(int loopCount) {
		// hideOthers is only called with loopCount below 3, so row 3 is always hidden here.
		if (loopCount < 3) {
			statisticsRoot.findViewById(R.id.likeItem3Title).setVisibility(View.GONE);
			statisticsRoot.findViewById(R.id.likeItem3Percent).setVisibility(View.GONE);
			statisticsRoot.findViewById(R.id.likeItem3Graph).setVisibility(View.GONE);
		}
		
		// The hiding adds up: a count of 1 also hides row 2, while a count of 2 leaves row 2
		// visible.
		if (loopCount < 2) {
			statisticsRoot.findViewById(R.id.likeItem2Title).setVisibility(View.GONE);
			statisticsRoot.findViewById(R.id.likeItem2Percent).setVisibility(View.GONE);
			statisticsRoot.findViewById(R.id.likeItem2Graph).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 물품 카테고리 List Adapter
	 */
	public class ItemCategoryAdapter extends BaseAdapter implements View.OnClickListener {
		
		/**
		 * Each cell is half the device width minus the px_5 dimension; with 1080 px and a 5 px
		 * dimension, (1080 − 5) / 2 gives 537 by integer division.
		 */
		private final int gridSize = (pref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_5)) / 2;
		
		@Override
		public int getCount() {
			// Empty lists give 0 rows, and lists of 1 or 2 give 1 row.
			int count = categoryItems.isEmpty() ? 0 : 1;
			
			if (categoryItems.size() >= 3) { // 카테고리 항목이 3개 이상이면.
				// From three items on, the row count is the size halved and rounded up: 5 items
				// give 3 rows.
				count = categoryItems.size() / 2 + (categoryItems.size() % 2 == 0 ? 0 : 1); // 갯수에 따라 1줄씩 추가.
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Each row holds two categories, so position p starts at index 2p.
			return categoryItems.get(position * 2);
		}

		@Override
		public long getItemId(int position) {
			return categoryItems.get(position * 2).categoryId;
		}

		// 각각의 데이터를 보여주는 부분에 대한 설정.
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are reused as they are; both branches below set every visibility and
			// listener, so no state carries over from a previous row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_collection_item, parent, false);
			}
			
			LinearLayout llLeft = (LinearLayout) convertView.findViewById(R.id.item_category_item_left_ll);
			LinearLayout llRight = (LinearLayout) convertView.findViewById(R.id.item_category_item_right_ll);
			
			FrameLayout rightCategoryItemWrapper = (FrameLayout)convertView.findViewById(R.id.rightCategoryItemWrapper);
			RelativeLayout categoryEmptyWrapper = (RelativeLayout)convertView.findViewById(R.id.categoryEmptyWrapper);
			
			ImageView ivLeft = (ImageView) convertView.findViewById(R.id.item_category_item_left_img);
			ImageView ivRight = (ImageView) convertView.findViewById(R.id.item_category_item_right_img);

			TextView tvLeftName = (TextView) convertView.findViewById(R.id.item_category_item_left_category_name_tv);
			TextView tvRightName = (TextView) convertView.findViewById(R.id.item_category_item_right_category_name_tv);

			TextView tvLeftCount = (TextView) convertView.findViewById(R.id.item_category_item_left_category_count_tv);
			TextView tvRightCount = (TextView) convertView.findViewById(R.id.item_category_item_right_category_count_tv);
			
			int itemIndex = position * 2;

			ZibitItemSummaryInfo item = categoryItems.get(itemIndex);
			int itemMargin = getResources().getDimensionPixelSize(R.dimen.px_10);
			// Cell height is width times this ratio: 537 × 0.5633803 gives 302.
			float ratio = 0.5633803f;

			LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) llLeft.getLayoutParams();
			leftParams.bottomMargin = itemMargin;
			leftParams.width = gridSize;
			leftParams.height = (int) (gridSize * ratio);
			llLeft.setLayoutParams(leftParams);

			LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) llRight.getLayoutParams();
			rightParams.bottomMargin = itemMargin;
			rightParams.width = gridSize;
			rightParams.height = (int) (gridSize * ratio);
			llRight.setLayoutParams(rightParams);
			
			imageLoader.displayImage(item.mainItemPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LQ), ivLeft, lowQualityDisplayImageOption);
			ivLeft.getLayoutParams().width = gridSize;
			ivLeft.getLayoutParams().height = gridSize;

			tvLeftName.setText(pref.getCategoryTitle(item.categoryId));
			tvLeftCount.setText(item.itemCount + "");
			
			// The tag holds the category id as a boxed Integer, which onClick casts back.
			llLeft.setTag(item.categoryId);
			
			// The right cell shows the next index, if the list has one.
			itemIndex++;

			// 목록의 끝이라 오른쪽 항목이 없는 경우.
			if (itemIndex >= categoryItems.size() )
			{
				// 우측 컬럼 사용 안함.
				categoryEmptyWrapper.setVisibility(View.VISIBLE);
				rightCategoryItemWrapper.setVisibility(View.GONE);
				
				llLeft.setOnClickListener(this);
				
				// Clearing the listener keeps a recycled row's hidden right cell from opening its
				// previous category.
				llRight.setOnClickListener(null);
			}
			else
			{
				// 우측 컬럼 사용.
				categoryEmptyWrapper.setVisibility(View.GONE);
				rightCategoryItemWrapper.setVisibility(View.VISIBLE);
				
				ZibitItemSummaryInfo rightItem = categoryItems.get(itemIndex);

				ImageLoader.getInstance().displayImage(rightItem.mainItemPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LQ),
						ivRight, lowQualityDisplayImageOption);
				ivRight.getLayoutParams().width = gridSize;
				ivRight.getLayoutParams().height = gridSize;

				tvRightName.setText(pref.getCategoryTitle(rightItem.categoryId));
				tvRightCount.setText(rightItem.itemCount + "");
				llRight.setTag(rightItem.categoryId);
				
				llLeft.setOnClickListener(this);
				llRight.setOnClickListener(this);
			}

			return convertView;
		}
		
		// 첫 번째 항목이 아닌가?
		@SuppressWarnings("unused")
		private boolean notFirstRow(int itemIndex) {
			return itemIndex > 0;
		}
		
		// 개별 항목의 클릭 이벤트 처리부
		@Override
		public void onClick(View v) {
			// A null zibitUserDetail means category mode; otherwise the user id and the like flag
			// are passed, and the fragment tag carries the user id and like/upload.
			GridGalleryFragment gridGalleryFragment = new GridGalleryFragment();
			Bundle args = new Bundle();
			
			if (zibitUserDetail == null) { // 좋아요/내 컬렉션이 아니면 
				args.putInt("category", (Integer) v.getTag());
				gridGalleryFragment.setArguments(args);
				FragmentUtil.insertCenterFragment(fragmentManager, gridGalleryFragment, "GALLERY0");
			} else {
				if (likeItems) { // 좋아요를 한 유저 아이템의 상세 카테고리면...
					args.putInt("category", (Integer) v.getTag());
					args.putInt("userid", zibitUserDetail.id);
					args.putBoolean("like", true);
					gridGalleryFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(fragmentManager, gridGalleryFragment, "GALLERY_" + zibitUserDetail.id + "_like");
				} else { // 등록한 유저 아이템의 상세 카테고리면...
					args.putInt("category", (Integer) v.getTag());
					args.putInt("userid", zibitUserDetail.id);
					args.putBoolean("like", false);
					gridGalleryFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(fragmentManager, gridGalleryFragment, "GALLERY_" + zibitUserDetail.id + "_upload");
				}
			}
		}
	};
}
