/*
 * Lets the user search seller products by keyword and pick one, which is returned to the caller as
 * a "sellerProduct" extra with RESULT_OK. A footer row opens a manual input screen instead, and
 * its OK result is passed straight through. Each text change clears the list, then either shows a
 * copy of the results cached for that keyword or asks the server for a first page of 10. When the
 * adapter draws the last row it calls loadingMore, which fetches 50 more items with nextRequestKey
 * and appends them to both the cache and the shown list. The listeners, the adapter and
 * loadingMore all share sellerProducts, lastKeyword and the two request keys.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitSellerProduct;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.SimpleTextWatcher;

public class ItemPostSelectSellerProductActivity extends Activity {

    /**
     * Request code that onActivityResult checks to recognise a reply from the manual input screen.
     */
    private static final int REQUEST_INPUT_SELLER_PRODUCT = 10;
    /**
     * Page sizes: the first search for a keyword asks for 10 items, and each later page asks for
     * 50.
     */
    private static final int SELLER_PRODUCT_REQUEST_COUNT = 10;
    private static final int SELLER_PRODUCT_REQUEST_ADDITIONAL_COUNT = 50;
    /**
     * View type values returned by getItemViewType; ListView needs them to lie in 0 to
     * getViewTypeCount() - 1.
     */
    private static final int SELLER_PRODUCT_RESULT = 1;
    private static final int SELLER_PRODUCT_NO_RESULT = 0;

    private ZibitAPI asyncApi;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private ZibitPref zibitPref;

    // view
    private ImageView backButton;
    private ListView sellerProductListView;
    private LinearLayout sellerProudctSearchWrapper;
    private EditText sellerProductSearchEditText;
    private LinearLayout sellerProductAddView;
    private ProgressBar progressBar;
    private RelativeLayout progressWrapper;

    private SellerProductListAdapter sellerProductListAdapter;

    /**
     * Results cache keyed by keyword, holding every page fetched so far for that keyword, so
     * retyping a keyword shows it again without a request.
     */
    private Map<String, List<ZibitSellerProduct>> sellerProductsMap;
    /**
     * Next-page key per keyword, saved with the cache so a cached keyword can still page further.
     */
    private Map<String, String> sellerProductNextRequestKeyMap;
    /**
     * The list the adapter draws; it is replaced on each keyword change and appended to by
     * loadingMore.
     */
    private List<ZibitSellerProduct> sellerProducts;

    private String lastKeyword;
    /**
     * Key for the next page of the current keyword; null means no page can be requested yet or
     * none is left.
     */
    private String nextRequestKey;
    /**
     * Last key sent by loadingMore; it stops the same page from being requested twice, and "" lets
     * any key pass.
     */
    private String prevRequestKey;

    /**
     * Rows show a transparent placeholder while loading and cache images in memory and on disk;
     * RGB_565 uses half the memory per pixel of ARGB_8888.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        zibitPref = ZibitPref.getInstance();

        lastKeyword = "";
        sellerProducts = new ArrayList<ZibitSellerProduct>();

        asyncApi = new ZibitAPI();
        inflater = LayoutInflater.from(this);

        sellerProductListAdapter = new SellerProductListAdapter();
        sellerProductsMap = new HashMap<String, List<ZibitSellerProduct>>();
        sellerProductNextRequestKeyMap = new HashMap<String, String>();

        // setView must come first because the listeners attach to views it looks up, and the
        // footer is added there before setAdapter, which older Android versions require.
        setView();
        setOnClickListener();

        sellerProductListView.setAdapter(sellerProductListAdapter);
    }

    private void setView() {
        setContentView(R.layout.activity_item_post_select_seller_product);

        backButton = (ImageView) findViewById(R.id.backButton);
        sellerProudctSearchWrapper = (LinearLayout) findViewById(R.id.sellerProudctSearchWrapper);
        sellerProductSearchEditText = (EditText) findViewById(R.id.sellerProductSearchEditText);
        sellerProductListView = (ListView) findViewById(R.id.sellerProductListView);
        // The footer is inflated with no parent because ListView takes it through addFooterView.
        sellerProductAddView = (LinearLayout) inflater.inflate(R.layout.listview_seller_product_add, null);
        // This spinner sits inside the footer and is what loadingMore shows while a further page
        // loads.
        progressBar = (ProgressBar) sellerProductAddView.findViewById(R.id.waiting);
        progressWrapper = (RelativeLayout) findViewById(R.id.progressWrapper);

        sellerProductListView.addFooterView(sellerProductAddView);
    }

    private void setOnClickListener() {
        sellerProductAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemPostSelectSellerProductActivity.this, ItemPostInputSellerProductActivity.class);
                // Hands the current search text to the input screen under the "model" extra.
                intent.putExtra("model", sellerProductSearchEditText.getText().toString());
                startActivityForResult(intent, REQUEST_INPUT_SELLER_PRODUCT);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sellerProductSearchEditText.requestFocus();
        sellerProductSearchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts from an empty list, so results for an older keyword never stay
                // on screen under a new one.
                sellerProducts.clear();
                sellerProductListAdapter.notifyDataSetChanged();
                progressWrapper.setVisibility(View.VISIBLE);

                lastKeyword = sellerProductSearchEditText.getText().toString();
                // Resetting prevRequestKey to "" and nextRequestKey to null blocks paging until
                // this keyword's first page or cache entry supplies a key.
                prevRequestKey = "";
                nextRequestKey = null;

                // Empty text sends no request; getCount then reports one row, which shows the
                // enter-keyword message.
                if (lastKeyword.length() == 0) {
                    progressWrapper.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else if (sellerProductsMap.containsKey(lastKeyword)) {
                    progressWrapper.setVisibility(View.GONE);

                    // The cached list is copied so that later appends to sellerProducts in
                    // loadingMore do not change the cache entry.
                    List<ZibitSellerProduct> cachedSellerProducts = new ArrayList<ZibitSellerProduct>();
                    cachedSellerProducts.addAll(sellerProductsMap.get(lastKeyword));
                    sellerProducts = cachedSellerProducts;

                    nextRequestKey = sellerProductNextRequestKeyMap.get(lastKeyword);

                    sellerProductListAdapter.notifyDataSetChanged();
                    sellerProductListView.setSelection(0);
                } else {
                    // First page: a null request key asks for results from the start.
                    asyncApi.sellerProductSearch(lastKeyword, SELLER_PRODUCT_REQUEST_COUNT, null, new ZibitAPI.ZibitAPIListener() {
                        @Override
                        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
                            progressWrapper.setVisibility(View.GONE);
                            ZibitUtil.showErrorPopup(errorMessage, ItemPostSelectSellerProductActivity.this);
                        }

                        @Override
                        public void onComplete(ZibitResultSet resultSet, int requestTag) {
                            if (resultSet.info.sellerProducts != null) {
                                List<ZibitSellerProduct> resultSellerProducts = new ArrayList<ZibitSellerProduct>();
                                resultSellerProducts.addAll(resultSet.info.sellerProducts);
                                // Results are cached under the keyword the server echoes back, not
                                // lastKeyword, so a slow reply for an older keyword lands in its
                                // own entry.
                                sellerProductsMap.put(resultSet.info.keyword, resultSellerProducts);
                                sellerProductNextRequestKeyMap.put(resultSet.info.keyword, resultSet.info.nextRequestKey);

                                // A reply is shown only if the field still holds its keyword;
                                // typing "ab" quickly caches the reply for "a" but shows only the
                                // one for "ab".
                                if (sellerProductSearchEditText.getText().length() != 0 && sellerProductSearchEditText.getText().toString().equals(resultSet.info.keyword)) {
                                    sellerProducts = resultSet.info.sellerProducts;
                                    nextRequestKey = resultSet.info.nextRequestKey;
                                    sellerProductListAdapter.notifyDataSetChanged();
                                    sellerProductListView.setSelection(0);

                                    progressWrapper.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        });
        sellerProductSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the keyboard and drops focus; returning true consumes the key so no
                // newline or other default action follows.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    ZibitUtil.hideKeyboard(ItemPostSelectSellerProductActivity.this);
                    sellerProductSearchEditText.clearFocus();

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK reply from the input screen is forwarded unchanged to this screen's caller; a
        // cancel leaves the user on the search list.
        if (requestCode == REQUEST_INPUT_SELLER_PRODUCT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    private void loadingMore() {
        // Runs each time the last row is drawn, so the key check lets only one request go out per
        // page: after it is sent, prevRequestKey equals nextRequestKey until a new page arrives.
        if (nextRequestKey != null && !nextRequestKey.equals(prevRequestKey)) {
            progressBar.setVisibility(View.VISIBLE);
            prevRequestKey = nextRequestKey;
            // Captured so the reply can be matched against the key still cached for its keyword.
            final String requestKey = nextRequestKey;

            asyncApi.sellerProductSearch(lastKeyword, SELLER_PRODUCT_REQUEST_ADDITIONAL_COUNT, nextRequestKey, new ZibitAPI.ZibitAPIListener() {
                @Override
                public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
                    // Clearing prevRequestKey lets the same page be requested again the next time
                    // the last row is drawn.
                    prevRequestKey = "";
                    progressBar.setVisibility(View.GONE);
                    ZibitUtil.showErrorPopup(errorMessage, ItemPostSelectSellerProductActivity.this);
                }

                @Override
                public void onComplete(ZibitResultSet resultSet, int requestTag) {
                    // A page whose key is no longer the cached next key has already been appended.
                    if (resultSet.info.sellerProducts != null && requestKey.equals(sellerProductNextRequestKeyMap.get(resultSet.info.keyword))) {
                        List<ZibitSellerProduct> resultSellerProducts = new ArrayList<ZibitSellerProduct>();
                        // A new list of the cached pages plus this page replaces the map entry
                        // rather than changing the old list in place.
                        resultSellerProducts.addAll(sellerProductsMap.get(resultSet.info.keyword));
                        resultSellerProducts.addAll(resultSet.info.sellerProducts);
                        sellerProductsMap.put(resultSet.info.keyword, resultSellerProducts);
                        sellerProductNextRequestKeyMap.put(resultSet.info.keyword, resultSet.info.nextRequestKey);

                        // only show the page if the keyword it belongs to is still the current one
                        if (sellerProductSearchEditText.getText().length() != 0 && sellerProductSearchEditText.getText().toString().equals(resultSet.info.keyword)) {
                            progressBar.setVisibility(View.GONE);

                            // With 10 rows shown and a page of 50 received, the list grows to 60
                            // and the next draw of row 59 asks for the following page.
                            sellerProducts.addAll(resultSet.info.sellerProducts);
                            nextRequestKey = resultSet.info.nextRequestKey;
                            sellerProductListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        } else {
            // Nothing left to fetch, or a request for this key is already pending, so the footer
            // spinner is hidden.
            progressBar.setVisibility(View.GONE);
        }
    }

    class SellerProductListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An empty result still reports one row, so the list can show a message instead of
            // being blank.
            return sellerProducts.size() > 0 ? sellerProducts.size() : 1;
        }

        @Override
        public Object getItem(int position) {
            // Only called for result rows; the single row of an empty list is routed to the
            // no-result view, which never calls this.
            return sellerProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row's layout follows getItemViewType: the message row for an empty list, a
            // product row otherwise.
            int viewType = getItemViewType(position);

            switch (viewType) {
                case SELLER_PRODUCT_RESULT:
                    return getSellerProductResultView(position, convertView, parent);
                case SELLER_PRODUCT_NO_RESULT:
                    return getSellerProductNoResultView(convertView, parent);
            }
            // getItemViewType returns only the two values handled above, so this is not reached.
            return null;
        }

        private View getSellerProductNoResultView(View convertView, ViewGroup parent) {
            // ListView recycles a view only into a row of the same type, so a reused view already
            // has this layout.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_seller_product_no_result, parent, false);
            }

            TextView message = (TextView) convertView.findViewById(R.id.message);

            // The same row asks for a keyword when the field is empty and reports no matches
            // otherwise.
            if (sellerProductSearchEditText.getText().length() == 0) {
                message.setText(R.string.SELLER_PRODUCT_ENTER_KEYWORD_MESSAGE);
            } else {
                message.setText(R.string.SELLER_PRODUCT_NO_RESULT_MESSAGE);
            }

            return convertView;
        }

        private View getSellerProductResultView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_seller_product_item, parent, false);
            }

            // Drawing the last product row triggers loadingMore; with 10 items that is position 9.
            if (position == getCount() - 1) {
                loadingMore();
            }

            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            TextView brand = (TextView) convertView.findViewById(R.id.brand);
            TextView model = (TextView) convertView.findViewById(R.id.model);
            RelativeLayout shopLogoWrapper = (RelativeLayout) convertView.findViewById(R.id.shopLogoWrapper);
            ImageView shopLogo = (ImageView) convertView.findViewById(R.id.shopLogo);

            final ZibitSellerProduct sellerProduct = (ZibitSellerProduct) getItem(position);

            // Rows are recycled, so a row without a thumbnail cancels any pending load and clears
            // the image that an earlier product may have left in it.
            if (sellerProduct.thumbnailUri != null) {
                imageLoader.displayImage(sellerProduct.thumbnailUri, thumbnail, displayImageOptions);
            } else {
                imageLoader.cancelDisplayTask(thumbnail);
                thumbnail.setImageDrawable(null);
            }

            if (sellerProduct.brandName != null) {
                brand.setText(sellerProduct.brandName);
            } else {
                brand.setText("");
            }

            if (sellerProduct.modelName != null) {
                model.setText(sellerProduct.modelName);
            } else {
                model.setText("");
            }

            // The logo area is shown only when both a seller and its logo exist; otherwise it is
            // hidden so a recycled row does not keep an older logo.
            if (sellerProduct.seller != null) {
                if (sellerProduct.seller.logo != null) {
                    shopLogoWrapper.setVisibility(View.VISIBLE);
                    // Uses the small photo variant for the logo.
                    imageLoader.displayImage(sellerProduct.seller.logo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL), shopLogo, displayImageOptions);
                } else {
                    shopLogoWrapper.setVisibility(View.GONE);
                }
            } else {
                shopLogoWrapper.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    // putExtra accepts this object only because ZibitSellerProduct is Serializable
                    // or Parcelable; the caller reads it under "sellerProduct".
                    data.putExtra("sellerProduct", sellerProduct);

                    setResult(RESULT_OK, data);
                    finish();
                }
            });

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 of an empty list is the message row; every other position is a
            // product.
            return position == 0 && sellerProducts.size() == 0 ? SELLER_PRODUCT_NO_RESULT : SELLER_PRODUCT_RESULT;
        }

        @Override
        public int getViewTypeCount() {
            // Two types: the product row and the message row.
            return 2;
        }
    }
}
