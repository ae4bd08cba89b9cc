/*
 * Runs a search popup: pressing Enter in the text field sends one search, and its items, media and
 * users fill a sectioned ListView through the inner SearchResultAdapter. The activity fields
 * (result lists, totals, keyword and request keys) are state shared by the API callbacks, which
 * write them and call notifyDataSetChanged, and by the adapter, which reads them. When the adapter
 * binds the last user row it calls loadUser, which requests the next user page with nextRequestKey
 * and appends it through addUserListener. prevRequestKey keeps the same key from being requested
 * twice. Taps on results, the back key and the cancel button all return to RootFragmentActivity by
 * reordering it to the front.
 */
package kr.cysavik.toytaku.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitMedia;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitUser;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

public class SearchPopupActivity extends FragmentActivity {
	
	/**
	 * Items kept from a search: the grid shows four per row, so at most two item rows appear.
	 */
	private final static int ITEM_SEARCH_COUNT = 8;
	/**
	 * User page size sent with every search request, the first one and each paged one.
	 */
	private final static int USER_SEARCH_COUNT = 20;
	
	
	/**
	 * Before leaving, the popup tells the root activity it is inactive and drops itself from the
	 * shouldFinishedActivites list that onCreate added it to.
	 */
	public void onBackPressed() {
		ZibitPref.getInstance().rootFragmentActivity.activeSearchPopup(false);

		ZibitPref.getInstance().shouldFinishedActivites.remove(this);
		
		Intent intent = new Intent(SearchPopupActivity.this, RootFragmentActivity.class);
		// REORDER_TO_FRONT brings a running RootFragmentActivity forward rather than stacking a
		// new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(intent);
		
		// Finishing after startActivity takes the popup off the back stack.
		finish();
	}
	
	/**
	 * Called when this running activity receives a new intent; only an activeSearchPopup extra of
	 * true pops the root activity's center fragment, and the zero ids passed to
	 * overridePendingTransition turn off the transition animation.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean activeSearchPopup = intent.getBooleanExtra("activeSearchPopup", false);
		
		if(activeSearchPopup) {
			FragmentUtil.popCenterFragment(ZibitPref.getInstance().rootFragmentActivity.getSupportFragmentManager());
			overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * Until the first search returns, all three result lists are null, so getCount returns 0 and
	 * the list shows only its footer.
	 */
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paired with the remove in onBackPressed.
		ZibitPref.getInstance().shouldFinishedActivites.add(this);
		
		imageLoader = ImageLoader.getInstance();
		inflater = getLayoutInflater();
		zibitPref = ZibitPref.getInstance();
		
		// progressApi, built with this activity, serves the Enter-key search; asyncApi, built
		// without it, serves the paged user loads in loadUser.
		progressApi = new ZibitAPI(SearchPopupActivity.this);
		asyncApi = new ZibitAPI();
		
		setContentView(R.layout.activity_search_popup);
		
		cancelButton = (TextView)findViewById(R.id.cancelButton);
		editText = (EditText)findViewById(R.id.editText_search);
		listView = (ListView)findViewById(R.id.listView_search);
		searchingWrapper = (LinearLayout)findViewById(R.id.searchingWrapper);
		
		// Footer holding the loading spinner and the end-of-list text, which getUserView, loadUser
		// and addUserListener switch on and off; its image stays hidden.
		endContentRoot = (LinearLayout)inflater.inflate(R.layout.end_content,null);
		endContentImage = (ImageView)endContentRoot.findViewById(R.id.endContent);
		endContentWaiting = (ProgressBar)endContentRoot.findViewById(R.id.waiting);
		endText = (TextView)endContentRoot.findViewById(R.id.endText);
		
		endContentImage.setVisibility(View.GONE);
		
		// The footer is added before setAdapter, as older ListView versions require, and it is not
		// counted by getCount, so the adapter's last position is the last user row.
		listView.addFooterView(endContentRoot);
		listView.setAdapter(adapter);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		editText.requestFocus();
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				
				GZLog.d(v.toString() + " : " + keyCode + " : " + event.toString());
				
				// Only Enter is consumed (ret becomes true); every other key returns false so the
				// EditText handles it normally.
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
					ret = true;
					// Searching indicator, hidden again in both callbacks.
					searchingWrapper.setVisibility(LinearLayout.VISIBLE);
					
