/*
 * Shows selectable images, fetched from the server, in a two-column list and returns the one the
 * user taps. onCreate requests the list through ZibitAPI and attaches the adapter only once the
 * list arrives. The adapter packs two entries per row and locks each by the user's level from
 * ZibitPref. A tap on an unlocked image finishes with its id and name as RESULT_OK, and a tap on a
 * locked one opens an alert instead. The cancel button finishes without a result.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import kr.cysavik.toytaku.android.io.ZibitImageStoreLoader;
import kr.cysavik.toytaku.android.model.ZibitLikeImageInfo;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;

/**
 * 좋아요형의 사진선택
 */
public class ItemPostLikeActivity extends Activity {

    /**
     * The only view type, returned by getItemViewType for every row.
     */
    private static final int NORMAL_LIKE_IMAGE = 0;
    private ImageButton itemPostGoodCancelButton;
    private ListView likeImageListView;
    /**
     * Null until the API call completes; the adapter reads it directly, which is why the adapter
     * is attached only then.
     */
    private List<ZibitLikeImageInfo> likeResources;
    private LikeImageAdapter adapter;
    private ImageLoader imageLoader;
    private ZibitPref pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        adapter = new LikeImageAdapter();
        pref = ZibitPref.getInstance();
        setContentView(R.layout.activity_item_post_good);
        itemPostGoodCancelButton = (ImageButton) findViewById(R.id.itemPostGoodCancelButton);
        itemPostGoodCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        likeImageListView = (ListView) findViewById(R.id.likeImageListView);

