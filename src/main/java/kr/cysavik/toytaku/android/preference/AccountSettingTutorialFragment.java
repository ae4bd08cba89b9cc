/*
 * Shows a single button that clears the stored tutorial state through ZibitPref. It then confirms
 * with a dialog whose button leaves this screen. The host activity is cast to
 * AccountSettingRootFragmentActivity to set the page title, so the fragment only works inside that
 * activity.
 */
package kr.cysavik.toytaku.android.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.utils.ZibitPref;

public class AccountSettingTutorialFragment extends Fragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.activity_account_setting_tutorial, container, false);
    	
    	Button resetTutorialSubmit = (Button)view.findViewById(R.id.resetTutorialSubmit);
    	resetTutorialSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZibitPref pref = ZibitPref.getInstance();
				// The reset happens before the dialog appears, so it takes effect even if the
				// dialog is cancelled without pressing its button.
				pref.resetTutorial();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingTutorialFragment.this.getActivity());
				builder.setTitle(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE)
				.setMessage(R.string.TUTORIAL_SETTING_RESET_TUTORIAL_COMPLETED_MESSAGE)
				.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Acts as a back press, which takes the user off this screen after they
						// confirm.
						AccountSettingTutorialFragment.this.getActivity().onBackPressed();
					}
				}).create().show();
			}
		});
    	
    	((AccountSettingRootFragmentActivity)getActivity()).changeGnbTitle(R.string.ACCOUNT_SETTING_TUTORIAL_SETTING_BUTTON_TITLE);
    	return view;
    }
}
