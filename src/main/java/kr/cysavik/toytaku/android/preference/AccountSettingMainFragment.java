/*
 * Builds the top-level settings menu and routes each item to its screen. Account items are wired
 * up only when ZibitPref reports a logged-in user; otherwise the account and friend-invite
 * sections are hidden. The common items, such as sound, tutorial, feedback and terms, are always
 * active. Most items call replaceFragment, which swaps a new settings fragment into the shared
 * center container on the back stack, while feedback, terms and friend invite start other
 * activities. Logout asks for confirmation and then calls the server, and clears stored account
 * data only on success.
 */
package kr.cysavik.toytaku.android.preference;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.RecallFriendActivity;
import kr.cysavik.toytaku.android.TermsActivity;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;

public class AccountSettingMainFragment extends Fragment {

    /**
     * Handles the account section, which is attached only when logged in. Each item replaces the
     * center container with a new instance of its settings fragment under a fixed tag. Logout
     * opens a confirmation dialog instead.
     */
    private View.OnClickListener myPreferenceListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.myPreferenceNotify:
                {
                    replaceFragment(new AccountSettingNotificationFragment(), "notification");
                    break;
                }

                case R.id.myPreferenceConnection:
                {
                    replaceFragment(new AccountSettingConnectionFragment(), "connection");
                    break;
                }

                case R.id.myPreferencePhotoStore:
                {
                    replaceFragment(new AccountSettingPhotoStoreFragment(), "photoStore");
                    break;
                }

                case R.id.myPreferencePassword:
                {
                    replaceFragment(new AccountSettingPasswordFragment(), "password");
                    break;
                }

                case R.id.myPreferenceWebId:
                {
                    replaceFragment(new AccountSettingWebIdFragment(), "webId");
                    break;
                }

                case R.id.myPreferenceAchievement:
                {
                    replaceFragment(new AccountSettingAchievementFragment(), "achievement");
                    break;
                }