        ZibitAPI api = new ZibitAPI(this);
        api.infoLikeImage(new ZibitAPI.ZibitAPIListener() {
            @Override
            public void onError(int reuqestTag, String errorMessage, int errorCode, Exception e) {
                // On error only a toast shows; the list never gets an adapter and stays empty.
                Toast.makeText(ItemPostLikeActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(ZibitResultSet resultSet, int requestTag) {
                likeResources = resultSet.info.likeimageInfos;
                // Attaching the adapter here, after likeResources is set, keeps getCount from
                // reading the list before it exists.
                likeImageListView.setAdapter(adapter);
            }
        });
    }

    /**
     * 어댑터
     */
    private class LikeImageAdapter extends BaseAdapter implements View.OnClickListener {
        private ZibitImageStoreLoader storeLoader;
        public LikeImageAdapter () {
            storeLoader = new ZibitImageStoreLoader();
        }

        @Override
        public int getCount() {
            // Two entries per row, rounded up: 5 entries give 5/2 + 1 = 3 rows, and 4 give 2.
            return likeResources.size() / 2 + ( likeResources.size() % 2 == 0 ? 0 : 1);
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from likeResources by index in getNormalLikeImageView, not through
            // getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return likeResources.get(position).id;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return NORMAL_LIKE_IMAGE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getNormalLikeImageView(position, convertView, parent);
        }


        private View getNormalLikeImageView(int position, View convertView, ViewGroup parent) {
            // Each cell is half the device width less the padding dimension, and its height
            // follows the fixed ratio. For example, a width of 1080 and padding of 40 give 540 -
            // 40 = 500 wide and (int)(500 * 0.8117647) = 405 high.
            int paddings = getResources().getDimensionPixelSize(R.dimen.px_20);
            int cellWidth = (pref.getDeviceWidth() / 2) - paddings;
            int cellHeight = (int) (cellWidth * 0.8117647F);
            // Row n shows entries 2n and 2n+1; on the last row of an odd-sized list the second
            // index is past the end.
            int firstIndex = position * 2;
            int secondIndex = firstIndex + 1;
            ZibitLikeImageInfo likeImageInfoA = null;
            ZibitLikeImageInfo likeImageInfoB = null;

            // Rows are recycled, so every view below is reset on each call, not only when it is
            // first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_like_image, parent, false);
            }

            RelativeLayout likeImageWrapperA = (RelativeLayout) convertView.findViewById(R.id.likeImageWrapper1);
            ImageView likeImageViewA = (ImageView) convertView.findViewById(R.id.likeImageView1);
            ImageView likeTageImageViewA = (ImageView) convertView.findViewById(R.id.likeTagImageView1);
            RelativeLayout lockWrapperA = (RelativeLayout) convertView.findViewById(R.id.lockWrapper1);
            TextView usableLevelA = (TextView) convertView.findViewById(R.id.usableLevel1);

            RelativeLayout likeImageWrapperB = (RelativeLayout) convertView.findViewById(R.id.likeImageWrapper2);
            ImageView likeImageViewB = (ImageView) convertView.findViewById(R.id.likeImageView2);
            ImageView likeTageImageViewB = (ImageView) convertView.findViewById(R.id.likeTagImageView2);
            RelativeLayout lockWrapperB = (RelativeLayout) convertView.findViewById(R.id.lockWrapper2);
            TextView usableLevelB = (TextView) convertView.findViewById(R.id.usableLevel2);

            // The image and its lock overlay get the same size in both cells.
            likeImageViewA.getLayoutParams().width = cellWidth;
            likeImageViewA.getLayoutParams().height = cellHeight;
            lockWrapperA.getLayoutParams().width = cellWidth;
            lockWrapperA.getLayoutParams().height = cellHeight;
            likeImageViewB.getLayoutParams().width = cellWidth;
            likeImageViewB.getLayoutParams().height = cellHeight;
            lockWrapperB.getLayoutParams().width = cellWidth;
            lockWrapperB.getLayoutParams().height = cellHeight;

            if (firstIndex < likeResources.size()) {
                likeImageInfoA = likeResources.get(firstIndex);
            }
            if (secondIndex < likeResources.size()) {
                likeImageInfoB = likeResources.get(secondIndex);
            }


            if (likeImageInfoA != null) {
                // An entry with id 1 gets the popup_bg background. Any other id sets resource 0,
                // which clears a background left over from a recycled row.
                if (likeImageInfoA.id == 1) {
                    likeImageViewA.setBackgroundResource(R.drawable.popup_bg);
                } else {
                    likeImageViewA.setBackgroundResource(0);
                }
                likeImageWrapperA.setVisibility(View.VISIBLE);
                storeLoader.displayImage( likeImageInfoA.resource, likeImageViewA);

                // The status icon is loaded with the shared ImageLoader and hidden when absent, so
                // a recycled row keeps no old icon.
                if (likeImageInfoA.statusIcon != null) {
                    imageLoader.displayImage(likeImageInfoA.statusIcon.url, likeTageImageViewA);
                    likeTageImageViewA.setVisibility(View.VISIBLE);
                } else {
                    likeTageImageViewA.setVisibility(View.GONE);
                }


                // When isUsable rejects the user's level, the lock overlay shows the level the
                // entry needs.
                if (likeImageInfoA.isUsable(pref.account.user.level)){
                    lockWrapperA.setVisibility(View.GONE);
                } else {
                    lockWrapperA.setVisibility(View.VISIBLE);
                    usableLevelA.setText(getString(R.string.USERINFO_LEVEL, likeImageInfoA.usableLevel));
                }



            } else {
                // INVISIBLE rather than GONE keeps the space of the empty slot in a short last
                // row.
                likeImageWrapperA.setVisibility(View.INVISIBLE);
            }

            // The tag carries the list index that onClick reads back.
            likeImageViewA.setTag(firstIndex);

            if (likeImageInfoB != null) {
                likeImageWrapperB.setVisibility(View.VISIBLE);
                storeLoader.displayImage( likeImageInfoB.resource, likeImageViewB);

                if (likeImageInfoB.statusIcon != null) {
                    imageLoader.displayImage(likeImageInfoB.statusIcon.url, likeTageImageViewB);
                    likeTageImageViewB.setVisibility(View.VISIBLE);
                } else {
                    likeTageImageViewB.setVisibility(View.GONE);
                }

                if (likeImageInfoB.isUsable(pref.account.user.level)){
                    lockWrapperB.setVisibility(View.GONE);
                } else {
                    lockWrapperB.setVisibility(View.VISIBLE);
                    usableLevelB.setText(getString(R.string.USERINFO_LEVEL, likeImageInfoB.usableLevel));
                }

            } else {
                likeImageWrapperB.setVisibility(View.INVISIBLE);
            }
            likeImageViewB.setTag(secondIndex);

            // The adapter itself is the click listener for both cells of every row.
            likeImageViewA.setOnClickListener(this);
            likeImageViewB.setOnClickListener(this);

            return convertView;

        }

        @Override
        public void onClick(View view) {
            // The tag set in getNormalLikeImageView maps the tapped view back to its entry in
            // likeResources.
            int index = (Integer) view.getTag();
            ZibitLikeImageInfo likeImageInfo = likeResources.get(index);
            int userLevel = pref.account.user.level;
            // The level is read again at tap time rather than taken from when the row was drawn.
            if (likeImageInfo.isUsable(userLevel)) {
                Intent intent = new Intent();
                intent.putExtra("likeImageId", likeImageInfo.id);
                intent.putExtra("likeImageName", likeImageInfo.name);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(ItemPostLikeActivity.this);
                // The title is formatted with the level the image needs and the message with the
                // user's current level; the button has no listener and only closes the dialog.
                alert.setTitle(getString(R.string.ALERT_LOCKED_LEVEL_LIMIT_TITLE, likeImageInfo.usableLevel))
                        .setMessage(getString(R.string.ALERT_LOCKED_LEVEL_LIMIT_MESSAGE, userLevel))
                        .setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, null)
                        .create()
                        .show();
            }
        }
    } // EOC
}
