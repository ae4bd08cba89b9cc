/*
 * Lets the user choose one of their own items and returns that item's thumbnail photo URL and id
 * to the calling Activity. onCreate sets up the list with a padding header and a footer, then
 * requests the first page through api with initListner. That listener fills the shared items list,
 * stores nextRequestKey and installs the adapter. In grid mode, each bound row asks for the next
 * page through loadItems and addImageListener until nextRequestKey comes back null. Tapping an
 * image sets RESULT_OK and finishes the Activity.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class ItemGalleryForPickPhotoActivity extends Activity {

	/**
	 * Passed as the second argument to usr_usr_items, both for the first request and for each
	 * later page.
	 */
	private static final int PAGES = 30;
	private LayoutInflater inflater;
	private ListView lvItemGallery;
	private ItemGalleryImageAdapter imageAdapter;

	private LinearLayout endContentRoot;
	private ImageView endContentImage;
	private ProgressBar endContentWaiting;

	private ZibitAPI api;
	/**
	 * api is built with the Activity and asyncApi without it; the first page goes through api and
	 * later pages go through asyncApi.
	 */
	private ZibitAPI asyncApi;
	private ZibitPref pref;
	/**
	 * Filled by both listeners and read by index in the adapter; entries are only appended, never
	 * removed.
	 */
	private List<ZibitItem> items = new ArrayList<ZibitItem>();
	/**
	 * 0 lays out three items per row and 1 gives one detailed row per item; the field is only
	 * assigned here, so grid mode is the one in use.
	 */
	private int viewMode = 0;

	/**
	 * Cursor from the latest response; null before the first reply and when the server reports no
	 * further page.
	 */
	private String nextRequestKey;

	/**
	 * The footer shows either the spinner or the end image, never both.
	 */
	private void showWaiting() {
		endContentImage.setVisibility(View.GONE);
		endContentWaiting.setVisibility(View.VISIBLE);
	}

	private void showEndContentImage() {
		endContentImage.setVisibility(View.VISIBLE);
		endContentWaiting.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new ZibitAPI(this);
		asyncApi = new ZibitAPI();
		pref = ZibitPref.getInstance();


		setContentView(R.layout.activity_item_gallery_for_pick_photo);
		inflater = LayoutInflater.from(this);
		lvItemGallery = (ListView) findViewById(R.id.item_gallery_listView);

		// Inflated without a parent so that it can be attached below as the list footer.
		endContentRoot = (LinearLayout)inflater.inflate(R.layout.end_content, null);
		endContentImage = (ImageView)endContentRoot.findViewById(R.id.endContent);
		endContentWaiting = (ProgressBar)endContentRoot.findViewById(R.id.waiting);


		LinearLayout listviewPadding = (LinearLayout)inflater.inflate(R.layout.listview_padding, null);
		View paddingDummy = listviewPadding.findViewById(R.id.listViewPaddingDummy);
		// The dummy view is given a px_14 row height so the header acts as top spacing above the
		// first row.
		paddingDummy.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.px_14)));
		lvItemGallery.addHeaderView(paddingDummy);

		lvItemGallery.addFooterView(endContentRoot);

		setGnb();


		// On a new instance items still holds the empty list from its initialiser, so the first
		// page is requested with offset 0 and a null key.
		if (items == null || items.size() == 0) {
			api.usr_usr_items(pref.account.id, PAGES,0,null, initListner);
		} else {
			lvItemGallery.setAdapter(imageAdapter);
		}
	}

	private void loadItems(ZibitAPI.ZibitAPIListener listener) {
		GZLog.d("nextRequestKey "+nextRequestKey);
		// Only paging through addImageListener is stopped when no key remains; in that case the
		// end image replaces the spinner.
		if (nextRequestKey == null && listener == addImageListener) {
			showEndContentImage();
			return;
		}
		asyncApi.usr_usr_items(pref.account.id, PAGES,0,nextRequestKey, listener);
	}

	private void setGnb()
	{
		TextView gnbTitle = (TextView)this.findViewById(R.id.gnbTitle);
		ImageButton gnbCancel = (ImageButton)this.findViewById(R.id.gnbCancel);
		ImageButton gnbSubmit = (ImageButton)this.findViewById(R.id.gnbSubmit);


		gnbTitle.setText(getString(R.string.MY_ITEM_TITLE));

		gnbSubmit.setVisibility(View.GONE);

		gnbCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	public class ItemGalleryImageAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			int count = 0;
			if (viewMode == 0)
			{
				// Rows needed for three items per row, rounded up; for example, 7 items give 7/3 =
				// 2 plus 1 for the remainder, so 3 rows.
				int t = items.size() / 3;
				int u = items.size()%3 == 0?0:1;
				count = t+u;
			}
			else
			{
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			GZLog.d(position + " " + convertView + " mode " + viewMode);
			if (convertView == null) {
				convertView = createItem(position, parent);
			}
			// Stays 0 if the tag is missing or not an Integer, which in grid mode forces a fresh
			// grid row below.
			int orgTag = 0;
			try
			{
				orgTag =(Integer)convertView.getTag();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The row's tag holds its layout type; rebuild it when it doesn't fit the current mode
			if (viewMode == 1 && orgTag != 0)
			{
				convertView = createItem(position, parent);
			}
			else if (viewMode == 0 && orgTag == 0)
			{
				convertView = createItem(position, parent);
			}

			if (viewMode == 0) {
				ImageView img1 = (ImageView) convertView.findViewById(R.id.itemGallery_imageView_1);
				ImageView img2 = (ImageView) convertView.findViewById(R.id.itemGallery_imageView_2);
				ImageView img3 = (ImageView) convertView.findViewById(R.id.itemGallery_imageView_3);
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.INVISIBLE);
				img3.setVisibility(View.INVISIBLE);

				// Row position p covers items 3p to 3p+2; for example, row 2 shows items 6, 7 and
				// 8. Slots past the end keep their index tag but stay INVISIBLE, so they take no
				// clicks.
				int itemIndex = position*3;
				img1.setOnClickListener(this);
				img2.setOnClickListener(this);
				img3.setOnClickListener(this);

				if (itemIndex < items.size()) {
					img1.setVisibility(View.VISIBLE);
					String tmpUrl = items.get(itemIndex).mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_MEDIUM);
					ImageLoader.getInstance().displayImage(tmpUrl, img1);
				}
				img1.setTag(itemIndex);

				if (++itemIndex < items.size()) {
					img2.setVisibility(View.VISIBLE);
					String tmpUrl = items.get(itemIndex).mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_MEDIUM);
					ImageLoader.getInstance().displayImage(tmpUrl, img2);
				}
				img2.setTag(itemIndex);


				if (++itemIndex < items.size()) {
					img3.setVisibility(View.VISIBLE);
					String tmpUrl = items.get(itemIndex).mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_MEDIUM);
					ImageLoader.getInstance().displayImage(tmpUrl, img3);
				}
				img3.setTag(itemIndex);


				// Binding any grid row while a key exists shows the spinner and requests the next
				// page; addImageListener appends the results and refreshes the list.
				if (nextRequestKey == null) {
					showEndContentImage();
				} else {
					showWaiting();
					loadItems(addImageListener);
				}
			}
			else
			{
				// The whole row takes the click here; onClick reads the position from the inner
				// image's tag rather than from the row.
				convertView.setOnClickListener(this);
				ZibitItem item = items.get(position);
				ImageView img1 = (ImageView) convertView.findViewById(R.id.itemGallery_imageView_00);
				img1.setTag(position);

				TextView tvName = (TextView) convertView.findViewById(R.id.item_gallery_type00_name_tv);
				TextView tvDesc = (TextView) convertView.findViewById(R.id.item_gallery_type00_desc_tv);
				TextView tvLikeCount = (TextView) convertView.findViewById(R.id.item_gallery_type00_likecount_tv);
				TextView tvCommentCount = (TextView) convertView.findViewById(R.id.item_gallery_type00_commentcount_tv);
				TextView tvPhotoCount = (TextView) convertView.findViewById(R.id.item_gallery_type00_photocount_tv);

				tvName.setText(item.name);
				tvDesc.setText(item.desc);
				tvLikeCount.setText(""+item.likeCount);
				tvCommentCount.setText(""+item.commentCount);
				// An item with no photo list is shown as having 0 photos.
				if (item.photos == null)
				{
					tvPhotoCount.setText("0");
				}
				else
				{
					tvPhotoCount.setText(""+item.photos.size());
				}
				String tmpUrl = item.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL);
				ImageLoader.getInstance().displayImage(tmpUrl, img1);


			}

			return convertView;
		}

		/**
		 * viewtype is fixed at 1, so grid mode always inflates the type1 layout. The tag set on
		 * the view records which layout it is, and getView checks that tag before reusing a
		 * recycled view.
		 */
		public View createItem(int position, ViewGroup parent) {
			int viewtype = 1;
			View tmpView = null;
			if (viewMode == 1)
			{
				tmpView = inflater.inflate(R.layout.listview_item_gallery_type0, parent, false);
				tmpView.setTag(0);
			}
			else {
				switch (viewtype) {
					case 1:
						tmpView = inflater.inflate(R.layout.listview_item_gallery_type1, parent, false);
						ImageView img1 = (ImageView) tmpView.findViewById(R.id.itemGallery_imageView_1);
						ImageView img2 = (ImageView) tmpView.findViewById(R.id.itemGallery_imageView_2);
						ImageView img3 = (ImageView) tmpView.findViewById(R.id.itemGallery_imageView_3);
						Display display = getWindowManager().getDefaultDisplay();
						DisplayMetrics outMetrics = new DisplayMetrics();
						int width = ZibitPref.getInstance().getDeviceWidth();
						display.getMetrics(outMetrics);

						// The device width minus 12dp on each side is split into three square
						// cells; for example, width 1080 at density 3 gives (1080 - 72) / 3 = 336
						// px.
						int itemsize = (int) (width - (12*outMetrics.density*2)) / 3;


						ViewGroup.LayoutParams layoutParams = img1.getLayoutParams();
						layoutParams.width = itemsize;
						layoutParams.height= itemsize;
						img1.setLayoutParams(layoutParams);

						layoutParams = img2.getLayoutParams();
						layoutParams.width = itemsize;
						layoutParams.height= itemsize;
						img2.setLayoutParams(layoutParams);

						layoutParams = img3.getLayoutParams();
						layoutParams.width = itemsize;
						layoutParams.height= itemsize;
						img3.setLayoutParams(layoutParams);
						break;
					case 2:
						tmpView = inflater.inflate(R.layout.listview_item_gallery_type2, parent, false);
						break;
					case 3:
						tmpView = inflater.inflate(R.layout.listview_item_gallery_type3, parent, false);
						break;
				}
				tmpView.setTag(viewtype);
				GZLog.d("createItem " + tmpView);
			}
			return tmpView;
		}

		@Override
		public void onClick(View v) {
			// The clicked view's tag is the index into items. The result intent carries the
			// thumbnail URL under "imgurl" and the item id under "itemID".
			int pos = 0;

			if (viewMode == 1) {
				// In detail mode the clicked view is the row, so the index is read from the image
				// inside it.
				pos = (Integer) v.findViewById(R.id.itemGallery_imageView_00).getTag();
			}
			else if (viewMode == 0)
			{
				pos = (Integer) v.getTag();
			}

			Intent retIntent = new Intent();
			String tmpUrl = items.get(pos).mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL);
			retIntent.putExtra("imgurl", tmpUrl);
			retIntent.putExtra("itemID", items.get(pos).id);
			setResult(Activity.RESULT_OK, retIntent);
			finish();
		}
	}

	/**
	 * Handles the first page. The adapter is created only after the data arrives, so getCount
	 * never runs before the list holds the first results.
	 */
	private ZibitAPI.ZibitAPIListener initListner = new ZibitAPI.ZibitAPIListener() {
		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			GZLog.d(resultSet.toString());
			items.addAll(resultSet.info.items);
			nextRequestKey = resultSet.info.nextRequestKey;
			imageAdapter = new ItemGalleryImageAdapter();
			lvItemGallery.setAdapter(imageAdapter);
		}

		@Override
		public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
			Toast.makeText(ItemGalleryForPickPhotoActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Handles later pages: it hides the spinner, appends the items, advances the cursor and tells
	 * the list to rebind.
	 */
	private ZibitAPI.ZibitAPIListener addImageListener = new ZibitAPI.ZibitAPIListener() {
		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			GZLog.d(resultSet.toString());
			showEndContentImage();
			items.addAll(resultSet.info.items);
			nextRequestKey = resultSet.info.nextRequestKey;
			imageAdapter.notifyDataSetChanged();
		}

		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {

			// nextRequestKey is left unchanged, so the next grid row bind requests the same page
			// again.
			showEndContentImage();
		}
	};
}
