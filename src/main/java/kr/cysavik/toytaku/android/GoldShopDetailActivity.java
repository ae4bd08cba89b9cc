/*
 * Shows one shop product received as the launching intent's "product" parcelable and lets the user
 * buy it after a yes/no dialog. onCreate reads the product, binds the views, loads the thumbnail
 * and a width-fitted main photo, and disables buying when the status says the product is owned. A
 * successful purchase disables the button, updates the shown balance and replaces the held product
 * with the server's copy, which back press returns to the caller.
 */
package kr.cysavik.toytaku.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitProduct;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

public class GoldShopDetailActivity extends Activity {

    /**
     * Status value that onCreate compares product.status against to show the already-bought button
     * state.
     */
    private static final int ALREADY_BOUGHT_ITEM = 2;
    
    private ZibitPref zibitPref = null;
    private ImageLoader imageLoader = null;
    private ZibitAPI progressApi = null;
    
    /**
     * Starts as the intent's product and becomes resultSet.info.product after a purchase;
     * onBackPressed returns whichever is current.
     */
    private ZibitProduct product = null;
    private TextView goldShopMyGold = null;
    private Button goldShopCancelButton = null;
    private Button goldShopInfoBuyButton = null;
    private ImageView goldShopInfoThumbnail = null;
    private TextView goldShopInfoTitle = null;
    private TextView goldShopInfoContents = null;
    private TextView goldShopInfoPrice = null;
    private ImageView goldShopInfoMainPhoto = null;
    
    
    /**
     * Applied only to the thumbnail load; the main photo call in displayImageWithFullSize passes
     * no options.
     */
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
     * Shared by onCreate (product already owned) and the purchase callback, so both paths leave
     * the button looking and behaving the same.
     */
    private void setDisableGoldShopInfoBuyButton() {
        this.goldShopInfoBuyButton.setBackgroundResource(R.drawable.zshop_btn_buy_d);
        this.goldShopInfoBuyButton.setText(this.getString(R.string.SHOP_ALREADY_BUY_BUTTON_TITLE));
        this.goldShopInfoBuyButton.setEnabled(false);
    }

