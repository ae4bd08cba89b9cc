/*
 * Shows whether the user's account is linked to Facebook and Twitter and lets the user link or
 * unlink either one. Each service has a CheckedTextView. Tapping it, or the row around it, goes to
 * one listener that reads the current checked state: unchecked starts the SNS sign-in and then the
 * ZibitAPI link call, while checked opens a confirmation dialog and then the ZibitAPI unlink call.
 * On success, the service id and name the server returns are written into the shared ZibitPref
 * account, and onCreateView reads them back to set each checkbox when the screen is rebuilt. If an
 * unlink fails, the user is offered a move to the password screen.
 */
package kr.cysavik.toytaku.android.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.facebook.Session;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitSnsUtil;
import kr.cysavik.toytaku.sns.GZSns;
import kr.cysavik.toytaku.sns.GZSnsListener;
import kr.cysavik.toytaku.sns.SimpleGZSnsListener;
import kr.cysavik.toytaku.util.GZLog;

public class AccountSettingConnectionFragment extends Fragment {
    /**
     * These four are created lazily by initExternalApi from onCreateView. They stay null until the
     * view has been created once, so every click handler depends on onCreateView having run first.
     */
    private GZSns facebook;
    private GZSns twitter;
    private ZibitAPI api;
    private ZibitPref zibitPref;

    /**
     * The checked state means the stored account has a non-empty id for that service. The text
     * holds the linked account name and is empty when the service is not linked.
     */
    private CheckedTextView facebookCheckbox;
    private CheckedTextView twitterCheckbox;

    /**
     * Makes a tap on the surrounding row behave like a tap on the checkbox itself by passing the
     * matching checkbox view to toggleOnClickListener. Ids other than the two wrappers are
     * ignored.
     */
    private View.OnClickListener toggleWrapperOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.facebookCheckboxWrapper:
                {
                    toggleOnClickListener.onClick(facebookCheckbox);
                    break;
                }

