/*
 * Lets the user change the account password, or in register mode set one for the first time.
 * onCreateView reads the isRegister argument; when it is true the current-password row is hidden
 * and the title and button text change. A click on the submit button validates the three fields,
 * then sends currentPassword and newPassword through ZibitAPI.accountChangePassword. On success it
 * hides the keyboard and goes back; any failure is shown in a dialog.
 */
package kr.cysavik.toytaku.android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ValidationBuilder;
import kr.cysavik.toytaku.util.GZLog;

public class AccountSettingPasswordFragment extends Fragment implements View.OnClickListener{
	
	private EditText currentPasswordEditText, newPasswordEditText, newPasswordAgainEditText;
	private Button newPasswordSubmitButton;
	private InputMethodManager inputMethodManager;
	/**
	 * Defaults to false, so with no arguments or no isRegister key the fragment works in change
	 * mode.
	 */
	private boolean isRegister;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_account_setting_password, container, false);
		currentPasswordEditText = (EditText) view.findViewById(R.id.currentPassword);
		newPasswordEditText = (EditText) view.findViewById(R.id.newPassword);
		newPasswordAgainEditText = (EditText) view.findViewById(R.id.newPasswordAgain);
		newPasswordSubmitButton = (Button) view.findViewById(R.id.newPasswordSubmit);
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		newPasswordSubmitButton.setOnClickListener(this);
		((AccountSettingRootFragmentActivity) getActivity()).changeGnbTitle(R.string.PASSWORD_CHANGE_PAGE_NAME_TITLE);
		
		//비밀 번호 설정 모드
		Bundle bundle = getArguments();
		if(bundle != null && bundle.containsKey("isRegister")) {
			isRegister = bundle.getBoolean("isRegister", false);
		}
		if(isRegister) {
			GZLog.d("password register before unlink evenry sns account.");
			((AccountSettingRootFragmentActivity) getActivity()).changeGnbTitle(R.string.PASSWORD_SETTING_PAGE_NAME_TITLE);
			//hide current password
			view.findViewById(R.id.currentPasswordWrapper).setVisibility(View.GONE);
			//change submit button text. "submit" to "setting"
			newPasswordSubmitButton.setText(R.string.PASSWORD_SETTING_PAGE_NAME_TITLE);
		}
		return view;
	}
	@Override
	public void onClick(View v) {
		String currentPassword = currentPasswordEditText.getText().toString();
		String newPassword = newPasswordEditText.getText().toString();
		String newPasswordAgain = newPasswordAgainEditText.getText().toString();
		
		try {
			//비밀 번호 설정인 경우 현재 비밀 번호는 빈 값
			if(isRegister)
			{
				// Register mode checks only the two new-password fields: both must be non-empty,
				// newPassword is checked against 6 with the short-password message, and the two
				// must be equal.
				ValidationBuilder.getInstance().isNotEmpty(
				        getString(R.string.ERROR_PASSWORD_IS_MISSING),
				        newPassword, newPasswordAgain)
				.greaterThanOrEqual(
				        getString(R.string.REGISTER_ERROR_SHORT_PASSWORD), 6,
				        newPassword)
				.sameString(
				        getString(R.string.PASSWORD_CHANGE_ERROR_PASSWORD_DOES_NOT_MATCH),
				        newPassword, newPasswordAgain);				
			}
			else
			{
				// Change mode also requires currentPassword to be non-empty; the other two checks
				// are the same as in register mode.
				ValidationBuilder
						.getInstance()
						.isNotEmpty(
								getString(R.string.ERROR_PASSWORD_IS_MISSING), currentPassword, newPassword, newPasswordAgain)
						.greaterThanOrEqual(getString(R.string.REGISTER_ERROR_SHORT_PASSWORD), 6,
								newPassword)
						.sameString(getString(R.string.PASSWORD_CHANGE_ERROR_PASSWORD_DOES_NOT_MATCH),
								newPassword, newPasswordAgain);
			}

			
			// Reached only when nothing was thrown by the validation chain. Any exception thrown
			// in this try block skips the request, and the catch below shows its message.
			ZibitAPI api = new ZibitAPI(getActivity());
			// In register mode currentPassword is still sent, taken from the hidden field.
			api.accountChangePassword(currentPassword, newPassword, new ZibitAPI.ZibitAPIListener() {
				
				@Override
				public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
					// Server-side failures show errorMessage in a dismiss-only dialog and leave
					// the fields as typed, so the user can retry.
					AlertDialog.Builder passwordErrorBuilder = new AlertDialog.Builder(getActivity());
					passwordErrorBuilder.setTitle(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE)
					.setMessage(errorMessage)
					.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create().show();
				}
				
				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					Toast.makeText(getActivity(), R.string.PASSWORD_CHANGE_COMPLETED, Toast.LENGTH_LONG).show();
					// Hides the soft keyboard using each field's window token before the screen is
					// left.
					inputMethodManager.hideSoftInputFromWindow(currentPasswordEditText.getWindowToken(), 0);
					inputMethodManager.hideSoftInputFromWindow(newPasswordEditText.getWindowToken(), 0);
					inputMethodManager.hideSoftInputFromWindow(newPasswordAgainEditText.getWindowToken(), 0);
					// Calls the hosting activity's onBackPressed to leave this screen after the
					// success toast.
					getActivity().onBackPressed();
				}
			});
		} catch (Exception e) {
			AlertDialog.Builder passwordConfirmBuilder = new AlertDialog.Builder(getActivity());
			passwordConfirmBuilder.setTitle(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE)
			.setMessage(e.getMessage())
			.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
		}
	}

}
