/*
 * Collects purchase details (seller product, purchase location, date, price) and returns them to
 * the caller as a result intent. Starting values come from the launching intent or from saved
 * state. Two sub-screens are started for results: one picks a seller product, whose card is built
 * in onActivityResult, and one picks a purchase location, whose text updateValues shows. The
 * selection fields are shared by the click handlers, the save and restore callbacks and
 * onActivityResult. Done packs those fields and the two text inputs into a RESULT_OK intent and
 * finishes.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitSeller;
import kr.cysavik.toytaku.android.protocol.ZibitSellerProduct;

public class ItemPostDetailInfoActivity extends Activity {
    ImageView deleteButton;
    ImageView shopLogo;
    ImageView thumbnail;
    TextView description;
    TextView model;
    TextView brand;
    RelativeLayout outerWrapper;
    LinearLayout sellerProductSearch;
    LinearLayout selectedSellerProductRoot;
    LinearLayout selectedSellerProductWrapper;
    LinearLayout postItemDetailInfoPurchaseLocationLayout;
    LinearLayout postItemDetailInfoPurchaseDateLayout;
    LinearLayout postItemDetailInfoPurchasePriceLayout;
    EditText postItemDetailInfoPurchaseDateEditText;
    EditText postItemDetailInfoPurchasePriceEditText;
    TextView postItemDetailInfoPurchaseLocationTextView;
    ImageButton itemPostDetailInfoDoneButton;
    ImageButton itemPostDetailInfoCancelButton;
    /**
     * Read from the "categoryId" extra and kept across state saves, defaulting to 0 when absent;
     * it is not put into the Done result.
     */
    private int selectedCategoryId = 0;
    /**
     * These request codes tell the two sub-screen results apart in onActivityResult.
     */
    private static final int SELLER_PRODUCT_SELECT_REQUEST_CODE = 80001;
    private static final int PURCHASE_LOCATION_SELECT_REQUEST_CODE = 80003;
    /**
     * Null until a product is handed in, restored or picked, and set back to null by the card's
     * delete button; Done sends it as it is, so the result may carry null.
     */
    private ZibitSellerProduct selectedSellerProduct ;
    /**
     * Both this and purchaseLocation are filled from the location picker; updateValues prefers the
     * seller's name over the free-text location.
     */
    private ZibitSeller selectedSeller;
    private String purchaseLocation;

    private DisplayImageOptions displayImageOptions;

    {
        // Built once per instance and shared by the thumbnail and shop-logo loads. Images are
        // cached in memory and on disk, shown transparent while loading, and decoded as RGB_565,
        // which uses two bytes per pixel instead of four.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .delayBeforeLoading(0)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new PhotoviewBitmapDisplayer())
                .build();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_post_detail_info);

        sellerProductSearch = (LinearLayout) findViewById(R.id.sellerProductSearch);
        postItemDetailInfoPurchaseLocationLayout = (LinearLayout) findViewById(R.id.postItemDetailInfoPurchaseLocationLayout);
        postItemDetailInfoPurchaseDateLayout = (LinearLayout) findViewById(R.id.postItemDetailInfoPurchaseDateLayout);
        postItemDetailInfoPurchasePriceLayout = (LinearLayout) findViewById(R.id.postItemDetailInfoPurchasePriceLayout);
        selectedSellerProductWrapper = (LinearLayout) findViewById(R.id.selectedSellerProductWrapper);
        postItemDetailInfoPurchaseLocationTextView = (TextView) findViewById(R.id.postItemDetailInfoPurchaseLocationTextView);
        postItemDetailInfoPurchaseDateEditText = (EditText) findViewById(R.id.postItemDetailInfoPurchaseDateEditText);
        postItemDetailInfoPurchasePriceEditText = (EditText) findViewById(R.id.postItemDetailInfoPurchasePriceEditText);

        itemPostDetailInfoDoneButton = (ImageButton) findViewById(R.id.itemPostDetailInfoDoneButton);
        itemPostDetailInfoDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date and price go back as the raw text of their fields, so an untouched field
                // yields an empty string; nothing is parsed or checked here.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("sellerProduct", selectedSellerProduct);
                resultIntent.putExtra("seller", selectedSeller);
                resultIntent.putExtra("purchaseLocation", purchaseLocation);
                resultIntent.putExtra("purchaseDate", postItemDetailInfoPurchaseDateEditText.getText().toString());
                resultIntent.putExtra("purchasePrice", postItemDetailInfoPurchasePriceEditText.getText().toString());
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        itemPostDetailInfoCancelButton = (ImageButton) findViewById(R.id.itemPostDetailInfoCancelButton);
        itemPostDetailInfoCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED, so the caller
                // gets none of the edits.
                finish();
            }
        });

        sellerProductSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked product comes back under SELLER_PRODUCT_SELECT_REQUEST_CODE and is
                // handled in onActivityResult.
                Intent intent = new Intent(getApplicationContext(), ItemPostSelectSellerProductActivity.class);
                startActivityForResult(intent, SELLER_PRODUCT_SELECT_REQUEST_CODE);
            }
        });

        postItemDetailInfoPurchaseLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ItemPostPurchaseLocationSelectActivity.class);
                startActivityForResult(intent, PURCHASE_LOCATION_SELECT_REQUEST_CODE);
            }
        });


        // On a fresh start every value comes from the launching intent; missing extras leave nulls
        // and a category id of 0.
        if (savedInstanceState == null) {
            Intent requestIntent = getIntent();
            if (requestIntent != null) {
                selectedCategoryId = requestIntent.getIntExtra("categoryId", 0);
                selectedSellerProduct = requestIntent.getParcelableExtra("sellerProduct");
                selectedSeller = requestIntent.getParcelableExtra("seller");
                purchaseLocation = requestIntent.getStringExtra("purchaseLocation");
                postItemDetailInfoPurchaseDateEditText.setText(requestIntent.getStringExtra("purchaseDate"));
                postItemDetailInfoPurchasePriceEditText.setText(requestIntent.getStringExtra("purchasePrice"));
            }
        } else {
            // Called directly so the fields are filled before updateValues and the card rebuild
            // below run. The framework calls it again after onStart with the same bundle, which
            // sets the same values.
            onRestoreInstanceState(savedInstanceState);
        }
        // Shows the location text for whatever seller or location was loaded above.
        updateValues();
        // A product handed in or restored gets its card as a new selection does.
        if (selectedSellerProduct != null) {
            onActivityResult(SELLER_PRODUCT_SELECT_REQUEST_CODE, RESULT_OK, new Intent().putExtra("sellerProduct", selectedSellerProduct));
        }
    }




    @Override
    protected void onRestoreInstanceState (Bundle inState) {
        // Keys match those written in onSaveInstanceState; a missing date or price string leaves
        // that field empty.
        selectedCategoryId = inState.getInt("selectedCategoryId", 0);
        selectedSellerProduct = inState.getParcelable("selectedSellerProduct");
        selectedSeller = inState.getParcelable("selectedSeller");
        purchaseLocation = inState.getString("purchaseLocation");
        postItemDetailInfoPurchaseDateEditText.setText(inState.getString("purchaseDate"));
        postItemDetailInfoPurchasePriceEditText.setText(inState.getString("purchasePrice"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the six values that onRestoreInstanceState reads back, taking date and price from
        // the field text at save time.
        outState.putInt("selectedCategoryId", selectedCategoryId);
        outState.putParcelable("selectedSellerProduct", selectedSellerProduct);
        outState.putParcelable("selectedSeller", selectedSeller);
        outState.putString("purchaseLocation", purchaseLocation);
        outState.putString("purchaseDate", postItemDetailInfoPurchaseDateEditText.getText().toString());
        outState.putString("purchasePrice", postItemDetailInfoPurchasePriceEditText.getText().toString());

        super.onSaveInstanceState(outState);
    }





    /**
     * 판매 상품 또는 구매처 선택 결과를 반영한다
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both cases act only on RESULT_OK, so a cancelled sub-screen leaves the current selection
        // as it was.
        switch(requestCode) {
            case (SELLER_PRODUCT_SELECT_REQUEST_CODE) :
                if (resultCode == RESULT_OK) {
                    selectedSellerProduct = data.getParcelableExtra("sellerProduct");


                    // A new card is inflated for every selection, and its child views are stored
                    // in fields that the delete listener below relies on.
                    selectedSellerProductRoot = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.brand_model_card_view, null);
                    outerWrapper = (RelativeLayout) selectedSellerProductRoot.findViewById(R.id.outerWrapper);
                    brand = (TextView) selectedSellerProductRoot.findViewById(R.id.brand);
                    model = (TextView) selectedSellerProductRoot.findViewById(R.id.model);
                    description = (TextView) selectedSellerProductRoot.findViewById(R.id.description);
                    thumbnail = (ImageView) selectedSellerProductRoot.findViewById(R.id.thumbnail);
                    shopLogo = (ImageView) selectedSellerProductRoot.findViewById(R.id.shopLogo);
                    deleteButton = (ImageView) selectedSellerProductRoot.findViewById(R.id.deleteButton);


                    // A product with id 0, as the manual input screen builds from a typed brand
                    // and model, hides outerWrapper.
                    if (selectedSellerProduct.id == 0) {
                        outerWrapper.setVisibility(View.GONE);
                    }
                    if (selectedSellerProduct.brandName != null) {
                        brand.setText(selectedSellerProduct.brandName);
                    }
                    if (selectedSellerProduct.modelName != null) {
                        model.setText(selectedSellerProduct.modelName);
                    }
                    // Without a description the model name is used, so the description line
                    // repeats the model.
                    if (selectedSellerProduct.desc != null) {
                        description.setText(selectedSellerProduct.desc);
                    } else {
                        description.setText(selectedSellerProduct.modelName);
                    }
                    ImageLoader.getInstance().displayImage(selectedSellerProduct.thumbnailUri, thumbnail, displayImageOptions);

                    // The shop logo is loaded in its small size only when the product names a
                    // seller.
                    if (selectedSellerProduct.seller != null) {
                        ImageLoader.getInstance().displayImage(selectedSellerProduct.seller.logo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL), shopLogo, displayImageOptions);
                    }

                    // Deleting removes the card and clears the selection, so a later Done returns
                    // no product; the location text is not touched.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedSellerProductWrapper.removeView(selectedSellerProductRoot);
                            selectedSellerProduct = null;
                        }
                    });

                    // Clearing the wrapper first keeps at most one card on screen when a product
                    // is picked again.
                    selectedSellerProductWrapper.removeAllViews();
                    selectedSellerProductWrapper.addView(selectedSellerProductRoot);
                    updateValues();
                }
                break;
            case PURCHASE_LOCATION_SELECT_REQUEST_CODE :
                if (resultCode == RESULT_OK) {
                    // Seller and free-text location are replaced together, so whichever the picker
                    // returns as null is cleared.
                    selectedSeller = data.getParcelableExtra("seller");
                    purchaseLocation = data.getStringExtra("purchaseLocation");
                    updateValues();
                }
                break;
        }
    }

    /**
     * The seller name wins over the free-text location: seller "A" with location "B" shows "A", no
     * seller with "B" shows "B", and neither clears the text.
     */
    public void updateValues() {
        if (selectedSeller != null) {
            postItemDetailInfoPurchaseLocationTextView.setText(selectedSeller.name);
        }else if (purchaseLocation != null) {
            postItemDetailInfoPurchaseLocationTextView.setText(purchaseLocation);

        }else {
            postItemDetailInfoPurchaseLocationTextView.setText(null);
        }

    }
}
