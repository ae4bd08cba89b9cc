/*
 * Lets the user type a brand and model for a product and returns it as a ZibitSellerProduct with
 * id 0 under the "sellerProduct" key, the key the detail screen reads. The model field is
 * prefilled from the "model" extra. OK requires a non-empty model, while the brand may be left
 * empty.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import kr.cysavik.toytaku.android.protocol.ZibitSellerProduct;
import kr.cysavik.toytaku.android.utils.ZibitUtil;

public class ItemPostInputSellerProductActivity extends Activity {

    private EditText brandInput;
    private EditText modelInput;
    private ImageView okButton;
    private ImageView cancelButton;
    private String model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null, which leaves the model field empty.
        model = getIntent().getStringExtra("model");
        setView();
        setOnClickListener();
    }

    private void setView() {
        setContentView(R.layout.activity_item_post_input_seller_product);
        okButton = (ImageView) findViewById(R.id.okButton);
        cancelButton = (ImageView) findViewById(R.id.cancelButton);
        brandInput = (EditText) findViewById(R.id.brandInput);
        modelInput = (EditText) findViewById(R.id.modelInput);
        modelInput.setText(model);
    }

    private void setOnClickListener() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZibitUtil.hideKeyboard(ItemPostInputSellerProductActivity.this);
                String brandName = brandInput.getText().toString();
                String modelName = modelInput.getText().toString();
                // Only zero length is checked. On an empty model an error popup shows and the
                // screen stays open.
                if (modelName.length() == 0) {
                    ZibitUtil.showErrorPopup(R.string.SELLER_PRODUCT_INPUT_MODEL_NAME_MISSING_MESSAGE,  ItemPostInputSellerProductActivity.this);
                } else {

                    ZibitSellerProduct sellerProduct = new ZibitSellerProduct();
                    sellerProduct.brandName = brandName;
                    sellerProduct.modelName = modelName;
                    // Id 0 marks a typed-in product; the detail screen hides outerWrapper on the
                    // card for such a product.
                    sellerProduct.id = 0;

                    Intent data = new Intent();
                    data.putExtra("sellerProduct", sellerProduct);
                    setResult(RESULT_OK, data);

                    finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going through onBackPressed hides the keyboard before finishing and leaves the
                // result as RESULT_CANCELED.
                onBackPressed();
            }
        });

        // Taps on either input show the keyboard explicitly for that field.
        brandInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZibitUtil.showKeyboard(brandInput);
            }
        });

        modelInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZibitUtil.showKeyboard(modelInput);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard first, for both the back key and the cancel button.
        ZibitUtil.hideKeyboard(this);
        super.onBackPressed();
    }
}
