/*
 * Email and password login screen. Text watchers strip leading and trailing whitespace from both
 * fields as the user types. login validates the fields and, if they pass, calls acc_login with
 * this activity as the listener. onComplete passes the result set to ZibitUtil.login, and onError
 * shows the server's message in a toast.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.SimpleTextWatcher;
import kr.cysavik.toytaku.util.StringUtil;

public class LoginActivity extends Activity implements ZibitAPI.ZibitAPIListener {
    private TextView gnbTitle;

    private EditText etEmail;
    private EditText etPw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        gnbTitle = (TextView)findViewById(R.id.gnbTitle);
        gnbTitle.setText(getString(R.string.LOGIN_VIEW_TITLE));

        etEmail = (EditText)findViewById(R.id.login_email_et);
        etPw = (EditText)findViewById(R.id.login_pw_et);

        etEmail.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.toString().contains(" ") && !s.toString().equals(s.toString().trim())) {
                    etEmail.setText(s.toString().trim());
                    etEmail.setSelection(etEmail.getText().length());
                }
            }
        });

        etPw.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.toString().contains(" ") && !s.toString().equals(s.toString().trim())) {
                    etPw.setText(s.toString().trim());
                    etPw.setSelection(etPw.getText().length());
                }
            }
        });
    }

    public void login(View v) {
        // A new API object is created for each attempt.
        ZibitAPI api = new ZibitAPI(this);

        String email = etEmail.getText().toString();
        String pw = etPw.getText().toString();
        if(StringUtil.isNull(email)) {
            Toast.makeText(this, R.string.ERROR_EMAIL_IS_MISSING, Toast.LENGTH_SHORT).show();
        } else if(StringUtil.isNull(pw) || pw.length() < 6) {
            Toast.makeText(this, R.string.ERROR_PASSWORD_IS_MISSING, Toast.LENGTH_SHORT).show();
        } else {
            ZibitUtil.hideKeyboard(this);
            api.acc_login(email, pw, this);
        }
    }

    public void forgotPw(View v) {
        Intent intent = new Intent(this, ForgotPWActivity.class);
        startActivity(intent);
    }

    @Override
    public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete(ZibitResultSet resultSet, int requestTag) {
        ZibitUtil.login(this, resultSet);
    }

}
