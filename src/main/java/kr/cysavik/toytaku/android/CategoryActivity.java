/*
 * Shows a category menu as a fragment. It has shortcut icons, a search bar and an expandable list.
 * The list's groups are built on the fly from the category and interest lists held by ZibitPref,
 * with a fixed title row between the two sections. Tapping a row opens a gallery fragment and
 * marks that category as watched, which turns its new mark off. A search choice is stored in the
 * static activityResult through setActivityResult. onResume reads that value on its next run and
 * opens the keyword gallery, item detail, user info, media link or media search screen that the
 * "type" extra selects.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.model.ZibitConstant.LIFE_TALK_BOARD_ID;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitCategoryInfo;
import kr.cysavik.toytaku.android.protocol.ZibitInterestInfo;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitMedia;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitUser;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

public class CategoryActivity extends ZibitFragment {
	private ExpandableListView categoryListView;
	private CategoryAdapter categoryAdapter;
	private LayoutInflater inflater;
	private ZibitPref pref;
	private FragmentManager fragmentManager;
	
	/**
	 * Static, so a value stored before this fragment resumes (or while another instance exists) is
	 * still seen by the next onResume. It holds "type" plus the extras each case reads.
	 */
	private static Intent activityResult;
	private View clickableViewSearchPopup;
	public static final int REQUEST_CODE_SEARCH_POPUP_DEFAULT = 0;
	private static final int CATEGORY_GROUP_TYPE = 0;
	private static final int INTEREST_TITLE_GROUP_TYPE = 1;
	private static final int INTEREST_GROUP_TYPE = 2;
	
	public static void setActivityResult(Intent intent){
		activityResult = intent;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The search popup is re-enabled before "type" is checked, so it happens whenever a result
		// is waiting, even one with no type.
		if(activityResult != null) {
			 ((RootFragmentActivity)getActivity()).activeSearchPopup(true);
			 int type=activityResult.getIntExtra("type", -1);		
			 if(type != -1) {
				 switch (type) {
				 // Keyword search: opens a GridGalleryFragment with category 0. Its tag holds the
				 // keyword, so for "robot" the tag is "GALLERY_robot_search". The same tag is also
				 // given to the back button.
				 case 0:
					 //< 키워드
					 String keyword = activityResult.getStringExtra("keyword");
	
					 GridGalleryFragment galleryAcitivty = new GridGalleryFragment();
					 Bundle args = new Bundle();
					 args.putInt("category", 0);
					 args.putString("keyword", keyword);
	
					 //< 태그 설정
					 String tag = "GALLERY_" + keyword + "_search";
					 ((RootFragmentActivity)getActivity()).setEnableBackButtonFragmentTag(tag);				 	
					 galleryAcitivty.setArguments(args);
					 FragmentUtil.insertCenterFragment(fragmentManager, galleryAcitivty, tag);			 
					 break;
				 // Item result: with no "id" extra nothing opens. A user who is not logged in
				 // stops the method here.
				 case 1:
					 //< 아이템
					 final int itemId=activityResult.getIntExtra("id", -1);
					 if(itemId != -1)
					 {
						 if(!ZibitUtil.checkLogin(getActivity()))
							 return;
						 final ItemDetailActivity detailActivity = new ItemDetailActivity();
						 final Bundle args1 = new Bundle();						 
						 final String tag1 = "ITEMDETAIL" + itemId;
						 ((RootFragmentActivity)getActivity()).setEnableBackButtonFragmentTag(tag1);				 	
						 //< 아이템 정보가 없다.
						 progressApi.item_item(itemId, new ZibitAPI.ZibitAPIListener() {

							 @Override
							 public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
								 args1.putInt("itemID", itemId);
								 detailActivity.setArguments(args1);
								 FragmentUtil.insertCenterFragment(fragmentManager, detailActivity, tag1);
							 }

							 @Override
							 public void onComplete(ZibitResultSet resultSet, int requestTag) {
								 // The result is dropped when isNotAvailable reports true, so no
								 // fragment is inserted after the screen has gone away.
								 if (isNotAvailable())
									 return;
								 ZibitItem item = resultSet.info.item;
								 Gson gson = new Gson();
								 String itemJson = gson.toJson(item);
								 args1.putString("ARGS_ZIBIT_ITEM_JSON", itemJson);
								 detailActivity.setArguments(args1);
								 FragmentUtil.insertCenterFragment(fragmentManager, detailActivity, tag1);
							 }
						 });
					 }
					 break;
				 case 2:
					 //< 유저정보
					 String userJson = activityResult.getStringExtra("user");
					 // Gson returns null for a null or empty string, so a missing "user" extra
					 // opens nothing.
					 ZibitUser user = new Gson().fromJson(userJson, ZibitUser.class);
					 if(user != null)
					 {		
						 if(!ZibitUtil.checkLogin(getActivity()))
							 return;
						 UserInfoActivity userInfoActivity = new UserInfoActivity();
						 Bundle args2 = new Bundle();
						 // The user is serialized again rather than passing userJson along.
						 // "needLoading" asks the info screen to fetch fresh data, and the
						 // "USERINFO" + id tag keeps each user's screen apart.
						 args2.putString("zibitUser", new Gson().toJson(user));
						 args2.putBoolean("needLoading", true);
						 userInfoActivity.setArguments(args2); 
						 String tag2 = "USERINFO" + user.id;
						 ((RootFragmentActivity)getActivity()).setEnableBackButtonFragmentTag(tag2);				 	
						 FragmentUtil.insertCenterFragment(fragmentManager, userInfoActivity, tag2);
					 }
					 break;
				 case 3:
					 //< 미디어		
					 ZibitMedia media = activityResult.getParcelableExtra("media");				
					 // The media's event URI serves as both the back-button tag and the target
					 // passed to ZibitDispatchUtil.dispatch.
					 String uri=media.event.uri;				
					 ((RootFragmentActivity)getActivity()).setEnableBackButtonFragmentTag(uri);
					 ZibitDispatchUtil.dispatch(((RootFragmentActivity)getActivity()), uri);
					 break;
				 case 4:
					 //< 미디어검색
					 keyword=activityResult.getStringExtra("keyword");
					 MediaSearchResultFragment mediaSearchResultFragment=new MediaSearchResultFragment();
					 Bundle args4=new Bundle();
					 args4.putString("keyword", keyword);
					 mediaSearchResultFragment.setArguments(args4);
					 tag = "MEDIA_SEARCH_RESULT_" + keyword;
					 ((RootFragmentActivity)getActivity()).setEnableBackButtonFragmentTag(tag);
					 FragmentUtil.insertCenterFragment(fragmentManager, mediaSearchResultFragment, tag);		 				
					 break;
				 }
				 // Clearing the result makes it run only once, so later resumes don't reopen the
				 // same screen.
				 activityResult = null;
			 }
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter inflates its rows later with this inflater, so it must be stored before the
		// adapter is first asked for views.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.activity_category, container, false);
		pref = ZibitPref.getInstance();
		fragmentManager = getActivity().getSupportFragmentManager();
		
		//< 명예의 전당
		ImageView hallOfFameIcon = (ImageView) view.findViewById(R.id.hallOfFameIcon);
		hallOfFameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), new HallOfFameFragment(), "HallOfFame");
			}
		});
		
		//< 라이프 토크
		ImageView loungeIcon = (ImageView) view.findViewById(R.id.loungeIcon);
		final View lifeTalkNewMarkIcon = view.findViewById(R.id.talk_wrapper).findViewById(R.id.categoryNewMark);  
		loungeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The board is recorded as watched and its new mark hidden right away, before the
				// talk list opens.
				pref.setWatchedTalkBoard(LIFE_TALK_BOARD_ID);
				lifeTalkNewMarkIcon.setVisibility(View.INVISIBLE);
				FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), new LifeTalkListFragment(), "LifeTalkListFragment");
			}
		});
		
		//< 미디어
		ImageView mediaIcon = (ImageView) view.findViewById(R.id.mediaIcon);
		view.findViewById(R.id.mediaWrapper);
		mediaIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The news flag is cleared and the right menu refreshed, so that menu stops
				// showing new media.
				pref.setExistNewNewsVersion(false);
				((RootFragmentActivity)getActivity()).refreshRightMenu();				
				
				FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), new MediaListFragment(), "MediaListFragment");
			}
		});
		
		categoryListView = (ExpandableListView) view.findViewById(R.id.categoryList);
		// A tap on a child expands its group again if the group is not terminal. Returning false
		// leaves the click unconsumed.
		categoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				GZLog.d("item " + childPosition + " of group " + groupPosition + " clicked.");
				ZibitCategoryInfo subcategoryInfo = (ZibitCategoryInfo) categoryAdapter.getGroup(groupPosition);
				if(!subcategoryInfo.isTerminal()) {
					parent.expandGroup(groupPosition);
				}
				return false;
			}
		});

		// The adapter survives view re-creation, so a rebuilt view reuses it rather than making a
		// new one.
		if(categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter();
		}
		categoryListView.setAdapter(categoryAdapter);

		clickableViewSearchPopup = view.findViewById(R.id.LinearLayout_search_popup);
		clickableViewSearchPopup.setOnClickListener(searchPopupListener);

		return view;
	}
	/**
	 * Launches the search popup activity. onResume reads whatever is stored through
	 * setActivityResult afterwards.
	 */
	private View.OnClickListener searchPopupListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SearchPopupActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * The flat group layout has categories first, then one interest title row, then the interests.
	 * With 3 categories and 2 interests there are 6 groups: 0–2 are categories, 3 is the title,
	 * and 4–5 map to interestInfos indexes 0 and 1 through groupPosition − (3 + 1).
	 */
	private class CategoryAdapter extends BaseExpandableListAdapter {
		/**
		 * Image options with memory and disc caching, no load delay, exact scaling and the
		 * photo-view displayer.
		 */
		private DisplayImageOptions transparentDisplayImageOption = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.delayBeforeLoading(0)
		.displayer(new PhotoviewBitmapDisplayer())
		.imageScaleType(ImageScaleType.EXACTLY)		
		.build();

		/**
		 * Captured when the adapter is built and refreshed on each getGroupCount, so the group
		 * ranges below match the category count the list last read.
		 */
		private int categoryGroupCount = pref.getCategorySize();
		@Override
		public int getGroupCount() {
			// The category count is re-read here so the range checks in the other methods follow
			// the latest size. The +1 is the interest title row.
			categoryGroupCount = pref.getCategorySize();
			return categoryGroupCount + pref.getInterestInfosSize() + 1;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			// Only non-terminal categories have children. The title row and interest rows always
			// report 0.
			if(groupPosition < categoryGroupCount) {
				ZibitCategoryInfo hasChildren = pref.categoryInfos.get(groupPosition);
				if(!hasChildren.isTerminal()) {
					count = hasChildren.subcategories.size();
				}
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// The title row has no backing object and returns null, so callers may cast the result
			// only for category or interest positions.
			return (groupPosition < categoryGroupCount) ? pref.categoryInfos.get(groupPosition) :
				(groupPosition > categoryGroupCount) ? pref.interestInfos.get(groupPosition - (categoryGroupCount + 1)) : null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (groupPosition < categoryGroupCount) ? pref.categoryInfos.get(groupPosition).subcategories.get(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// The title row has no id of its own, so categoryGroupCount stands in for it. Category
			// cids and interest ids could still collide with it, which is allowed because
			// hasStableIds is false.
			return (groupPosition < categoryGroupCount) ? pref.categoryInfos.get(groupPosition).cid :
				(groupPosition == categoryGroupCount) ? categoryGroupCount :
					pref.interestInfos.get(groupPosition - (categoryGroupCount + 1)).id;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return (groupPosition < categoryGroupCount) ? pref.categoryInfos.get(groupPosition).subcategories.get(childPosition).cid : -1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getGroupTypeCount() {
			return 3;
		}

		@Override
		public int getGroupType(int groupPosition) {
			// These three values must stay below getGroupTypeCount (3), so the list recycles a
			// view only into a row of the same kind.
			return (groupPosition < categoryGroupCount) ? CATEGORY_GROUP_TYPE : 
				(groupPosition == categoryGroupCount) ? INTEREST_TITLE_GROUP_TYPE : INTEREST_GROUP_TYPE;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			int groupType = getGroupType(groupPosition);
			return (groupType == INTEREST_TITLE_GROUP_TYPE) ? 
					getInterestTitleGroupView(groupPosition, convertView, parent) : 
					(groupType == INTEREST_GROUP_TYPE) ? 
							getInterestGroupView(groupPosition, convertView, parent) : 
							getCategoryGroupView(groupPosition, convertView, parent);
		}
		
		private View getCategoryGroupView(final int groupPosition, View convertView, ViewGroup parent) {
			// convertView may be a recycled category row, so every property set below must be set
			// on every call. Skipping one would leave the previous row's state showing.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.category_listview_item, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textView_category_name);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_category_image);
			final ImageView categoryNewMark = (ImageView) convertView.findViewById(R.id.categoryNewMark);

			final ImageView indicator = (ImageView) convertView.findViewById(R.id.categoryIndicator);

			final ZibitCategoryInfo categoryInfo = (ZibitCategoryInfo) getGroup(groupPosition);
			
			textView.setText(categoryInfo.name);
			imageView.setVisibility(View.GONE);

			if(!categoryInfo.isTerminal()) {
				
				indicator.setVisibility(View.VISIBLE);
				if(categoryListView.isGroupExpanded(groupPosition)) {
					indicator.setImageResource(R.drawable.btn_category_more_minus_state);
				}
				else {
					indicator.setImageResource(R.drawable.btn_category_more_plus_state);
				}

				// A parent shows the new mark while any subcategory is unwatched. An empty
				// subcategory list counts as all watched, which hides the mark.
				boolean isAllCategoryWatched = true;				
				for(ZibitCategoryInfo children : categoryInfo.subcategories) {
					if(!pref.isWatchedItemCategory(children.cid))
						isAllCategoryWatched = false;
				}
				if(isAllCategoryWatched)
					categoryNewMark.setVisibility(View.INVISIBLE);
				else {
					categoryNewMark.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(pref.isWatchedItemCategory(categoryInfo.cid))
					categoryNewMark.setVisibility(View.INVISIBLE);
				else 
					categoryNewMark.setVisibility(View.VISIBLE);
				indicator.setVisibility(View.GONE);
			}

			if(!categoryInfo.isTerminal()) {
				// On press the indicator switches to the pressed plus or minus image. On release
				// or cancel it switches to the normal one. Returning false lets the click listener
				// still fire.
				convertView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							if(categoryListView.isGroupExpanded(groupPosition)) {
								indicator.setImageResource(R.drawable.btn_more_minus_c);
							}
							else {
								indicator.setImageResource(R.drawable.btn_more_plus_c);
							}
						}
						else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							if(categoryListView.isGroupExpanded(groupPosition)) {
								indicator.setImageResource(R.drawable.btn_more_minus);
							}
							else {
								indicator.setImageResource(R.drawable.btn_more_plus);
							}
						}
						return false;
					}
				});
			}

			if(categoryInfo.fontColor != null) {
				// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
				// When no color is set the text is white and, below, the background is black.
				textView.setTextColor(Color.parseColor(categoryInfo.fontColor));
			}
			else {
				textView.setTextColor(Color.parseColor("#FFFFFF"));
			}

			if(categoryInfo.backgroundColor != null) {
				convertView.setBackgroundColor(Color.parseColor(categoryInfo.backgroundColor));
			}
			else {
				convertView.setBackgroundColor(Color.parseColor("#000000"));
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GZLog.d("group category clicked!! " + groupPosition);

					// Terminal categories are marked watched and opened. Other categories expand
					// or collapse in place.
					if(categoryInfo.isTerminal()) {
						pref.setWatchedItemCategory(categoryInfo.cid);
						dispatchCategory(categoryInfo, categoryNewMark);
					}
					else {
						expandToggle(groupPosition, indicator);
					}
				}
			});
			return convertView;
		}

		private View getInterestTitleGroupView(int groupPosition, View convertView, ViewGroup parent) {
			// The title row carries no data, so a recycled view is returned as is.
			return (convertView == null) ? inflater.inflate(R.layout.category_listview_interest_title, parent, false) : convertView;
		}

		private View getInterestGroupView(final int groupPosition, View convertView, ViewGroup parent) {
			// The cast relies on getGroupType having sent only positions past the title row here.
			final ZibitInterestInfo interestInfo = (ZibitInterestInfo) getGroup(groupPosition);

			if(convertView == null) {
				convertView = inflater.inflate(R.layout.category_listview_interest_item, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.hotKeyword);
			textView.setText(interestInfo.name);

			// A new click listener is set on each bind so a recycled row opens its current
			// interest, not the one it last showed.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GZLog.d("interest keyword group clicked!! " + groupPosition);
					dispatchInterest(interestInfo);
				}
			});

			return convertView;
		}

		@Override
		public int getChildTypeCount() {
			return 1;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// There is only one child layout, so 0 is the single type that getChildTypeCount
			// allows.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			if(convertView == null) {
				convertView = inflater.inflate(R.layout.category_listview_subitem, parent, false);
			}
			
			TextView textView = (TextView) convertView.findViewById(R.id.textView_category_name);
			final ImageView categoryNewMark = (ImageView) convertView.findViewById(R.id.categoryNewMark);
			ImageView categoryIcon = (ImageView) convertView.findViewById(R.id.imageView_category_image);
			// Only category positions have children, so getChild returns a subcategory here and
			// not null.
			final ZibitCategoryInfo categoryInfo = (ZibitCategoryInfo) getChild(groupPosition, childPosition);
			int cid = categoryInfo.cid;
			if(pref.isWatchedItemCategory(cid))
				categoryNewMark.setVisibility(View.INVISIBLE);
			else 
				categoryNewMark.setVisibility(View.VISIBLE);		

			categoryIcon.setVisibility(View.GONE);
			textView.setText(categoryInfo.name);

			convertView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					pref.setWatchedItemCategory(categoryInfo.cid);
					dispatchCategory(categoryInfo, categoryNewMark);
					// The refresh lets the parent group rebind and recount its subcategories, so
					// its new mark goes off once the last child has been watched.
					categoryAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private void dispatchCategory(ZibitCategoryInfo categoryInfo, ImageView categoryNewMark) {
			// The mark is hidden at once rather than waiting for the next rebind.
			categoryNewMark.setVisibility(View.INVISIBLE);
			ItemGalleryActivity galleryAcitivty = new ItemGalleryActivity();
			Bundle args = new Bundle();
			args.putInt("category", categoryInfo.cid);
			args.putInt("type", 1);
			galleryAcitivty.setArguments(args);
			// It replaces the center fragment rather than inserting it, always under the tag
			// "GALLERY_LEFTCLICK". It then calls showContent on the activity.
			FragmentUtil.replaceCenterFragment(fragmentManager, galleryAcitivty, "GALLERY_LEFTCLICK");
			
			((RootFragmentActivity)getActivity()).showContent();
		}

		private void dispatchInterest(ZibitInterestInfo interestInfo) {
			GridGalleryFragment gridGalleryFragment = new GridGalleryFragment();
			Bundle args = new Bundle();
			args.putInt("interestid", interestInfo.id);
			gridGalleryFragment.setArguments(args);
			// Each interest gets its own tag, "GALLERY_" + id, so id 7 opens under "GALLERY_7".
			FragmentUtil.insertCenterFragment(fragmentManager, gridGalleryFragment, "GALLERY_" + interestInfo.id);
		}

		private void expandToggle(int groupPosition, ImageView indicator) {
			if(categoryListView.isGroupExpanded(groupPosition)) {
				categoryListView.collapseGroup(groupPosition);
				indicator.setImageResource(R.drawable.btn_category_more_plus_state);
			}
			else {
				// After expanding, the group is moved to the top of the list so its children come
				// into view below it. The indicator switches to the minus image.
				categoryListView.expandGroup(groupPosition);
				categoryListView.setSelectionFromTop(groupPosition, 0);
				indicator.setImageResource(R.drawable.btn_category_more_minus_state);
			}
		}
	}
}
