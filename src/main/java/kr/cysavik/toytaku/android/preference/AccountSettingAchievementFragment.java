/*
 * Fragment with one checkbox for whether the user's achievements are public. On creation it shows
 * the cached preference, asks the server for the current flag, and applies the server's answer to
 * the checkbox when it arrives; taps send the new value through the toggle listener. It also sets
 * the host's title, so it must be hosted by AccountSettingRootFragmentActivity, or the cast throws
 * ClassCastException.
 */
package kr.cysavik.toytaku.android.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.widget.ToggleOnClickListener;

/**
 * 업적 공개 여부 설정 fragment
 */
public class AccountSettingAchievementFragment extends Fragment {

    private CheckedTextView achievementCheckbox;
    /**
     * Sends 0 to make achievements private and 1 to make them public. The cached preference
     * changes only after the server accepts. On error the checkbox is set back and the
     * preference stays as it was.
     */
    private ToggleOnClickListener toggle = new ToggleOnClickListener() {

        @Override
        public void onUnChecked(View v) {
            api.accountSetAchievementPublic(0, new ZibitAPI.ZibitAPIListener() {
                @Override
                public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
                    achievementCheckbox.setChecked(true);
                }

                @Override
                public void onComplete(ZibitResultSet resultSet, int requestTag) {
                    pref.setAchievementPublic(false);
                }
            });
        }

        @Override
        public void onChecked(View v) {
            api.accountSetAchievementPublic(1, new ZibitAPI.ZibitAPIListener() {
                @Override
                public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
                    achievementCheckbox.setChecked(false);
                }

                @Override
                public void onComplete(ZibitResultSet resultSet, int requestTag) {
                    pref.setAchievementPublic(true);
                }
            });
        }
    };
    /**
     * Both are assigned in onCreateView; the toggle's callbacks use them, which is why the
     * listener is attached only after they are set.
     */
    private ZibitPref pref;
    private ZibitAPI api;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pref = ZibitPref.getInstance();
        api = new ZibitAPI(getActivity());

        View view = inflater.inflate(R.layout.activity_account_setting_achievement, container, false);

        achievementCheckbox = (CheckedTextView) view.findViewById(R.id.achievementCheckbox);

        // A flag of 0 means private and any other value public. Errors are ignored, so the cached
        // value set below stays shown, and this reply updates only the checkbox, not the
        // preference.
        api.accountGetAchievementPublic(new ZibitAPI.ZibitAPIListener() {
            @Override
            public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {

            }

            @Override
            public void onComplete(ZibitResultSet resultSet, int requestTag) {
                achievementCheckbox.setChecked(resultSet.info.flag == 0 ? false : true);
            }
        });
        // Shows the cached value right away; a server answer arriving after this line replaces it.
        achievementCheckbox.setChecked(pref.isAchievementPublic());
        achievementCheckbox.setOnClickListener(toggle);

        ((AccountSettingRootFragmentActivity)getActivity()).changeGnbTitle(R.string.ACCOUNT_SETTING_ACHIEVEMENT_TITLE);

        return view;
    }
}