                case R.id.twitterCheckboxWrapper:
                {
                    toggleOnClickListener.onClick(twitterCheckbox);
                    break;
                }
            }
        }
    };

    /**
     * A CheckedTextView does not flip its own checked state when clicked. So the state this
     * listener reads is the state before the tap: checked means already linked and leads to the
     * unlink flow, and unchecked leads to the link flow. The checkbox only changes once the server
     * answers.
     */
    private View.OnClickListener toggleOnClickListener = new View.OnClickListener()
    {
        // Starts linking for the tapped service. The checkbox stays unchecked until ZibitAPI
        // reports success, so a cancelled or failed sign-in leaves the view showing the service as
        // not linked.
        private void onChecked(final View v)
        {
            switch (v.getId())
            {
                case R.id.facebookCheckbox:
                {
                    //페이스북 로그인 연결
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The anonymous listener overrides getActivity to hand the SNS helper
                            // the activity this fragment is attached to at the moment of the
                            // callback.
                            facebook.makeSession(getActivity(), new SimpleGZSnsListener()
                            {
                                @Override
                                public void onComplete(String response)
                                {
                                    GZLog.d(response);

                                    // The access token comes from the session that makeSession
                                    // just set up. It is forwarded to the server so the server can
                                    // tie the Facebook account to the user's account.
                                    Session session = facebook.getSession();
                                    api.accLinkFacebook(session.getAccessToken(), new ZibitAPI.ZibitAPIListener()
                                    {
                                        @Override
                                        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex)
                                        {
                                            GZLog.d(errorMessage);
                                            // Link failure forces the checkbox unchecked, matching
                                            // the still-empty stored id.
                                            facebookCheckbox.setChecked(false);
                                        }

                                        @Override
                                        public void onComplete(ZibitResultSet resultSet, int requestTag)
                                        {
                                            GZLog.d(resultSet.toString());

                                            // The server's id and name are written to the shared
                                            // ZibitPref account. onCreateView later decides the
                                            // checkbox state from that id, so the link shows up
                                            // the next time the screen is built.
                                            zibitPref.account.facebookId = resultSet.info.account.facebookId;
                                            zibitPref.account.facebookId = resultSet.info.account.facebookId;
                                            zibitPref.account.facebookName = resultSet.info.account.facebookName;

                                            facebookCheckbox.setText(resultSet.info.account.facebookName);
                                            facebookCheckbox.setChecked(true);
                                        }
                                    });
                                }

                                @Override
                                protected Activity getActivity()
                                {
                                    return AccountSettingConnectionFragment.this.getActivity();
                                }
                            });
                        }
                    });
                    break;
                }

                case R.id.twitterCheckbox:
                {
                    // Twitter sign-in runs directly from the click. Errors from it are only
                    // logged, so the checkbox keeps its unchecked state.
                    twitter.doAuthenticate(getActivity(), new GZSnsListener()
                    {
                        @Override
                        public void onError(Exception exception, String string)
                        {
                            GZLog.d(string);
                            GZLog.d(exception.toString());
                        }

                        @Override
                        public void onComplete(String response)
                        {
                            GZLog.d(response);
                            // The token and secret are read into final locals at completion time
                            // so the Runnable below can capture them.
                            final String accessToken = twitter.getAccessToken();
                            final String secret = twitter.getAccessTokenSecret();

                            // The link request and the view updates in its callbacks are started
                            // from the UI thread through runOnUiThread.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    api.accLinkTwitter(accessToken, secret, new ZibitAPI.ZibitAPIListener()
                                    {
                                        @Override
                                        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex)
                                        {
                                            GZLog.d(errorMessage);
                                            twitterCheckbox.setChecked(false);
                                        }

                                        @Override
                                        public void onComplete(ZibitResultSet resultSet, int requestTag)
                                        {
                                            GZLog.d(resultSet.toString());

                                            // As with Facebook, storing the id is what makes
                                            // onCreateView show Twitter as linked later.
                                            zibitPref.account.twitterId = resultSet.info.account.twitterId;
                                            zibitPref.account.twitterName = resultSet.info.account.twitterName;

                                            twitterCheckbox.setText(resultSet.info.account.twitterName);
                                            twitterCheckbox.setChecked(true);
                                        }
                                    });
                                }
                            });
                        }
                    });

                    break;
                }
            }
        }

        // Asks before unlinking. The title is chosen by view id: facebookCheckbox gets the
        // Facebook text, and any other id gets the Twitter text.
        private void onUnChecked(final View v)
        {
            //외부 로그인 계정 사용 끊기 확인 팝업
            AlertDialog.Builder unlinkConfirmBuilder = new AlertDialog.Builder(AccountSettingConnectionFragment.this.getActivity());
            unlinkConfirmBuilder.setTitle(v.getId() == R.id.facebookCheckbox ? AccountSettingConnectionFragment.this.getActivity().getString(R.string.EXTERNAL_LOGIN_FACEBOOK_UNLINK_TITLE) : AccountSettingConnectionFragment.this.getActivity().getString(R.string.EXTERNAL_LOGIN_TWITTER_UNLINK_TITLE))
                    .setPositiveButton(AccountSettingConnectionFragment.this.getActivity().getString(R.string.EXTERNAL_LOGIN_UNLINK_YES_BUTTON_TITLE), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The positive button sends the unlink request that matches the tapped
                            // checkbox's id.
                            switch (v.getId())
                            {
                                case R.id.facebookCheckbox:
                                {
                                    //페이스북 로그인 연결 끊기 API
                                    api.accUnlinkFacebook(new ZibitAPI.ZibitAPIListener()
                                    {
                                        @Override
                                        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex)
                                        {
                                            GZLog.d(errorMessage);
                                            // On any unlink error the checkbox is put back to
                                            // checked, since the link still exists, and the
                                            // password-registration prompt is shown.
                                            facebookCheckbox.setChecked(true);
                                            needRegisterPasswordBeforeUnlinkEverySnsAccount();
                                        }

                                        @Override
                                        public void onComplete(ZibitResultSet resultSet, int requestTag)
                                        {
                                            GZLog.d(resultSet.toString());

                                            // Clearing to empty strings rather than null still
                                            // counts as unlinked in onCreateView, whose check
                                            // treats null and "" the same way. For example,
                                            // facebookId "" makes the checkbox unchecked with
                                            // blank text.
                                            zibitPref.account.facebookId = "";
                                            zibitPref.account.facebookName = "";

                                            facebookCheckbox.setText("");
                                            facebookCheckbox.setChecked(false);

                                            // After the server confirms, the locally held Facebook
                                            // session is deleted as well; the Twitter branch has
                                            // no counterpart call.
                                            facebook.deleteSession();
                                        }
                                    });
                                    break;
                                }
                                case R.id.twitterCheckbox:
                                {
                                    //트위터 로그인 연결 끊기 API
                                    api.accUnlinkTwitter(new ZibitAPI.ZibitAPIListener()
                                    {
                                        @Override
                                        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex)
                                        {
                                            GZLog.d(errorMessage);
                                            twitterCheckbox.setChecked(true);
                                            needRegisterPasswordBeforeUnlinkEverySnsAccount();
                                        }

                                        @Override
                                        public void onComplete(ZibitResultSet resultSet, int requestTag)
                                        {
                                            GZLog.d(resultSet.toString());

                                            zibitPref.account.twitterId = "";
                                            zibitPref.account.twitterName = "";

                                            twitterCheckbox.setText("");
                                            twitterCheckbox.setChecked(false);
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    })
                    .setNegativeButton(AccountSettingConnectionFragment.this.getActivity().getString(R.string.EXTERNAL_LOGIN_UNLINK_CANCEL_BUTTON_TITLE), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancelling keeps the view checked. The instanceof check guards the
                            // cast.
                            if (v instanceof Checkable)
                                ((Checkable) v).setChecked(true);
                        }
                    })
                    .create().show();
        }

        @Override
        public void onClick(View v)
        {

            // The cast assumes the source is a CheckedTextView. Both checkboxes are registered
            // directly, and the wrapper listener forwards those same views.
            if (((CheckedTextView) v).isChecked())
                onUnChecked(v);
            else
                onChecked(v);
        }
    };

    /**
     * Shown when an unlink request fails. Choosing yes replaces the center container with
     * AccountSettingPasswordFragment. Choosing no only closes the dialog, leaving the checkbox as
     * the error handler set it.
     */
    private void needRegisterPasswordBeforeUnlinkEverySnsAccount()
    {
        //연동된 SNS 계정을 모두 지우려고 하는데 쥐빗 비밀번호가 없는경우
        AlertDialog.Builder passwordErrorBuilder = new AlertDialog.Builder(getActivity());
        passwordErrorBuilder.setTitle(getString(R.string.EXTERNAL_LOGIN_NEED_TO_SET_PASSWORD_TITLE))
                .setMessage(R.string.EXTERNAL_LOGIN_NEED_TO_SET_PASSWORD_MESSAGE)
                .setPositiveButton(getString(R.string.ALERT_VIEW_YES_BUTTON_TITLE), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        Bundle bundle = new Bundle();
                        // "isRegister" set to true is passed as an argument to the password
                        // fragment. The back-stack name "preferenceMain" and the container
                        // R.id.centerFragment are the same ones AccountSettingMainFragment uses,
                        // so Back pops the password screen and returns here.
                        bundle.putBoolean("isRegister", true);
                        AccountSettingPasswordFragment accountSettingPasswordFragment = new AccountSettingPasswordFragment();
                        accountSettingPasswordFragment.setArguments(bundle);
                        fragmentTransaction.addToBackStack("preferenceMain");
                        fragmentTransaction.replace(R.id.centerFragment, accountSettingPasswordFragment, "password");
                        fragmentTransaction.commit();

                        // After navigating, the Facebook checkbox is set again from the stored id:
                        // checked if facebookId is non-empty.
                        facebookCheckbox.setChecked(!TextUtils.isEmpty(zibitPref.account.facebookId));
                    }
                })
                .setNegativeButton(getString(R.string.ALERT_VIEW_NO_BUTTON_TITLE), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_account_setting_connection, container, false);

        // Must run before the zibitPref reads below; otherwise zibitPref would still be null on
        // first creation.
        initExternalApi();
        RelativeLayout facebookCheckboxWrapper = (RelativeLayout) view.findViewById(R.id.facebookCheckboxWrapper);
        RelativeLayout twitterCheckboxWrapper = (RelativeLayout) view.findViewById(R.id.twitterCheckboxWrapper);

        facebookCheckbox = (CheckedTextView) view.findViewById(R.id.facebookCheckbox);
        twitterCheckbox = (CheckedTextView) view.findViewById(R.id.twitterCheckbox);

        facebookCheckboxWrapper.setOnClickListener(toggleWrapperOnClickListener);
        facebookCheckbox.setOnClickListener(toggleOnClickListener);
        twitterCheckboxWrapper.setOnClickListener(toggleWrapperOnClickListener);
        twitterCheckbox.setOnClickListener(toggleOnClickListener);

        // The initial state comes only from stored values. A null or empty id gives unchecked with
        // blank text; otherwise the checkbox is checked and shows the stored name.
        if (zibitPref.account.facebookId == null || TextUtils.isEmpty(zibitPref.account.facebookId))
        {
            facebookCheckbox.setChecked(false);
            facebookCheckbox.setText("");
        }
        else
        {
            facebookCheckbox.setChecked(true);
            facebookCheckbox.setText(zibitPref.account.facebookName);
        }

        if (zibitPref.account.twitterId == null || TextUtils.isEmpty(zibitPref.account.twitterId))
        {
            twitterCheckbox.setChecked(false);
            twitterCheckbox.setText("");
        }
        else
        {
            twitterCheckbox.setChecked(true);
            twitterCheckbox.setText(zibitPref.account.twitterName);
        }

        ((AccountSettingRootFragmentActivity) getActivity()).changeGnbTitle(R.string.EXTERNAL_LOGIN_SETTING_PAGE_TITLE);

        return view;
    }

    /**
     * Each dependency is created only when null. If onCreateView runs again on the same fragment
     * instance, for example when returning from the back stack, the existing objects are reused.
     */
    private void initExternalApi()
    {
        if (api == null)
            api = new ZibitAPI(getActivity());
        if (facebook == null)
            facebook = ZibitSnsUtil.getFacebook(getActivity());
        if (twitter == null)
            twitter = ZibitSnsUtil.getTwitter(getActivity());
        if (zibitPref == null)
            zibitPref = ZibitPref.getInstance();
    }

    /**
     * Only passes the result to the superclass and logs it; nothing else is done here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        GZLog.d("AccountSettingConnectionFragment 호출");
    }
}
