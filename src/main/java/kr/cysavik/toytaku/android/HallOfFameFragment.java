/*
 * Shows a scrolling list of picked items under a banner, fetched from the server in pages of 33
 * and extended as the user nears the bottom. onCreateView requests the first page.
 * flaggingTitlebar appends each received page to the shared zibitPicks list and marks where a new
 * day begins, so that row shows a date heading. The inner adapter draws rows from that list. When
 * it draws a row within five of the end while a next-page key is known, it calls loadItems, whose
 * listener appends the next page and refreshes the adapter. Around each page request the footer
 * switches between a spinner and an end image.
 */
package kr.cysavik.toytaku.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.model.ZibitPick;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.ZibitFadeInBitmapDisplayer;
import kr.cysavik.toytaku.util.GZLog;

public class HallOfFameFragment extends ZibitFragment {
    /**
     * Number of picks asked for in each request, both for the first page and for every later one.
     */
    private static final int REQUEST_ITEM_PER_ONECE = 33;

    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private LinearLayout hallOfFameBanner;
    private LinearLayout endContentRoot;
    private ImageView endContentImage;
    private ProgressBar endContentWaiting;

    /**
     * Every pick received so far, in arrival order. flaggingTitlebar appends to it and the adapter
     * reads it. It is kept across view rebuilds, so its size tells onCreateView whether the first
     * page still has to be fetched.
     */
    private List<ZibitPick> zibitPicks = new ArrayList<ZibitPick>();
    private ZibitPickListAdapter zibitPickListAdapter;
    /**
     * Day key of the last pick examined by flaggingTitlebar. It is carried across pages, so a page
     * that continues the previous page's day gets no second heading.
     */
    private String prevCreateTime = "";
    private ZibitAPI.ZibitAPIListener addImgsListner;
    /**
     * Server key for the next page, taken from each response. While it is null, the adapter
     * requests no further pages.
     */
    private String imgNextRequestKey;

