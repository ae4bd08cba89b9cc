/*
 * Popup that offers a login: "login" opens LoginMainActivity and closes the popup, and "later"
 * just closes it. A click on the outer root falls to the default branch and closes it too, while
 * the inner wrapper is registered only so its clicks are swallowed instead of passing through to
 * the root.
 */
package kr.cysavik.toytaku.android.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.cysavik.toytaku.android.LoginMainActivity;
import kr.cysavik.toytaku.android.R;

/**
 * 로그인을 권하는 팝업 화면.
 */
public class LoginPopupActivity extends Activity implements View.OnClickListener {

    private Button laterButton;
    private Button doLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_popup);

        FrameLayout loginPopupRoot = (FrameLayout) findViewById(R.id.loginPopupRoot);
        LinearLayout loginPopupWrapper = (LinearLayout) findViewById(R.id.loginPopupWrapper);
        laterButton = (Button) findViewById(R.id.later);
        doLoginButton = (Button) findViewById(R.id.login);

        //액션 등록
        laterButton.setOnClickListener(this);
        doLoginButton.setOnClickListener(this);

        loginPopupRoot.setOnClickListener(this);
        loginPopupWrapper.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.later:
                finish();
                break;
            case R.id.login:
                Intent intent = new Intent(this, LoginMainActivity.class);
                startActivity(intent);
                // Finishing after starting login keeps the popup from reappearing when the user
                // backs out of the login screen.
                finish();
                break;
            case R.id.loginPopupWrapper://팝업 내부 클릭은 무시
                break;
            // Reached by clicks on the outer root view, outside the dialog.
            default:
                finish();
        }
    }
}
