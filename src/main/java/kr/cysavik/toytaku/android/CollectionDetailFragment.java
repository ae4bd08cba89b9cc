/*
 * Shows one collection: its title and cover drawn in the collection's color, a share button, and a
 * three-column grid of its items. onCreateView reads the collection and any preloaded items from
 * the fragment arguments, sizes the views from the device width, and calls setView. setView
 * fetches items through the API only when the passed list is empty. The shared items list backs
 * the grid adapter, and the API listener merges new items into it. The owner also gets an edit
 * button that opens the post screen with the same collection and items, and a thumbnail opens the
 * item detail once the user is logged in.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.model.ZibitConstant.COLLECTION_EDIT_MODE;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitCollection;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;

/**
 *
 * 컬렉션 상세 페이지
 */
public class CollectionDetailFragment extends ZibitFragment {

	private ImageView folderImage;

	private ImageLoader imageLoader;

	private TextView folderTitle;

	private LayoutInflater inflater;

	private GridView collectionItemGridView;

	private CollectionItemAdapter collectionItemAdapter;

	private ZibitCollection collection;

	/**
	 * Backs the grid adapter; replaced by the list from the arguments when one is passed.
	 */
	private List<ZibitItem> items = new ArrayList<ZibitItem>();

	private ImageView collectionShareButton;

	private ZibitAPI progressApi;

	// 컬렉션 꾸미기 이미지 옵션
	private DisplayImageOptions folderImageDisplayImageOption = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true)
			.cacheOnDisc(true).delayBeforeLoading(0).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).displayer(new PhotoviewBitmapDisplayer()).build();

	// 컬렉션 아이템 이미지 옵션
	private DisplayImageOptions collectionItemDisplayImageOption = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true)
			.cacheOnDisc(true).delayBeforeLoading(0).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).displayer(new PhotoviewBitmapDisplayer()).build();

	/**
	 * Merges fetched items into the list, skipping ones it already contains by ZibitItem equality,
	 * then refreshes the grid; a null item list changes nothing and errors are ignored.
	 */
	private ZibitAPI.ZibitAPIListener collectionItemListener = new ZibitAPI.ZibitAPIListener() {

		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if (resultSet.info.items != null) {
				for (ZibitItem item : resultSet.info.items) {
					if (!items.contains(item)) {
						items.add(item);
					}
				}

				collectionItemAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		imageLoader = ImageLoader.getInstance();
		progressApi = new ZibitAPI(getActivity());
		asyncApi = new ZibitAPI();
		collectionItemAdapter = new CollectionItemAdapter();

		/**
		 * 컬렉션(모음) 객체
		 */
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("collection")) {
				collection = bundle.getParcelable("collection");
			}

			if (bundle.containsKey("items")) {
				items = bundle.getParcelableArrayList("items");
			}

			// Clearing the arguments after reading means a later call finds no collection or items
			// in them.
			bundle.clear();
		}

		View view = inflater.inflate(R.layout.fragment_collection_detail, container, false);
		folderImage = (ImageView) view.findViewById(R.id.folderImage);
		collectionShareButton = (ImageView) view.findViewById(R.id.collectionShareButton);
		folderTitle = (TextView) view.findViewById(R.id.folderTitle);
		collectionItemGridView = (GridView) view.findViewById(R.id.collectionItemGridView);

		// The cover keeps a 576:160 width-to-height ratio, so a 1080 px wide device gets 1080 *
		// 160 / 576 = 300 px.
		float ratio = 160f / 576f;

		folderImage.getLayoutParams().height = (int) (pref.getDeviceWidth() * ratio);

		// 3개의 컬럼을 보여줌
		collectionItemGridView.setColumnWidth((pref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_40)) / 3);
		// Column width is the device width minus px_40 split three ways, the same size getView
		// gives each thumbnail.
		collectionItemGridView.setAdapter(collectionItemAdapter);

		// isMe reads collection.owner, so a collection argument is required by this point.
		if (isMe()) {
			((RootFragmentActivity) getActivity()).showEditButton(getString(R.string.COMMON_EDIT_BUTTON_TITLE), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					modify();
				}
			});
		}

		setView();

		collectionShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SharePopupActivity.class);
				intent.putExtra("collection", collection);

				startActivity(intent);
			}
		});

		return view;
	}

	/**
	 * 전달받은 collection의 데이터를 표시한다.
	 */
	private void setView() {
		if (collection != null) {
			// 글씨 색
			int color = Color.parseColor(collection.nameColor);

			folderTitle.setText(collection.name);
			folderTitle.setTextColor(color);

			// 이미지 로딩
			folderImage.setBackgroundColor(color);

			if (collection.coverPhoto != null) {
				imageLoader.displayImage(collection.coverPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE), folderImage, folderImageDisplayImageOption);
			}

			// An empty list triggers collectionSearch, whose listener fills the grid; preloaded
			// items are shown right away, and a null list does neither.
			if (items != null && items.size() == 0) {
				// 만일 데이터가 없는 경우 api를 태워서 아이템을 가져온다.
				progressApi.collectionSearch(collection.id, collectionItemListener);
			} else {
				collectionItemAdapter.notifyDataSetChanged();
			}
		}

	}

	// 자기자신 폴더인지 구분함
	private boolean isMe() {
		// True only when a user is logged in and that account's id equals the collection owner's
		// id.
		return pref.isLogin() && pref.account.id == collection.owner.id;
	}

	/**
	 * 컬렉션 편집 페이지로 이동
	 */
	private void modify() {
		Intent intent = new Intent(getActivity(), CollectionPostActivity.class);
		intent.putExtra("mode", COLLECTION_EDIT_MODE);
		intent.putExtra("collection", collection);
		// The cast holds because items is either the ArrayList created with the field or the one
		// from getParcelableArrayList.
		intent.putParcelableArrayListExtra("items", (ArrayList<ZibitItem>) items);
		startActivity(intent);
	}

	/**
	 * 콜렉션 아이템 표시
	 */
	private class CollectionItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// 3개 보여주므로...
				convertView = inflater.inflate(R.layout.collection_grid_item, null);
			}

			// Each cell's background is the collection's name color, visible behind the thumbnail
			// while it loads transparently.
			convertView.setBackgroundColor(Color.parseColor(collection.nameColor));

			ImageView thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
			((CheckBox) convertView.findViewById(R.id.itemCheckBox)).setVisibility(View.GONE);

			// Example: on a 1080 px wide device, with px_40 resolving to 40 px, the size is (1080
			// - 40) / 3 = 346 px, integer division dropping the remainder.
			int calculatedSize = (pref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_40)) / 3;

			thumbImage.getLayoutParams().width = calculatedSize;
			thumbImage.getLayoutParams().height = calculatedSize;
			thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			final ZibitItem item = (ZibitItem) getItem(position);
			imageLoader.displayImage(item.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL), thumbImage, collectionItemDisplayImageOption);

			thumbImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only logged-in users reach the detail: the item goes over as Gson JSON, and
					// the fragment is inserted in the center with a tag built from the item id,
					// for example ITEMDETAIL42 for id 42.
					if (ZibitUtil.checkLogin(getActivity())) {
						ItemDetailActivity itemDetailActivity = new ItemDetailActivity();

						Bundle bundle = new Bundle();
						bundle.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(item));
						itemDetailActivity.setArguments(bundle);
						FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), itemDetailActivity, "ITEMDETAIL" + item.id);
					}
				}
			});

			return convertView;
		}
	}// CollectionItemAdapter
}
