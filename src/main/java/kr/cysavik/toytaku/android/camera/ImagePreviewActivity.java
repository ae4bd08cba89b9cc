/*
 * Shows a captured image in the preview layout and lets the user either pass it on to the posting
 * screen or go back. The intent and filePath fields and refreshWithNewIntent are inherited from
 * DetailImagesActivity. This subclass only forces its own layout, wires the two buttons and
 * refreshes itself when a new intent arrives.
 */
package kr.cysavik.toytaku.android.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import kr.cysavik.toytaku.android.DetailImagesActivity;
import kr.cysavik.toytaku.android.ItemPostActivity;
import kr.cysavik.toytaku.android.R;

public class ImagePreviewActivity extends DetailImagesActivity {

    private Button useButton;
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findViewById needs the content view in place, so these lookups must stay after
        // super.onCreate.
        useButton = (Button)findViewById(R.id.useButton);
        backButton = (Button)findViewById(R.id.backButton);

        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processImage();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back behaves like the system back key, leaving the preview without forwarding
                // anything.
                onBackPressed();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // always uses the preview layout, whatever the parent asks for
        super.setContentView(R.layout.activity_image_preview);
    }

    /**
     * When an existing instance is reused, the new image arrives here rather than in onCreate, so
     * the view is refreshed from the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshWithNewIntent(intent);
    }

    private void processImage () {
        // Forwards the same data URI and file path to ItemPostActivity. REORDER_TO_FRONT brings an
        // already running ItemPostActivity forward instead of stacking a new one.
        Intent resultIntent= new Intent(getApplicationContext(), ItemPostActivity.class);
        resultIntent.setData(intent.getData());
        resultIntent.putExtra("filePath", filePath);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(resultIntent);
    }
}