    /**
     * Fits the main photo to the device width minus the px_28 inset, keeping the photo's aspect
     * ratio; the natural width must be non-zero because it is the divisor.
     */
    private void displayImageWithFullSize() {
        ViewGroup.LayoutParams lp = this.goldShopInfoMainPhoto.getLayoutParams();
        int naturalWidth = this.product.mainPhoto.width;
        int naturalHeight = this.product.mainPhoto.height;

        int modifiedWidth = this.zibitPref.getDeviceWidth() - this.getResources().getDimensionPixelSize(R.dimen.px_28);
        // Multiplying before dividing keeps integer precision: with a 1052 px target and an
        // 800x600 photo, 1052*600/800 gives 789.
        int modifiedHeight = modifiedWidth * naturalHeight / naturalWidth;

        lp.width = modifiedWidth;
        lp.height = modifiedHeight;

        this.goldShopInfoMainPhoto.setLayoutParams(lp);
        this.imageLoader.displayImage(this.product.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN), this.goldShopInfoMainPhoto);
    }
    
    @Override
    public void onBackPressed() {
        // Sends back the current product so the caller can see a purchase made here; RESULT_OK is
        // set even when nothing was bought.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("product", this.product);
        this.setResult(RESULT_OK, returnIntent);
        finish();
    }
    
    /**
     * One listener serves both buttons and tells them apart by view identity.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == goldShopInfoBuyButton) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(GoldShopDetailActivity.this);
                confirmDialog.setTitle(product.name)
                    .setMessage(GoldShopDetailActivity.this.getString(R.string.SHOP_BUY_ALERT_TITLE))
                    .setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The purchase is keyed by product id only; the UI changes wait for
                            // onComplete.
                            progressApi.shopProductBuy(product.id, new ZibitAPI.ZibitAPIListener() {
                                @Override
                                public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
                                    GZLog.d("shopProductBuy api error! " + errorMessage);
                                    
                                    Toast.makeText(GoldShopDetailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onComplete(ZibitResultSet resultSet, int requestTag) {
                                    GZLog.d("shopProductBuy api complete, product id : " + resultSet.info.product.id + " status : " + resultSet.info.product.status);
                                    
                                    Toast.makeText(GoldShopDetailActivity.this, GoldShopDetailActivity.this.getString(R.string.SHOP_PURCHASE_COMPLETED), Toast.LENGTH_LONG).show();
                                    
                                    setDisableGoldShopInfoBuyButton();
                                    // Uses the old product's price before it is replaced below,
                                    // and the balance is capped for display: 1200 points minus a
                                    // price of 300 shows "900", while 100500 minus 500 shows
                                    // "+99999". The stored account point is not changed here.
                                    goldShopMyGold.setText(zibitPref.account.point - product.price > 99999 ? "+99999" : String.valueOf(zibitPref.account.point - product.price));
                                    
                                    // Must stay after the balance line, which still needs the
                                    // price of the product that was just bought.
                                    product = resultSet.info.product;
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.ALERT_VIEW_NO_BUTTON_TITLE, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                
            } else if (v == goldShopCancelButton) {
                // This branch sets no result, unlike back press.
                ZibitUtil.dispatchMain(GoldShopDetailActivity.this);
            }
        }
    };
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.zibitPref = ZibitPref.getInstance();
        this.imageLoader = ImageLoader.getInstance();
        this.progressApi = new ZibitAPI(this);
        
        Intent intent = this.getIntent();
        // Everything after setContentView reads product fields directly, so the activity expects
        // the "product" extra to be present.
        if (intent != null) {
            this.product = intent.getParcelableExtra("product");
        }
        
        setContentView(R.layout.activity_goldshop_detail);
        this.goldShopMyGold = (TextView) this.findViewById(R.id.goldShopMyGold);
        this.goldShopCancelButton = (Button) this.findViewById(R.id.goldShopCancelButton);
        this.goldShopInfoBuyButton = (Button) this.findViewById(R.id.goldShopInfoBuyButton);
        this.goldShopInfoThumbnail = (ImageView) this.findViewById(R.id.goldShopInfoThumbnail);
        this.goldShopInfoTitle = (TextView) this.findViewById(R.id.goldShopInfoTitle);
        this.goldShopInfoContents = (TextView) this.findViewById(R.id.goldShopInfoContents);
        this.goldShopInfoPrice = (TextView) this.findViewById(R.id.goldShopInfoPrice);
        this.goldShopInfoMainPhoto = (ImageView) this.findViewById(R.id.goldShopInfoMainPhoto);
        
        // The thumbnail is optional, but the main photo below has no such check.
        if (this.product.thumbnailPhoto != null) {
            imageLoader.displayImage(
                this.product.thumbnailPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL),
                this.goldShopInfoThumbnail,
                this.displayImageOption);
            
        }
        
        // An owned product gets the disabled button before the user can tap it.
        if (this.product.status == ALREADY_BOUGHT_ITEM) {
            this.setDisableGoldShopInfoBuyButton();
        }
        
        this.goldShopInfoTitle.setText(this.product.name);
        this.goldShopInfoContents.setText(this.product.desc);
        // Price shown as a plain decimal number with no currency text.
        this.goldShopInfoPrice.setText(new StringBuilder().append(this.product.price).toString());
        // Balances above 99999 are shown as "+99999", the same cap the purchase callback uses.
        this.goldShopMyGold.setText(this.zibitPref.account.point > 99999 ? "+99999" : String.valueOf(this.zibitPref.account.point));
        this.displayImageWithFullSize();
        
        // Listeners are attached last, after every view they touch has been bound and filled in.
        this.goldShopInfoBuyButton.setOnClickListener(this.buttonClickListener);
        this.goldShopCancelButton.setOnClickListener(this.buttonClickListener);
        
    }

}
