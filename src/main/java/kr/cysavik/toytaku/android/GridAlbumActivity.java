/*
 * Shows the device's images as a paged, checkable grid so the user can pick up to a set number of
 * photos, then hands back the chosen file paths. A CursorLoader queries the media store,
 * onLoadFinished keeps the cursor, and loadNextThumbnails reads rows into thumbnails in batches.
 * ImageAdapter asks for the next batch as scrolling nears the end of what is loaded. Checkbox
 * clicks keep selectedThumbnails and selectedThumbnailImagePaths in step, and the two filter
 * buttons switch the adapter between all photos and only the selected ones. The select button
 * either returns the paths to the caller or opens ItemPostActivity with them.
 */
package kr.cysavik.toytaku.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.utils.ZibitPref;

/**
 * 
 * <code>GridAlbumActivity</code> <탭바 없는 엑티비티들>
 * 
 * 
 */
public class GridAlbumActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id matched in onCreateLoader; any other id gets no loader.
     */
    private static final int THUMBNAIL_LOADER_ID = 1;
    /**
     * Rows of the cursor that loadNextThumbnails tries to turn into valid thumbnails per call;
     * undecodable rows do not use up this quota.
     */
    public static final int REQUEST_COUNT = 50;

    private ZibitPref zibitPref;

    /**
     * Cursor position where the next batch starts; it advances past skipped rows as well as added
     * ones.
     */
    private int nextRequestKey;
    /**
     * Grid size in all-photos mode: the cursor's row count less every row found undecodable, so it
     * can run ahead of thumbnails.size() until later batches are read.
     */
    private int count;
    /**
     * Set by getView before it asks for a batch and cleared at the end of a full batch, so only
     * one batch request is made at a time.
     */
    private boolean loading;

    private Cursor cursor;

    private List<Thumbnail> thumbnails;
    private List<Thumbnail> selectedThumbnails;
    /**
     * Holds the same entries as selectedThumbnails as paths, in selection order; this is the list
     * handed on by the select button.
     */
    private ArrayList<String> selectedThumbnailImagePaths;

    /**
     * True returns the selection to the caller with setResult; false opens ItemPostActivity.
     */
    private boolean lifeTalkPost;

    private GridView gridAlbumView;
    private ImageAdapter imageAdapter;
    private ImageLoader imageLoader;
    private ImageButton gridAlbumSelectButton;
    private ImageButton gridAlbumCancelButton;
    private Button gridAlbumAllButton;
    private Button gridAlbumSelectedButton;
    private TextView gridAlbumCount;
    /**
     * True when the grid shows only the selected photos rather than all of them.
     */
    private boolean selectedThumbnail;
    /**
     * Most photos that can be selected at once.
     */
    private int gridAlbumPhotoCount;

    /**
     * Thumbnails are cached in memory and on disc and decoded as RGB_565 with power-of-two
     * subsampling to keep grid memory low.
     */
    private DisplayImageOptions gridAlbumDisplayImageOption = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.wht_bg)
        .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).delayBeforeLoading(0).bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new PhotoviewBitmapDisplayer()).build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        lifeTalkPost = intent.getBooleanExtra("lifeTalkPost", false);
        // With no extra, up to 20 photos may be selected.
        gridAlbumPhotoCount = intent.getIntExtra("photoCount", 20);

        zibitPref = ZibitPref.getInstance();
        imageLoader = ImageLoader.getInstance();
        imageAdapter = new ImageAdapter();

        setContentView(R.layout.gridview_column3);

        gridAlbumView = (GridView)findViewById(R.id.gridAlbumView);
        gridAlbumSelectButton = (ImageButton)findViewById(R.id.gridAlbumSelectButton);
        gridAlbumCancelButton = (ImageButton)findViewById(R.id.gridAlbumCancelButton);
        gridAlbumSelectedButton = (Button)findViewById(R.id.gridAlbumSelectedButton);
        gridAlbumAllButton = (Button)findViewById(R.id.gridAlbumAllButton);
        gridAlbumCount = (TextView)findViewById(R.id.gridAlbumSelectedCount);

        // Column width is a quarter of the screen after subtracting the px_80 dimension; for a
        // 1080 px screen and an 80 px dimension that gives (1080 - 80) / 4 = 250 px.
        int width = (zibitPref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_80)) / 4;
        gridAlbumView.setColumnWidth(width);
        gridAlbumView.setAdapter(imageAdapter);

        // 선택 버튼 클릭시 동작
        gridAlbumSelectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list is null until the first load finishes, so both null and empty mean
                // nothing is selected.
                if (selectedThumbnailImagePaths == null || selectedThumbnailImagePaths.size() == 0) {
                    Toast.makeText(GridAlbumActivity.this, getString(R.string.ASSET_PICKER_SELECT_PHOTO_MESSAGE), Toast.LENGTH_LONG).show();
                } else {
                    // The launching intent is reused as the result, so the caller gets back its
                    // own extras plus the paths.
                    if (lifeTalkPost) {
                        Intent data = getIntent();
                        data.putStringArrayListExtra("selectedThumbnailImagePaths", selectedThumbnailImagePaths);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        // REORDER_TO_FRONT brings an existing ItemPostActivity forward instead of
                        // stacking a new one.
                        Intent itemPostIntent = new Intent(GridAlbumActivity.this, ItemPostActivity.class);
                        itemPostIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        itemPostIntent.putStringArrayListExtra("selectedThumbnailImagePaths", selectedThumbnailImagePaths);
                        startActivity(itemPostIntent);
                    }
                }
            }
        });

        // 취소 클릭시 동작
        gridAlbumCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 전체 버튼 클릭시 동작
        gridAlbumAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches the adapter back to the full list; the button swap below only restyles
                // the two filter buttons.
                selectedThumbnail = false;
                imageAdapter.notifyDataSetChanged();
                gridAlbumAllButton.setBackgroundResource(R.drawable.myinfo_sel_full);
                gridAlbumAllButton.setTextColor(getResources().getColor(R.color.grid_album_selected));
                gridAlbumSelectedButton.setBackgroundResource(R.drawable.myinfo_sel_part);
                gridAlbumSelectedButton.setTextColor(getResources().getColor(R.color.grid_album_defalut));
            }
        });

        // 선택한 사진 버튼 클릭시 동작
        gridAlbumSelectedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches the adapter to the selected list, so getCount becomes
                // selectedThumbnails.size().
                selectedThumbnail = true;
                imageAdapter.notifyDataSetChanged();
                gridAlbumAllButton.setBackgroundResource(R.drawable.myinfo_sel_part_d);
                gridAlbumAllButton.setTextColor(getResources().getColor(R.color.grid_album_defalut));
                gridAlbumSelectedButton.setBackgroundResource(R.drawable.myinfo_sel_full_d);
                gridAlbumSelectedButton.setTextColor(getResources().getColor(R.color.grid_album_selected));
            }
        });

        // Starts the media query; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(THUMBNAIL_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case THUMBNAIL_LOADER_ID: {
                // Only the file path and byte size are read; rows come newest-modified first.
                String[] thumbnailProjection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
                loader = new CursorLoader(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbnailProjection, null,
                    null, "date_modified desc");
                break;
            }
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Kept so loadNextThumbnails can keep reading batches from the same cursor.
        this.cursor = cursor;

        count = cursor.getCount();
        // The lists are created only on the first result, so a later result keeps the thumbnails
        // and selections already held.
        if (thumbnails == null) {
            thumbnails = new ArrayList<Thumbnail>(count);
        }
        if (selectedThumbnails == null) {
            selectedThumbnails = new ArrayList<Thumbnail>();
        }
        if (selectedThumbnailImagePaths == null) {
            selectedThumbnailImagePaths = new ArrayList<String>();
        }
        loadNextThumbnails();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // 커서에서 다음 REQUEST_COUNT개의 이미지를 읽어 오고, 디코딩할 수 없는 파일은 건너뛴다.
    private void loadNextThumbnails() {
        // Grows by one for each skipped row, so the loop keeps going until 50 valid thumbnails are
        // added or the cursor runs out.
        int tempCount = REQUEST_COUNT;
        // Stops once moveToPosition fails past the last row.
        for (int i = 0; i < tempCount && cursor.moveToPosition(nextRequestKey + i); i++) {
            int id = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.imagePath = cursor.getString(id);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decoding bounds only reads the header, without allocating pixels; outMimeType stays
            // null when the file cannot be decoded.
            BitmapFactory.decodeFile(thumbnail.imagePath, options);

            // A file is kept only if it decodes and its recorded size is non-zero.
            if (options.outMimeType != null && size != 0) {
                thumbnails.add(thumbnail);

                // A failed moveToNext means this was the last row, so the offset stops at this
                // row's index and the method returns without touching loading.
                if (!cursor.moveToNext()) {
                    imageAdapter.notifyDataSetChanged();
                    nextRequestKey = nextRequestKey + i;
                    return;
                }
            } else {
                // Shrinking count removes the skipped file from the grid size, and growing
                // tempCount gives the batch another row to try.
                count--;
                tempCount++;
            }
        }

        imageAdapter.notifyDataSetChanged();
        // For example, a full batch from offset 0 with 2 skipped rows ends with tempCount at 52,
        // so the next batch starts at row 52.
        nextRequestKey = nextRequestKey + tempCount;
        loading = false;
    }

    /**
     * Binds grid cells either to the loaded thumbnails or to the selected ones, depending on
     * selectedThumbnail, and wires each cell's checkbox to the selection lists.
     */
    public class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // In all-photos mode the count can exceed the loaded thumbnails; getView draws those
            // extra cells as blank placeholders.
            return selectedThumbnail ? selectedThumbnails.size() : count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Thumbnail thumbnail = null;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.galleryitem, null);
                holder.imageview = (ImageView)convertView.findViewById(R.id.thumbImage);
                holder.checkbox = (CheckBox)convertView.findViewById(R.id.itemCheckBox);

                // Same quarter-width as the grid column, so each thumbnail fills a square cell.
                int largestGridItemSize = (zibitPref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_80)) / 4;

                holder.imageview.getLayoutParams().width = largestGridItemSize;
                holder.imageview.getLayoutParams().height = largestGridItemSize;
                holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (!selectedThumbnail) {
                // When the bound cell is within five of the last loaded thumbnail, the next batch
                // is read; with 50 loaded, position 46 triggers it.
                if ((position > thumbnails.size() - 5) && !loading) {
                    loading = true;
                    loadNextThumbnails();
                }

                // A position past the loaded items has no thumbnail yet. The size check below
                // then clears that cell's image and check state.
                try {
                    thumbnail = thumbnails.get(position);
                } catch (IndexOutOfBoundsException e) {
                    thumbnail = null;
                }

                if (thumbnails.size() > position) {
                    holder.checkbox.setChecked(thumbnail.selected);
                    holder.id = position;
                    imageLoader.displayImage("file://" + thumbnail.imagePath, holder.imageview, gridAlbumDisplayImageOption);
                } else {
                    imageLoader.cancelDisplayTask(holder.imageview);
                    holder.imageview.setImageResource(R.drawable.wht_bg);
                    holder.checkbox.setChecked(false);
                }
            } else {
                // In selected mode the positions come from selectedThumbnails, whose size is also
                // getCount.
                if (selectedThumbnails.size() > 0) {
                    thumbnail = selectedThumbnails.get(position);
                }
                if (selectedThumbnails.size() > position) {
                    imageLoader.displayImage("file://" + thumbnail.imagePath, holder.imageview, gridAlbumDisplayImageOption);
                    holder.checkbox.setChecked(thumbnail.selected);
                    holder.id = position;
                }
            }

            // These are reset on every bind because recycled views still carry the previous cell's
            // id and thumbnail.
            holder.checkbox.setId(position);
            holder.imageview.setId(position);
            holder.checkbox.setTag(thumbnail);
            holder.checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox)v;
                    Thumbnail thumbnail = (Thumbnail)v.getTag();
                    // A placeholder cell has no thumbnail, so a click only clears the box.
                    if (thumbnail == null) {
                        cb.setChecked(false);
                        return;
                    }

                    if (thumbnail.selected) {
                        cb.setChecked(false);
                        thumbnail.selected = false;

                        // Removal matches through Thumbnail.equals, that is by image path and
                        // owning activity.
                        selectedThumbnails.remove(thumbnail);
                        selectedThumbnailImagePaths.remove(thumbnail.imagePath);

                        // Refreshes the grid so that in selected mode the removed photo leaves the
                        // list.
                        imageAdapter.notifyDataSetChanged();
                    } else {
                        // At the limit the box is reverted and a dialog shows the limit, with
                        // nothing added.
                        if (selectedThumbnails.size() >= gridAlbumPhotoCount) {
                            cb.setChecked(false);

                            AlertDialog.Builder reportConfirmBuilder = new AlertDialog.Builder(GridAlbumActivity.this);
                            reportConfirmBuilder.setMessage(getString(R.string.POST_PHOTO_FULL_WARNING_MESSAGE, gridAlbumPhotoCount))
                                .setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                            return;
                        } else {
                            cb.setChecked(true);
                            thumbnail.selected = true;

                            selectedThumbnails.add(thumbnail);
                            selectedThumbnailImagePaths.add(thumbnail.imagePath);
                        }
                    }

                    // The count label is hidden while nothing is selected and otherwise shows the
                    // current total.
                    if (selectedThumbnails.size() == 0) {
                        gridAlbumCount.setVisibility(View.INVISIBLE);
                    } else {
                        gridAlbumCount.setVisibility(View.VISIBLE);
                    }
                    gridAlbumCount.setText(getString(R.string.POST_PHOTO_SELECTED_COUNT, selectedThumbnails.size()));
                }
            });

            // Tapping the image runs the checkbox's click handler, so either one toggles
            // selection.
            holder.imageview.setTag(holder.checkbox);
            holder.imageview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox)v.getTag();
                    checkBox.performClick();
                }
            });

            return convertView;
        }
    }

    /**
     * One grid entry: a file path and whether it is selected; the same object is shared by both
     * lists, so its flag shows in either mode.
     */
    private class Thumbnail {

        public boolean selected;
        public String imagePath;

        /**
         * Equality and hash use the image path and the owning activity, so two entries for the
         * same file in one activity match.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((imagePath == null) ? 0 : imagePath.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Thumbnail other = (Thumbnail)obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (imagePath == null) {
                if (other.imagePath != null)
                    return false;
            } else if (!imagePath.equals(other.imagePath))
                return false;
            return true;
        }

        private GridAlbumActivity getOuterType() {
            return GridAlbumActivity.this;
        }

    }

    /**
     * Cached views of a recycled grid cell, stored as the cell's tag.
     */
    class ViewHolder {

        ImageView imageview;
        CheckBox checkbox;
        int id;
    }
}
