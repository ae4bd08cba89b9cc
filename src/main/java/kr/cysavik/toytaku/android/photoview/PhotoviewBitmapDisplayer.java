/*
 * Universal Image Loader displayer that puts a loaded bitmap into its view, first halving its
 * width and height when either side exceeds the max texture size cached in ZibitPref. An
 * IllegalStateException thrown while displaying is printed and swallowed, leaving the view as it
 * was.
 */
package kr.cysavik.toytaku.android.photoview;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import kr.cysavik.toytaku.android.utils.Tuples;
import kr.cysavik.toytaku.android.utils.ZibitPref;

public class PhotoviewBitmapDisplayer implements BitmapDisplayer {


    ZibitPref pref;
    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        pref = ZibitPref.getInstance();
        try {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            // Halving happens only once: with a limit of 4096, 5000x3000 becomes 2500x1500, but
            // 10000 wide becomes 5000, which is still over the limit.
            if (imageWidth > pref.getMaxTextureSize() || imageHeight > pref.getMaxTextureSize()) {
                Bitmap resizedBitmap = halfScaleBitmap(bitmap);
                imageAware.setImageBitmap(resizedBitmap);
            } else {
                imageAware.setImageBitmap(bitmap);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 원본 비트맵을 절반으로 줄여서 만들어 준다.
     */
    private Bitmap halfScaleBitmap(Bitmap orgBitmap) {
        Tuples.Tuple2<Integer, Integer> imageSize = Tuples.tuple2(orgBitmap.getWidth(), orgBitmap.getHeight());

        // Integer division rounds odd sizes down (1001 becomes 500); false selects unfiltered
        // scaling.
        return Bitmap.createScaledBitmap(orgBitmap, imageSize.getT1()/2, imageSize.getT2()/2, false);
    }
}
