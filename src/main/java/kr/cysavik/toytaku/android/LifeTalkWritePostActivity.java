/*
 * A text-entry screen that returns the edited text to its caller. It fills the editor from the
 * optional "text" extra, puts the cursor at the end and opens the keyboard. Both the OK button and
 * Back put the current text back as "text" and finish with RESULT_OK, so the caller never gets a
 * cancel from this screen.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import kr.cysavik.toytaku.android.utils.ZibitUtil;

/**
 * 생활 잡담 포스팅을 위한 창
 */
public class LifeTalkWritePostActivity extends Activity {
    private Intent intent;
    private ImageButton okButton;
    private EditText editText;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_talk_write_post);

        // setViews must run before setListeners, which attaches a handler to okButton.
        setDatas();
        setViews();
        setListeners();

        if(text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        ZibitUtil.showKeyboard(editText);
    }

    private void setDatas() {
        intent = getIntent();
        text = intent.getStringExtra("text");
    }

    private void setViews() {
        okButton = (ImageButton)findViewById(R.id.okButton);
        editText = (EditText)findViewById(R.id.editText);
    }

    private void setListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launching intent is reused, so any other extras the caller sent come back
                // with the result.
                intent.putExtra("text", editText.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 확인버튼과 같은 반응을 보여준다.
        okButton.performClick();
    }
}
