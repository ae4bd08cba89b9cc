/*
 * Lets the user choose whether images are stored on the device when an item is uploaded and when a
 * photo is taken. onCreateView reads both settings from the ZibitPref singleton into two checked
 * text views and attaches one shared listener. The listener writes the new value back to
 * ZibitPref, choosing the setting by view id. Nothing is sent to a server; the preference object
 * holds the state.
 */
package kr.cysavik.toytaku.android.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.widget.ToggleOnClickListener;

public class AccountSettingPhotoStoreFragment extends Fragment {
	private CheckedTextView itemUploadCheckbox, takePhotoCheckbox;
	private ZibitPref pref;
	/**
	 * Routes by view id, so both boxes share one listener. A click on any other view falls to
	 * default and changes nothing.
	 */
	ToggleOnClickListener toggle = new ToggleOnClickListener() {

		@Override
		public void onUnChecked(View v) {
			switch (v.getId()) {
			case R.id.itemUploadCheckbox:
				pref.setStoreImageWhenUploadItem(false);
				break;
			case R.id.takePhotoCheckbox:
				pref.setStoreImageWhenTakePhoto(false);
				break;
			default:
				break;
			}
			
		}

		@Override
		public void onChecked(View v) {
			switch (v.getId()) {
			case R.id.itemUploadCheckbox:
				pref.setStoreImageWhenUploadItem(true);
				break;
			case R.id.takePhotoCheckbox:
				pref.setStoreImageWhenTakePhoto(true);
				break;
			default:
				break;
			}
			
		}
		
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_account_setting_image_store, container, false);
		// pref is set before the listener is attached, so pref is already assigned by the time a
		// click reaches the listener.
		pref = ZibitPref.getInstance();
		itemUploadCheckbox = (CheckedTextView) view.findViewById(R.id.itemUploadCheckbox);
		takePhotoCheckbox = (CheckedTextView) view.findViewById(R.id.takePhotoCheckbox);
		itemUploadCheckbox.setChecked(pref.isStoreImageWhenUploadItem());
		takePhotoCheckbox.setChecked(pref.isStoreImageWhenTakePhoto());
		itemUploadCheckbox.setOnClickListener(toggle);
		takePhotoCheckbox.setOnClickListener(toggle);
		((AccountSettingRootFragmentActivity) getActivity()).changeGnbTitle(R.string.PHOTO_SAVE_SETTING_PAGE_TITLE);
		return view;
	}
}
