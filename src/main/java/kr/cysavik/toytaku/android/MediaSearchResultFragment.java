/*
 * Shows media search results for a keyword as a list that loads more pages as the user scrolls.
 * onCreateView reads the keyword from the arguments and builds the list with a footer. The footer
 * holds an end image and a progress bar. If no items are held yet, it asks for the first page of
 * 30. While drawing any of the last five rows, the adapter calls loadMedia, which asks for the
 * next page using the server-issued nextRequestKey. mediaSearchListener replaces mediaList with
 * the first page, and addMediaSearchListener appends later pages. Both listeners update
 * nextRequestKey and refresh the adapter.
 */
package kr.cysavik.toytaku.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitMedia;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.util.GZLog;

public class MediaSearchResultFragment extends ZibitFragment {

    /**
     * Comes from the "keyword" argument when present and is passed unchanged, possibly null, to
     * every search request.
     */
    public String keyword;
    /**
     * Page size sent with every search request, first page and later pages alike.
     */
    private static final int MEDIA_SEARCH_COUNT = 30;

    /**
     * Backing list read directly by the adapter; the first-page response replaces it, and each
     * later page is appended to it.
     */
    private List<ZibitMedia> mediaList = new ArrayList<ZibitMedia>();
    private ListView mediaListView;
    private MediaListAdapter mediaListAdapter;
    /**
     * Cursor returned with each response; a null value after a paging response makes the next
     * loadMedia show the end image instead of sending a request.
     */
    private String nextRequestKey;
    /**
     * Footer row added below the list: the image shows when idle or finished, and the progress bar
     * shows while a further page is loading.
     */
    private LinearLayout endContentRoot;
    private ImageView endContentImage;
    private ProgressBar endContentWaiting;
    private LayoutInflater inflater;

    /**
     * Type codes compared with media.type in getView to choose the row background and layout;
     * other type values get none of these changes.
     */
    private static final int MEDIA_NEWS		= 1;
    private static final int MEDIA_PLAN		= 2;
    private static final int MEDIA_WIKI		= 5;
    private static final int MEDIA_CHANNEL	= 4;

    private ImageLoader imageLoader;

