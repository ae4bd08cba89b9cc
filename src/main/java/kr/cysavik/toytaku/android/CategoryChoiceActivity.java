/*
 * Shows the app's categories in a two-level expandable list and returns the one the user picks to
 * the calling activity. onCreate flattens the cached category tree from the shared preferences
 * into the group list. A top-level terminal category becomes a group itself, while a non-terminal
 * top-level category is replaced by its subcategories, each of which may carry children. The inner
 * adapter reads that list directly. Tapping a terminal group or child ends in onCategoryClick,
 * which puts the category id in the result and finishes, while tapping a non-terminal group
 * toggles its expansion instead.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.io.ZibitImageStoreLoader;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitCategoryInfo;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

/**
 *
 * 카테고리 선택 페이지
 */
public class CategoryChoiceActivity extends Activity implements OnClickListener {

	private ZibitPref pref;

	private ExpandableListView categoryListView;

	private CategoryChoiceAdapter adapter;

	// 제일 상단에 붙어있는 뒤로가기 버튼
	private ImageButton backButton;

	// 최초에 한번만 펼쳐지게 하는 경우를 위해...
	private boolean onceExpand;

	private LayoutInflater inflater;

	/**
	 * Groups shown by the adapter, filled once in onCreate, so each entry is either a terminal
	 * top-level category or a subcategory of a non-terminal top-level one.
	 */
	private List<ZibitCategoryInfo> categoryInfos = new ArrayList<ZibitCategoryInfo>();

	private ZibitImageStoreLoader storeLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (pref == null) {
			pref = ZibitPref.getInstance();
		}

		if (storeLoader == null) {
			storeLoader = new ZibitImageStoreLoader();
		}

