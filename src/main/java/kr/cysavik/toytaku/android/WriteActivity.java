/*
 * A text-entry screen opened with a "mode" extra; it pre-fills content and title from extras and
 * caps input at maxLength characters, which is 150 when no extra is given. A live "count / max"
 * counter follows each edit. OK returns the text under "content" with RESULT_OK, and cancel
 * returns RESULT_CANCELED. The category row opens CategoryChoiceActivity, whose result sets the
 * category label.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.cysavik.toytaku.android.utils.ZibitPref;

public class WriteActivity extends Activity implements View.OnClickListener, TextWatcher {

	private ImageButton btnOk;
	private ImageButton btnCancle;
	private TextView tvCategory;
	private TextView tvWordCount;
	private LinearLayout llImgAdd;
	private LinearLayout llCategory;
	private EditText etText;
	private int categoryId;
	private String mode;
	private int maxLength;
	/**
	 * Request code that matches the category picker's result in onActivityResult.
	 */
	private static final int CATEGORYCHOICE_REQUEST = 11112; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write);

		/*findviewby id*/
		btnCancle = (ImageButton) findViewById(R.id.write_cancel_btn);
		btnOk = (ImageButton) findViewById(R.id.write_ok_btn);
		tvCategory = (TextView) findViewById(R.id.write_category_tv);
		tvWordCount = (TextView) findViewById(R.id.write_word_count_tv);
		llImgAdd = (LinearLayout) findViewById(R.id.write_imgadd_ll);
		llCategory = (LinearLayout) findViewById(R.id.write_category_ll);
		etText = (EditText) findViewById(R.id.write_text_et);
		Intent mIntent = getIntent();
		if(mIntent == null){
			finish();
		}
		else{
			mode = mIntent.getStringExtra("mode");
			// Only these two modes keep the screen open; textOnly hides the image and category
			// rows.
			if(mode !=null && (mode.equals("withImg") || mode.equals("textOnly"))){
				if(mode.equals("textOnly")){
					llImgAdd.setVisibility(View.INVISIBLE);
					llCategory.setVisibility(View.INVISIBLE);
				}
				if(mIntent.getStringExtra("content")!=null){
					etText.setText(mIntent.getStringExtra("content"));
				}
				if(mIntent.getStringExtra("title") !=null)
				{
					TextView title = (TextView)findViewById(R.id.write_title_textview);
					if(title != null){
						title.setText(mIntent.getStringExtra("title"));
					}
				}
				// The same value sets the LengthFilter and the counter text; empty text with no
				// extra shows "0 / 150".
				maxLength = mIntent.getIntExtra("maxLength", 150);
				llImgAdd.setOnClickListener(this);
				llCategory.setOnClickListener(this);
				btnCancle.setOnClickListener(this);
				btnOk.setOnClickListener(this);
				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new InputFilter.LengthFilter(maxLength);
				etText.setFilters(fArray);
				etText.addTextChangedListener(this);
				tvWordCount.setText(etText.getText().length() + " / " + maxLength);
			}
			else{
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.write_cancel_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.write_ok_btn:
			Intent rIntent = new Intent();
			rIntent.putExtra("content", etText.getText().toString());
			setResult(RESULT_OK, rIntent);
			finish();
			break;
		case R.id.write_category_ll:
			Intent cIntent = new Intent(this, CategoryChoiceActivity.class);
			startActivityForResult(cIntent, CATEGORYCHOICE_REQUEST);
			break;
		default:
			break;
		}

	}

	/**
	 * Rewrites the counter after each edit, such as "12 / 150".
	 */
	@Override
	public void afterTextChanged(Editable s) {
		tvWordCount.setText(s.length() + " / " + maxLength);	
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case CATEGORYCHOICE_REQUEST:
			switch(resultCode){
			case RESULT_CANCELED:
				break;
			case RESULT_OK:
				// Keeps the chosen id, or 0 if the extra is missing, and shows its title from
				// ZibitPref.
				categoryId = data.getIntExtra("categoryId", 0);
				ZibitPref  pref = ZibitPref.getInstance();
				tvCategory.setText(pref.getCategoryTitle(categoryId));
				break;
			}
			break;
		}
	}
}
