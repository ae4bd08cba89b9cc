/*
 * Lists the phone's contact numbers and lets the user text the invite message to each. onCreate
 * reads the message and common URL from ZibitPref, binds the list view to an adapter over
 * addressBooks, and starts a loader. When the contacts cursor arrives, onLoadFinished refills
 * addressBooks and tells the adapter to redraw. Each row's invite button opens an SMS compose
 * screen for that contact's number.
 */
package kr.cysavik.toytaku.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.utils.ZibitPref;

public class RecallFriendAddressBookActivity extends FragmentActivity implements LoaderCallbacks<Cursor> {
	
	/**
	 * Passed to initLoader and checked in onCreateLoader; any other id gets a null loader.
	 */
	private static final int LOADER_ID = 1;
	
	/**
	 * Filled by onLoadFinished and read directly by the adapter, so changes appear only after
	 * notifyDataSetChanged.
	 */
	private List<AddressBook> addressBooks;
	private LayoutInflater inflater;
	private AddressBookListAdapter addressBookListAdapter;
	
	private ListView addressBookListView;
	private ImageButton backButton;
	private TextView gnbTitle;
	
	private String recallFriendInviteMessage;
	private String recallFriendInviteCommonUrl;
	
	private ZibitPref zibitPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		addressBooks = new ArrayList<RecallFriendAddressBookActivity.AddressBook>();
		addressBookListAdapter = new AddressBookListAdapter();
		zibitPref = ZibitPref.getInstance();
		
		recallFriendInviteMessage    = zibitPref.getRecallFriendInviteMessage();
		recallFriendInviteCommonUrl  = zibitPref.getRecallFriendInviteCommonUrl();
		
		setContentView(R.layout.activity_recall_friend_list);
		addressBookListView = (ListView) findViewById(R.id.recallFriendListView);
		gnbTitle = (TextView) findViewById(R.id.gnbTitle);
		backButton = (ImageButton) findViewById(R.id.backButton);
		gnbTitle.setText(R.string.INVITE_FRIEND_PAGE_TITLE);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		addressBookListView.setAdapter(addressBookListAdapter);
		getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		if( id == LOADER_ID ) {
			// Reads name and number from the phone data rows, sorted by display name ascending; a
			// contact with several numbers gets one row per number.
			String[] projection = new String[] {CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER };
	    	cursorLoader = new CursorLoader(getApplicationContext(), CommonDataKinds.Phone.CONTENT_URI, projection, null, null, CommonDataKinds.Phone.DISPLAY_NAME + " asc");
		}
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Clears the list first, so a reload replaces the rows instead of adding to them. Columns
		// are read by index in projection order: 0 is the name, 1 is the number. Dashes are
		// removed, so 12-34-56 becomes 123456.
		if( (cursor != null) ){
			addressBooks.clear();
			cursor.moveToFirst();
			while( !cursor.isAfterLast() ) {
				AddressBook addressBook = new AddressBook();
				addressBook.name = cursor.getString(0);
				addressBook.number = cursor.getString(1).replaceAll("-", "");
				addressBooks.add(addressBook);
			    cursor.moveToNext();
			}
			addressBookListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The rows were already copied out of the cursor, so nothing here needs releasing and the last
	 * list stays shown.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	private class AddressBook {
		String name;
		String number;
	}
	
	private class AddressBookListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return addressBooks.size();
		}

		@Override
		public Object getItem(int position) {
			return addressBooks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AddressBook addressBook = (AddressBook) getItem(position);
			if( convertView == null ) {
				convertView = inflater.inflate(R.layout.listview_recall_friend_item, parent, false);
			}
			
			TextView  friendName         = (TextView) convertView.findViewById(R.id.friendName);
			ImageView friendInviteButton = (ImageView) convertView.findViewById(R.id.friendInviteButton);
			ImageView friendThumnail     = (ImageView) convertView.findViewById(R.id.friendThumnail);
			
			friendThumnail.setVisibility(View.GONE);
			friendName.setText(addressBook.name);
			friendInviteButton.setImageResource(R.drawable.btn_invite_state);
			friendInviteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The composer gets the dash-free number as address, and the message, a
					// newline and the common URL as sms_body.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.putExtra("address", addressBook.number);
					intent.putExtra("sms_body", recallFriendInviteMessage + "\n" + recallFriendInviteCommonUrl);
					intent.setType("vnd.android-dir/mms-sms");
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
	}
}
