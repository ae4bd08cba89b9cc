/*
 * Shows the stored main popup banner as an image that opens the banner's event URI when tapped.
 * Every way out goes through finishActivityAndSetPref: the close button, the checkbox, a tap on
 * the image and the back key. That method clears the previous-activity preference and finishes.
 * The popup info is read once in onCreate, and the listeners use that same value.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.cysavik.toytaku.android.protocol.ZibitEventBanner;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;

public class AdvertisementActivity extends Activity {
    private ZibitEventBanner mainPopupInfo;
    private ImageLoader imageLoader;
    private ZibitPref pref;
    private ImageView imageView;
    private CheckBox checkBox;
    private ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        pref = ZibitPref.getInstance();
        mainPopupInfo = pref.getMainPopupInfo();
        pref.updateMainPopupInfo(mainPopupInfo);

        setContentView(R.layout.activity_advertisement);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        imageView = (ImageView) findViewById(R.id.imageView);
        closeButton = (ImageView)findViewById(R.id.closeButton);

        // API 16 and below get a wider left padding on the checkbox
        if (Build.VERSION.SDK_INT > 16) {
            checkBox.setPadding(getResources().getDimensionPixelSize(R.dimen.px_12),0,0,0);
        } else {
            checkBox.setPadding(getResources().getDimensionPixelSize(R.dimen.px_50),0,0,0);
        }
        // With no stored popup the image stays empty and gets no click listener, leaving only the
        // close paths.
        if(mainPopupInfo != null) {
            imageLoader.displayImage(mainPopupInfo.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE), imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatch runs from pref.rootFragmentActivity rather than from this activity,
                    // which finishes right after.
                    ZibitDispatchUtil.dispatch(pref.rootFragmentActivity, mainPopupInfo.event.uri);
                    finishActivityAndSetPref();
                }
            });
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivityAndSetPref();
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking clears the stored popup info before closing; unchecking is ignored.
                if(isChecked) {
                    pref.updateMainPopupInfo(null);
                    finishActivityAndSetPref();
                }
            }
        });
    }
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Resets the previous-activity preference to an empty string, then finishes.
     */
    private void finishActivityAndSetPref(){
        pref.setPrevActivity("");
        finish();
    }

    @Override
    public void onBackPressed() {
        finishActivityAndSetPref();
    }
}
