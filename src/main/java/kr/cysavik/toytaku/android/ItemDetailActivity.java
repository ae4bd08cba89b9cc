/*
 * Shows one item's detail screen as the header of an inherited comment list: a photo pager, the
 * writer's profile, a nameplate title, a score badge, a product/seller/price table, tags, like and
 * share controls, and a horizontal row of similar items. onCreateView calls init to resolve the
 * item and its id from the arguments, builds the comment list around the header, and then fills
 * the header through setItemDetails, either at once or after fetching the item. Like state lives
 * in likeStatus and in the like-count text; a tap changes both at once, and onItemLikeInfoReceived
 * then sets them from the server's answer. Similar items are paged by RecommendItemAdapter, which
 * appends a placeholder entry while more pages exist and requests the next page as the row nears
 * its end.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.comment.CommentFragment;
import kr.cysavik.toytaku.android.model.ZibitNameplateInfo;
import kr.cysavik.toytaku.android.model.ZibitReport;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI.ZibitAPIListener;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitItemPhotoInfo;
import kr.cysavik.toytaku.android.protocol.ZibitLikeInfo;
import kr.cysavik.toytaku.android.protocol.ZibitNode;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto.Type;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ResourceSelector;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.webview.WebViewFragment;
import kr.cysavik.toytaku.util.GZLog;

import org.lucasr.twowayview.TwoWayView;

public class ItemDetailActivity extends CommentFragment implements OnClickListener {
	/**
	 * Argument key for the item id; a tapped similar item passes only this key when its fetch
	 * fails, so the new screen loads the item itself.
	 */
	public final static String ARGS_ITEMID = "itemID";
	
	/**
	 * Request code for DetailImagesActivity; its result carries "lastIndex" so the pager can
	 * return to the photo last viewed full screen.
	 */
	private final static int DETAIL_IMAGES_REQUEST_CODE = 19191;
	/**
	 * Request code for the edit screen; a RESULT_OK result with "deleted" true pops this screen.
	 */
	private static final int ITEM_POST_REQUEST_CODE = 5002;
	/**
	 * Static, so every instance shares it: it holds the last item id chosen by init and is the
	 * fallback when the arguments carry no ARGS_ITEMID.
	 */
	private static int g_itemId = 0;
	
	// data
	private List<ZibitPhoto> photos;
	/**
	 * Null until the server has reported a like state; 1 means the current user likes the item,
	 * and any other value is shown as not liked.
	 */
	private Integer likeStatus = null;
	
	// UI
	private byte[] orgImgData;
	/**
	 * Holds the comment count as plain digits; the post, delete and error handlers parse this text
	 * and rewrite it, so it has to stay numeric.
	 */
	private TextView commentCount;
	private ImageView thumbnail;
	private ImageView shopLogo;
	private TextView description;
	
	private ImageView imageViewCategoryIcon;
	private RelativeLayout imageViewCategoryIconWrapper;
	
	/**
	 * A single Toast, given likePopupView as its custom view each time the like icon is tapped.
	 */
	private Toast likePopup;
	private View likePopupView;
	private ImageView likePopupImageView;
	private TextView likePopupTextView;
	private LinearLayout likeImagePopupWrapper;

    /**
     * Passed to the host's addIgnoreViews in onResume and removeIgnoreViews in onPause, together
     * with recommendItemRoot.
     */
    private LinearLayout pagerWrapper;

	/**
	 * Copied from the stored device width in setItemDetails; the pager and its pages are sized as
	 * fractions of it.
	 */
	private int deviceWidth;
	private ImageView imageViewuserPhoto;
	private TextView textViewUserName;
	private TextView textViewUserDesc;

	/**
	 * Its width and height are set from the device width in setItemDetails, keeping a fixed 0.19
	 * height-to-width ratio.
	 */
	private RelativeLayout layoutNamePlate;
	private TextView textViewitemTitle;
	private TextView textViewOwnershipStatus;
	private TextView textViewScoreNumber;

	/**
	 * Hidden as a whole when brand, model, purchase date, seller or location, and price are all
	 * absent.
	 */
	private TableLayout itemDescriptionTableLayout;
	private TableRow tableRowBrand;
	private TableRow tableRowPurchaseDate;
	private LinearLayout tableRowModel;
	private TableRow tableRowSeller;
	
	private TableRow tableRowPrice;
	
	private TextView textViewBrand;
	private TextView purchaseDate;
	private TextView textViewSeller;
	private ImageView imageViewSeller;
	private TextView textViewPrice;
	private TextView textViewItemDesc;
	private LinearLayout layoutItemTags;
	
	private ImageButton sellerLinkButton;
	private RelativeLayout sellerProductDetailWrapper;
    private LinearLayout itemDetailHeaderRoot;
	
	private ViewPager galleryItemImages;
	private View likeItemTitle;
	private ImageView likeItemIcon;
	private ImageView likeItemCountIcon;
	private TextView likeItemCountPrefix;
	private TextView likeItemCountTextView;
	private StateListDrawable likeItemLikedStateListDrawable;
	private StateListDrawable likeItemLikeStateListDrawable;
	private View shareTitle;
	private ImageView shareItemIcon;
	private StateListDrawable shareItemStateListDrawable;
	private RelativeLayout recommendItemRoot;
	private TwoWayView recommendItemList;

    private ImageButton brandSearchButton;
    private ImageButton brandInfoButton;
    private RelativeLayout brandButtonWrapper;

	private View reportButton;
	
	/**
	 * Pixel size of px_18, applied as a negative page margin so that neighbouring pager pages move
	 * closer together.
	 */
	private int itemRightMargin;
	
	/**
	 * May end with a placeholder from ZibitItemPhotoInfo.getDummy() while another page exists; the
	 * adapter draws entries whose itemId is 0 as a progress view.
	 */
	private List<ZibitItemPhotoInfo> recommendItems;
	private RecommendItemAdapter recommendItemAdapter;
	/**
	 * Paging key from the last similar-items response; null means there is no further page, and it
	 * also decides whether a placeholder is appended.
	 */
	private String recommendItemNextRequestKey;

    // implements loader options
    private DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.blk)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .delayBeforeLoading(0)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new FadeInBitmapDisplayer(100))
        .build();
    
	/**
	 * Options for the main pager photos: black placeholder, memory and disk caching, scaling to
	 * the exact view size, and display through PhotoviewBitmapDisplayer.
	 */
	private DisplayImageOptions itemPhotoImageOption = new DisplayImageOptions.Builder()
    .showImageOnLoading(R.drawable.blk)
    .cacheInMemory(true)
    .cacheOnDisc(true)
    .delayBeforeLoading(0)
	.displayer(new PhotoviewBitmapDisplayer())
	.imageScaleType(ImageScaleType.EXACTLY)
    .build();

    /**
     * Options for the product thumbnail and the shop logo; the transparent placeholder keeps that
     * area blank while loading.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(android.R.color.transparent)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .delayBeforeLoading(0)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new PhotoviewBitmapDisplayer())
        .build();
    
	
	/**
	 * 좋아요 정보를 받아오는 리스너.
	 */
	private ZibitAPIListener onItemLikeInfoReceived = new ZibitAPIListener() {
		
		// Shared by the like check, like and unlike calls. On failure it shows the server's
		// message, and the dialog's only button leaves this screen through the activity's back
		// handling.
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			// Returns early when isNotAvailable reports true, so a reply that arrives late builds
			// no dialog.
			if (isNotAvailable()) return;
			
			AlertDialog.Builder errorConfirmBuilder = new AlertDialog.Builder(getActivity());
			errorConfirmBuilder.setMessage(errorMessage)
				.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().onBackPressed();
					}
				}).create().show();
		}
		
		// Handles two reply shapes: a single likeInfo, from like and unlike, which also updates
		// item.likeCount; and a likeInfos list, from the like check, where only the entry whose id
		// equals itemId is applied.
		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if (isNotAvailable()) return;
			
			if (resultSet.info.likeInfo != null) {
				ZibitLikeInfo zibitLikeInfo = resultSet.info.likeInfo;
				likeStatus = zibitLikeInfo.status;
				item.likeCount = zibitLikeInfo.likeCount;
				
				likeItemCountTextView.setText(String.valueOf(item.likeCount));
				
				// Status 1 picks the liked drawable; every other status, including 0, picks the
				// not-liked one.
				likeItemIcon.setImageDrawable(likeStatus == 1 ?
						likeItemLikedStateListDrawable : likeItemLikeStateListDrawable);
			}

			if (resultSet.info.likeInfos != null) {
				for (ZibitLikeInfo likeInfo : resultSet.info.likeInfos) {
					// The list is filtered by id, so an entry for another item cannot overwrite
					// this screen.
					if (likeInfo.id == itemId) {
						// With no attached activity the views are left alone and the whole
						// callback returns, skipping the rest of the list.
						if (getActivity() == null) return;
						
						likeItemCountTextView.setText(String.valueOf(likeInfo.likeCount));
						likeStatus = likeInfo.status;
						likeItemIcon.setImageDrawable(likeStatus == 1 ?
								likeItemLikedStateListDrawable : likeItemLikeStateListDrawable);
					}
				}
			}
		}
	};

    /**
     * Resolved by init before the comment list is built; the comment API, the like check, the
     * similar-item requests and the matching in onItemLikeInfoReceived all use it.
     */
    private int itemId;

    private TextView modelTextView;
	
	/**
	 * Opens a gallery search for the tapped tag. The ZibitNode is read back from the button's tag,
	 * where setItemTags stored it, and its nodeType is changed on that same object before it is
	 * passed on.
	 */
	private View.OnClickListener onTagButtonClickListener = new HideCommentInputFormOnClickListener() {
		@Override
		protected void postHideCommentInputForm(View v) {
			Button button = (Button) v;
			ZibitNode tagNode = (ZibitNode) v.getTag();
            //set nodeType as 'tag'
            tagNode.nodeType = "tag";
			GridGalleryFragment tagGridGalleryFragment = new GridGalleryFragment();
			Bundle args = new Bundle();
			// Category 0 with the tag name as keyword; the fragment tag built from the button text
			// tells one tag search from another.
			args.putInt("category", 0);
			args.putString("keyword", String.valueOf(tagNode.name));
			args.putParcelable("node", tagNode);
			tagGridGalleryFragment.setArguments(args);
			FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), tagGridGalleryFragment, "GALLERY_" + button.getText().toString() + "_search");				
		}
	};
	
	/**
	 * While this screen is resumed, the pager wrapper, the similar-items root and tagnameListView
	 * are handed to the host's addIgnoreViews; onPause removes the same three, so the two calls
	 * must list the same views.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		RootFragmentActivity parent = (RootFragmentActivity) getActivity();
		parent.addIgnoreViews(pagerWrapper, recommendItemRoot, tagnameListView);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		RootFragmentActivity parent = (RootFragmentActivity) getActivity();
		parent.removeIgnoreViews(pagerWrapper, recommendItemRoot, tagnameListView);
	}
	
	/**
	 * Handles results from the full-screen photo viewer and from the edit screen before passing
	 * the result on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// galleryItemImages is null before setItemDetails runs and after onDestroyView, and the
		// check skips both cases.
		if (requestCode == DETAIL_IMAGES_REQUEST_CODE && galleryItemImages != null) {
			if (data.hasExtra("lastIndex")) {
				// Moves to the photo last shown full screen without animation; for example,
				// lastIndex 3 brings the fourth photo into view.
				galleryItemImages.setCurrentItem(data.getIntExtra("lastIndex", 0), false);
			}
		}
		if (requestCode == ITEM_POST_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// "deleted" true means the item was removed on the edit screen, so this detail
				// screen has nothing left to show and is popped.
				boolean deleted = data.getBooleanExtra("deleted", false);
				
				if (deleted) {
					FragmentUtil.popCenterFragment(getActivity().getSupportFragmentManager());
				}
				
			}
		}
		// The superclass also gets every result, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Reads the item from the arguments. A JSON string under ARGS_ZIBIT_ITEM_JSON takes precedence
	 * and supplies both the item and its id; otherwise the parcelable item, if any, is kept and
	 * itemId is read from ARGS_ITEMID. It must run before initCommentFragmentView, which needs
	 * itemId.
	 */
	public void init() {
		pref = ZibitPref.getInstance();

        Bundle args = getArguments();
        String zibitItemJson = args.getString("ARGS_ZIBIT_ITEM_JSON");
        item = args.getParcelable("ARGS_ZIBIT_ITEM");

        if (zibitItemJson != null) {
            // Gson builds a new ZibitItem here, replacing whatever the parcelable read produced.
            item = new Gson().fromJson(zibitItemJson, ZibitItem.class);
            itemId = item.id;
        } else {
            if (item != null) {
                itemId = item.id;
            }

            // On this path itemId ends up as the ARGS_ITEMID value; when the key is absent it
            // falls back to g_itemId, the id of the last detail screen initialised.
            itemId = args.getInt(ARGS_ITEMID, g_itemId);

            // Keeps g_itemId equal to the id just chosen, so a later instance without ARGS_ITEMID
            // reuses it.
            if (itemId != g_itemId) {
                g_itemId = itemId;
            }
        }

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // init runs first because initCommentFragmentView, called next, is given itemId.
        init();
        // The header is inflated without a parent; initCommentFragmentView receives it in the
        // header-view array.
        itemDetailHeaderRoot = (LinearLayout) inflater.inflate(R.layout.activity_item_detail_head, null);
        initCommentFragmentView(inflater, container, itemId, ApiType.ITEM, new View[] {itemDetailHeaderRoot});
        addHideKeyboardListener(itemDetailHeaderRoot);
        // When posting a comment fails, this subtracts the 1 that postRequestCommentPost already
        // added to the shown count.
        super.setPostRequestCommentPostListener(new ZibitAPIListener() {
		    @Override
		    public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
		        commentCount.setText(String.valueOf(Integer.parseInt(commentCount.getText().toString()) - 1));
		    }
		    @Override
		    public void onComplete(ZibitResultSet resultSet, int requestTag) {
		    }
        });
        // Read from requestMoreButtonRoot, and only after initCommentFragmentView has run.
        commentCount = (TextView) requestMoreButtonRoot.findViewById(R.id.commentCount);
		// The Toast and its view are built once here; setItemDetails loads the item's like image
		// into the popup's image view, and each like tap sets the popup's content.
		likePopup = new Toast(getActivity());
        likePopupView = inflater.inflate(R.layout.toast_like_popup, null);
        likePopupImageView = (ImageView) likePopupView.findViewById(R.id.imageView_likeImage);
        likePopupTextView = (TextView) likePopupView.findViewById(R.id.textView_msg);
        likeImagePopupWrapper = (LinearLayout) likePopupView.findViewById(R.id.likeImagePopupWrapper);
        // Similar items are requested using itemId alone, whether or not the item itself is
        // already loaded.
        setRecommendView(inflated);
		
		// Without an item from the arguments, the item is fetched first and the header is filled
		// in the callback; a failed fetch leaves the header unfilled.
		if (item == null) {
			asyncApi.item_item(itemId, new ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					if (isNotAvailable()) return;
					
					item = resultSet.info.item;
					setItemDetails(item, inflated);
					
					// The like check takes a list of ids, so the single id is wrapped in one; it
					// is only sent for a logged-in user.
					List<Integer> arrayForSingleId = new ArrayList<Integer>();
					arrayForSingleId.add(itemId);
					if (pref.isLogin()) {
						asyncApi.item_check_like(arrayForSingleId, onItemLikeInfoReceived);
					}
				}
			});
		} else {
			setItemDetails(item, inflated);
			
			List<Integer> arrayForSingleId = new ArrayList<Integer>();
			arrayForSingleId.add(itemId);
			if (pref.isLogin()) {
				asyncApi.item_check_like(arrayForSingleId, onItemLikeInfoReceived);
			}
		}

		// The edit button is offered only to the item's writer, and only if item is set when this
		// line runs.
		if (item != null && pref.isLogin() && pref.account.id == item.writer.id) {
			RootFragmentActivity activity = (RootFragmentActivity) getActivity();
			activity.showPostEditButton(item, new OnClickListener() {
				@Override
				public void onClick(View v) {
					ZibitUtil.hideKeyboard(getActivity());
					// The item reaches the edit screen through pref, not through the intent; the
					// result comes back to onActivityResult under ITEM_POST_REQUEST_CODE.
					pref.setItemToEdit(item);
					Intent intent = new Intent(getActivity(), ItemPostActivity.class);
					intent.putExtra("startType", "edit");
					startActivityForResult(intent, ITEM_POST_REQUEST_CODE);
				}
			});
		}
		
		return inflated;
	}
	
	/**
	 * Adds one to the shown count as soon as a comment is posted, so "12" becomes "13"; the error
	 * listener set in onCreateView takes it back if the post fails.
	 */
	@Override
	protected void postRequestCommentPost() {
		commentCount.setText(String.valueOf(Integer.parseInt(commentCount.getText().toString()) + 1));
	}
	
	/**
	 * Subtracts one from the shown count after a comment is deleted, so "13" becomes "12".
	 */
	@Override
	protected void postRequestCommentDelete() {
		commentCount.setText(String.valueOf(Integer.parseInt(commentCount.getText().toString()) - 1));
	}

	/**
	 * Binds the similar-items row. On first use it requests 10 similar items; if recommendItems
	 * already holds entries, it reattaches the adapter without a request, and an existing empty
	 * list leaves the row as it is.
	 */
	private void setRecommendView(View inflated) {
		recommendItemRoot = (RelativeLayout) inflated.findViewById(R.id.recommendItemRoot);
		recommendItemList = (TwoWayView) inflated.findViewById(R.id.recommendItemList);
		
		// While a finger is down on the row the comment list is told not to intercept, so
		// horizontal drags scroll the row; UP or CANCEL lifts that. Returning false still lets the
		// row handle the event itself.
		recommendItemList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_UP) {
					//열자!
					commentListView.requestDisallowInterceptTouchEvent(false);
					GZLog.d("ACTION_UP called");
				} else {
					commentListView.requestDisallowInterceptTouchEvent(true);
					GZLog.d("ACTION_DOWN called");
					//  루트가 인터셉트하지 않도록 막아버리자
				}
				return false;
			}
		});

		if (recommendItems == null) {
			asyncApi.itemSimilar(itemId, 10, null, new ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					if (isNotAvailable()) return;
					
					recommendItemNextRequestKey = resultSet.info.nextRequestKey;
					recommendItems = resultSet.info.itemPhotoInfos;
					
					if (recommendItemAdapter == null) recommendItemAdapter = new RecommendItemAdapter();
					
					// getCount reads the recommendItems just assigned, so an empty reply hides the
					// row; the placeholder is only appended afterwards, so it never makes an empty
					// reply count as content.
					if (recommendItemAdapter.getCount() == 0) {
						recommendItemRoot.setVisibility(View.GONE);
					} else {
						// A next key means more results exist, so a placeholder is appended and
						// drawn as a progress view at the end of the row.
						if (recommendItemNextRequestKey != null) {
							recommendItems.add(ZibitItemPhotoInfo.getDummy());
						}
						recommendItemRoot.setVisibility(View.VISIBLE);
						recommendItemList.setAdapter(recommendItemAdapter);
					}
				}
			});
		} else if (recommendItems.size() > 0) {
			if (recommendItemAdapter == null) recommendItemAdapter = new RecommendItemAdapter();
			recommendItemRoot.setVisibility(View.VISIBLE);
			recommendItemList.setAdapter(recommendItemAdapter);
		}
	}
	
	/**
	 * Removes the pager's pages and clears the reference, so onActivityResult's null check skips a
	 * pager whose views are gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (galleryItemImages != null) {
			galleryItemImages.removeAllViews();
			galleryItemImages = null;
		}
	}
	
	/**
	 * Builds one wrapper per named tag: an info icon first when the tag has media, then the tag
	 * button; populateViews relies on that child order. It hides the layout when there are no
	 * tags.
	 */
	private void setItemTags(LinearLayout layoutItemTags,
            List<ZibitNode> tagNodes, int minSpacingInPixel, int goodSpacingInPixel) {

		if (tagNodes == null || tagNodes.size() == 0) {
			layoutItemTags.setVisibility(View.INVISIBLE);
			return;
		}
		
        // Existing children mean the tags were already built into this layout, so a repeated call
        // returns without adding duplicates.
        if (layoutItemTags.getChildCount() > 0) return;
        
        ViewGroup.LayoutParams tagButtonLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		getResources().getDimensionPixelSize(R.dimen.px_36));
        ViewGroup.LayoutParams tagInfoLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams tagWrapperLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        
        int padding10 = getResources().getDimensionPixelSize(R.dimen.px_10);
        
        List<RelativeLayout> tagWrapperList = new ArrayList<RelativeLayout>();
 
        for (int i = 0; i < tagNodes.size(); ++i) {
            ZibitNode tagNode = tagNodes.get(i);
            String tagName = tagNode.name;
            // A tag with a null or empty name gets no wrapper.
            if(TextUtils.isEmpty(tagName)) continue;
            
            RelativeLayout tagWrapper = new RelativeLayout(getActivity());
            
            tagWrapper.setLayoutParams(tagWrapperLayoutParams);
            
            Button tagButton = new Button(getActivity());
            tagButton.setText(tagName);
            // The node is stored on the button so that onTagButtonClickListener can read it back.
            tagButton.setTag(tagNode);
            tagButton.setGravity(Gravity.CENTER_VERTICAL);
            tagButton.setTextColor(getResources().getColor(android.R.color.white));
            tagButton.setTypeface(null,Typeface.BOLD);
            tagButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            tagButton.setBackgroundColor(Color.parseColor("#B4B4B4"));

            tagButton.setInputType(1);

            tagButton.setOnClickListener(onTagButtonClickListener);
        	tagButton.setLayoutParams(tagButtonLayoutParams);
        	tagButton.setPadding(padding10, 0, padding10, 0);
        	
            // The icon is added before the button; with two children, populateViews takes child 0
            // as the icon and child 1 as the button.
            if(tagNode.mediaCount > 0){
            	ImageView tagInfo = new ImageView(getActivity());
                tagInfo.setImageResource(R.drawable.icon_infomation);
                tagInfo.setLayoutParams(tagInfoLayoutParams);
                tagWrapper.addView(tagInfo);
            }

            tagWrapper.addView(tagButton);
            tagWrapperList.add(tagWrapper);
        }
        populateViews(layoutItemTags, tagWrapperList, getActivity());
    }

    /**
     * Lays the tag wrappers out in horizontal rows stacked vertically, starting a new row when the
     * running width reaches maxWidth. Example: with maxWidth 600 and wrappers 250, 250 and 200
     * wide, the first two share a row (500), the third raises the sum to 700, so the first row is
     * added and the third starts a new row with widthSoFar 200. The last row is added after the
     * loop.
     */
    private void populateViews(LinearLayout layout, List<RelativeLayout> views, Context context) {
    	layout.removeAllViews();
    	
    	// The usable row width is the stored device width minus px_120.
    	int maxWidth = pref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_120);
    	layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = null;
        LinearLayout newLL = new LinearLayout(context);

        newLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT));

        newLL.setGravity(Gravity.LEFT);
        newLL.setOrientation(LinearLayout.HORIZONTAL);

        int widthSoFar = 0;
        for (int i = 0; i < views.size(); i++) {
            RelativeLayout view = views.get(i);
           
            int imageViewWidth = 0;
            int dimensionPixelSize10 = getResources().getDimensionPixelSize(R.dimen.px_10);
            
            Button button;
            
            // One child means a tag without an info icon, and the button gets the px_10 right
            // margin; with two children, the icon gets that margin instead and is pinned to the
            // right.
            if (view.getChildCount() == 1) {
            	button = (Button) view.getChildAt(0);
            	((RelativeLayout.LayoutParams) button.getLayoutParams()).rightMargin = dimensionPixelSize10;
            	
            } else {
            	ImageView imageView = (ImageView) view.getChildAt(0);
            	button = (Button) view.getChildAt(1);
            	
            	imageViewWidth = getResources().getDimensionPixelSize(R.dimen.px_28);
            	RelativeLayout.LayoutParams imageViewlayoutParams = 
            			(RelativeLayout.LayoutParams) imageView.getLayoutParams();
            	
            	imageViewlayoutParams.rightMargin = dimensionPixelSize10;
            	imageViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

			// Names longer than 20 characters are cut to 17 plus "...", so a 25-character name
			// becomes 20 characters.
			if (button.getText().length() > 20) {
				String truncatedText = button.getText().subSequence(0, 17)
						.toString() + "...";
				button.setText(truncatedText);
			}

            int buttonPaddingRight = dimensionPixelSize10; 
            
            ((RelativeLayout.LayoutParams) button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // measure(0, 0) passes UNSPECIFIED specs, which gives the button's natural width for
            // its text and padding.
            button.measure(0, 0);
            
            // Wrapper width is the button width plus the icon width (px_28, or 0 without an icon)
            // plus px_10; the height is fixed at px_38.
            RelativeLayout.LayoutParams tagWrapperLayoutParams = 
            		new RelativeLayout.LayoutParams(button.getMeasuredWidth() + imageViewWidth + buttonPaddingRight, 
            				getResources().getDimensionPixelSize(R.dimen.px_38));
            view.setLayoutParams(tagWrapperLayoutParams);
            view.measure(0, 0);
            // params stays null until the first wrap, so first-row wrappers are added without it;
            // after that, each wrapper gets fresh params from setLayoutParams, which include the
            // top margin.
            if (params != null) {
                params = setLayoutParams(view);
            }
            widthSoFar += view.getMeasuredWidth();
            // If the very first wrapper is already at least maxWidth wide, the still-empty first
            // row is added before it.
            if (widthSoFar >= maxWidth) {
            	layout.addView(newLL);

                newLL = new LinearLayout(context);
                newLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                		ViewGroup.LayoutParams.WRAP_CONTENT));
                newLL.setOrientation(LinearLayout.HORIZONTAL);
                newLL.setGravity(Gravity.LEFT);

                params = setLayoutParams(view);
                newLL.addView(view, params);
                // The new row's running width starts at this wrapper's width.
                widthSoFar = view.getMeasuredWidth();
            }
            else {
				if (params != null) {
					newLL.addView(view, params);
				} else {
					newLL.addView(view);
				}
            }
        }
        layout.addView(newLL);
    }
    
	/**
	 * Fixes the wrapper to its measured size and adds a px_20 top margin, which sets the gap
	 * between a row and the one above it.
	 */
	private LinearLayout.LayoutParams setLayoutParams(RelativeLayout view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view
				.getMeasuredWidth(), view.getMeasuredHeight());
		
		params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.px_20), 0, 0);
		return params;
	}
	
	/**
	 * userScore is in tenths: -1 hides the badge; otherwise it is divided by 10 and shown with one
	 * decimal (or as "10"), and the whole part picks the background. Examples: 73 shows "7.3" on
	 * point_circle03; 100 shows "10" on point_circle04; 15 shows "1.5" on point_circle00, which is
	 * also used for anything above 10.
	 */
	private void setItemScoreBar(int userScore, TextView textViewScoreNumber) {
		if(userScore == -1) {
			textViewScoreNumber.setVisibility(View.INVISIBLE);
		} else {
			double score = userScore / 10.0;
			try{	        		
				textViewScoreNumber.setText(score == 10 ? "10" : String.format("%.1f", score));
				switch((int) score){
				case 2:
				case 3:
					textViewScoreNumber.setBackgroundResource(R.drawable.point_circle01);
					break;
				case 4:
				case 5:
					textViewScoreNumber.setBackgroundResource(R.drawable.point_circle02);
					break;
				case 6:
				case 7:
					textViewScoreNumber.setBackgroundResource(R.drawable.point_circle03);
					break;
				case 8:
				case 9:
				case 10:
					textViewScoreNumber.setBackgroundResource(R.drawable.point_circle04);
					break;
				default:
					textViewScoreNumber.setBackgroundResource(R.drawable.point_circle00);
					break;
				}
			} catch (NumberFormatException ex){
				ex.printStackTrace();
				textViewScoreNumber.setVisibility(View.INVISIBLE);
			}				
		}
	}
	/**
	 * Fills every header view from item and attaches their click handlers; it returns at once when
	 * item or its writer is null. Views are looked up again on each call, but photos is copied
	 * only on the first call, so a later call keeps the first photo list.
	 */
	private void setItemDetails(final ZibitItem item, View inflated) {
		if(item == null) return;
		if(item.writer == null) return;
		// reorder: main photo first
		if (item.photos != null) {
			int mainPhotoIndex = -1;
			ZibitPhoto mainPhoto = null;
			for (int i = 0; i < item.photos.size(); ++i) {
				// When several photos share the main photo's id, the last match wins;
				// item.mainPhoto must be non-null whenever photos is.
				if (item.mainPhoto.id == item.photos.get(i).id) {
					mainPhotoIndex = i;
					mainPhoto = item.photos.get(i);
				}
			}
			// The main photo is moved to index 0 within item.photos itself, so [a, b, main]
			// becomes [main, a, b].
			if (mainPhotoIndex != -1) {
				item.photos.remove(mainPhotoIndex);
				item.photos.add(0, mainPhoto);
			}
		}
		
		LinearLayout profileTopbarRoot = (LinearLayout) inflated.findViewById(R.id.profileTopbarRoot);
		
		// Attached recursively, so every view inside the profile bar opens the writer's profile;
		// when content needs a login and the user has none, the login popup opens instead.
		ZibitUtil.addOnClickListenerRecursive(profileTopbarRoot, new HideCommentInputFormOnClickListener() {
			@Override
			protected void postHideCommentInputForm(View v) {
				boolean needLoginToViewContents = pref.isNeedLoginToViewContents();
				
				if (needLoginToViewContents && !pref.isLogin()) {
					ZibitUtil.showLoginPopup(getActivity());
				} else {
					UserInfoActivity userInfoActivity = new UserInfoActivity();
					Bundle args = new Bundle();
					// The writer is passed both as a parcelable and as JSON.
					args.putParcelable("writer", item.writer);
					args.putString("zibitUser", new Gson().toJson(item.writer));
					
					args.putBoolean("needLoading", true);
					userInfoActivity.setArguments(args);
					FragmentUtil.insertCenterFragment(getFragmentManager(), userInfoActivity, "USERINFO" + item.writer.id);
				}
			}
		});
		
		textViewUserName = (TextView) inflated.findViewById(R.id.textView_user_name);
		textViewUserDesc = (TextView) inflated.findViewById(R.id.textView_user_desc);
		imageViewCategoryIconWrapper = (RelativeLayout) inflated.findViewById(R.id.relativeLayout_category_and_level);
		imageViewCategoryIcon = (ImageView) inflated.findViewById(R.id.imageView_category_icon);
		imageViewuserPhoto = (ImageView) inflated.findViewById(R.id.imageView_profile_image);
		
        galleryItemImages = (ViewPager) inflated.findViewById(R.id.pager);
        
        Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The pager sizes below are all derived from this stored width.
        deviceWidth = pref.getDeviceWidth();
        itemRightMargin = getResources().getDimensionPixelSize(R.dimen.px_18);
        int galleryBottomExtraPadding = getResources().getDimensionPixelSize(R.dimen.px_8);
        
        textViewitemTitle = (TextView) inflated.findViewById(R.id.textView_item_title);
		layoutNamePlate = (RelativeLayout) inflated.findViewById(R.id.relativeLayout_name_plate);
        
		textViewOwnershipStatus = (TextView) inflated.findViewById(R.id.textView_ownership_status);
		textViewScoreNumber = (TextView) inflated.findViewById(R.id.TextView_score_number);
		
        itemDescriptionTableLayout = (TableLayout) inflated.findViewById(R.id.itemDescriptionWrapper);
        tableRowBrand = (TableRow) inflated.findViewById(R.id.tableRow_maker);
        textViewBrand = (TextView) inflated.findViewById(R.id.textview_maker);

        brandButtonWrapper = (RelativeLayout) inflated.findViewById(R.id.brandButtonWrapper);
        brandSearchButton = (ImageButton) inflated.findViewById(R.id.brandSearch);
        brandInfoButton = (ImageButton) inflated.findViewById(R.id.brandInfoButton);

        tableRowModel = (LinearLayout) inflated.findViewById(R.id.tableRowModel);
        modelTextView = (TextView) inflated.findViewById(R.id.model);
		tableRowPurchaseDate = (TableRow) inflated.findViewById(R.id.tableRowPurchaseDate);
		purchaseDate = (TextView) inflated.findViewById(R.id.purchaseDate);
		tableRowSeller = (TableRow) inflated.findViewById(R.id.tableRow_seller);
		textViewSeller = (TextView) inflated.findViewById(R.id.textView_seller);
		imageViewSeller = (ImageView) inflated.findViewById(R.id.imageView_seller);
		sellerLinkButton = (ImageButton) inflated.findViewById(R.id.sellerLink);
		tableRowPrice = (TableRow) inflated.findViewById(R.id.tableRow_price);
		textViewPrice = (TextView) inflated.findViewById(R.id.textView_price);
		textViewItemDesc = (TextView) inflated.findViewById(R.id.textView_item_description);
		layoutItemTags = (LinearLayout) inflated.findViewById(R.id.linearLayout_item_tags);
		
		sellerProductDetailWrapper = (RelativeLayout) inflated.findViewById(R.id.sellerProductDetailWrapper);
		thumbnail = (ImageView) inflated.findViewById(R.id.thumbnail);
		shopLogo = (ImageView) inflated.findViewById(R.id.shopLogo);
		description = (TextView) inflated.findViewById(R.id.description);
		
		shareItemIcon = (ImageView) inflated.findViewById(R.id.shareItemIcon);
		shareTitle = inflated.findViewById(R.id.shareTitle);
		
		// 대표 판매 상품
		if(item.product == null || item.product.seller == null) {
			sellerProductDetailWrapper.setVisibility(View.GONE);
		}else{
			// A product with a seller shows its thumbnail, its shop logo and its text, which falls
			// back to the model name when desc is empty; a tap hands productUri to
			// ZibitDispatchUtil.
			sellerProductDetailWrapper.setVisibility(View.VISIBLE);
			if(item.product.thumbnailUri != null){
				imageLoader.displayImage(item.product.thumbnailUri, thumbnail, displayImageOptions);
			}
			if(item.product.seller != null && item.product.seller.logo != null){
				imageLoader.displayImage(item.product.seller.logo.getUrl(Type.PHOTO_DATA_TYPE_SMALL), shopLogo, displayImageOptions);
			}
			if(!TextUtils.isEmpty(item.product.desc)){
				description.setText(item.product.desc);
			}else{ // desc가 비어 있을 경우 
				description.setText(item.product.modelName);
			}
			
			ZibitUtil.addOnClickListenerRecursive(sellerProductDetailWrapper, new HideCommentInputFormOnClickListener() {
				@Override
				protected void postHideCommentInputForm(
						View v) {
						ZibitDispatchUtil.dispatch((RootFragmentActivity) getActivity(), item.product.productUri);	
					}
				});
		}		
		
		// Share opens SharePopupActivity with the whole item as an extra.
		HideCommentInputFormOnClickListener shareItemOnClickListener = new HideCommentInputFormOnClickListener() {
			@Override
			protected void postHideCommentInputForm(View v) {
				Intent intent = new Intent(getActivity(), SharePopupActivity.class);
				intent.putExtra("item", item);
				startActivity(intent);
			}
		};
		shareItemIcon.setOnClickListener(shareItemOnClickListener);
		// Touches on the share title are forwarded to the icon and consumed, so the title acts as
		// part of the same button.
		shareTitle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                shareItemIcon.dispatchTouchEvent(event);
				return true;
			}
		});
		// A StateListDrawable uses the first state set that matches, so the empty set comes last
		// as the fallback; selected and pressed both show btn_share_c.
		shareItemStateListDrawable = new StateListDrawable();
		shareItemStateListDrawable.addState(new int[] {android.R.attr.state_selected}, getResources()
				.getDrawable(R.drawable.btn_share_c));
		shareItemStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources()
				.getDrawable(R.drawable.btn_share_c));
		shareItemStateListDrawable.addState(new int[] {}, getResources()
				.getDrawable(R.drawable.btn_share));
		shareItemIcon.setImageDrawable(shareItemStateListDrawable);
		
		
		
		
		// Newlines in the writer's description become spaces, so it reads as one line.
		textViewUserDesc.setText(item.writer.desc.replace("\n", " "));
		textViewUserName.setText(item.writer.nickname);
		
		// Loads the item's like image into the popup in advance, with like_normal shown until it
		// arrives.
		if (item.likeImageInfo != null) {
			storeLoader.displayImage(item.likeImageInfo.resource, likePopupImageView, 
					new DisplayImageOptions.Builder()
	                .showImageOnLoading(R.drawable.like_normal)
					.build());
		}
		
		commentCount.setText(String.valueOf(item.commentCount));
		// profile photo
        if (item.writer.photo != null) {
        	// The thumbnail-size profile photo is drawn rounded; a coloured default chosen by
        	// writer id is shown while it loads, and used directly when there is no photo.
        	imageLoader.displayImage(item.writer.photo.getUrl(Type.PHOTO_DATA_TYPE_THUMBNAIL), 
        			imageViewuserPhoto,
                    new DisplayImageOptions.Builder()
                    .showImageOnLoading(ZibitUtil.getColorfulRoundedProfileDefaultImage(item.writer.id))
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .delayBeforeLoading(0)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new RoundedBitmapDisplayer(100, 0))
                    .build());		
        } else {
			imageViewuserPhoto.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(item.writer.id));
		}
		
        ZibitNameplateInfo nameplate = item.namePlateInfo;

        // namePlateInfo must be non-null here.
        storeLoader.displayBackground(getActivity().getApplicationContext(), nameplate.resource, layoutNamePlate);
		
        // The nameplate is the device width minus px_14 on each side, and 19% of that tall; for
        // example, a width of 1080 with px_14 at 20 gives 1040 by 197.
        layoutNamePlate.getLayoutParams().width = pref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_14)*2;
        layoutNamePlate.getLayoutParams().height = (int) (layoutNamePlate.getLayoutParams().width * 0.19);
        
        textViewitemTitle.setText(item.name);
		
		// Title colour and shadow come from the nameplate, so the text matches its background.
		textViewitemTitle.setTextColor(nameplate.getTextColor());
		textViewitemTitle.setShadowLayer(1.0f, 1.0f, 1.0f, nameplate.getShadowColor());
		
		// 소유 상태
		textViewOwnershipStatus.setText(item.status == 1 ? R.string.ITEM_STATUS_TYPE_OWNED : R.string.ITEM_STATUS_TYPE_NOT_OWNED);
		
		//resource 변경
		textViewOwnershipStatus.setBackgroundResource(ResourceSelector.GetItemOwnershipStatusImage(getActivity(), item.status));
		
		// 별점 셋팅 로직
		setItemScoreBar(item.userScore, textViewScoreNumber);
		
		// Set by any row that has content; when none does, the whole table is hidden further down.
		boolean hasItemMetadata = false;
		
		if (item.product != null) {
	        if (TextUtils.isEmpty(item.product.brandName)) {
	        	tableRowBrand.setVisibility(View.GONE);
	        } else {
				hasItemMetadata =true;
				textViewBrand.setText(item.product.brandName);
				
				// Brand search opens a gallery search on the brand name, passing its fragment tag
				// to setEnableBackButtonFragmentTag before inserting the fragment.
				brandSearchButton.setOnClickListener(new HideCommentInputFormOnClickListener() {
					@Override
					protected void postHideCommentInputForm(View v) {
						GridGalleryFragment galleryAcitivty = new GridGalleryFragment();
						Bundle args = new Bundle();
						args.putInt("category", 0);
						args.putString("keyword", item.product.brandName);

						galleryAcitivty.setArguments(args);
						String tag = "GALLERY_" + item.product.brandName + "_search";
						((RootFragmentActivity) getActivity()).setEnableBackButtonFragmentTag(tag);
						FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), galleryAcitivty, tag);
					}
				});

				
			}
	        
	        if (TextUtils.isEmpty(item.product.modelName)) {
	        	tableRowModel.setVisibility(View.GONE);
	        } else {
	        	modelTextView.setText(item.product.modelName);
				hasItemMetadata =true;
			}
		} else {
			tableRowBrand.setVisibility(View.GONE);
        	tableRowModel.setVisibility(View.GONE);
		}
		
		if (TextUtils.isEmpty(item.purchaseDate)) {
			tableRowPurchaseDate.setVisibility(View.GONE);
		} else {
			purchaseDate.setText(item.purchaseDate);
			hasItemMetadata =true;
		}
	        
	    // The seller row shows the seller (name, optional logo and web link) or, when there is no
	    // seller, the location text.
	    if (item.seller == null && TextUtils.isEmpty(item.location)) {
	    	tableRowSeller.setVisibility(View.GONE);
		} else {
			if (item.seller != null) {
				textViewSeller.setText(item.seller.name);
				
				if (item.seller.logo != null) {
					imageViewSeller.setVisibility(View.VISIBLE);
					// Uses the ImageLoader singleton with its default options rather than this
					// screen's option sets.
					ImageLoader.getInstance().displayImage(
							item.seller.logo.getUrl(Type.PHOTO_DATA_TYPE_ORIGIN), imageViewSeller);
				} else {
					imageViewSeller.setVisibility(View.GONE);
				}
				
				sellerLinkButton.setVisibility(View.VISIBLE);
				// The link opens the seller's web URL in a WebViewFragment with its toolbar shown.
				sellerLinkButton.setOnClickListener(new HideCommentInputFormOnClickListener() {
					@Override
					protected void postHideCommentInputForm(View v) {
						WebViewFragment webview = new WebViewFragment();
						Bundle args = new Bundle();
						args.putBoolean("showToolBar", true);
						args.putString("url", item.seller.webUrl);
						webview.setArguments(args);
						FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), webview, "webview" + item.seller.webUrl);
					}
				});
				
			} else {
				textViewSeller.setText(item.location);
				sellerLinkButton.setVisibility(View.GONE);
			}
			hasItemMetadata =true;
		}
	        
        if (item.price == null || TextUtils.isEmpty(item.price)) {
        	tableRowPrice.setVisibility(View.GONE);
        } else {
        	textViewPrice.setText(item.price);
        	hasItemMetadata =true;
        }
        
        if (!hasItemMetadata) {
        	itemDescriptionTableLayout.setVisibility(View.GONE);
        }
        
        // 아이템 설명
        boolean hasItemDescription = false;
        if (item.desc == null || TextUtils.isEmpty(item.desc)) {
        	textViewItemDesc.setVisibility(View.GONE);
        } else {
        	textViewItemDesc.setText(item.desc);
        	hasItemDescription = true;

    		// When the TextView holds a Spannable, the underlines of its links are removed.
    		CharSequence text = textViewItemDesc.getText();
    		if (text instanceof Spannable) {
    			ZibitUtil.removeUnderlines((Spannable) text);
    		}
        }
        
        // 아이템 태그
        if (item.tagNodes == null || item.tagNodes.size() == 0) {
        	layoutItemTags.setVisibility(View.GONE);
        } else {
        	int minSpacing = getResources().getDimensionPixelSize(R.dimen.px_3);
        	int goodSpacing = getResources().getDimensionPixelSize(R.dimen.px_30);
        	setItemTags(layoutItemTags, item.tagNodes, minSpacing, goodSpacing);

        	hasItemDescription = true;
        }
        
        // With neither a description nor tags, the tag layout is hidden.
        if (!hasItemDescription) {
        	layoutItemTags.setVisibility(View.GONE);
        }
        
		// Copied only once; later calls reuse this list, and both the pager and the full-screen
		// viewer read from it.
		if (photos == null) {
			photos = new ArrayList<ZibitPhoto>();
			if(item.photos != null) {
				photos.addAll(item.photos);
			}
		}
		
		GZLog.d("photos size " + photos.size());
		
		// Pager height is 88% of the device width plus px_8; a width of 1080 with px_8 at 8 gives
		// 950 + 8 = 958.
		ViewGroup.LayoutParams layoutParams = galleryItemImages.getLayoutParams();
		layoutParams.width = deviceWidth;
		layoutParams.height = (int) (deviceWidth * 0.88) + galleryBottomExtraPadding;
		galleryItemImages.setLayoutParams(layoutParams);
		
		// The same touch handoff as in the similar-items row: while a finger is on the pager, the
		// comment list may not intercept.
		galleryItemImages.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_CANCEL) {
					//열자!
					commentListView.requestDisallowInterceptTouchEvent(false);
					GZLog.d("galleryView disallow false");
				} else {
					//막자!
					commentListView.requestDisallowInterceptTouchEvent(true);
					
					GZLog.d("galleryView disallow true");
				}
				
				return false;
			}
		});
		
		// With no photos, the pager gets no adapter.
		if (photos.isEmpty() == false) {
				galleryItemImages.setAdapter(new PagerAdapter() {
					
					@Override
					public boolean isViewFromObject(View pager, Object obj) {
						// instantiateItem returns the page view itself as its key, so a plain
						// identity check matches a page to its key.
						return pager==obj;
					}
					
					@Override
					public int getCount() {
                        return photos.size();
					}
					
					@Override
					public void destroyItem(ViewGroup container, int position, Object object) {
						container.removeView((View) object);
					}
					
					@Override
					public Object instantiateItem(ViewGroup container, int position) {
						// Each page is a black square 88% of the device width wide; the image in
						// it is a full-width square for a single photo, and 96% by 88% of the
						// width otherwise.
						FrameLayout llTmp = new FrameLayout(getActivity());
						llTmp.setBackgroundColor(Color.parseColor("#000000"));
						llTmp.setLayoutParams(new FrameLayout.LayoutParams(
				                (int) (deviceWidth * 0.88),(int) (deviceWidth * 0.88)));
						
						ImageView ivImage = new ImageView(getActivity());	
						if(photos.size() == 1) {
							ivImage.setLayoutParams(new LinearLayout.LayoutParams(
					                deviceWidth,deviceWidth));
						}else {
							ivImage.setLayoutParams(new LinearLayout.LayoutParams(
					                (int) (deviceWidth * 0.96),(int) (deviceWidth * 0.88)) );
						}
						ivImage.setTag("detailImage");
						ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						
						llTmp.addView(ivImage);
						// A non-empty caption adds a caption icon at the bottom right, with a
						// right margin of px_20 plus 4% of the device width.
						if(photos.get(position).caption != null && photos.get(position).caption.length() > 0) {
							ImageView iv = new ImageView(getActivity());
							iv.setImageResource(R.drawable.icon_caption);
							FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(
									getResources().getDimensionPixelSize(R.dimen.px_46),
									getResources().getDimensionPixelSize(R.dimen.px_46),
									Gravity.RIGHT | Gravity.BOTTOM);
							imageViewLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.px_20) + (int) (deviceWidth * 0.04);
							imageViewLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.px_20);
							
							iv.setLayoutParams(imageViewLayoutParams);
							llTmp.addView(iv);
						}
			
						// Pages load the HQ size; the full-screen viewer is given ORIGIN URLs.
						String tmpUrl = photos.get(position).getUrl(Type.PHOTO_DATA_TYPE_HQ);
						
						imageLoader.displayImage(tmpUrl, ivImage, itemPhotoImageOption);
						
						ivImage.setOnClickListener(new HideCommentInputFormOnClickListener() {
							@Override
							protected void postHideCommentInputForm(View v) {
							    GZLog.d("llTmp OnClick");

								// The viewer gets parallel lists of ORIGIN URLs and captions, with
								// null captions sent as "" so both lists have the same length, and
								// the tapped page as startpage.
								Intent intent = new Intent(getActivity(), DetailImagesActivity.class);
								ArrayList<String> photoruls = new ArrayList<String>();
								ArrayList<String> photocaptions = new ArrayList<String>();
								for(int i = 0 ; i < photos.size(); i++){
									photoruls.add(photos.get(i).getUrl(Type.PHOTO_DATA_TYPE_ORIGIN));
									photocaptions.add(photos.get(i).caption == null ? "" : photos.get(i).caption);
								}
								
								intent.putExtra("startpage", position);

								intent.putStringArrayListExtra("photourls", photoruls);
								intent.putStringArrayListExtra("photocaptions", photocaptions);

								// The result comes back to onActivityResult, which moves the pager
								// to lastIndex.
								startActivityForResult(intent, DETAIL_IMAGES_REQUEST_CODE);
							}
						});
						
						container.addView(llTmp);
						return llTmp;
					}
				});
			}

		// Keeps every page alive offscreen, so the page limit grows with the photo count.
		galleryItemImages.setOffscreenPageLimit(photos.size());
		// The negative margin pulls neighbouring pages px_18 closer, and turning off child
		// clipping lets them draw beyond their own bounds.
		galleryItemImages.setPageMargin(-itemRightMargin);
		galleryItemImages.setClipChildren(false);
		
		likeItemIcon = (ImageView) inflated.findViewById(R.id.likeItemIcon);
		likeItemTitle = inflated.findViewById(R.id.likeItemTitle);
		likeItemCountIcon = (ImageView) inflated.findViewById(R.id.likeItemCountIcon);
		likeItemCountPrefix = (TextView) inflated.findViewById(R.id.likeItemCountPrefix);
		likeItemCountTextView = (TextView) inflated.findViewById(R.id.likeItemCount);
		likeItemCountTextView.setText(String.valueOf(item.likeCount));
		// Tapping the count icon lists the users who liked the item.
		likeItemCountIcon.setOnClickListener(new HideCommentInputFormOnClickListener() {
			@Override
			protected void postHideCommentInputForm(View v) {
				UserListFragment userListFragment = new UserListFragment();
				Bundle args = new Bundle();
				args.putInt("requestType", UserListFragment.API_ITEM_LIKERS);
				args.putInt("requestArg", item.id);
				userListFragment.setArguments(args);
				FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), userListFragment, "USERLIST_ITEM_LIKERS");
			}
		});
		// The prefix and the count forward their touches to the count icon, so all three act as
		// one button.
		OnTouchListener dispatchLikeItemCount = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				likeItemCountIcon.dispatchTouchEvent(event);
				return true;
			}
		};
		likeItemCountPrefix.setOnTouchListener(dispatchLikeItemCount);
		likeItemCountTextView.setOnTouchListener(dispatchLikeItemCount);
		
		if (likeStatus != null && likeStatus == 1) {
			likeItemIcon.setImageDrawable(likeItemLikedStateListDrawable);
		} else {
			likeItemIcon.setImageDrawable(likeItemLikeStateListDrawable);
		}
		
		// A logged-out user gets the login popup. Otherwise the icon, count and popup change at
		// once, before the server replies, and the like or unlike reply then sets likeStatus and
		// the count through onItemLikeInfoReceived. Counts over 999 show as "+999", so 999
		// becoming 1000 displays "+999".
		HideCommentInputFormOnClickListener likeItemOnClickListener = new HideCommentInputFormOnClickListener() {
			@Override
			protected void postHideCommentInputForm(View v) {
				if (pref.isLogin() == false) {
					ZibitUtil.showLoginPopup(getActivity());
				} else {
					// item.likeImageInfo must be non-null on this path.
					likePopupTextView.setTextColor(item.likeImageInfo.getTextColor());
					
					if (likeStatus != null && likeStatus == 1) {
						likePopupImageView.setImageResource(R.drawable.like_cancel);
						likePopupTextView.setText(R.string.ITEM_DETAIL_VIEW_NO_LIKE_POPUP_MESSAGE);
						likeItemIcon.setImageDrawable(likeItemLikeStateListDrawable);
						int likeCount = Integer.parseInt(likeItemCountTextView.getText().toString()) - 1;
						likeItemCountTextView.setText(likeCount > 999 ? "+999" : String.valueOf(likeCount));
						
						asyncApi.item_item_unlike(item.id, onItemLikeInfoReceived);
					} else {
						int likeCount = Integer.parseInt(likeItemCountTextView.getText().toString()) + 1;

						storeLoader.displayImage(item.likeImageInfo.resource, likePopupImageView, 
								new DisplayImageOptions.Builder()
	                            .showImageOnLoading(R.drawable.like_normal)
								.build());
						likePopupTextView.setText(R.string.ITEM_DETAIL_VIEW_LIKE_POPUP_MESSAGE);
						likeItemIcon.setImageDrawable(likeItemLikedStateListDrawable);
						likeItemCountTextView.setText(likeCount > 999 ? "+999" : String.valueOf(likeCount));
						
						asyncApi.item_item_like(item.id, onItemLikeInfoReceived);
					}
					
					// A background colour of 0 leaves the wrapper's current background in place.
					if (item.likeImageInfo.getBackgroundColor() != 0) {
						likeImagePopupWrapper.setBackgroundColor(item.likeImageInfo.getBackgroundColor());
					}
					likePopup.setView(likePopupView);
					likePopup.setDuration(5);
					likePopup.show();
				}
			}
		};
		
		likeItemIcon.setOnClickListener(likeItemOnClickListener);
		// Touches on the like title are forwarded to the icon, so the title likes the item too.
		likeItemTitle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				likeItemIcon.dispatchTouchEvent(event);
				return true;
			}
		});
		

		// The not-liked drawable shows btn_good normally, btn_good_c when pressed and btn_good_d
		// when selected; the liked drawable swaps the normal and selected images.
		likeItemLikeStateListDrawable = new StateListDrawable();
		likeItemLikeStateListDrawable.addState(new int[] {android.R.attr.state_selected}, getResources()
		        .getDrawable(R.drawable.btn_good_d));
		likeItemLikeStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources()
				.getDrawable(R.drawable.btn_good_c));
		likeItemLikeStateListDrawable.addState(new int[] {}, getResources()
				.getDrawable(R.drawable.btn_good));
		
		likeItemLikedStateListDrawable = new StateListDrawable();
		likeItemLikedStateListDrawable.addState(new int[] {android.R.attr.state_selected}, getResources()
		        .getDrawable(R.drawable.btn_good));
		likeItemLikedStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources()
				.getDrawable(R.drawable.btn_good_c));
		likeItemLikedStateListDrawable.addState(new int[] {}, getResources()
				.getDrawable(R.drawable.btn_good_d));
		// Each call ends with the not-liked drawable showing; onItemLikeInfoReceived switches it
		// to liked when the like check reports status 1.
		likeItemIcon.setImageDrawable(likeItemLikeStateListDrawable);

        // pagerWrapper is assigned here, inside setItemDetails, and onResume and onPause pass it
        // to the host.
        pagerWrapper = (LinearLayout) inflated.findViewById(R.id.pagerWrapper);
		
		// Report asks for confirmation first; OK sends an item report and shows a completion toast
		// on success, while an error reply shows nothing.
		reportButton = inflated.findViewById(R.id.reportButton);
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.REPORT_ITEM_INFO_TITLE)
				.setMessage(R.string.REPORT_ITEM_INFO_MESSAGE)
				.setPositiveButton(R.string.REPORT_ALERT_VIEW_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						asyncApi.report(ZibitReport.getInstance().contentId(item.id).type(ZibitReport.Type.ITEM), new ZibitAPIListener() {
							@Override
							public void onError(int reuqestTag, String errorMessage, int errorCode,
									Exception ex) {
							}
							
							@Override
							public void onComplete(ZibitResultSet resultSet, int requestTag) {
								Toast.makeText(getActivity().getApplicationContext(), R.string.REPORT_COMPLETION_MESSAGE, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).setNegativeButton(R.string.REPORT_ALERT_VIEW_CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		});
		
	}

	/**
	 * This fragment's own click handler does nothing; every control has its own listener.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Reads item directly, so item must be loaded by the time the comment list asks for the total.
	 */
	@Override
	protected int getTotalCommentCount() {
		return item.commentCount;
	}
	
	/**
	 * Builds the report used for comments on this item; with no item yet, zibitReport is left as
	 * it was.
	 */
	@Override
	protected void setZibitCommentReport() {
		if (item != null) {
			zibitReport = ZibitReport.getInstance().contentId(item.id).type(ZibitReport.Type.ITEM_COMMENT)
					.reportTitleResourceId(R.string.COMMENT_REPORT_ALERT_VIEW_TITLE)
					.reportDescriptionResourceId(R.string.COMMENT_REPORT_ALERT_VIEW_MESSAGE);
		}
	}
	
	/**
	 * Feeds the similar-items row from recommendItems with two view types: real items, and the
	 * trailing placeholder with itemId 0, drawn as a progress indicator.
	 */
	private class RecommendItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list and an empty list both count as 0.
			return (recommendItems == null || recommendItems.size() == 0) ? 0 : recommendItems.size();
		}

		@Override
		public Object getItem(int position) {
			return recommendItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return recommendItems.get(position).itemId;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			ZibitItemPhotoInfo info = (ZibitItemPhotoInfo) getItem(position);
			// itemId 0 marks the placeholder entry, which is view type 1.
			return info.itemId == 0 ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemViewType(position) == 0 ? 
					getSimilarItemView(position, convertView) : getVerticalProgressBar(position, convertView);
		}
		
		/**
		 * Shows the item's name and LQ photo, with a coloured default when there is no photo,
		 * requests the next page near the end of the row, and opens the tapped item.
		 */
		private View getSimilarItemView(final int position, View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.recommend_item, null);
			}
	        final ZibitItemPhotoInfo info = (ZibitItemPhotoInfo) getItem(position);
	        ImageView recommendItem = (ImageView) convertView.findViewById(R.id.recommendItem);
	        TextView recommendItemText = (TextView) convertView.findViewById(R.id.recommendItemText);
	        
	        if (info.itemName != null) {
	        	recommendItemText.setText(info.itemName);
	        }
	        
	        if (info.photo != null) {
				// displayImageOption fades the thumbnail in over 100 ms and stores it as RGB_565.
				imageLoader.displayImage(info.photo.getUrl(Type.PHOTO_DATA_TYPE_LQ), recommendItem, displayImageOption);
			} else {
				recommendItem.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(0));
			}
	        // The next page, 20 items, is requested when the view three from the end is built;
	        // with 10 items plus the placeholder (11 entries), that happens at position 8.
	        if (position + 3 == getCount() && recommendItemNextRequestKey != null) {
	        	
				asyncApi.itemSimilar(itemId, 20, recommendItemNextRequestKey, new ZibitAPIListener() {
					@Override
					public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
					}
					
					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						if (isNotAvailable()) return;
						
						// The trailing placeholder is dropped before the new page is appended; a
						// new one is added only when a next key exists and differs from the one
						// just used, so a repeated key adds no placeholder.
						recommendItems.remove(recommendItems.size() - 1);
						 
						recommendItems.addAll(resultSet.info.itemPhotoInfos);

						if (resultSet.info.nextRequestKey != null &&
								!recommendItemNextRequestKey.equals(resultSet.info.nextRequestKey)) {
							recommendItems.add(ZibitItemPhotoInfo.getDummy());
						}
				        
				        recommendItemNextRequestKey = resultSet.info.nextRequestKey;
				        recommendItemAdapter.notifyDataSetChanged();
					}
				});
	        }
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean needLoginToViewContents = pref.isNeedLoginToViewContents();
					
					if (needLoginToViewContents && !pref.isLogin()) {
						ZibitUtil.showLoginPopup(getActivity());
					} else {
						// A new detail screen is built for the tapped item, and its full item is
						// fetched before the screen is shown.
						final ItemDetailActivity detailActivity = new ItemDetailActivity();
						final Bundle args = new Bundle();
						final ZibitItemPhotoInfo itemPhotoInfo = (ZibitItemPhotoInfo) recommendItemAdapter.getItem(position);
						
						progressApi.item_item(itemPhotoInfo.itemId, new ZibitAPIListener() {
							@Override
							public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
								// If the fetch fails, only the id is passed, and the new screen
								// fetches the item itself in onCreateView.
								args.putInt(ARGS_ITEMID, itemPhotoInfo.itemId);
								detailActivity.setArguments(args);
								FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), detailActivity, "ITEMDETAIL" + itemPhotoInfo.itemId);					}

							@Override
							public void onComplete(ZibitResultSet resultSet, int requestTag) {
								if (isNotAvailable()) return;
								
								ZibitItem item = resultSet.info.item;
								// On success the item is passed as JSON, which init reads ahead of
								// the other arguments.
								args.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(item));
								detailActivity.setArguments(args);
								FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), detailActivity, "ITEMDETAIL" + itemPhotoInfo.itemId);
							}
						});
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * The placeholder reuses the recommend_item layout and makes its waiting progress bar
		 * visible.
		 */
		private View getVerticalProgressBar(int position, View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.recommend_item, null);
			}

			ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.waiting);
			progress.setVisibility(View.VISIBLE);
			return convertView;
		}
	}


}
