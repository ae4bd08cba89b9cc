/*
 * Confirms the purchase of a shop product passed in the "product" intent extra. onCreate shows the
 * user's point balance and the price, and sizes the product image to the photo's aspect ratio.
 * Cancel just closes; Bet calls shopProductBuy and closes on either outcome, setting RESULT_OK
 * only on success so the launching screen can tell a completed purchase from a cancel or failure.
 */
package kr.cysavik.toytaku.android.webview.event;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitProduct;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class ShopBetProductPopupActivity extends Activity implements View.OnClickListener {
	private TextView betDescription;
	private TextView tvCost;
	private ImageView ivProduct;
	private Button btnCancel;
	private Button btnBet;
	
	private ZibitProduct product;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_bet_product_popup);

		
		betDescription = (TextView) findViewById(R.id.betDescription);

		tvCost = (TextView) findViewById(R.id.textView_bet_cost);
		ivProduct = (ImageView) findViewById(R.id.imageView_zshop_popup);
		btnCancel = (Button) findViewById(R.id.button_cancel);
		btnBet = (Button) findViewById(R.id.button_bet);
		// The "product" extra is required; it is read below with no null check.
		product = (ZibitProduct) getIntent().getParcelableExtra("product");
		
		betDescription.setText(getString(R.string.SHOP_GIVEAWAY_ENTRY_POPUP_MESSAGE,ZibitPref.getInstance().account.point));
		
		tvCost.setText(getString(R.string.SHOP_GIVEAWAY_ENTRY_POPUP_SUB_POINT_TEXT, product.price));
		
		GZLog.e("product "+ product.mainPhoto);
		if (product.mainPhoto != null) {
			// Height over width, e.g. a 600x900 photo gives 1.5, so a 200 px wide image view
			// becomes 300 px tall.
			double ratio = (double) product.mainPhoto.height	/ product.mainPhoto.width;

			ViewGroup.LayoutParams param = ivProduct.getLayoutParams();
			// param.width must be a fixed pixel size in the layout, since match_parent and
			// wrap_content are negative constants here and would give a negative height.
			param.height = (int) (param.width * ratio);
			ivProduct.setLayoutParams(param);
			ImageLoader.getInstance().displayImage(
					product.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE),
					ivProduct);
		}
		
		btnCancel.setOnClickListener(this);
		btnBet.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			finish();
			break;
		case R.id.button_bet:
			ZibitAPI api = new ZibitAPI(this);
			api.shopProductBuy(product.id, new ZibitAPI.ZibitAPIListener() {
				
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
					Toast.makeText(ShopBetProductPopupActivity.this, errorMessage, Toast.LENGTH_LONG).show();
					finish();
				}
				
				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					Toast.makeText(ShopBetProductPopupActivity.this, getString(R.string.SHOP_PURCHASE_COMPLETED), Toast.LENGTH_LONG).show();
					// The only place a result is set, so RESULT_OK means the purchase call
					// succeeded.
					ShopBetProductPopupActivity.this.setResult(RESULT_OK);
					finish();
				}
			});
			break;
		}
	}
}