                case R.id.myPreferenceLogout:
                {
                    AlertDialog.Builder logoutConfirmBuilder = new AlertDialog.Builder(AccountSettingMainFragment.this.getActivity());
                    // The confirmation message is built from the stored account's email, passed as
                    // a format argument to the string resource.
                    logoutConfirmBuilder.setTitle(AccountSettingMainFragment.this.getString(R.string.LOGOUT_WARNING_TITLE))
                            .setMessage(AccountSettingMainFragment.this.getString(R.string.LOGOUT_WARNING_MESSAGE, ZibitPref.getInstance().account.email))
                            .setPositiveButton(R.string.LOGOUT_WARNING_YES, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, int which)
                                {
                                    // A new ZibitAPI is created for each confirmed logout. If the
                                    // request fails, the dialog closes with a failure toast and
                                    // the stored account is left as it was.
                                    ZibitAPI api = new ZibitAPI(AccountSettingMainFragment.this.getActivity());
                                    api.acc_logout(new ZibitAPI.ZibitAPIListener() {
                                        @Override
                                        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex)
                                        {
                                            dialog.dismiss();
                                            Toast.makeText(getActivity(), R.string.ACCOUNT_SETTING_PROFILE_LOGOUT_FAILURE_MESSAGE, Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onComplete(ZibitResultSet resultSet, int requestTag)
                                        {
                                            Toast.makeText(getActivity(), R.string.ACCOUNT_SETTING_PROFILE_LOGOUT_SUCCESS_MESSAGE, Toast.LENGTH_LONG).show();
                                            dialog.dismiss();

                                            // Stored account data is cleared only after the server
                                            // confirms the logout, and only then does dispatchMain
                                            // run.
                                            ZibitPref.getInstance().clearAccount();
                                            ZibitUtil.dispatchMain(getActivity());
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.LOGOUT_WARNING_NO, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                    break;
                }
            }
        }
    };

    /**
     * Handles the common section, whose items are attached whether or not the user is logged in.
     */
    private View.OnClickListener commonPreferenceListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.commonPreferenceSound:
                {
                    replaceFragment(new AccountSettingSoundFragment(), "sound");
                    break;
                }

                case R.id.commonPreferenceTutorial:
                {
                    replaceFragment(new AccountSettingTutorialFragment(), "tutorial");
                    break;
                }

                case R.id.commonPreferenceFeedback:
                {
                    Uri emailUri = Uri.parse("mailto:support@mail.example");
                    // ACTION_SENDTO with a mailto: URI matches only mail-capable apps. When none
                    // is installed, startActivity throws ActivityNotFoundException, which is
                    // caught here and shown as an error toast instead of crashing.
                    Intent sendFeedback = new Intent(Intent.ACTION_SENDTO, emailUri);
                    try {
                        startActivity(sendFeedback);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.ALERT_VIEW_ERROR_TITLE, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.commonPreferenceAgreement:
                {
                    // Terms open as a separate activity, not through replaceFragment, so they are
                    // not part of this fragment back stack.
                    Intent termsAndAgreements = new Intent(getActivity(), TermsActivity.class);
                    startActivity(termsAndAgreements);
                    break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_account_setting_main, container, false);

        LinearLayout recallFriendWrapper = (LinearLayout) view.findViewById(R.id.recallFriendWrapper);
        LinearLayout myPreferenceWrapper = (LinearLayout) view.findViewById(R.id.myPreferenceWrapper);

        // Login state decides whether the account items get click listeners at all. When logged
        // out they are never wired up.
        if (ZibitPref.getInstance().isLogin())
        {
            TextView myPreferenceNotify = (TextView) myPreferenceWrapper.findViewById(R.id.myPreferenceNotify);
            TextView myPreferenceConnection = (TextView) myPreferenceWrapper.findViewById(R.id.myPreferenceConnection);
            TextView myPreferencePhotoStore = (TextView) myPreferenceWrapper.findViewById(R.id.myPreferencePhotoStore);
            TextView myPreferencePassword = (TextView) myPreferenceWrapper.findViewById(R.id.myPreferencePassword);
            TextView myPreferenceWebId = (TextView) myPreferenceWrapper.findViewById(R.id.myPreferenceWebId);
            TextView myPreferenceAchievement = (TextView) myPreferenceWrapper.findViewById(R.id.myPreferenceAchievement);
            TextView myPreferenceLogout = (TextView) myPreferenceWrapper.findViewById(R.id.myPreferenceLogout);

            myPreferenceNotify.setOnClickListener(myPreferenceListener);
            myPreferenceConnection.setOnClickListener(myPreferenceListener);
            myPreferencePhotoStore.setOnClickListener(myPreferenceListener);
            myPreferencePassword.setOnClickListener(myPreferenceListener);
            myPreferenceWebId.setOnClickListener(myPreferenceListener);
            myPreferenceAchievement.setOnClickListener(myPreferenceListener);
            myPreferenceLogout.setOnClickListener(myPreferenceListener);
        }
        else
        {
            //로그인 되어 있지 않다면 친구 초대 및 쥐빗 설정 부분은 보여주지 않는다.
            myPreferenceWrapper.setVisibility(View.GONE);
            // When GONE, both sections take no space and receive no clicks. That is why the
            // friend-invite listener set below can stay unconditional.
            recallFriendWrapper.setVisibility(View.GONE);
        }

        TextView commonPreferenceSound = (TextView) view.findViewById(R.id.commonPreferenceSound);
        TextView commonPreferenceTutorial = (TextView) view.findViewById(R.id.commonPreferenceTutorial);
        TextView commonPreferenceFeedback = (TextView) view.findViewById(R.id.commonPreferenceFeedback);
        TextView commonPreferenceAgreement = (TextView) view.findViewById(R.id.commonPreferenceAgreement);

        // Friend invite starts RecallFriendActivity. The listener is attached even when logged
        // out, but the hidden wrapper cannot be tapped then.
        recallFriendWrapper.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), RecallFriendActivity.class);
                startActivity(intent);
            }
        });

        commonPreferenceSound.setOnClickListener(commonPreferenceListener);
        commonPreferenceTutorial.setOnClickListener(commonPreferenceListener);
        commonPreferenceFeedback.setOnClickListener(commonPreferenceListener);
        commonPreferenceAgreement.setOnClickListener(commonPreferenceListener);

        ((AccountSettingRootFragmentActivity)getActivity()).changeGnbTitle(R.string.ACCOUNT_SETTING_PAGE_TITLE);

        return view;
    }

    /**
     * Pushes the replacement under the back-stack name "preferenceMain", so Back pops it and
     * restores this menu in R.id.centerFragment. The tag, such as "connection", is registered with
     * the fragment manager alongside the new fragment.
     */
    private void replaceFragment(Fragment fragment, String tag)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack("preferenceMain");
        fragmentTransaction.replace(R.id.centerFragment, fragment, tag);
        fragmentTransaction.commit();
    }
}
