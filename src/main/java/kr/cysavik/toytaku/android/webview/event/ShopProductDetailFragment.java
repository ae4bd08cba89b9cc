/*
 * Product detail page built on WebToolbarBaseFragment. It reads "productId" from the arguments,
 * fetches that product, then fills the inherited price label and loads the product's web page into
 * the inherited WebView. The bet button opens ShopBetProductPopupActivity with the fetched
 * product, or the login popup when the user is not logged in.
 */
package kr.cysavik.toytaku.android.webview.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitProduct;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitUtil;

public class ShopProductDetailFragment extends WebToolbarBaseFragment implements View.OnClickListener {
	private int productId;
	private ZibitProduct product;
	
	/**
	 * Request code passed with the bet popup launch so its result can be told apart.
	 */
	private static final int EVENT_BET_REQUEST_CODE = 30000;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the layout and assigns btnBet, tvPrice, webview and inflated, so
		// it must run before any of them is used here.
		super.onCreateView(inflater, container, savedInstanceState);
		initShopProductDetailFragment(); // 아래함수 진행전 반드시 선행되야함.
		
		btnBet.setOnClickListener(this);
		// -1 is the default when no "productId" argument exists; then nothing is fetched and the
		// page stays empty.
		if(productId!=-1){
			asyncApi.shopProduct(productId,new ZibitAPI.ZibitAPIListener() {
				
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
					// Both callbacks return early when isNotAvailable() is true, before touching
					// the activity or views.
					if(isNotAvailable()){ return; }
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					if(isNotAvailable()){ return; }
					product = resultSet.info.product;
					setView();
				}
			});
		}
		return inflated;
	}
	
	
	private void initShopProductDetailFragment(){
		Bundle data = getArguments();
		productId = data.getInt("productId", -1);
	}
	
	private void setView(){
		if(product!=null){
			tvPrice.setText(getString(R.string.POINT_PRICE_FORMAT, product.price));
			if(product.webUrl!=null){
				webview.loadUrl(product.webUrl);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles the like and reply badges; button_bet is not one of its cases, so
		// the two switches handle different ids.
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.button_bet:
			if(!pref.isLogin()){
				ZibitUtil.showLoginPopup(getActivity());
				break;
			}
			
			Intent intent = new Intent(getActivity(),ShopBetProductPopupActivity.class);
			intent.putExtra("product", product);
			startActivityForResult(intent, EVENT_BET_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

}