    /**
     * Shows a placeholder while loading and caches in memory and on disk. RGB_565 stores each
     * pixel in 2 bytes instead of 4. Decoded images are scaled to the target size, and the result
     * is drawn by PhotoviewBitmapDisplayer.
     */
    private DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.wht_bg)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .delayBeforeLoading(0)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new PhotoviewBitmapDisplayer())
            .build();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, or without the key, keyword keeps its previous value.
        Bundle bundle = getArguments();
        if(bundle != null && bundle.containsKey("keyword")){
            keyword = bundle.getString("keyword");
        }
        imageLoader = ImageLoader.getInstance();
        this.inflater = inflater;
        mediaListAdapter = new MediaListAdapter();

        View view = inflater.inflate(R.layout.fragment_media_search_result, container, false);

        mediaListView = (ListView) view.findViewById(R.id.mediaListView);

        // The footer is inflated without a parent and added before setAdapter; on platform
        // versions before KitKat, addFooterView must come before setAdapter.
        endContentRoot = (LinearLayout) this.inflater.inflate(R.layout.end_content, null);
        endContentImage = (ImageView) endContentRoot.findViewById(R.id.endContent);
        endContentWaiting = (ProgressBar) endContentRoot.findViewById(R.id.waiting);
        mediaListView.addFooterView(endContentRoot);

        mediaListView.setAdapter(mediaListAdapter);
        // mediaList is a field, so it outlives a recreated view; the first page is requested only
        // when nothing is loaded yet, so earlier results stay after returning to this fragment.
        if(mediaList.size() == 0){
            // A null request key asks for the first page, and the result goes to
            // mediaSearchListener, which replaces the list.
            progressApi.mediaSearch(MEDIA_SEARCH_COUNT, keyword, null, mediaSearchListener);
        }

        return view;
    }

    private void loadMedia(ZibitAPI.ZibitAPIListener listener){
        GZLog.d("nextRequestKey "+nextRequestKey);
        // A null key means "no more pages" only for the paging listener; for any other listener a
        // null key would request the first page again.
        if(nextRequestKey == null && listener == addMediaSearchListener){
            endContentWaiting.setVisibility(View.GONE);
            endContentImage.setVisibility(View.VISIBLE);
        } else {
            asyncApi.mediaSearch(MEDIA_SEARCH_COUNT,keyword, nextRequestKey, listener);
        }
    }

    /**
     * Reads mediaList directly, so notifyDataSetChanged must follow every change to that list,
     * including reassigning it.
     */
    private class MediaListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mediaList.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the media's own id as the row id.
            return mediaList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the code below sets content and visibility on each call rather
            // than relying on a fresh layout.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.listview_media_item, parent ,false);
            }
            // Prefetch trigger: with 30 items, drawing any position from 25 to 29 shows the
            // spinner and asks for the next page.
            if( position >= (mediaList.size()-5) ){
                endContentImage.setVisibility(View.GONE);
                endContentWaiting.setVisibility(View.VISIBLE);
                loadMedia(addMediaSearchListener);
            }
            ZibitMedia media = (ZibitMedia)getItem(position);

            LinearLayout mediaWrapper = (LinearLayout) convertView.findViewById(R.id.mediaWrapper);
            TextView mediaTitle = (TextView) convertView.findViewById(R.id.mediaTitle);
            TextView mediaContents = (TextView) convertView.findViewById(R.id.mediaContents);
            TextView mediaUploadTime = (TextView) convertView.findViewById(R.id.mediaUploadTime);
            TextView mediaTextGood = (TextView) convertView.findViewById(R.id.mediaTextGood);
            TextView mediaTextReply = (TextView) convertView.findViewById(R.id.mediaTextReply);
            FrameLayout mediaThumbnailWrapper = (FrameLayout)convertView.findViewById(R.id.mediaThumbnailWrapper);
            ImageView mediaThumbnail = (ImageView) convertView.findViewById(R.id.mediaThumbnail);
            ImageView mediaTag = (ImageView) convertView.findViewById(R.id.mediaTag);

            mediaTitle.setText(media.title);
            mediaContents.setText(media.text);
            mediaTextGood.setText(media.likeCount + "");
            mediaTextReply.setText(media.commentCount + "");
            // Wiki items show no upload time; all other types show the formatted creation time.
            if(media.type == MEDIA_WIKI){
                mediaUploadTime.setVisibility(View.GONE);
            } else {
                mediaUploadTime.setText(TimeUtils.getInstance().getMediaDateFormat(media.createTime));
                mediaUploadTime.setVisibility(View.VISIBLE);
            }

            // The status icon goes through storeLoader, not imageLoader, and the tag view is
            // hidden when there is no icon.
            if( media.statusIcon != null){
                storeLoader.displayImage(media.statusIcon, mediaTag);
                mediaTag.setVisibility(View.VISIBLE);
            } else {
                mediaTag.setVisibility(View.GONE);
            }

            if(media.type == MEDIA_NEWS){
                mediaWrapper.setBackgroundColor(getResources().getColor(R.color.mediaNews));
            } else if(media.type == MEDIA_PLAN){
                mediaWrapper.setBackgroundColor(getResources().getColor(R.color.mediaPlan));
            } else if(media.type == MEDIA_WIKI){
                mediaWrapper.setBackgroundColor(getResources().getColor(R.color.mediaWiki));
            } else if(media.type == MEDIA_CHANNEL){
                mediaWrapper.setBackgroundColor(getResources().getColor(R.color.mediaChannel));
                // Channel rows use one title line, two content lines, and a thumbnail box sized
                // from the px_160 by px_120 dimensions, with the upload time hidden.
                mediaTitle.setMaxLines(1);
                mediaContents.setMaxLines(2);
                mediaThumbnailWrapper.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.px_160);
                mediaThumbnailWrapper.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.px_120);
                mediaUploadTime.setVisibility(View.GONE);
            }
            if(media.photo != null){
                imageLoader.displayImage(media.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL),mediaThumbnail, displayImageOption);
            } else {
                imageLoader.cancelDisplayTask(mediaThumbnail);
                mediaThumbnail.setImageDrawable(null);
            }
            // The media is stored as the view tag, so the click handler reads the item currently
            // bound to this row.
            mediaWrapper.setTag(media);
            mediaWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZibitMedia media = (ZibitMedia) v.getTag();
                    String uri = media.event.uri;
                    // The host activity must be a RootFragmentActivity, or this cast fails on
                    // click.
                    ZibitDispatchUtil.dispatch((RootFragmentActivity) getActivity(), uri);
                }
            });
            return convertView;
        }
    }

    private ZibitAPI.ZibitAPIListener mediaSearchListener = new ZibitAPI.ZibitAPIListener() {

        @Override
        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
        }

        @Override
        public void onComplete(ZibitResultSet resultSet, int requestTag) {
            // Ignored when isNotAvailable() is true or the response has no media list; otherwise
            // the list and cursor are replaced wholesale.
            if(!isNotAvailable() && resultSet.info.medias != null){				
                mediaList = resultSet.info.medias;
                nextRequestKey = resultSet.info.nextRequestKey;
                mediaListAdapter.notifyDataSetChanged();
            }
        }
    };
    private ZibitAPI.ZibitAPIListener addMediaSearchListener = new ZibitAPI.ZibitAPIListener() {

        @Override
        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
            // On failure only the spinner is hidden; the end image stays hidden, and
            // nextRequestKey is unchanged, so a later scroll can retry.
            endContentWaiting.setVisibility(View.GONE);
            GZLog.d("mediaSearch error " + errorCode + " " + errorMessage);
        }

        @Override
        public void onComplete(ZibitResultSet resultSet, int requestTag) {
            GZLog.d(resultSet.toString());
            endContentWaiting.setVisibility(View.GONE);
            endContentImage.setVisibility(View.VISIBLE);
            if(resultSet.info.medias != null){
                mediaList.addAll(resultSet.info.medias);
            }
            // The cursor is updated even when no media came back, so a null key here stops further
            // paging.
            nextRequestKey = resultSet.info.nextRequestKey;
            mediaListAdapter.notifyDataSetChanged();
        }
    };
}
