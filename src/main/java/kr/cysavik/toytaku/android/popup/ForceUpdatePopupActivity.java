/*
 * Popup that forces an app update: it reads the title, message and link from the
 * ZibitUpdateKeyValueInfo passed as the "info" extra and opens the link when the link button is
 * pressed. Back presses never close it: the first press shows a toast and opens a two-second
 * window, and a second press inside that window sends the user to the home screen. Clicks on the
 * root and wrapper views reach onClick but match no case, so tapping outside the dialog does
 * nothing.
 */
package kr.cysavik.toytaku.android.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.protocol.ZibitUpdateKeyValueInfo;

public class ForceUpdatePopupActivity extends Activity implements View.OnClickListener {

    private Button updateLinkButton;
    private String url;

    private static final int SHORT_DELAY = 2000;
    private volatile boolean exitConfirmWaiting;
    /**
     * Counts back presses so that a timer clears the waiting flag only if no later press has
     * re-armed it.
     */
    private long exitConfirmSeq;
    public static final int RESULT_TERMINATE = 488;

    public void onBackPressed() {
        //2초 안에 2번 연속으로 누르는 경우에만 홈 화면으로 보낸다.
        if(exitConfirmWaiting) {
            Intent homeIntent = new Intent();
            homeIntent.setAction(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }

        // The home branch does not return, so the toast still shows and the window re-arms even
        // after leaving.
        Toast.makeText(getApplicationContext(), R.string.EXIT_CONFIRM_MESSAGE, Toast.LENGTH_SHORT).show();
        final long stamp;
        synchronized (this) {
            exitConfirmWaiting = true;
            // Presses at 0s and 1.5s get stamps 1 and 2; the first timer wakes at 2s, sees 2 ≠ 1
            // and leaves the flag set, so the window lasts until 3.5s.
            stamp = ++exitConfirmSeq;
        }
        Thread exitConfirmWaitThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(SHORT_DELAY);
                    synchronized (ForceUpdatePopupActivity.this) {
                        if (exitConfirmSeq == stamp) {
                            exitConfirmWaiting = false;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        exitConfirmWaitThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forceupdate_popup);

        FrameLayout forceUpdatePopupRoot = (FrameLayout) findViewById(R.id.forceUpdatePopupRoot);
        LinearLayout forceUpdatePopupWrapper = (LinearLayout) findViewById(R.id.forceUpdatePopupWrapper);
        TextView forceUpdateTitle = (TextView) findViewById(R.id.forceUpdateTitle);
        TextView forceUpdateMessage = (TextView) findViewById(R.id.forceUpdateMessage);
        updateLinkButton = (Button) findViewById(R.id.link);

        {
            Intent intent = getIntent();
            // The extra must be present; without it, reading value2 throws NullPointerException.
            // value2 is the title, value3 the message and value4 the link.
            ZibitUpdateKeyValueInfo info = intent.getParcelableExtra("info");

            String title = info.value2;
            String message = info.value3;
            url = info.value4;

            forceUpdateTitle.setText(title);
            forceUpdateMessage.setText(message);
        }

        updateLinkButton.setOnClickListener(this);

        forceUpdatePopupRoot.setOnClickListener(this);
        forceUpdatePopupWrapper.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.link:
                Intent updateLinkAction = new Intent(Intent.ACTION_VIEW);
                updateLinkAction.setData(Uri.parse(url));
                startActivity(updateLinkAction);
                break;
        }
    }
}
