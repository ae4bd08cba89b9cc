/*
 * Shows a shop screen with two tabs, hot items and all items, and a list of products below a
 * header of promotional banners. A tab click or a new intent clears both lists and the header,
 * then asks the server for the first page of that tab. Banners are laid out in the header as
 * full-width rows or half-width pairs, and products fill the list through the inner adapter. Later
 * pages load as the list nears its end, using the request key the server returned with the
 * previous page. Tapping a banner or product fetches that product, opens its detail screen, and
 * writes any changed product back into the list when the screen returns OK.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.cysavik.toytaku.android.io.ZibitImageStoreLoader;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAPI.ZibitAPIListener;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitProduct;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitShopBanner;
import kr.cysavik.toytaku.android.protocol.ZibitShopInfo;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class GoldShopListActivity extends Activity {
	private static final int REQUEST_GOLD_SHOP_DETAIL = 10;
	/**
	 * Used both as a banner's viewType (0 is a full-width banner, 1 a half-width one) and as the
	 * adapter's item view types (0 is a full product row, 1 an empty placeholder row).
	 */
	private static final int GOLD_SHOP_ITEM_VISIBLE = 0;
	private static final int GOLD_SHOP_ITEM_GONE = 1;
	/**
	 * Tab type values, passed straight to the shop request as the list type.
	 */
	private static final int GOLD_SHOP_ALL_ITEM = 2;
	private static final int GOLD_SHOP_HOT_ITEM = 1;
	/**
	 * Page size for every shop request, both the first page and each later page.
	 */
	private static final int GOLD_SHOP_ITEM_COUNT = 30;
	
	private List<ZibitShopInfo> goldShopInfos = new ArrayList<ZibitShopInfo>();
	private List<ZibitShopBanner> goldShopBanners = new ArrayList<ZibitShopBanner>();
	/**
	 * Key for the next page, taken from the last response; null means there is no further page to
	 * load.
	 */
	private String nextRequestKey;
	/**
	 * Device width in pixels, read once in onCreate and used to size half-width banners.
	 */
	private int width;
	/**
	 * The tab whose data is currently shown; it changes only when a first-page request succeeds.
	 */
	private int goldShopInfoType = GOLD_SHOP_HOT_ITEM;
	/**
	 * The tab shown before the latest request, so a failed request can switch back to it.
	 */
	private int prevGoldShopInfoType;
	/**
	 * The tab most recently requested, which becomes goldShopInfoType once its response arrives.
	 */
	private int selectedGoldShopInfoType;
	private LinearLayout goldShopHeader;
	private Button goldShopCancelButton;
	private RelativeLayout goldShopAllItemButton;
	private LinearLayout goldShopAllItemCenter;
	private RelativeLayout.LayoutParams goldShopAllItemCenterLayoutParams;
	private TextView goldShopAllItemButtonText;
	private RelativeLayout goldShopHotItemButton;
	private LinearLayout goldShopHotItemCenter;
	private RelativeLayout.LayoutParams goldShopHotItemCenterLayoutParams;
	private TextView goldShopHotItemButtonText;
	private TextView goldShopMyGold;
	private ListView goldShopListView;
	private GoldShopListAdapter goldShopListAdapter;
	private LinearLayout endContentRoot;
	private ImageView endContentImage;
	private ProgressBar endContentWaiting;
	private ZibitAPI asyncApi;
	private ZibitAPI progressApi;
	private ZibitImageStoreLoader storeLoader;
	private ImageLoader imageLoader;
	private ZibitPref zibitPref;
	private LayoutInflater inflater;
	private DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.bg_pattern)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.delayBeforeLoading(0)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new PhotoviewBitmapDisplayer())
		.build();
	
	
	/**
	 * Handles the first page of a tab: replaces the product list, rebuilds the banner header, then
	 * attaches the adapter.
	 */
	private ZibitAPIListener goldShopListener = new ZibitAPIListener() {
		
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			new AlertDialog.Builder(GoldShopListActivity.this)
				.setMessage(R.string.COMMON_ERROR_MESSAGE_NETWORK_FAILED)
				.setPositiveButton(R.string.GO_TO_PREVIOUS_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Restores the previous tab's style and reloads it, so the tabs stay in
						// step with the data after a failed switch.
						setButtonStyle(prevGoldShopInfoType);
						clearViewContents();
						
						setViewContents(prevGoldShopInfoType);
					}
				})
				.create()
				.show();
		}
		
		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			// Commits the requested tab only on success; until then the previous tab is still
			// recorded as current.
			goldShopInfoType = selectedGoldShopInfoType;
			// The product list and its next-page key are replaced together, so paging always
			// continues from this response.
			if (resultSet.info.shopInfos != null) {
				goldShopInfos = resultSet.info.shopInfos;
				nextRequestKey = resultSet.info.nextRequestKey;
			}
			
			List<ZibitShopBanner> resultBanners = resultSet.info.shopBanners;
			if (resultBanners != null && resultBanners.size() > 0) {
				goldShopBanners = resultSet.info.shopBanners;
				
				int viewPaddingSmall = getResources().getDimensionPixelSize(R.dimen.px_12);
				int viewPadding = getResources().getDimensionPixelSize(R.dimen.px_14);
				int viewPaddingLarge = getResources().getDimensionPixelSize(R.dimen.px_20);
				int viewMargin = getResources().getDimensionPixelSize(R.dimen.px_24);
				// Banners are 5/24 as tall as the screen is wide, e.g. a 720 px wide device gives
				// 720 * 5 / 24 = 150 px.
				float bannerRatio = (float)5 / 24;
				int bannerHeight = (int)(zibitPref.getDeviceWidth() * bannerRatio);

				goldShopHeader.setPadding(viewPadding, viewPadding, viewPadding, viewMargin);
				
				// Starting as full-width forces the first half-width banner to open a new row.
				int prevViewType = GOLD_SHOP_ITEM_VISIBLE;
				for (int i = 0; i < goldShopBanners.size(); i++) {
					final ZibitShopBanner goldShopBanner = goldShopBanners.get(i);
					LinearLayout.LayoutParams layoutParams;
					
					final ImageView bannerImageView = new ImageView(GoldShopListActivity.this);
					final ImageView bannerImageViewPhotoBox = new ImageView(GoldShopListActivity.this);
					final FrameLayout bannerImageViewWrppaer = new FrameLayout(GoldShopListActivity.this);
					
					bannerImageViewPhotoBox.setBackgroundResource(R.drawable.zshop_photobox);

					if (goldShopBanner.viewType == GOLD_SHOP_ITEM_VISIBLE) {
						layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
					} else {
						// Half-width banners take half the screen less the large padding, e.g. 720
						// / 2 - 20 = 340 px if that padding is 20 px.
						layoutParams = new LinearLayout.LayoutParams(width / 2 - viewPaddingLarge, bannerHeight);
					}
					
					layoutParams.bottomMargin = viewPaddingSmall;
					
					bannerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageLoader.displayImage(goldShopBanner.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN), bannerImageView, displayImageOption);
					
					bannerImageView.setTag(goldShopBanner.product.id);
					bannerImageView.setOnClickListener(goldShopDetailListener);
					// The last banner gets no bottom margin, so the header ends flush with its
					// bottom padding.
					if (i == goldShopBanners.size() - 1) {
						layoutParams.bottomMargin = 0;
					}
					
					// One params object is shared by the wrapper and both image views inside it,
					// so a later margin change on it reaches all three.
					bannerImageView.setLayoutParams(layoutParams);
					bannerImageViewPhotoBox.setLayoutParams(layoutParams);
					bannerImageViewWrppaer.setLayoutParams(layoutParams);
					
					bannerImageViewWrppaer.addView(bannerImageView);
					bannerImageViewWrppaer.addView(bannerImageViewPhotoBox);
					
					if (goldShopBanner.viewType == GOLD_SHOP_ITEM_VISIBLE) {
						goldShopHeader.addView(bannerImageViewWrppaer);
					} else if (goldShopBanner.viewType == GOLD_SHOP_ITEM_GONE) {
						// Half-width banners are laid out two per horizontal row
						if (prevViewType == GOLD_SHOP_ITEM_VISIBLE) {
							LinearLayout goldShopHeaderHorizontal = new LinearLayout(GoldShopListActivity.this);
							goldShopHeaderHorizontal.addView(bannerImageViewWrppaer);
							goldShopHeader.addView(goldShopHeaderHorizontal);
						} else {
							// After a half-width banner the header's last child is the row that
							// banner went into.
							LinearLayout goldShopHeaderHorizontal = (LinearLayout)goldShopHeader.getChildAt(goldShopHeader.getChildCount() - 1);
							// A row that already holds two banners is full, so a third opens a new
							// row.
							if (goldShopHeaderHorizontal.getChildCount() == 2) {
								goldShopHeaderHorizontal = new LinearLayout(GoldShopListActivity.this);
								goldShopHeaderHorizontal.addView(bannerImageViewWrppaer);
								goldShopHeader.addView(goldShopHeaderHorizontal);
							} else {
								if (goldShopHeaderHorizontal.getChildCount() == 1) {
									// The second banner in a row gets a left gap so the pair does
									// not touch.
									layoutParams.leftMargin = viewPaddingSmall;
									// When the last banner fills out a row, the first banner in
									// that row also loses its bottom margin, so the whole final
									// row lines up flush.
									if (i == goldShopBanners.size() - 1) {
										FrameLayout prevBannerImageViewWrapper = (FrameLayout)goldShopHeaderHorizontal.getChildAt(0);
										LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)prevBannerImageViewWrapper.getLayoutParams();
										params.bottomMargin = 0;
										prevBannerImageViewWrapper.setLayoutParams(params);
									}
								}
								goldShopHeaderHorizontal.addView(bannerImageViewWrppaer);
							}
						}
					}
					
					prevViewType = goldShopBanner.viewType;
				}
			} else {
				// With no banners the header has no padding, so it takes no space above the list.
				goldShopHeader.setPadding(0, 0, 0, 0);
			}
			
			// Setting the adapter again makes the list redraw from the new data.
			goldShopListView.setAdapter(goldShopListAdapter);
		}
	};
	
	/**
	 * Handles each later page: appends the products and moves the next-page key forward.
	 */
	private ZibitAPIListener addGoldShopInfoListener = new ZibitAPIListener() {
		
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			// On failure the spinner is swapped back to the end image, and the key is left
			// unchanged, so the next scroll near the end asks for the same page again.
			endContentWaiting.setVisibility(View.GONE);
			endContentImage.setVisibility(View.VISIBLE);
			Toast.makeText(GoldShopListActivity.this, R.string.COMMON_ERROR_MESSAGE_NETWORK_FAILED, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			GZLog.d(resultSet.toString());
			endContentWaiting.setVisibility(View.GONE);
			endContentImage.setVisibility(View.VISIBLE);
			goldShopInfos.addAll(resultSet.info.shopInfos);
			nextRequestKey = resultSet.info.nextRequestKey;
			goldShopListAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Either tab restyles the tabs, clears everything and requests that tab; cancel closes the
	 * screen.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == goldShopAllItemButton) {
				setButtonStyle(GOLD_SHOP_ALL_ITEM);
				clearViewContents();
				setViewContents(GOLD_SHOP_ALL_ITEM);
			} else if (v == goldShopHotItemButton) {
				setButtonStyle(GOLD_SHOP_HOT_ITEM);
				clearViewContents();
				setViewContents(GOLD_SHOP_HOT_ITEM);
			} else if (v == goldShopCancelButton) {
				finish();
			}
		}
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Points above 99999 are capped for display, e.g. 123456 shows as "+99999".
		goldShopMyGold.setText(
				zibitPref.account.point > 99999 ?
				"+99999" :
				String.valueOf(zibitPref.account.point)
		);
		
		// Reloads the current tab from scratch whenever the activity is brought back with a new
		// intent.
		setButtonStyle(goldShopInfoType);
		clearViewContents();
		setViewContents(goldShopInfoType);
	};
	
	private OnClickListener goldShopDetailListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the product id set by the banner builder or getItemView, so it unboxes
			// to an int.
			int productId = (Integer)v.getTag();
			// Fetches the full product before opening the detail screen, which receives it as the
			// "product" extra.
			asyncApi.shopProduct(productId, new ZibitAPIListener() {
				
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
					Toast.makeText(GoldShopListActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					Intent intent = new Intent(GoldShopListActivity.this, GoldShopDetailActivity.class);
					intent.putExtra("product", resultSet.info.product);
					startActivityForResult(intent, REQUEST_GOLD_SHOP_DETAIL);
				}
			});
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful return from the detail screen refreshes the shown points and the
		// matching product.
		if (requestCode == REQUEST_GOLD_SHOP_DETAIL && resultCode == Activity.RESULT_OK) {
			goldShopMyGold.setText(
					zibitPref.account.point > 99999 ?
					"+99999" :
					String.valueOf(zibitPref.account.point)
			);
			
			ZibitProduct product = null;
			if (data != null) {
				product = data.getParcelableExtra("product");
			}
			
			if (product != null) {
				// Every list entry with the returned product's id gets the new product, so
				// duplicates are updated too.
				for (ZibitShopInfo goldShopInfo : goldShopInfos) {
					if (goldShopInfo.product.id == product.id) {
						goldShopInfo.product = product;
					}
				}
				goldShopListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Records which tab is requested and which was shown, then requests the first page unless data
	 * is already held.
	 */
	private void setViewContents(int goldShopInfoType) {
		selectedGoldShopInfoType = goldShopInfoType;
		prevGoldShopInfoType = this.goldShopInfoType;
		
		// Asks the server if either list is empty; after clearViewContents both are, so every tab
		// switch makes a request.
		if (this.goldShopInfos.size() == 0 || this.goldShopBanners.size() == 0) {
			// The first page is requested with a null key, and its result goes to
			// goldShopListener.
			progressApi.shop(GOLD_SHOP_ITEM_COUNT, this.selectedGoldShopInfoType, null, goldShopListener);
		} else {
			goldShopListView.setAdapter(goldShopListAdapter);
		}
	}
	
	/**
	 * Empties both lists and the banner views; it must run before setViewContents, or the old data
	 * would be shown again instead of requesting new data.
	 */
	private void clearViewContents() {
		if (goldShopBanners != null) {
			goldShopBanners.clear();
		}
		
		if (goldShopHeader != null) {
			goldShopHeader.removeAllViews();
		}
		
		if (goldShopInfos != null) {
			goldShopInfos.clear();
		}
		
		if (goldShopListAdapter != null) {
			goldShopListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets both tabs to the unselected look: normal smaller text with a top pad, default colours,
	 * and a 1 px gap under each tab's centre strip.
	 */
	private void setDefaultButton() {
		List<TextView> buttonTexts = new ArrayList<TextView>();
		buttonTexts.addAll(Arrays.asList(goldShopAllItemButtonText, goldShopHotItemButtonText));
		
		for (TextView buttonText : buttonTexts) {
			buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.px_28));
			buttonText.setTypeface(null, Typeface.NORMAL);
			buttonText.setPadding(0, getResources().getDimensionPixelSize(R.dimen.px_4), 0, 0);
		}
		
		goldShopAllItemButton.setBackgroundColor(getResources().getColor(R.color.media_default));
		goldShopAllItemCenter.setBackgroundColor(getResources().getColor(R.color.media_default_center));
		goldShopAllItemCenterLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.px_1);
		
		goldShopHotItemButton.setBackgroundColor(getResources().getColor(R.color.media_default));
		goldShopHotItemCenter.setBackgroundColor(getResources().getColor(R.color.media_default_center));
		goldShopHotItemCenterLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.px_1);
	}
	
	/**
	 * Resets both tabs, then marks the given tab as selected; the type must be the all or hot
	 * value, or targetTextView stays null.
	 */
	private void setButtonStyle(int type) {
		setDefaultButton();
		TextView targetTextView = null;
		
		if(type == GOLD_SHOP_ALL_ITEM) {
			targetTextView = goldShopAllItemButtonText;
			goldShopAllItemButton.setBackgroundColor(getResources().getColor(R.color.media_white));
			goldShopAllItemCenter.setBackgroundColor(getResources().getColor(R.color.media_white));
			// A zero bottom margin removes the gap under the selected tab's centre strip.
			goldShopAllItemCenterLayoutParams.bottomMargin = 0;
		} else if(type == GOLD_SHOP_HOT_ITEM) {
			targetTextView = goldShopHotItemButtonText;
			goldShopHotItemButton.setBackgroundColor(getResources().getColor(R.color.media_white));
			goldShopHotItemCenter.setBackgroundColor(getResources().getColor(R.color.media_white));
			goldShopHotItemCenterLayoutParams.bottomMargin = 0;
		}
		
		targetTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.px_30));
		targetTextView.setTypeface(null, Typeface.BOLD);
		targetTextView.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Loads a page of the given type using the stored next-page key.
	 */
	private void loadGoldShopList(int goldShopListType, ZibitAPIListener listener) {
		GZLog.d("nextRequestKey " + nextRequestKey);
		// When paging and no next key exists, the list is complete, so the spinner is hidden and
		// the end image shown instead of making a request.
		if (nextRequestKey == null && listener == addGoldShopInfoListener) {
			endContentWaiting.setVisibility(View.GONE);
			endContentImage.setVisibility(View.VISIBLE);
		} else {
			asyncApi.shop(GOLD_SHOP_ITEM_COUNT, goldShopListType, nextRequestKey, listener);
		}
	}
	
	/**
	 * Serves the product list to the ListView; it reads the activity's goldShopInfos directly, so
	 * any change there needs notifyDataSetChanged.
	 */
	private class GoldShopListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return goldShopInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return goldShopInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return goldShopInfos.get(position).id;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two row layouts are used, so recycled views are only reused for rows of the same
			// kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			ZibitShopInfo goldShopInfo = (ZibitShopInfo)getItem(position);
			// A product with status 1 gets the empty placeholder row; any other status gets the
			// full product row.
			return goldShopInfo.product.status != 1 ? GOLD_SHOP_ITEM_VISIBLE : GOLD_SHOP_ITEM_GONE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Load the next page when nearing the end of the list
			if (position >= goldShopInfos.size() - 5) {
				endContentImage.setVisibility(View.GONE);
				endContentWaiting.setVisibility(View.VISIBLE);
				loadGoldShopList(goldShopInfoType, addGoldShopInfoListener);
			}
			
			int viewType = getItemViewType(position);
			if (viewType == GOLD_SHOP_ITEM_VISIBLE) {
				return getItemView(position, convertView, parent);
			} else {
				return getEmptyView(position, convertView, parent);
			}
		}
		
		private View getEmptyView(int position, View convertView, ViewGroup parent) {
			View currentView = convertView;
			if (currentView == null) {
				// The placeholder row has no data to bind, so a recycled view is returned as is.
				currentView = inflater.inflate(R.layout.listview_goldshop_empty, parent, false);
			}
			
			return currentView;
		}
		
		private View getItemView(int position, View convertView, ViewGroup parent) {
			final ZibitShopInfo goldShopInfo = (ZibitShopInfo)getItem(position);
			
			if (convertView == null) {
				// Only inflated when there is no recycled view; otherwise every field below
				// overwrites the recycled contents.
				convertView = inflater.inflate(R.layout.listview_goldshop_item, parent, false);
			}
			
			RelativeLayout wrapper = (RelativeLayout)convertView.findViewById(R.id.goldShopInfoWrapper);
			ImageView thumbnail = (ImageView)convertView.findViewById(R.id.goldShopInfoThumbnail);
			TextView content = (TextView)convertView.findViewById(R.id.goldShopInfoTitle);
			TextView brief = (TextView)convertView.findViewById(R.id.goldShopInfoContents);
			TextView price = (TextView)convertView.findViewById(R.id.goldShopInfoPrice);
			ImageView tag = (ImageView)convertView.findViewById(R.id.goldShopInfoTag);
			
			if (goldShopInfo.product.thumbnailPhoto != null) {
				imageLoader.displayImage(goldShopInfo.product.thumbnailPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), thumbnail, displayImageOption);
			}
			
			content.setText(goldShopInfo.product.name);
			brief.setText(goldShopInfo.product.shortDesc);
			price.setText(goldShopInfo.product.price + "");
			
			// The status icon is shown only when the entry has one and hidden otherwise, so a
			// recycled row never keeps an old icon.
			if (goldShopInfo.statusIcon != null) {
				storeLoader.displayImage(goldShopInfo.statusIcon, tag);
				tag.setVisibility(View.VISIBLE);
			} else {
				tag.setVisibility(View.GONE);
			}
			
			// The product id tag is what goldShopDetailListener reads when the row is tapped.
			wrapper.setTag(goldShopInfo.product.id);
			wrapper.setOnClickListener(goldShopDetailListener);
			
			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		zibitPref = ZibitPref.getInstance();
		// The first-page requests go through progressApi, which is built with this activity; page
		// loads and product fetches go through asyncApi.
		progressApi = new ZibitAPI(this);
		asyncApi = new ZibitAPI();
		
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		goldShopListAdapter = new GoldShopListAdapter();
		storeLoader = new ZibitImageStoreLoader();
		imageLoader = ImageLoader.getInstance();
		// Read once here, so the half-width banner size does not follow later changes to the
		// stored width.
		width = zibitPref.getDeviceWidth();
		
		setContentView(R.layout.activity_goldshop_list);
		
		goldShopAllItemButton = (RelativeLayout)findViewById(R.id.goldShopAllItemButton);
		goldShopAllItemCenter = (LinearLayout)findViewById(R.id.goldShopAllItemCenter);
		goldShopAllItemButtonText = (TextView)findViewById(R.id.goldShopAllItemButtonText);
		goldShopHotItemButton = (RelativeLayout)findViewById(R.id.goldShopHotItemButton);
		goldShopHotItemCenter = (LinearLayout)findViewById(R.id.goldShopHotItemCenter);
		goldShopHotItemButtonText = (TextView)findViewById(R.id.goldShopHotItemButtonText);
		goldShopCancelButton = (Button)findViewById(R.id.goldShopCancelButton);
		goldShopMyGold = (TextView)findViewById(R.id.goldShopMyGold);
		goldShopListView = (ListView)findViewById(R.id.goldShopListView);
		// Header and footer are inflated without a parent because the ListView adds them itself
		// below.
		goldShopHeader = (LinearLayout)inflater.inflate(R.layout.activity_goldshop_header, null);
		endContentRoot = (LinearLayout)inflater.inflate(R.layout.end_content, null);
		endContentImage = (ImageView)endContentRoot.findViewById(R.id.endContent);
		endContentWaiting = (ProgressBar)endContentRoot.findViewById(R.id.waiting);
		
		// The tab centre strips' params are kept so the tab-style methods can change their bottom
		// margins in place.
		goldShopAllItemCenterLayoutParams = (RelativeLayout.LayoutParams)goldShopAllItemCenter.getLayoutParams();
		goldShopHotItemCenterLayoutParams = (RelativeLayout.LayoutParams)goldShopHotItemCenter.getLayoutParams();
		
		goldShopMyGold.setText(
				zibitPref.account.point > 99999 ?
				"+99999" :
				String.valueOf(zibitPref.account.point)
		);
		
		// Header and footer are added before any adapter is set; the adapter is only attached
		// later in setViewContents or goldShopListener.
		goldShopListView.addHeaderView(goldShopHeader);
		goldShopListView.addFooterView(endContentRoot);
		
		// Styles the default hot tab and requests its first page.
		setButtonStyle(goldShopInfoType);
		setViewContents(goldShopInfoType);
		
		goldShopAllItemButton.setOnClickListener(buttonClickListener);
		goldShopHotItemButton.setOnClickListener(buttonClickListener);
		goldShopCancelButton.setOnClickListener(buttonClickListener);
	}
}
