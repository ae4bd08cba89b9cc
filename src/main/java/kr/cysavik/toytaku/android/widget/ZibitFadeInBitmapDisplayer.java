/*
 * BitmapDisplayer for Universal Image Loader that plays the wrapped fade-in only for images
 * fetched from the network. Images from the memory or disc cache are set directly, so cached
 * images appear without animating again.
 */
package kr.cysavik.toytaku.android.widget;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class ZibitFadeInBitmapDisplayer implements BitmapDisplayer {
    private BitmapDisplayer bitmapDisplayer;

    public ZibitFadeInBitmapDisplayer(FadeInBitmapDisplayer bitmapDisplayer) {
        this.bitmapDisplayer = bitmapDisplayer;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Only LoadedFrom.NETWORK goes through the fade; every other source skips the animation.
        if(loadedFrom == LoadedFrom.NETWORK) {
            bitmapDisplayer.display(bitmap, imageAware, loadedFrom);
        } else {
            imageAware.setImageBitmap(bitmap);
        }
    }
}
