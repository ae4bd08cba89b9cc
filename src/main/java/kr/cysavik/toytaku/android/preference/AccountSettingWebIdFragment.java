/*
 * Shows the account's web id, or lets the user create one when none exists. If the cached account
 * detail already holds an id, the field shows it read-only and the submit button is hidden.
 * Otherwise a click validates the typed text with ValidationBuilder and sends it through
 * ZibitAPI.accountGenerateWebId. The outcome is reported by a dialog on failure, or by a toast
 * followed by a back press on success.
 */
package kr.cysavik.toytaku.android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ValidationBuilder;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class AccountSettingWebIdFragment extends Fragment {
    
	/**
	 * Read once when the view is created and used only to choose between the read-only and
	 * creation layouts. The click handler reads its own value from the edit text.
	 */
	private String webId;
	private ZibitPref pref;
	private TextView webIdDescriptionTextView;
	private EditText webIdEditText;
	private InputMethodManager inputMethodManager;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.activity_account_setting_webid, container, false);
    	
    	webIdDescriptionTextView = (TextView)view.findViewById(R.id.webIdDescription);
    	webIdEditText = (EditText)view.findViewById(R.id.webId);
    	
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Gets Preference instance
    	pref = ZibitPref.getInstance();
    	// pref.account and its userDetail are dereferenced without checks, so both must be set
    	// before this screen opens.
    	webId = pref.account.userDetail.webId;

    	Button webIdSubmitButton = (Button)view.findViewById(R.id.webIdSubmit);
    	
    	// TextUtils.isEmpty treats null and "" alike, so either one shows the creation form.
    	if (!TextUtils.isEmpty(webId)) {
    		webIdSubmitButton.setVisibility(View.GONE);
        	// The existing id is substituted into the formatted message string.
        	webIdDescriptionTextView.setText(getString(R.string.WEBID_GENERATED_ALREADY_MESSAGE, pref.account.userDetail.webId));
        	webIdEditText.setText(pref.account.userDetail.webId);
        	webIdEditText.setEnabled(false);
        } else {
        	webIdSubmitButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Gets id
    				final String webId = webIdEditText.getText().toString();

    				// Hides the soft keyboard that is tied to the edit text's window, with no
    				// extra flags.
    				inputMethodManager.hideSoftInputFromWindow(webIdEditText.getWindowToken(), 0);
    				
    				try {
    					// Anything thrown inside this try block, including from these checks, is
    					// shown by the catch below with the exception's message. The length bound
    					// passed here is 20.
    					ValidationBuilder.getInstance()
    						.isNotEmpty(getString(R.string.WEBID_GENERATE_TOO_SHORT), webId)
    						.lessThanOrEqual(getString(R.string.WEBID_FIELD_PLACEHOLDER), 20, webId);

    					
    					ZibitAPI api = new ZibitAPI(AccountSettingWebIdFragment.this.getActivity());
    					// Reached only if both checks return normally. The server result arrives
    					// later through this listener.
    					api.accountGenerateWebId(webId, new ZibitAPI.ZibitAPIListener() {
							@Override
							public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
								// ex can be null for server-reported errors; the errorMessage
								// dialog is shown in either case.
								if(ex != null) {
									ex.printStackTrace();
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingWebIdFragment.this.getActivity());
								builder.setTitle(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE)
								.setMessage(errorMessage)
								.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
							}
							
							@Override
							public void onComplete(ZibitResultSet resultSet, int requestTag) {
								GZLog.d(resultSet.toString());
								Toast.makeText(AccountSettingWebIdFragment.this.getActivity(), R.string.WEBID_GENERATE_DONE_MESSAGE, Toast.LENGTH_LONG).show();
								// On success the user sees a long toast and is sent back, so the
								// read-only layout appears only when the screen is opened again.
								AccountSettingWebIdFragment.this.getActivity().onBackPressed();
							}
						});
    				} catch (Exception e) {
    					// Covers only exceptions raised synchronously in the try block. Request
    					// failures come through onError instead.
    					AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingWebIdFragment.this.getActivity());
    					builder.setTitle(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE)
    					.setMessage(e.getMessage())
    					.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    						}
    					}).create().show();
    				}
    			}
			});
        }

    	((AccountSettingRootFragmentActivity)getActivity()).changeGnbTitle(R.string.WEBID_GENERATE_PAGE_NAME_TITLE);
    	return view;
    }
}
