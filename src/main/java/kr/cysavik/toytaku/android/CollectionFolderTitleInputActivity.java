/*
 * Lets the user enter a folder title and pick one of five colours, then either opens
 * CollectionPostActivity with them or hands them back to the caller. onCreate reads the title,
 * colour and collectionCreate extras from the launching intent, fills in the field and marks the
 * matching colour, using #ffba00 when no colour is given. Choosing a colour and pressing OK both
 * write extras onto one outgoing intent, so whatever was written last is what gets sent. The
 * cancel button and the back key both go through the same yes/no confirmation dialog.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import kr.cysavik.toytaku.android.utils.ZibitUtil;

public class CollectionFolderTitleInputActivity extends Activity implements View.OnClickListener {

    private ImageButton cancelButton;
    private ImageButton okButton;
    private LinearLayout folderTitleInputWrapper;
    private EditText folderTitleInput;
    private RelativeLayout colorSelector1Wrapper;
    private RelativeLayout colorSelector2Wrapper;
    private RelativeLayout colorSelector3Wrapper;
    private RelativeLayout colorSelector4Wrapper;
    private RelativeLayout colorSelector5Wrapper;
    private ImageView colorSelector1;
    private ImageView colorSelector2;
    private ImageView colorSelector3;
    private ImageView colorSelector4;
    private ImageView colorSelector5;
    
    /**
     * Despite its name, this holds the launching intent and is only read. The outgoing data
     * travels on intent.
     */
    private Intent resultIntent;
    /**
     * Collects folderTitleColor and folderTitle extras. On OK it is used either to start
     * CollectionPostActivity or as the result data for the caller.
     */
    private Intent intent;
    /**
     * Decides how OK and cancel finish. When true, OK starts the next activity and cancel sets no
     * result. When false, OK returns RESULT_OK and cancel returns RESULT_CANCELED.
     */
    private boolean collectionCreate;
    
    @Override
    public void onBackPressed() {
        // Back does not close the screen straight away; it asks for confirmation first, the same
        // way the cancel button does.
        showConfirmDialog();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_folder_title_input);
        
        resultIntent = getIntent();
        intent = new Intent(this, CollectionPostActivity.class);
        String folderTitle = resultIntent.getStringExtra("folderTitle");
        String folderTitleColor = resultIntent.getStringExtra("folderTitleColor");
        collectionCreate = resultIntent.getBooleanExtra("collectionCreate", false);
        
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        okButton = (ImageButton) findViewById(R.id.okButton);
        folderTitleInputWrapper = (LinearLayout) findViewById(R.id.folderTitleInputWrapper);
        folderTitleInput = (EditText) findViewById(R.id.folderTitleInput);
        colorSelector1Wrapper = (RelativeLayout) findViewById(R.id.colorSelector1Wrapper);
        colorSelector2Wrapper = (RelativeLayout) findViewById(R.id.colorSelector2Wrapper);
        colorSelector3Wrapper = (RelativeLayout) findViewById(R.id.colorSelector3Wrapper);
        colorSelector4Wrapper = (RelativeLayout) findViewById(R.id.colorSelector4Wrapper);
        colorSelector5Wrapper = (RelativeLayout) findViewById(R.id.colorSelector5Wrapper);
        colorSelector1 = (ImageView) findViewById(R.id.colorSelector1);
        colorSelector2 = (ImageView) findViewById(R.id.colorSelector2);
        colorSelector3 = (ImageView) findViewById(R.id.colorSelector3);
        colorSelector4 = (ImageView) findViewById(R.id.colorSelector4);
        colorSelector5 = (ImageView) findViewById(R.id.colorSelector5);
        
        if(folderTitle != null) {
            folderTitleInput.setText(folderTitle);
        }
        
        // The default is the first selector's colour, so a caller that sends no colour gets
        // selector 1 marked.
        if(folderTitleColor == null) {
            folderTitleColor = "#ffba00";
        }
        
        // Besides marking the checkmark, this puts folderTitleColor on the outgoing intent, so OK
        // sends a colour even if the user never taps one.
        setColorSelector(folderTitleColor);
        
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        folderTitleInputWrapper.setOnClickListener(this);
        colorSelector1Wrapper.setOnClickListener(this);
        colorSelector2Wrapper.setOnClickListener(this);
        colorSelector3Wrapper.setOnClickListener(this);
        colorSelector4Wrapper.setOnClickListener(this);
        colorSelector5Wrapper.setOnClickListener(this);
    }
    
    /**
     * Maps a stored colour string to its wrapper view. The match is exact and case-sensitive, so
     * for example "#FFBA00" matches nothing. In that case no checkmark is changed and no colour
     * extra is written.
     */
    private void setColorSelector(String folderTitleColor) {
        if(folderTitleColor.equals("#ffba00")) {
            setColorSelector(colorSelector1Wrapper);
        } else if(folderTitleColor.equals("#37b6ff")) {
            setColorSelector(colorSelector2Wrapper);
        } else if(folderTitleColor.equals("#ff6091")) {
            setColorSelector(colorSelector3Wrapper);
        } else if(folderTitleColor.equals("#5bffbc")) {
            setColorSelector(colorSelector4Wrapper);
        } else if(folderTitleColor.equals("#ae66ff")) {
            setColorSelector(colorSelector5Wrapper);
        }
    }
    
    /**
     * Hides all five indicator images, then shows only the one inside the given wrapper, so at
     * most one is visible. It also overwrites the folderTitleColor extra with that wrapper's
     * colour.
     */
    private void setColorSelector(View v) {
        ZibitUtil.hideKeyboard(this);
        
        colorSelector1.setVisibility(View.GONE);
        colorSelector2.setVisibility(View.GONE);
        colorSelector3.setVisibility(View.GONE);
        colorSelector4.setVisibility(View.GONE);
        colorSelector5.setVisibility(View.GONE);
        
        if(v == colorSelector1Wrapper) {
            colorSelector1.setVisibility(View.VISIBLE);
            intent.putExtra("folderTitleColor", "#ffba00");
        } else if(v == colorSelector2Wrapper) {
            colorSelector2.setVisibility(View.VISIBLE);
            intent.putExtra("folderTitleColor", "#37b6ff");
        } else if(v == colorSelector3Wrapper) {
            colorSelector3.setVisibility(View.VISIBLE);
            intent.putExtra("folderTitleColor", "#ff6091");
        } else if(v == colorSelector4Wrapper) {
            colorSelector4.setVisibility(View.VISIBLE);
            intent.putExtra("folderTitleColor", "#5bffbc");
        } else if(v == colorSelector5Wrapper) {
            colorSelector5.setVisibility(View.VISIBLE);
            intent.putExtra("folderTitleColor", "#ae66ff");
        }
    }
    
    private void showConfirmDialog() {
        ZibitUtil.hideKeyboard(this);
        new AlertDialog.Builder(this)
                .setMessage(R.string.COLLECTION_CANCEL_DIALOG_MESSAGE)
                .setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the result-returning mode reports RESULT_CANCELED; in
                                // create mode the activity just finishes.
                                if(!collectionCreate) {
                                    setResult(RESULT_CANCELED);
                                }
                                CollectionFolderTitleInputActivity.this.finish();
                            }
                        }).setNegativeButton(R.string.ALERT_VIEW_NO_BUTTON_TITLE, null).create()
                .show();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                showConfirmDialog();
                break;
            case R.id.okButton:
                ZibitUtil.hideKeyboard(this);
                // An empty title keeps the screen open and shows the field's placeholder text as a
                // toast instead of continuing.
                if (folderTitleInput != null && TextUtils.isEmpty(folderTitleInput.getText())) {
                    Toast.makeText(this, R.string.COLLECTION_POST_FOLDER_NAME_FIELD_PLACEHOLDER,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // The title is read only at this point, so edits made before OK are all captured.
                intent.putExtra("folderTitle", folderTitleInput.getText().toString());
                if(collectionCreate) {
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            // Tapping anywhere in the wrapper, not just the text field itself, brings up the
            // keyboard for the title field.
            case R.id.folderTitleInputWrapper:
                ZibitUtil.showKeyboard(folderTitleInput);
                break;
            // All five colour wrappers share one handler, which tells them apart by comparing the
            // view instance.
            case R.id.colorSelector1Wrapper:
            case R.id.colorSelector2Wrapper:
            case R.id.colorSelector3Wrapper:
            case R.id.colorSelector4Wrapper:
            case R.id.colorSelector5Wrapper:
                setColorSelector(v);
                break;
            default:
        }
    }
    
}
