/*
 * Lets the user pick a purchase location by typing a keyword that is searched against sellers, and
 * returns either the chosen seller or the raw typed text to the calling activity. Each text edit
 * goes to requestSearch, which switches the view mode and sends an asynchronous seller search.
 * Replies are stored in searchResultNodeList, which the adapter, the item click handler and the
 * Enter handler all read. Tapping a result or pressing Enter finishes with a result intent: a
 * "seller" extra when a seller matches, otherwise a "purchaseLocation" string.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitNode;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitSeller;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

public class ItemPostPurchaseLocationSelectActivity extends Activity {

	private LayoutInflater inflater;
	
	TextView itemPostNodeSelectTitleTextView;
	ImageButton itemPostNodeSelectCancelButton;
	ImageButton itemPostNodeSelectDoneButton;
	
	LinearLayout postItemNodeSelectSearchCancelButtonLayout;
	Button postItemNodeSelectSearchCancelButton;
	EditText postItemNodeSelectSearchEditText;
	ListView postItemNodeSelectSearchResultListView;
	
	ListView postItemNodeSelectNodeListView;
	LinearLayout postItemNodeSelectTagsLayout;
	LinearLayout postItemNodeSelectTagsView;
	LinearLayout postItemNodeSelectNodeListViewBackButton;
	
	/**
	 * Keyword of the latest search request; onComplete compares against it so that a slow reply
	 * for "ab" cannot overwrite the results already shown for "abc".
	 */
	private String searchingKeyword = null;
	
	ArrayList<List<ZibitNode>> nodeListStack = new ArrayList<List<ZibitNode>>();
	List<ZibitNode> currentNodeList;
	ArrayList<ZibitNode> tagNodes = new ArrayList<ZibitNode>();
	
	ItemPostNodeSelectActivity.NodeListAdapter nodeListAdapter;
	SearchResultNodeListAdapter searchResultNodeListAdapter;
	/**
	 * Current search results; null means there are no results, and the adapter then reports a
	 * count of 0.
	 */
	List<ZibitSeller> searchResultNodeList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_post_node_select);
		
		inflater = LayoutInflater.from(this);
		
		itemPostNodeSelectTitleTextView = (TextView) findViewById(R.id.itemPostNodeSelectTitleTextView);
		// Cancel finishes without calling setResult, so the caller receives the default canceled
		// result.
		itemPostNodeSelectCancelButton = (ImageButton) findViewById(R.id.itemPostNodeSelectCancelButton);		itemPostNodeSelectCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		itemPostNodeSelectDoneButton = (ImageButton) findViewById(R.id.itemPostNodeSelectDoneButton);
		
		postItemNodeSelectSearchCancelButtonLayout = (LinearLayout) findViewById(R.id.postItemNodeSelectSearchCancelButtonLayout);
		postItemNodeSelectSearchCancelButton = (Button) findViewById(R.id.postItemNodeSelectSearchCancelButton);
		postItemNodeSelectSearchCancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Clearing the text also fires afterTextChanged, which calls requestSearch("") and
				// resets the mode; the cancel layout is hidden here because
				// setSearchViewMode(false) leaves visibility unchanged.
				postItemNodeSelectSearchEditText.setText(null);
				setSearchViewMode(false);
				postItemNodeSelectSearchCancelButtonLayout.setVisibility(View.GONE);
				ZibitUtil.hideKeyboard(ItemPostPurchaseLocationSelectActivity.this);
			}
		});
		postItemNodeSelectSearchEditText = (EditText) findViewById(R.id.postItemNodeSelectSearchEditText);
		
		postItemNodeSelectSearchEditText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			

			public void afterTextChanged(Editable s) {
				// Every edit, including clearing the field, starts a new request; older replies
				// are filtered out by the keyword check in onComplete.
				requestSearch(s.toString());
			}
		});
		
		postItemNodeSelectSearchEditText.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Only Enter is consumed, on key down and on other key actions alike
				boolean ret = keyCode == KeyEvent.KEYCODE_ENTER;
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						String keyword = postItemNodeSelectSearchEditText.getText().toString();
						// Pressing Enter with empty text does nothing, but the key is still
						// consumed.
						if(keyword != null && !keyword.equals("")){
							ZibitSeller node = null;
							if(searchResultNodeList != null){
								// The match must be exact and case-sensitive: typing "Shop" while
								// the results contain a seller named "Shop" returns that seller,
								// while typing "shop" returns the plain location string "shop".
								for (int i = 0; i < searchResultNodeList.size(); i++) {
									ZibitSeller searchNode = searchResultNodeList.get(i);
									if(keyword.equals(searchNode.name)){
										node = searchNode;
										break;
									}
								}
							}
							
							if(node == null){
								finishWithLocation(keyword);	
							}else{
								finishWithSeller(node);
							}
						}
					}else{
						ret = false;
					}
				}
				
				return ret;
			}
		});
		
		searchResultNodeListAdapter = new SearchResultNodeListAdapter();
		postItemNodeSelectSearchResultListView = (ListView) findViewById(R.id.postItemNodeSelectSearchResultListView);
		postItemNodeSelectSearchResultListView.setAdapter(searchResultNodeListAdapter);
		postItemNodeSelectSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position maps directly into searchResultNodeList, the same order that
				// getView uses to draw the rows.
				ZibitSeller node = searchResultNodeList.get(position);
				finishWithSeller(node);
			}
		});
		
		postItemNodeSelectNodeListView = (ListView) findViewById(R.id.postItemNodeSelectNodeListView);
		
		postItemNodeSelectTagsLayout = (LinearLayout) findViewById(R.id.postItemNodeSelectTagsLayout);
		postItemNodeSelectTagsView = (LinearLayout) findViewById(R.id.postItemNodeSelectTagsView);
		postItemNodeSelectNodeListViewBackButton = (LinearLayout) findViewById(R.id.postItemNodeSelectNodeListViewBackButton);
		
		// The layout is shared with node selection; the lines below hide the tags, the node list
		// and the done button, so only the search result list is shown.
		itemPostNodeSelectTitleTextView.setText(getString(R.string.PURCHASE_LOCATION_SELECT_VIEW_TITLE));
		postItemNodeSelectSearchEditText.setHint(getString(R.string.PURCHASE_LOCATION_DIRECT_INPUT_PLACEHOLDER));
		postItemNodeSelectTagsLayout.setVisibility(View.GONE);
		postItemNodeSelectNodeListView.setVisibility(View.GONE);
		postItemNodeSelectSearchResultListView.setVisibility(View.VISIBLE);
		itemPostNodeSelectDoneButton.setVisibility(View.GONE);
		
		getIntent();
	}
	
	/**
	 * A null location finishes without setting a result.
	 */
	public void finishWithLocation(String location){
		
		if(location != null){
			Intent resultIntent = new Intent();
			resultIntent.putExtra("purchaseLocation", location);
			setResult(RESULT_OK, resultIntent);
		}
		
		finish();
	}

	
	/**
	 * The caller reads the chosen seller from the "seller" extra; a null seller finishes with no
	 * result set.
	 */
	public void finishWithSeller(ZibitSeller retNode){
		
		if(retNode != null){
			Intent resultIntent = new Intent();
			resultIntent.putExtra("seller", retNode);
			setResult(RESULT_OK, resultIntent);
		}
		finish();
	}
	
	
	/**
	 * Passing true shows the result list and the cancel button and hides the node-browsing views.
	 * Passing false only drops the results and refreshes the list; it changes no visibility.
	 */
	public void setSearchViewMode(boolean searching){
		
		if(searching){
			postItemNodeSelectSearchCancelButtonLayout.setVisibility(View.VISIBLE);
			postItemNodeSelectSearchResultListView.setVisibility(View.VISIBLE);
			postItemNodeSelectNodeListView.setVisibility(View.GONE);
			postItemNodeSelectNodeListViewBackButton.setVisibility(View.GONE);
			postItemNodeSelectTagsLayout.setVisibility(View.GONE);
			
		}else{
			searchResultNodeList = null;
			searchResultNodeListAdapter.notifyDataSetChanged();
		}
	}
	
	public void requestSearch(String searchKeyword){
		
		// For an empty keyword, searchingKeyword becomes null, so a reply still pending fails the
		// equals check in onComplete and is ignored.
		if(
			searchKeyword == null
			|| searchKeyword.length() == 0){
			
			setSearchViewMode(false);
			searchingKeyword = null;
		}else{
			setSearchViewMode(true);
			GZLog.i(String.format("searching = %s", searchKeyword));
			searchingKeyword = searchKeyword;
					
			ZibitAPI zb = new ZibitAPI();
			// The listener captures searchKeyword, so each reply can be checked against the
			// keyword that produced it.
			zb.search_seller(searchKeyword, new ZibitAPI.ZibitAPIListener() {
				
				public void onError(int reuqestTag, String errorMessage,
						int errorCode, Exception ex) {
				}
				
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					// Ignore results of outdated searches
					if(searchKeyword.equals(searchingKeyword)){
						GZLog.i(String.format("zibit searched = %s", searchKeyword));
						// This replaces the shared list reference; notifyDataSetChanged makes the
						// list view query getCount and getView again against the new list.
						searchResultNodeList = resultSet.info.sellers;
						searchResultNodeListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Draws searchResultNodeList as rows showing a seller name and an optional logo; it reads the
	 * outer field on every call instead of keeping its own copy.
	 */
	public class SearchResultNodeListAdapter extends BaseAdapter{
		
		public SearchResultNodeListAdapter() {
		}

		public int getCount() {
			// Returns 0 while no search has returned or after the results were cleared.
			return (searchResultNodeList != null) ? searchResultNodeList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled, so each branch below must set every widget; otherwise text
			// or a logo from an earlier row would remain.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.listview_item_purchase_location_select, parent, false);
			}
			
			TextView nameTextView = (TextView) convertView.findViewById(R.id.listview_item_purchase_location_select_textview);
			ImageView logoImageView = (ImageView) convertView.findViewById(R.id.listview_item_purchase_location_select_logo_imageview);

			// The guard protects against the list shrinking between getCount and getView; an
			// out-of-range position gets an empty name.
			int makerCount = (searchResultNodeList != null) ? searchResultNodeList.size() : 0; 

			if(position < makerCount){
				ZibitSeller _node = searchResultNodeList.get(position);
				
				if(_node != null){
					nameTextView.setText(_node.name);
				}else{
					nameTextView.setText("");
				}
				
				if(_node.logo != null){
					logoImageView.setVisibility(View.VISIBLE);
					// The logo loads asynchronously from the origin-size photo URL through
					// Universal Image Loader.
					ImageLoader.getInstance().displayImage(_node.logo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN),
							logoImageView);
				}else{
					logoImageView.setVisibility(View.GONE);
					// Clearing the bitmap keeps a recycled row from showing another seller's logo
					// when it becomes visible again.
					logoImageView.setImageBitmap(null);
				}
			}else{
				nameTextView.setText("");
			}
			
			return convertView;
		}

	}
	
}
