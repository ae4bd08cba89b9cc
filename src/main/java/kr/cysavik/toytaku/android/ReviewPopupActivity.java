/*
 * Shows the app-rating prompt, with title and message taken from ZibitPref, and records the user's
 * choice before closing. Each of the three buttons writes a different preference and finishes the
 * activity. Only the review button returns RESULT_OK, leaving the caller to decide whether to open
 * the store.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kr.cysavik.toytaku.android.utils.ZibitPref;

public class ReviewPopupActivity extends Activity implements View.OnClickListener {
    TextView titleTextView;
    TextView messageTextView;

    Button goButton;
    Button neverAgainButton;
    Button remindMeLaterButton;

    ZibitPref pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups below depend on this layout having been set first.
        setContentView(R.layout.app_review_popup);

        titleTextView = (TextView)findViewById(R.id.app_review_popup_title_textview);
        messageTextView = (TextView)findViewById(R.id.app_review_popup_message_textview);

        goButton = (Button)findViewById(R.id.app_review_popup_go_button);
        neverAgainButton = (Button)findViewById(R.id.app_review_popup_never_again_button);
        remindMeLaterButton = (Button)findViewById(R.id.app_review_popup_remind_me_later_button);

        goButton.setOnClickListener(this);
        neverAgainButton.setOnClickListener(this);
        remindMeLaterButton.setOnClickListener(this);

        // Must be assigned before the text is set and before any click, since onClick writes
        // through it.
        pref = ZibitPref.getInstance();

        titleTextView.setText(pref.getAppRatingTitle());
        messageTextView.setText(pref.getAppRatingMessage());
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the stored fields, so a view that is none of the
        // three does nothing.
        if (v == goButton) {
            // 리뷰하러 가기(이벤트 다시 안뜨게함)
            // 플레이스토어에 보낼지 말지 여부는 콜백을 받고 결정할 것
            pref.setAppRatingFinished(true);
            Intent resultIntent = new Intent();
            // Returns RESULT_OK to the caller, while the other buttons finish without a result, so
            // the caller receives the default RESULT_CANCELED.
            setResult(RESULT_OK, resultIntent);
            finish();

        } else if (v == neverAgainButton) {
            // 다시는 보지 않기(앱 리뷰 로그를 전송하지 않으면서 다시는 안 뜨게 함)
            pref.setAppRatingFinished(true);
            finish();

        } else if (v == remindMeLaterButton) {
            // 나중에 다시 알림(클릭한 시각을 초 단위로 저장)
            long tsNow = System.currentTimeMillis()/1000;
            pref.setAppRatingRemindClickDateTimestamp(tsNow);
            finish();
        }
    }
}
