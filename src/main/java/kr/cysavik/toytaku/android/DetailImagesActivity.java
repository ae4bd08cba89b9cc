/*
 * Shows a swipeable full-screen gallery of images whose URLs arrive in the "photourls" extra, with
 * optional per-page captions from "photocaptions". The inner adapter builds a PhotoView for each
 * page and loads its bitmap through the shared ImageLoader without caching, showing one progress
 * bar while loading. currentPage starts from "startpage", is updated by the page listener and is
 * reapplied after the window attaches and on resume. In non-single mode, back returns the last
 * page as "lastIndex".
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.util.GZLog;

import uk.co.senab.photoview.PhotoView;

public class DetailImagesActivity extends Activity {

    private List<String> photoUrls;
    private List<String> photoCaptions;
    /**
     * Index of the shown page. It drives caption lookup, the restored pager position and the
     * "lastIndex" result.
     */
    private int currentPage;
    private ProgressBar waitingProgressBar;
    protected Intent intent;
    /**
     * Set to the first URL only in single mode, and left null otherwise.
     */
    protected String filePath;
    private ViewPager viewPager;
    private DetailImagesViewPagerAdapter detailImagesViewPagerAdapter;
    /**
     * In single mode, back returns no result and the adapter reports every page as changed, so a
     * refresh rebuilds them all.
     */
    private boolean single;
    private RelativeLayout captionWrapper;
    private TextView captionTextView;

    @Override
    protected void onResume() {
        super.onResume();
        // Saved before setAdapter rebuilds the pages, so the pager can be returned to the page the
        // user was on without animation.
        int page = currentPage;
        viewPager.setAdapter(detailImagesViewPagerAdapter);
        viewPager.setCurrentItem(page, false);
    }
    
    protected void refreshWithNewIntent(Intent intent) {
        this.intent = intent;
        // Only the URL list is replaced; captions and currentPage keep their values from the
        // original intent.
        photoUrls = intent.getStringArrayListExtra("photourls");
        detailImagesViewPagerAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_images);
        intent = getIntent();
        currentPage = intent.getIntExtra("startpage", 0);
        photoUrls = intent.getStringArrayListExtra("photourls");
        photoCaptions = intent.getStringArrayListExtra("photocaptions");
        single = intent.getBooleanExtra("single", false);
        captionWrapper = (RelativeLayout) findViewById(R.id.captionWrapper);
        captionTextView = (TextView) findViewById(R.id.detail_images_caption);
        
        // Runs before the pager exists, using the "startpage" index to pick the first caption.
        toggleImageCaption();

        // Single mode expects at least one URL in the list.
        if (single) {
            filePath = photoUrls.get(0);
        }

        viewPager = (ViewPager) findViewById(R.id.detail_images_pager);
        waitingProgressBar = (ProgressBar) findViewById(R.id.photoViewWaiting);

        detailImagesViewPagerAdapter = new DetailImagesViewPagerAdapter();
        viewPager.setAdapter(detailImagesViewPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                GZLog.d("Current page: " + currentPage);
                toggleImageCaption();
            }
        });
        
        GZLog.d("startPage" + currentPage);
    }
    
    private void toggleImageCaption() {
        // A caption is shown only when the list exists and the entry for the current page is not
        // the empty string. Otherwise the caption area is removed from the layout.
        if(photoCaptions != null && !"".equals(photoCaptions.get(currentPage))) {
            captionWrapper.setVisibility(View.VISIBLE);
            captionTextView.setText(photoCaptions.get(currentPage));
        } else {
            captionWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Moves to currentPage again once the window is attached; without the false argument this
        // uses the default smooth scroll.
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void onBackPressed() {
        // The caller receives the last viewed index only in multi-image mode; a single image
        // finishes with no result set.
        if(!single)
        {
            Intent intent = new Intent();
            intent.putExtra("lastIndex", currentPage);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private class DetailImagesViewPagerAdapter extends PagerAdapter {

        private ImageLoader loader = ImageLoader.getInstance();
        /**
         * Shows a white placeholder while loading, skips memory and disk caching, and scales the
         * bitmap exactly through the PhotoView displayer.
         */
        private DisplayImageOptions detailImageDisplayImageOption = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.wht_bg)
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .delayBeforeLoading(0)
                .displayer(new PhotoviewBitmapDisplayer())
                .imageScaleType(ImageScaleType.EXACTLY).build();

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // loadImage only delivers a bitmap, so the callback below has to put it on this new
            // view by hand.
            final PhotoView photoView = new PhotoView(container.getContext());
            String uri = photoUrls.get(position);

            // One progress bar is shared by all pages, so any page's completion, failure or cancel
            // hides it.
            waitingProgressBar.setVisibility(View.VISIBLE);
            loader.loadImage(uri, detailImageDisplayImageOption, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The bitmap is applied only while the view is enabled. If setting it throws
                    // IllegalStateException, the trace is printed and the progress bar stays
                    // visible.
                    if (photoView.isEnabled()) {
                        try {
                            photoView.setImageBitmap(loadedImage);
                            waitingProgressBar.setVisibility(View.GONE);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    waitingProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    waitingProgressBar.setVisibility(View.GONE);
                }
            });

            photoView.setAdjustViewBounds(true);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough here.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so new
            // URLs appear. Otherwise the default keeps the existing pages.
            if (single) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }
    }
}