					InputMethodManager imm = (InputMethodManager) getSystemService(SearchPopupActivity.this.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);					
					editText.clearFocus();
					
					// Kept for paging in loadUser and for the keyword extras sent by the more
					// buttons.
					lastKeyword = editText.getText().toString();
					
					// First page: page 1 with a null request key; the callback replaces all result
					// state.
					progressApi.search(ITEM_SEARCH_COUNT, USER_SEARCH_COUNT, 1, lastKeyword, null, new ZibitAPI.ZibitAPIListener() {
						@Override
						public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
							// On failure the lists stay as they were and the record of the last
							// requested key is cleared.
							prevRequestKey = "";
							
							searchingWrapper.setVisibility(LinearLayout.GONE);
						}

						@Override
						public void onComplete(ZibitResultSet resultSet, int requestTag) {
							searchingWrapper.setVisibility(LinearLayout.GONE);
							
							if(resultSet.info.items != null) {
								items = resultSet.info.items;
								
								// Trims from the end backward so removals don't shift the indexes
								// still to visit; e.g. 11 items removes 10, 9 and 8, leaving 8.
								if(items.size() > ITEM_SEARCH_COUNT) {
									for(int i=items.size()-1; i>=ITEM_SEARCH_COUNT; i--) {
										items.remove(i);
									}
								}								
							}
							else {
								// Null lists become empty ones so the adapter's size() calls work
								// and the empty rows are shown.
								items = new ArrayList<ZibitItem>();
							}
							
							if(resultSet.info.users != null) {
								users = resultSet.info.users;
							}
							else {
								users = new ArrayList<ZibitUser>();
							}
							
							if(resultSet.info.medias != null) {
								medias = resultSet.info.medias;
							}
							else {
								medias = new ArrayList<ZibitMedia>();
							}
							
							totalItemCount = resultSet.info.totalItemCount;
							totalUserCount = resultSet.info.totalUserCount;
							totalMediaCount = resultSet.info.totalMediaCount;
														
							// nextRequestKey is the cursor for the next user page; prevRequestKey
							// is reset so the key left from an earlier search can't block the
							// first loadUser of this one.
							nextRequestKey = resultSet.info.nextRequestKey;
							prevRequestKey = "";
							
							// With no users the end text is hidden; the user section shows a
							// single empty row instead.
							if(users.size() == 0) {
								endText.setVisibility(View.GONE);
							}
							
							adapter.notifyDataSetChanged();
						}						
					});
				}
					
				
				return ret;
			}			
		});
	}
	
	/**
	 * Stops when nextRequestKey is null or equals prevRequestKey (a key already in flight or
	 * already answered), and then shows the end text instead of the spinner. Otherwise it records
	 * the key before the call, so binding the last row again during the same request sends
	 * nothing. Results always go to addUserListener.
	 */
	private void loadUser(ZibitAPI.ZibitAPIListener listener) {
		if((nextRequestKey == null && listener == addUserListener) || nextRequestKey.equals(prevRequestKey)) {
			endContentWaiting.setVisibility(LinearLayout.GONE);
			endText.setVisibility(LinearLayout.VISIBLE);
			return;
		}
		
		prevRequestKey = nextRequestKey;
		
		asyncApi.search(ITEM_SEARCH_COUNT, USER_SEARCH_COUNT, 1, lastKeyword, nextRequestKey, addUserListener);
	}
	
	
	/**
	 * View type ids 0 to 9, matching the 10 returned by getViewTypeCount; ListView needs every
	 * returned type to be below that count.
	 */
	private final static int ITEM_VIEW_TYPE_SEPARATOR_ITEM = 0;
	private final static int ITEM_VIEW_TYPE_ITEMS = 1;
	private final static int ITEM_VIEW_TYPE_MORE_ITEMS = 2;
	private final static int ITEM_VIEW_TYPE_ITEMS_EMPTY = 3;
	private final static int ITEM_VIEW_TYPE_SEPARATOR_INFO = 4;
	private final static int ITEM_VIEW_TYPE_INFO = 5;
	private final static int ITEM_VIEW_TYPE_INFO_EMPTY = 6;
	private final static int ITEM_VIEW_TYPE_SEPARATOR_USER = 7;
	private final static int ITEM_VIEW_TYPE_USER = 8;
	private final static int ITEM_VIEW_TYPE_USER_EMPTY = 9;
	
	private final static int INFO_SEARCH_COUNT = 1;
	
	/**
	 * Flattens the results into rows. With r = (items+3)/4 grid rows: position 0 is the item
	 * separator, 1..r the grid, r+1 the more row, r+2 the info separator, r+3 the info row, r+4
	 * the user separator, and r+5 onward one row per user or a single empty row. Every row sets
	 * its own click listener, so getItem and getItemId return placeholders.
	 */
	class SearchResultAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Five fixed rows plus r grid rows plus the users or one empty row; e.g. 8 items and
			// 20 users give 5 + 2 + 20 = 27. With no items r is 0 and the empty-items row takes
			// the slot the more row would have, so the count still matches.
			int count = 0;
			
			// All three lists are null only before the first search completes, giving zero rows.
			if(items != null || medias != null || users != null) {
				count += 5; // 상품 구분자, 정보 구분자, 사용자 구분자, 검색된 정보, 더보기 버튼
				
				if(items != null) {
					count += (items.size()+3)/4;
				}	
				
				if(users != null && users.size() > 0) {
					count += users.size();
				}
				else {
					count += 1;
				}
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
		
		@Override
		public int getViewTypeCount() {
			return 10;
		}
		
		/**
		 * Subtracts the r + 5 rows above the first user; with 8 items (r = 2), position 7 maps to
		 * users index 0.
		 */
		private ZibitUser getUser(int position) {
			int itemSize = (items.size()+3)/4;
						
			position = position - (2 + itemSize + 3);
			
			return users.get(position);						
		}
		
		/**
		 * With 8 items (r = 2): 0 separator, 1–2 grid, 3 more, 4 info separator, 5 info, 6 user
		 * separator, 7 onward users. infoSeparatorEndPosition and userSeparatorStartPosition are
		 * both r+4, so the info range holds only r+3.
		 */
		@Override
		public int getItemViewType(int position) {
			if(position == 0) {
				return ITEM_VIEW_TYPE_SEPARATOR_ITEM;
			}
			else if(position == 1) {				
				// Position 1 is checked first so that with no items it becomes the empty row;
				// since r is then 0, position 2 falls through to the info separator.
				if(items.size() == 0) {
					return ITEM_VIEW_TYPE_ITEMS_EMPTY;
				}
				else {
					return ITEM_VIEW_TYPE_ITEMS;
				}
			}
			
						
			int itemEndPosition = (items.size()+3)/4;
			int infoSeparatorStartPosition = itemEndPosition+2;
			int infoSeparatorEndPosition = itemEndPosition+4;
			int userSeparatorStartPosition = itemEndPosition+4;
			
			// Positions 1 to r, the grid rows.
			if(position <= itemEndPosition) {
				return ITEM_VIEW_TYPE_ITEMS;
			}			
			else if(position > itemEndPosition && position < infoSeparatorStartPosition) {
				return ITEM_VIEW_TYPE_MORE_ITEMS;
			}
			else if(position == infoSeparatorStartPosition) {
				return ITEM_VIEW_TYPE_SEPARATOR_INFO;
			}
			else if(position > infoSeparatorStartPosition && position < infoSeparatorEndPosition) {
				if(medias.size() == 0) {
					return ITEM_VIEW_TYPE_INFO_EMPTY;
				}
				else {
					return ITEM_VIEW_TYPE_INFO;
				}
			}
			else if(position == userSeparatorStartPosition) {
				return ITEM_VIEW_TYPE_SEPARATOR_USER;
			}
			else if(position > userSeparatorStartPosition) {
				if(users.size() == 0) {
					return ITEM_VIEW_TYPE_USER_EMPTY;
				}
				else {
					return ITEM_VIEW_TYPE_USER;
				}
			}
			else {
				return -1;
			}
	    }
		
		/**
		 * The three separators share one layout and differ only in their title; a recycled
		 * convertView already has that layout because ListView recycles views by view type.
		 */
		private View getItemSeparatorView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_separator_search_popup, parent, false);
			}
			
			TextView title = ((TextView)convertView.findViewById(R.id.textView_title));
			title.setText(R.string.SEARCH_VIEW_ITEM_RESULT_SECTION_TITLE);
			
			return convertView;
		}
			
		private View getUserSeparatorView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_separator_search_popup, parent, false);
			}
			
			TextView title = ((TextView)convertView.findViewById(R.id.textView_title));
			title.setText(R.string.SEARCH_VIEW_USER_RESULT_SECTION_TITLE);
			
			return convertView;
		}
		
		private View getInfoSeparatorView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_separator_search_popup, parent, false);
			}
			
			TextView title = ((TextView)convertView.findViewById(R.id.textView_title));
			title.setText(R.string.SEARCH_VIEW_MEDIA_RESULT_SECTION_TITLE);
			
			return convertView;
		}
		
		/**
		 * Shows only the first media (thumbnail, title, text), which opens the root activity with
		 * type 3 and the media; the more button sends type 4 with the keyword, and the count comes
		 * from totalMediaCount.
		 */
		private View getInfoView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_info_search_result, parent, false);
			}	
			
			RelativeLayout mediaWrapper = (RelativeLayout) convertView.findViewById(R.id.mediaWrapper);
			ImageView mediaThumbnail = (ImageView) convertView.findViewById(R.id.mediaThumbnail);
			TextView mediaTitle = (TextView) convertView.findViewById(R.id.mediaTitle);
			TextView mediaContents = (TextView) convertView.findViewById(R.id.mediaContents);
			TextView resultMoreButton = (TextView) convertView.findViewById(R.id.resultMoreButton);
			TextView resultCount = (TextView) convertView.findViewById(R.id.resultCount);
			
			if (medias == null || (medias != null && medias.size() == 0)) {
				mediaWrapper.setVisibility(View.GONE);
			} else {
				mediaWrapper.setVisibility(View.VISIBLE);
				
				ZibitMedia media = medias.get(0);
				
				if (media.photo != null) {
					imageLoader.displayImage(
							media.photo
									.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL),
							mediaThumbnail, displayImageOption);
				} else {
					// Without a photo, any pending load into this view is cancelled and the image
					// cleared, so a recycled row doesn't show the previous media's picture.
					imageLoader.cancelDisplayTask(mediaThumbnail);
					mediaThumbnail.setImageDrawable(null);
				}
				
				// A null title or text leaves the view's current text unchanged.
				if (media.title != null) {
					mediaTitle.setText(media.title);
				}
				
				if (media.text != null) {
					mediaContents.setText(media.text);
				}
				
				// The media rides on the tag so the listener reads the one shown in the tapped
				// row.
				mediaWrapper.setTag(media);
				
				mediaWrapper.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						ZibitMedia media = (ZibitMedia) v.getTag();
						
						Intent intent = new Intent(SearchPopupActivity.this, RootFragmentActivity.class);
						intent.putExtra("type", 3);
						intent.putExtra("media", media);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						CategoryActivity.setActivityResult(intent);
						
						startActivity(intent);
					}
				});
			}
			
			
			// The count reuses the item-count string resource, filled with totalMediaCount.
			resultCount.setText(getString(
					R.string.SEARCH_VIEW_ITEM_RESULT_TOTAL_COUNT_TEXT,
					totalMediaCount));
			resultMoreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchPopupActivity.this, RootFragmentActivity.class);
					intent.putExtra("type", 4);
					intent.putExtra("keyword", lastKeyword);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					CategoryActivity.setActivityResult(intent);
					
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Row after the grid: shows totalItemCount, and its gallery button opens the root activity
		 * with type 0 and the keyword.
		 */
		private View getMoreResultView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_search_result_more, parent, false);
			}
			
			final TextView tvCount = (TextView) convertView.findViewById(R.id.textView_report);
			final TextView btnGallery = (TextView) convertView.findViewById(R.id.button_gallery);
			
			tvCount.setText(getString(R.string.SEARCH_VIEW_ITEM_RESULT_TOTAL_COUNT_TEXT, totalItemCount));
			
			btnGallery.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchPopupActivity.this, RootFragmentActivity.class);
					intent.putExtra("type", 0);
					intent.putExtra("keyword", lastKeyword);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					CategoryActivity.setActivityResult(intent);
					
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Binding the last adapter position (the last user row, since the footer is not counted)
		 * shows the footer spinner and asks loadUser for the next page; loadUser turns the spinner
		 * off again when no page is left.
		 */
		private View getUserView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_user_search_popup, parent, false);
			}
			
			if(position == getCount() - 1) {
				endContentWaiting.setVisibility(LinearLayout.VISIBLE);
				endText.setVisibility(TextView.GONE);
				
				loadUser(addUserListener);
			}
			
			final ZibitUser user = getUser(position);
			
			TextView tvName = (TextView) convertView.findViewById(R.id.textView_username);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.textView_desc);
			ImageView ivProfile = (ImageView) convertView.findViewById(R.id.imageView_profile);
			
			tvName.setText(user.nickname);
			tvDesc.setText(user.desc);
			
			if(user.photo != null) {
				imageLoader.displayImage(user.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), ivProfile, displayImageOption);
			}
			else {
				// Without a photo, the default image is picked from the user id by ZibitUtil.
				ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(user.id));
			}
						
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The profile opens only when checkLogin returns true; the user goes along as
					// a Gson JSON string under "user" with type 2.
					if(ZibitUtil.checkLogin(SearchPopupActivity.this)) {
						Intent intent = new Intent(SearchPopupActivity.this, RootFragmentActivity.class);
						intent.putExtra("type", 2);
						intent.putExtra("user", new Gson().toJson(user));
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						CategoryActivity.setActivityResult(intent);
						
						startActivity(intent);
					}					
				}
			};
			
			convertView.setOnClickListener(listener);
			
			return convertView;
		}
		
		/**
		 * Fills one grid row of four slots: the row at position p shows items (p-1)*4 to
		 * (p-1)*4+3, e.g. position 2 shows items 4 to 7.
		 */
		private View getItemView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_search_result_items, parent, false);
			}
			
			final ImageView imageView[] = {			
					 (ImageView)convertView.findViewById(R.id.ImageView01)
					,(ImageView)convertView.findViewById(R.id.ImageView02)
					,(ImageView)convertView.findViewById(R.id.ImageView03)
					,(ImageView)convertView.findViewById(R.id.ImageView04)
			};
			
			int baseItemPosition = (position-1)*4;
			
			int maxImageViewCount = imageView.length;			
			for(int i=0; i<maxImageViewCount; i++) {
				boolean sucess = false;
				
				int itemPosition = (baseItemPosition + i);
				// Slots past the end of the list, or whose item has no mainPhoto, become INVISIBLE
				// rather than GONE, so they keep their width and the columns stay aligned.
				if(itemPosition >= 0 && itemPosition < items.size()) {
					final ZibitItem zibitItem = items.get(itemPosition);
					if(zibitItem.mainPhoto != null) {						
						imageLoader.displayImage(zibitItem.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL), imageView[i], displayImageOption);
						imageView[i].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(ZibitUtil.checkLogin(SearchPopupActivity.this)) {
									Intent intent = new Intent(SearchPopupActivity.this, RootFragmentActivity.class);
									intent.putExtra("type", 1);									
									intent.putExtra("id", zibitItem.id);
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									CategoryActivity.setActivityResult(intent);
									
									startActivity(intent);
								}
							}
						});
						sucess = true;
					}
				}
				
				if(sucess) {
					imageView[i].setVisibility(ImageView.VISIBLE);
				}
				else {
					imageView[i].setVisibility(ImageView.INVISIBLE);
				}
			}				
			
			return convertView;
		}
		
		/**
		 * The three empty rows share one layout and differ only in their message.
		 */
		private View getItemEmptyView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_search_empty, parent, false);
			}
			
			TextView emptyText = (TextView) convertView.findViewById(R.id.emptyText);
			emptyText.setText(R.string.SEARCH_VIEW_ITEM_RESULT_NO_ITEM);
			
			return convertView;
		}
		
		private View getInfoEmptyView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_search_empty, parent, false);
			}
			
			TextView emptyText = (TextView) convertView.findViewById(R.id.emptyText);
			emptyText.setText(R.string.SEARCH_VIEW_ITEM_RESULT_NO_MEDIA);
			
			return convertView;
		}
		
		private View getUserEmptyView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_search_empty, parent, false);
			}
			
			TextView emptyText = (TextView) convertView.findViewById(R.id.emptyText);
			emptyText.setText(R.string.SEARCH_VIEW_ITEM_RESULT_NO_USER);
			
			return convertView;
		}

		/**
		 * Dispatches on getItemViewType, passing convertView through so each builder can reuse a
		 * recycled row of its own type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			
			View view = null;
			
			switch (viewType) {
			case ITEM_VIEW_TYPE_SEPARATOR_ITEM:
				view = getItemSeparatorView(position, convertView, parent);
				break;
			case ITEM_VIEW_TYPE_ITEMS:
				view = getItemView(position, convertView, parent);
				break;
			case ITEM_VIEW_TYPE_MORE_ITEMS:
				view = getMoreResultView(position, convertView, parent);
				break;
			case ITEM_VIEW_TYPE_SEPARATOR_INFO:
				view = getInfoSeparatorView(position, convertView, parent);
				break;
			case ITEM_VIEW_TYPE_INFO:
				view = getInfoView(position, convertView, parent);
				break;
			case ITEM_VIEW_TYPE_SEPARATOR_USER:
				view = getUserSeparatorView(position, convertView, parent);
				break;
			case ITEM_VIEW_TYPE_USER:
				view = getUserView(position, convertView, parent);
				break;	
			case ITEM_VIEW_TYPE_ITEMS_EMPTY:
				view = getItemEmptyView(position, convertView, parent);
				break;
			case ITEM_VIEW_TYPE_INFO_EMPTY:
				view = getInfoEmptyView(position, convertView, parent);
				break;
			case ITEM_VIEW_TYPE_USER_EMPTY:
				view = getUserEmptyView(position, convertView, parent);
				break;
			}
			
			return view;
		}
	}
	
	/**
	 * Set from the first search response; totalItemCount and totalMediaCount are shown in the more
	 * row and the info row.
	 */
	private int totalItemCount = 0;
	private int totalUserCount = 0;
	private int totalMediaCount = 0;
	
	private ImageLoader imageLoader;
	
	private ZibitPref zibitPref;
	
	private ZibitAPI progressApi;
	private ZibitAPI asyncApi;
	
	private String lastKeyword = "";	
	
	private LayoutInflater inflater;
	/**
	 * Null until the first search completes and replaced by each new search; users also grows as
	 * paged results arrive.
	 */
	private List<ZibitItem> items;
	private List<ZibitUser> users;
	private List<ZibitMedia> medias;
	
	
	private EditText editText;
	private ListView listView;
	private TextView cancelButton;
	
	private LinearLayout searchingWrapper;	
	/**
	 * Created with the activity so onCreate can attach it before any data exists.
	 */
	private SearchResultAdapter adapter = new SearchResultAdapter();
	
	/**
	 * nextRequestKey is the server's cursor for the next user page; prevRequestKey is the last key
	 * sent, which loadUser compares against to avoid duplicate requests.
	 */
	private String nextRequestKey;
	private String prevRequestKey;
	
	private LinearLayout endContentRoot;	
	private ImageView endContentImage;
	private ProgressBar endContentWaiting;
	private TextView endText;
	
	/**
	 * Handles paged user results: onComplete appends them and advances the cursor, and onError
	 * clears prevRequestKey so the same key can be requested again the next time the last row is
	 * bound.
	 */
	private ZibitAPI.ZibitAPIListener addUserListener = new ZibitAPI.ZibitAPIListener() {
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			prevRequestKey = "";
			endContentWaiting.setVisibility(LinearLayout.GONE);
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			endContentWaiting.setVisibility(LinearLayout.GONE);
			
			// The cursor advances even when the page carries no users.
			nextRequestKey = resultSet.info.nextRequestKey;
			
			if(resultSet.info.users != null) {
				users.addAll(resultSet.info.users);				
				adapter.notifyDataSetChanged();
			}
		}			
	};
	
	/**
	 * Shared image options: black while loading, memory and disk caching, RGB_565 (two bytes per
	 * pixel, no alpha) and exact scaling, drawn through PhotoviewBitmapDisplayer.
	 */
	private DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
		.showImageOnLoading(android.R.color.black)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.delayBeforeLoading(0)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new PhotoviewBitmapDisplayer())
		.build();
}