		setContentView(R.layout.activity_category_choice);
		categoryListView = (ExpandableListView) findViewById(R.id.category_choice_listView);
		backButton = (ImageButton) findViewById(R.id.backButton);
		inflater = LayoutInflater.from(this);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Expands a non-terminal group when one of its children is clicked; returning false leaves
		// the click unconsumed.
		categoryListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				GZLog.d("item " + childPosition + " of group " + groupPosition + " clicked.");
				ZibitCategoryInfo node = (ZibitCategoryInfo) adapter.getGroup(groupPosition);
				// 하위 카테고리가 있는 그룹이면 펼침
				if (!node.isTerminal())
					parent.expandGroup(groupPosition);
				return false;
			}
		});

		if (adapter == null) {
			adapter = new CategoryChoiceAdapter();
		}

		// TODO 여기도 AsyncTask로 기존에 DB에서 했던 것처럼 가져와야 한다.
		// 그런데 이거 터미널 아닌건 null이 있는지 확인 해 보자;;;
		for (ZibitCategoryInfo categoryInfo : pref.categoryInfos) {
			// Category id 0 and event categories are left out. Example: a non-terminal top-level
			// category with three subcategories contributes three groups, not one.
			if (categoryInfo.cid != 0 && !categoryInfo.isEvent()) {
				if (categoryInfo.isTerminal()) {
					categoryInfos.add(categoryInfo);
				} else {
					categoryInfos.addAll(categoryInfo.subcategories);
				}
			}
		}

		// The adapter is attached only after the list is filled, since it reads categoryInfos
		// directly and reports its size as the group count.
		categoryListView.setAdapter(adapter);

	}

	/**
	 * 카테고리 클릭시에 실행되는 것들... 인텐트에 붙여서 리턴함
	 */
	private void onCategoryClick(int categoryId) {
		Intent resultIntent = new Intent();
		// Looks the id up in the shared category map; if it is missing, no result is set but the
		// activity still finishes, so the caller gets the default canceled result.
		ZibitCategoryInfo categoryInfo = pref.categoryInfoMap.get(categoryId);
		if (categoryInfo != null) {
			resultIntent.putExtra("categoryId", categoryInfo.cid);
			setResult(RESULT_OK, resultIntent);
		}

		finish();
	}

	/**
	 * 선택 취소
	 */
	@Override
	public void onClick(View v) {
		// Ends with RESULT_CANCELED and no extras, so the caller receives no category.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * CategoryChoiceAdapter 카테고리 살 선택하는 곳에서 사용되는 어댑터
	 */
	public class CategoryChoiceAdapter extends BaseExpandableListAdapter {

		/**
		 * Icons are cached in memory and on disk, loaded without delay and scaled exactly to the
		 * view.
		 */
		private DisplayImageOptions transparentDisplayImageOption = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).delayBeforeLoading(0).displayer(new PhotoviewBitmapDisplayer()).imageScaleType(ImageScaleType.EXACTLY).build();

		/**
		 * 그룹의 개수...
		 */
		public int getGroupCount() {
			return categoryInfos.size();
		}

		/**
		 * 해당 group의 child개수를 반환한다.
		 */
		public int getChildrenCount(int groupPosition) {
			// A terminal group reports zero children without its subcategories being read.
			ZibitCategoryInfo categoryNode = categoryInfos.get(groupPosition);
			
			// 만일 terminal이면 0개 리턴
			return (categoryNode.isTerminal()) ? 0 : categoryNode.subcategories.size();
		}

		/**
		 * 해당 group의 object를 반환한다. 여기서는 ZibitCategoryInfo 반환한다.
		 */
		public Object getGroup(int groupPosition) {
			return categoryInfos.get(groupPosition);
		}

		/**
		 * group의 해당 child를 반환한다.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return categoryInfos.get(groupPosition).subcategories.get(childPosition);
		}

		/**
		 * group의 id를 반환한다.
		 */
		public long getGroupId(int groupPosition) {
			// Group and child ids are the category cid; with hasStableIds false the list does not
			// rely on them across data changes.
			return categoryInfos.get(groupPosition).cid;
		}

		/**
		 * group의 해당 child의 id를 반환한다.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return categoryInfos.get(groupPosition).subcategories.get(childPosition).cid;
		}

		public boolean hasStableIds() {
			return false;
		}

		/**
		 * 카테고리 각각의 view를 반환해 줌...
		 */
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GZLog.d("category choice.getview");

			// Rows are recycled, so every visibility, image and listener below is set again on
			// each call rather than only after inflating.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_category_choice_layout, parent, false);
			}

			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.listview_category_choice_icon_iv);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.listview_category_choice_title_tv);
			final ImageView indicator = (ImageView) convertView.findViewById(R.id.categoryIndicator);

			final ZibitCategoryInfo categoryInfo = (ZibitCategoryInfo) getGroup(groupPosition);

			imgIcon.setVisibility(View.GONE);

			tvTitle.setText(categoryInfo.name);

			// 터미널 그룹은 펼침 표시를 숨김
			if (categoryInfo.isTerminal()) {
				// INVISIBLE rather than GONE keeps the indicator's space, so terminal and
				// non-terminal titles line up.
				indicator.setVisibility(View.INVISIBLE);
			} else {
				indicator.setVisibility(View.VISIBLE);
				indicator.setImageResource(isExpanded ? R.drawable.icon_sub_close : R.drawable.icon_sub_open);

				// 최초에 한번 펼침 상태로...
				if (!onceExpand) {
					// Only the first non-terminal group drawn is expanded automatically;
					// onceExpand then stays true for the activity's lifetime, so later redraws
					// never force a group open again.
					categoryListView.expandGroup(groupPosition);
					indicator.setImageResource(R.drawable.icon_sub_close);
					onceExpand = true;
				}

				indicator.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						expandToggle(groupPosition, indicator);
					}
				});

			}
			
			// A click on the whole row either returns a terminal category as the result or toggles
			// the group, the same toggle the indicator triggers.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GZLog.d("group category clicked!! " + groupPosition);
					if (categoryInfo.isTerminal()) {
						// terminal category -> 카테고리 클릭시 여기로 들어옴
						onCategoryClick(categoryInfo.cid);
					} else {
						expandToggle(groupPosition, indicator);
					}
				}
			});

			return convertView;
		}

		/**
		 * terminal category는 모두 child를 클릭해야 하므로...
		 */
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			GZLog.d("category choice.getview");

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_category_choice_sublayout, parent, false);
			}

			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.listview_category_choice_icon_iv);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.listview_category_choice_title_tv);
			View subcategoryTopDivider = convertView.findViewById(R.id.subcategoryTopDivider);

			final ZibitCategoryInfo categoryInfo = (ZibitCategoryInfo) getChild(groupPosition, childPosition);
			
			// child의 제일 상위 취급받는 녀석은 구분선을 하나 더 추가함
			if (childPosition == 0)
				subcategoryTopDivider.setVisibility(View.VISIBLE);
			else
				subcategoryTopDivider.setVisibility(View.GONE);
			
			// 아래 child쪽것...
			if (categoryInfo.icon == null) {
				// Both visibility branches are needed because a recycled row may still show a
				// previous child's icon.
				imgIcon.setVisibility(View.GONE);
			} else {
				imgIcon.setVisibility(View.VISIBLE);
				storeLoader.displayImage(categoryInfo.icon, imgIcon, transparentDisplayImageOption);
			}

			tvTitle.setText(categoryInfo.name);

			// Only terminal children end the selection; clicking a non-terminal child does nothing
			// here.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GZLog.d(groupPosition + " group child category clicked!! " + childPosition);
					if (categoryInfo.isTerminal()) {
						// child에서 terminal category -> 카테고리 클릭시 여기로 들어옴
						onCategoryClick(categoryInfo.cid);
					}
				}
			});

			return convertView;
		}

		/**
		 * child 선택 가능
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * indicator 눌린 경우와, 전체 클릭으로 인해 expand toggle되려면 여길 호출하면된다.
		 */
		private void expandToggle(int groupPosition, ImageView indicator) {
			// Uses the list's current state rather than getGroupView's isExpanded argument, so the
			// indicator image follows the actual expansion.
			if (categoryListView.isGroupExpanded(groupPosition)) {
				categoryListView.collapseGroup(groupPosition);
				indicator.setImageResource(R.drawable.icon_sub_open);
			} else {
				// After expanding, the list is scrolled so the row at groupPosition sits at the
				// top.
				categoryListView.expandGroup(groupPosition);
				// 펼치고 나서 해당 셀이 최상단에 가도록...
				categoryListView.setSelectionFromTop(groupPosition, 0);
				indicator.setImageResource(R.drawable.icon_sub_close);
			}
		}
	}
}