    /**
     * Options for the large row images: a transparent placeholder, memory and disk caching, and
     * RGB_565 bitmaps at two bytes per pixel instead of four. Images are scaled exactly to the
     * view and shown with a 300 ms fade-in wrapped by ZibitFadeInBitmapDisplayer.
     */
    private DisplayImageOptions mainListGalleryDisplayImageOption = new DisplayImageOptions.Builder() .showImageOnLoading(android.R.color.transparent) .cacheInMemory(true).cacheOnDisc(true).delayBeforeLoading(0)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new ZibitFadeInBitmapDisplayer(new FadeInBitmapDisplayer(300))).build();


    public HallOfFameFragment() {
        super();
        // One shared loader serves both the profile thumbnails and the large item images.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in a field because the adapter inflates its rows with it later.
        this.inflater = inflater;
        View root = this.inflater.inflate(R.layout.activity_halloffame_list, container, false);
        final ListView hallOfFameListView = (ListView) root.findViewById(R.id.hallOfFameList);
        hallOfFameBanner = (LinearLayout) this.inflater.inflate(R.layout.hall_of_fame_banner, null);
        endContentRoot = (LinearLayout) this.inflater.inflate(R.layout.end_content, null);
        endContentImage = (ImageView) endContentRoot.findViewById(R.id.endContent);
        endContentWaiting = (ProgressBar) endContentRoot.findViewById(R.id.waiting);
        // An empty list means a first creation: the first page is fetched and the adapter is
        // attached once the request returns, whether it succeeds or fails. Otherwise the view is being rebuilt over kept data, and
        // the existing adapter is reattached at once.
        if (zibitPicks.size() == 0) {
            zibitPickListAdapter = new ZibitPickListAdapter();
            // Header and footer are added before setAdapter, as ListView on older Android versions
            // requires.
            hallOfFameListView.addHeaderView(hallOfFameBanner);
            hallOfFameListView.addFooterView(endContentRoot);
            // The first page is requested with a null key. The listener appends the picks before
            // attaching the adapter, so the list first draws with its data already in place.
            progressApi.itemZibitPick(REQUEST_ITEM_PER_ONECE, null, new ZibitAPI.ZibitAPIListener() {
                @Override
                public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
                    if (ex != null) ex.printStackTrace();
                    GZLog.d(errorMessage);
                    // On failure the adapter is attached over an empty list, so only the banner
                    // and footer show. imgNextRequestKey is still null, so this view requests no
                    // further pages.
                    hallOfFameListView.setAdapter(zibitPickListAdapter);
                }

                @Override
                public void onComplete(ZibitResultSet resultSet, int requestTag) {
                    flaggingTitlebar(resultSet);
                    imgNextRequestKey = resultSet.info.nextRequestKey;
                    hallOfFameListView.setAdapter(zibitPickListAdapter);
                }
            });
        } else {
            // Each of header and footer is added only when the list has none, so a view rebuilt
            // over kept data never shows them twice.
            if(hallOfFameListView.getHeaderViewsCount() == 0)
            hallOfFameListView.addHeaderView(hallOfFameBanner);
            if(hallOfFameListView.getFooterViewsCount() == 0)
                hallOfFameListView.addFooterView(endContentRoot);
            hallOfFameListView.setAdapter(zibitPickListAdapter);
        }

        // Listener for every page after the first, used by loadItems. Whether the request succeeds
        // or fails, it hides the footer spinner and shows the end image again.
        addImgsListner = new ZibitAPI.ZibitAPIListener() {
            @Override
            public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
                // The key is left unchanged on error, so drawing a row near the end again sends a
                // new request for the same page.
                GZLog.d(errorMessage);
                endContentWaiting.setVisibility(View.GONE);
                endContentImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(ZibitResultSet resultSet, int requestTag) {
                GZLog.d(resultSet.toString());
                endContentWaiting.setVisibility(View.GONE);
                endContentImage.setVisibility(View.VISIBLE);
                flaggingTitlebar(resultSet);
                imgNextRequestKey = resultSet.info.nextRequestKey;
                // The picks were already appended to the list the adapter reads, so this refresh
                // is what makes the new rows appear.
                zibitPickListAdapter.notifyDataSetChanged();
            }
        };

        ((RootFragmentActivity)getActivity()).changeGnbTitle(getString(R.string.ZIBITPICK_LIST_VIEW_TITLE));
        return root;
    }

    /**
     * Appends each received pick to zibitPicks in order. It sets isTitlebar on any pick whose
     * month-day key differs from the key before it, so only the first pick of each day carries a
     * date heading. For example, picks dated day A, day A, day B get the flag on the first and
     * third, provided the key seen before them was not day A.
     */
    private void flaggingTitlebar(ZibitResultSet resultSet) {
        List<ZibitPick> receivedZibitPicks = resultSet.info.zibitpicks;
        for (int i = 0; i < receivedZibitPicks.size(); i++) {
            ZibitPick zibitPick = receivedZibitPicks.get(i);
            String createTime = TimeUtils.getInstance().getHallOfFameMmDd(zibitPick.createTime);

            GZLog.d("create time: " + createTime);
            GZLog.d("prev time: " + prevCreateTime);
            if (!prevCreateTime.equals(createTime)) {
                zibitPick.isTitlebar = true;
                prevCreateTime = createTime;
            }
            zibitPicks.add(zibitPick);
        }
    }

    /**
     * Adapter over zibitPicks. The ListView offsets positions past the banner header, so each
     * position it receives is an index into that list.
     */
    public class ZibitPickListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return zibitPicks.size();
        }

        @Override
        public Object getItem(int position) {
            return zibitPicks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The pick's own id serves as the row id.
            return zibitPicks.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each view setting below is made on both branches, including
            // hiding the date heading. This keeps a reused view from showing its previous pick.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.zibit_halloffame_item, parent, false);
            }
            // Near the end of the list: show the spinner and fetch the next page
            if(position >= zibitPicks.size() - 5 && imgNextRequestKey != null) {
                // The footer takes the color of the index the next row would have, so it matches
                // the row that will follow the current last one.
                endContentRoot.setBackgroundColor(ZibitUtil.getColorableBackground(zibitPicks.size()));
                endContentImage.setVisibility(View.GONE);
                endContentWaiting.setVisibility(View.VISIBLE);
                loadItems(addImgsListner);
            }

            final TextView hallOfFameDateTitle = (TextView) convertView.findViewById(R.id.hallOfFameDateTitle);
            ImageView hallOfFameItemMyPicture = (ImageView) convertView.findViewById(R.id.hallOfFameItemMyPicture);
            TextView hallOfFameItemGoodCount = (TextView) convertView.findViewById(R.id.hallOfFameItemGoodCount);
            TextView hallOfFameItemReplyCount = (TextView) convertView.findViewById(R.id.hallOfFameItemReplyCount);
            TextView hallOfFameItemMyLevel = (TextView) convertView.findViewById(R.id.hallOfFameItemMyLevel);
            TextView hallOfFameItemMyName = (TextView) convertView.findViewById(R.id.hallOfFameItemMyName);
            TextView hallOfFameItemTitle = (TextView) convertView.findViewById(R.id.hallOfFameItemTitle);
            final ImageView hallOfFameItemImageView = (ImageView) convertView.findViewById(R.id.hallOfFameItemImageView);
            final RelativeLayout hallOfFameItemInfoWrapper = (RelativeLayout) convertView.findViewById(R.id.hallOfFameItemInfoWrapper);
            final RelativeLayout hallOffameDateTitleWrapper = (RelativeLayout) convertView.findViewById(R.id.hallOffameDateTitleWrapper);

            ZibitPick zibitPick = (ZibitPick) getItem(position);
            ZibitItem item = zibitPick.item;

            // Only the first pick of each day, as marked by flaggingTitlebar, shows the formatted
            // date heading.
            if(zibitPick.isTitlebar) {
                hallOffameDateTitleWrapper.setVisibility(View.VISIBLE);
                String createTimeString = TimeUtils.getInstance().getZibitPickDateFormat(zibitPick.createTime);
                hallOfFameDateTitle.setText(createTimeString);
            } else {
                hallOffameDateTitleWrapper.setVisibility(View.GONE);
            }

            hallOfFameItemGoodCount.setText(new StringBuilder(String.valueOf(item.likeCount)).toString());
            hallOfFameItemReplyCount.setText(new StringBuilder(String.valueOf(item.commentCount)).toString());

            // A writer with no photo gets a default rounded image chosen from the writer id.
            // Otherwise that same image is the placeholder while the thumbnail loads, and the
            // thumbnail is then drawn with corners rounded by the px_78 dimension.
            if (item.writer.photo == null) {
                hallOfFameItemMyPicture.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(item.writer.id));
            } else {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(ZibitUtil.getColorfulRoundedProfileDefaultImage(item.writer.id))

                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.px_78), 0))
                        .build();
                // The listener only logs the thumbnail's start and failure and changes nothing on
                // screen.
                imageLoader.displayImage(item.writer.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), hallOfFameItemMyPicture, options, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        GZLog.d("profile image loading failed");
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        GZLog.d("profile image uri: " + imageUri);
                    }


                });
            }
            hallOfFameItemMyLevel.setText(getString(R.string.USERINFO_LEVEL, item.writer.level));
            hallOfFameItemMyName.setText(item.writer.nickname);
            // The row background and the title's span share one color derived from the position,
            // so the highlighted title blends into its row.
            int backgroundColor = ZibitUtil.getColorableBackground(position);
            SpannableString spannableString = SpannableString.valueOf(item.name);
            spannableString.setSpan(new BackgroundColorSpan(backgroundColor), 0, spannableString.length(), 0);
            hallOfFameItemTitle.setText(spannableString);
            convertView.setBackgroundColor(backgroundColor);

            // The image height is the device width times 1.3/1.8, about 0.722. A device 1080
            // pixels wide gives roughly 780 pixels.
            float mainItemImageViewRatio = 1.3f / 1.8f;
            ViewGroup.LayoutParams hallOfFameItemImageViewLayoutParams = hallOfFameItemImageView.getLayoutParams();
            hallOfFameItemImageViewLayoutParams.height = (int) (pref.getDeviceWidth() * mainItemImageViewRatio);
            hallOfFameItemImageView.setLayoutParams(hallOfFameItemImageViewLayoutParams);

            // The shadow behind the info area is cleared when loading starts and set only once the
            // image has loaded. A recycled row therefore shows no shadow over an empty image, and
            // if loading fails the shadow stays cleared.
            SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    hallOfFameItemInfoWrapper.setBackgroundResource(0);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    hallOfFameItemInfoWrapper.setBackgroundResource(R.drawable.contents_shadow);
                }
            };
            imageLoader.displayImage(item.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_HQ), hallOfFameItemImageView, mainListGalleryDisplayImageOption, imageLoadingListener);
            // The item is stored as the view's tag, so the click handler reads it from the clicked
            // view.
            hallOfFameItemImageView.setTag(item);
            hallOfFameItemImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen only when checkLogin passes. The item is passed as
                    // JSON under ARGS_ZIBIT_ITEM_JSON, and the fragment is tagged with the item
                    // id.
                    if (ZibitUtil.checkLogin(getActivity())) {
                        ZibitItem item = (ZibitItem) v.getTag();
                        ItemDetailActivity detailActivity = new ItemDetailActivity();
                        Bundle args = new Bundle();
                        args.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(item));
                        detailActivity.setArguments(args);
                        FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), detailActivity, "ITEMDETAIL" + item.id);
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Requests the next page with the stored key, and the response always goes to addImgsListner.
     * The listener passed in only decides, together with the key, whether a request is sent. In
     * the adapter's call it is addImgsListner itself, so a request goes out only while a next-page
     * key is known.
     */
    private void loadItems(ZibitAPI.ZibitAPIListener listner) {
        GZLog.d("nextRequestKey " + imgNextRequestKey);
        if(imgNextRequestKey != null || listner != addImgsListner)
            asyncApi.itemZibitPick(REQUEST_ITEM_PER_ONECE, imgNextRequestKey, addImgsListner);
    }

}
