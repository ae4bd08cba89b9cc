/*
 * Lets the user build a new collection or edit an existing one: set a title and color, optionally
 * add a cropped cover image, and tick items from a paged grid of the current account's items, then
 * send it all to the server. onCreate reads the mode, collection, items and color from the
 * launching intent, wires the buttons, and requests the first page of items; the grid adapter asks
 * for further pages as positions near the end are bound. Cover images go from the album or camera
 * through ImageCropperActivity into handleImage, which keeps the bytes until OK is pressed. On OK,
 * a pending cover is uploaded first and its returned photo id is passed to the post or edit call.
 * The post, edit and delete listeners then rearrange the root activity's center fragments and
 * finish this activity, while selectedCollectionItems is shared by the adapter's checkboxes and
 * the OK handler.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.model.ZibitConstant.COLLECTION_EDIT_MODE;
import static kr.cysavik.toytaku.android.model.ZibitConstant.COLLECTION_POST_MODE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.camera.ImageCropperActivity;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAPI.ZibitAPIListener;
import kr.cysavik.toytaku.android.protocol.ZibitCollection;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

/**
 * Runs in one of two modes taken from the intent; the delete button's visibility, where the title
 * and color come from, and how the finished detail fragment is placed all depend on it.
 */
public class CollectionPostActivity extends Activity {
    //ViewRelated
    private ImageButton cancelButton;//cancel 버튼
    private ImageButton okButton;//ok 버튼
    private TextView topBarTitle;//topBar 제목
    private ImageView folderImage;//폴더 이미지
    private RelativeLayout folderEditImageWrapper;// Editable한 커버 설정을 위한 wrapper
    private ImageView folderEditImage;//Editable한 커버 설정을 위한 ImageView
    private ImageView folderTitleEditButton;//폴더 제목설정 버튼
    private ImageView folderDeleteButton;//폴더 삭제 버튼
    private TextView folderTitle;//폴더 제목
    private GridView collectionItemGridView;// 컬렉션에 포함될 아이템들을 보여줄 그리드
    private Button allItemButton;//선택되지 않은 그리드 보기 버튼
    private Button selectedItemButton;//선택된 그리드 보기 버튼

    //Collection내 여러개의 Item을 보여줄 Adapter
    private CollectionItemAdapter collectionItemAdapter;

    private ImageLoader imageLoader;

    //Main에서 넘어왔는지, Collection Detail에서 넘어왔는지 구분
    private int mode;
    /**
     * Positions in the cover dialog built in editCover; the string array there must keep this
     * order, since the dialog reports only the position.
     */
    private static final int PICK_FROM_ALBUM = 0;
    private static final int PICK_FROM_CAMERA = 1;// 기본 앨범 이미지 설정 시 다이얼로그 아이템
    private static final int PHOTO_DELETE = 2;
    private Uri takeImageUri;// 카메라 촬영용 Uri
    private boolean coverPhotoEdited = false;// 커버 사진 수정 여부
    /**
     * Request codes for startActivityForResult; together with REQUEST_FOLDER_TITLE_INPUT and the
     * literal 4 used for the cropper they are all distinct, so onActivityResult can tell results
     * apart even though PHOTO_DELETE also has the value 2 in another role.
     */
    private static final int REQUEST_TAKE_PHOTO_FROM_ALBUM = 2;// 앨범 선택 Request code
    private static final int REQUEST_TAKE_PHOTO_FROM_CAMERA = 3;// 카메라 촬영 Request code
    /**
     * Sent as the cover id when no cover has been uploaded or the cover was deleted through the
     * dialog.
     */
    private static final int DEFALUT_COVER_PHOTO_ID = 0;//Default Cover Photo ID
    /**
     * Enforced in the adapter's checkbox handler: with 100 items already selected, a new check is
     * undone and a dialog is shown.
     */
    private static final int COLLECTION_POST_MAX_ITEM_SIZE = 100;//컬렉션에 담을 수 있는 최대 아이템 수
    private static final int REQUEST_FOLDER_TITLE_INPUT = 0;


    //Data related
    private String colorString;//폴더 타이틀 컬러.
    private ZibitPref zibitPref;//사용자 정보
    private ZibitCollection editableCollection;//서버로부터 받은 수정가능한 컬렉션 정보
    private List<ZibitItem> editableItems;//서버로부터 받은 수정가능한 아이템 리스트 정보

    private int coverPhotoId = DEFALUT_COVER_PHOTO_ID;;//커버로 설정할 폴더 포토 ID;
    /**
     * Grows page by page as collectionItemListener appends results; the all-items grid reads it
     * directly.
     */
    private List<ZibitItem> collectionItems = new ArrayList<>();//서버로부터 받은 전체 컬렉션 아이템을 담을 리스트
    /**
     * In edit mode onCreate replaces this with the list received in the intent, so the grid and
     * the OK handler both work on that list.
     */
    private List<ZibitItem> selectedCollectionItems = new ArrayList<>();//현재회원의 아이템중 선택된 아이템들을 담을 리스트

    /**
     * Rebuilt from selectedCollectionItems on every OK press and read later by the cover upload
     * callback when it sends the post or edit call.
     */
    private List<Integer> selectedCollectionItemIds;//등록에 사용될 선택된 아이템들의 Id를 담을 리스트

    /**
     * Taken from each page response; loadItems asks for another page only while it is non-null.
     */
    private String nextRequestKey;//다음 페이지 요청 키
    /**
     * Set before a page request and cleared when items arrive or the request errors, so getView,
     * which runs for many positions, has at most one page request in flight.
     */
    private boolean addLoading; //다음페이지 요청 flag
    /**
     * When true the adapter shows selectedCollectionItems instead of collectionItems and does no
     * paging.
     */
    private boolean selectedThumnail;//선택된 grid 보기 버튼 flag
    /**
     * Filled by handleImage and cleared by the delete option; uploaded only when OK is pressed and
     * coverPhotoEdited is also set.
     */
    private byte[] folderImagePhotoBytes;//크롭된 커버 이미지 바이트

    //이미지로더 처리
    private DisplayImageOptions collectionItemDisplayImageOption = new DisplayImageOptions.Builder()
            .showImageOnLoading(android.R.color.transparent)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .delayBeforeLoading(0)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new PhotoviewBitmapDisplayer()).build();// imageLoader 처리

    /**
     * Same settings as the grid option: transparent while loading, cached in memory and on disc,
     * and decoded as RGB_565, which uses two bytes per pixel instead of four.
     */
    private DisplayImageOptions folderImageDisplayImageOption = new DisplayImageOptions.Builder()
            .showImageOnLoading(android.R.color.transparent)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .delayBeforeLoading(0)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new PhotoviewBitmapDisplayer()).build();// imageLoader 처리

    // ASYNC API
    private ZibitAPI asyncApi;
    // PROGRESS API
    private ZibitAPI progressApi;

    /**
     * Page size for each item request; with 30 items loaded, binding position 22 is the first to
     * trigger the next page, see the check in getView.
     */
    private static final int REQUEST_COUNT = 30;//30개씩 받아옴

    /**
     * Handles a new collection post: on success the returned collection and items are shown in a
     * detail fragment and this activity closes; on error only a toast appears and the screen stays
     * open, so OK can be pressed again.
     */
    private ZibitAPIListener collectionPostListener = new ZibitAPIListener() {
        @Override
        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
            GZLog.d("collectionPost fail!!");
            Toast.makeText(CollectionPostActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(ZibitResultSet resultSet, int reuqestTag) {
            GZLog.d("collectionPost success!!");
            //Detail Fragment를 insert;
            insertCollectionDetailInCenterFragment(resultSet);
            //Post activity finish;
            finish();
        }

    };

    /**
     * On success pops two center fragments, pushes a profile fragment for the current user, and
     * closes; on error the screen stays open with a toast.
     */
    private ZibitAPIListener collectionDeleteListener = new ZibitAPIListener() {
        @Override
        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
            GZLog.d("collectionDelete fail!!");
            Toast.makeText(CollectionPostActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(ZibitResultSet resultSet, int reuqestTag) {
            GZLog.d("collectionDelete success!!");
            //현재 Post, Detail Fragment를 pop
            FragmentUtil.popCenterFragment(zibitPref.rootFragmentActivity.getSupportFragmentManager(),
                    2);

            insertUserInfoInCenterFragment();
            //Post activity finish;
            finish();
        }
    };

    /**
     * On success pops the single detail fragment showing the old collection and inserts one built
     * from the server response, so only the updated version stays on the stack.
     */
    private ZibitAPIListener collectionEditListener = new ZibitAPIListener() {
        @Override
        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
            GZLog.d("collectionEdit fail!!");
            Toast.makeText(CollectionPostActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(ZibitResultSet resultSet, int reuqestTag) {
            GZLog.d("collectionEdit success!!");

            //현재 detail Fragment를 pop
            FragmentUtil
                    .popCenterFragment(zibitPref.rootFragmentActivity.getSupportFragmentManager());
            //Detail Fragment를 insert;
            insertCollectionDetailInCenterFragment(resultSet);
            //Post activity finish;
            finish();
        }
    };

    /**
     * Receives every page of the account's items for the grid, both the first page from onCreate
     * and later pages from loadItems.
     */
    private ZibitAPIListener collectionItemListener = new ZibitAPIListener() {
        @Override
        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
            addLoading = false;
        }

        @Override
        public void onComplete(ZibitResultSet resultSet, int reuqestTag) {
            // addLoading is cleared when items arrive or the request fails. On a null item list it
            // stays true, and the grid requests no further page.
            if (resultSet.info.items != null) {
                // New items are appended, so positions already bound keep their items; the adapter
                // is notified afterwards so getCount sees the new size.
                collectionItems.addAll(resultSet.info.items);
                nextRequestKey = resultSet.info.nextRequestKey;
                collectionItemAdapter.notifyDataSetChanged();
                addLoading = false;
            }
        }

    };

    /**
     * Packs the server's collection and items into arguments for CollectionDetailFragment, flags
     * the root activity's user info for refresh, and adds the fragment under a tag made from the
     * user id. In edit mode it is inserted after the caller has popped the old detail; otherwise
     * replaceOneCenterFragment is used. The items cast requires the parsed list to be an
     * ArrayList.
     */
    private void insertCollectionDetailInCenterFragment(ZibitResultSet resultSet)
    {
        Bundle extraBundle = new Bundle();
        // Either part may be missing from the response; a missing part is simply left out of the
        // bundle.
        if (resultSet.info.collection != null) {
            extraBundle.putParcelable("collection", resultSet.info.collection);
        }
        if (resultSet.info.items != null) {
            extraBundle.putParcelableArrayList("items", (ArrayList<ZibitItem>) resultSet.info.items);
        }

        // rootFragmentActivity의 유저 정보를 refresh
        zibitPref.rootFragmentActivity.setUserInfoRefresh(true);

        CollectionDetailFragment collectionDetailFragment = new CollectionDetailFragment();
        collectionDetailFragment.setArguments(extraBundle);

        if (mode == COLLECTION_EDIT_MODE) {
            // Fragment를 insert
            FragmentUtil.insertCenterFragment(zibitPref.rootFragmentActivity
                    .getSupportFragmentManager(), collectionDetailFragment, "COLLECTION_DETAIL_"
                    + zibitPref.account.user.id);
        } else {
            // Fragment를 replace
            FragmentUtil.replaceOneCenterFragment(zibitPref.rootFragmentActivity
                    .getSupportFragmentManager(), collectionDetailFragment, "COLLECTION_DETAIL_"
                    + zibitPref.account.user.id);
        }
    }

    /**
     * Builds the profile fragment shown after a delete, passing the current user as a Gson JSON
     * string, a null detail and needLoading set to true, under the tag MyProfile.
     */
    private void insertUserInfoInCenterFragment()
    {
        UserInfoActivity userInfoFragment = new UserInfoActivity();
        Bundle extraBundle = new Bundle();
        extraBundle.putString("zibitUser", (new Gson()).toJson(zibitPref.account.user));
        extraBundle.putString("zibitUserDetail", null);
        extraBundle.putBoolean("needLoading", true);
        userInfoFragment.setArguments(extraBundle);

        // Fragment를 insert
        FragmentUtil.insertCenterFragment(zibitPref.rootFragmentActivity
                .getSupportFragmentManager(), userInfoFragment, "MyProfile");
    }

    //생성을 취소하는 Dialog.
    private void showCancelDialog()
    {
        // Yes brings RootFragmentActivity back with FLAG_ACTIVITY_REORDER_TO_FRONT, which moves an
        // existing instance to the front rather than stacking a new one, then finishes this
        // screen; No only dismisses and keeps all edits.
        new AlertDialog.Builder(this)
                .setMessage(R.string.COLLECTION_CANCEL_DIALOG_MESSAGE)
                .setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent mainIntent = new Intent(CollectionPostActivity.this,
                                        RootFragmentActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                startActivity(mainIntent);
                                finish();
                            }
                        }).setNegativeButton(R.string.ALERT_VIEW_NO_BUTTON_TITLE, null).create()
                .show();
    }

    //컬렉션 삭제를 확인하는 Dialog.
    private void showDeleteDialog()
    {
        // Only reachable in edit mode, because the delete button is hidden in post mode, so
        // editableCollection supplies the id to delete.
        new AlertDialog.Builder(this)
                .setMessage(R.string.COLLECTION_DELETE_DIALOG_MESSAGE)
                .setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressApi.collectionDelete(editableCollection.id,
                                        collectionDeleteListener);

                            }
                        }).setNegativeButton(R.string.ALERT_VIEW_NO_BUTTON_TITLE, null).create()
                .show();
    }

    /**
     * Back goes through the same confirmation as the cancel button, so work is dropped only after
     * Yes.
     */
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output Uri so that a camera result delivered to a recreated instance
        // can still find the file it wrote.
        if (savedInstanceState != null) {
            takeImageUri = savedInstanceState.getParcelable("takeImageUri");
        }
        Intent intent = getIntent();

        //Collection Main 과 Collection Detail 구분을 위한 mode.
        mode = intent.getIntExtra("mode", COLLECTION_POST_MODE);
        // Both are null when posting; edit mode reads them unconditionally further down.
        editableCollection = intent.getParcelableExtra("collection");
        editableItems = intent.getParcelableArrayListExtra("items");
        // Only a starting value: post mode reads the same extra again in
        // setFolderTitleAndImageColor, and edit mode overwrites it with the collection's
        // nameColor.
        colorString = intent.getStringExtra("folderTitleColor");

        zibitPref = ZibitPref.getInstance();
        imageLoader = ImageLoader.getInstance();
        progressApi = new ZibitAPI(this);
        asyncApi = new ZibitAPI();
        // The adapter has to exist before setFolderTitleAndImageColor and the first page response,
        // since both call notifyDataSetChanged on it.
        collectionItemAdapter = new CollectionItemAdapter();;

        // Main View Setting
        setContentView(R.layout.activity_collection_post);

        // Layout Setting
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        okButton = (ImageButton) findViewById(R.id.okButton);
        topBarTitle = (TextView) findViewById(R.id.topBarTitle);
        folderImage = (ImageView) findViewById(R.id.folderImage);
        folderEditImageWrapper = (RelativeLayout) findViewById(R.id.folderEditImageWrapper);
        folderEditImage = (ImageView) findViewById(R.id.folderEditImage);
        folderTitleEditButton = (ImageView) findViewById(R.id.folderTitleEditButton);
        folderTitle = (TextView) findViewById(R.id.folderTitle);
        collectionItemGridView = (GridView) findViewById(R.id.collectionItemGridView);
        allItemButton = (Button) findViewById(R.id.allItemButton);
        selectedItemButton = (Button) findViewById(R.id.selectedItemButton);
        folderDeleteButton = (ImageView) findViewById(R.id.folderDeleteButton);

        // layout
        float ratio = 0.2777778F;// 커버 높이 비율
        // Cover height follows device width; on a 1080 px wide device, 1080 × 0.2777778 truncates
        // to 300 px.
        folderImage.getLayoutParams().height = (int) (zibitPref.getDeviceWidth() * ratio);
        // Three columns share the width left after side padding; if px_40 resolves to 40 px on a
        // 1080 px device, each column is (1080 − 40) / 3 = 346 px, the remainder dropped by
        // integer division. getView sizes thumbnails with the same formula so they stay square.
        collectionItemGridView.setColumnWidth((zibitPref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_40)) / 3);//양쪽 패딩 20씩!

        //Listener
        //parent 클릭시에 childview가 클릭되게
        folderEditImageWrapper.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 원래의 MotionEvent가 원하는 곳으로 가도록 한다.
                folderEditImage.dispatchTouchEvent(event);
                // Returning true consumes every event on the wrapper, so the wrapper itself never
                // acts; events are handed to folderEditImage, whose click listener opens the cover
                // dialog.
                return true;
            }
        });

        folderEditImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editCover();
            }
        });

        folderTitleEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 앨범 제목과 색깔 수정 하는 페이지 intent
                Intent intent = new Intent(CollectionPostActivity.this,
                        CollectionFolderTitleInputActivity.class);
                // An existing title goes to the input screen together with the current color; with
                // no title yet only the default color string is sent.
                if (folderTitle != null && !TextUtils.isEmpty(folderTitle.getText())) {// 이전의 폴더 타이틀과 색깔을 intent에 넣어..
                    intent.putExtra("folderTitle", folderTitle.getText().toString());
                    intent.putExtra("folderTitleColor", colorString);
                } else {
                    intent.putExtra("folderTitleColor", "#ffba00");//Default 컬러로
                }

                // The answer comes back in onActivityResult under REQUEST_FOLDER_TITLE_INPUT and
                // is applied only on RESULT_OK.
                startActivityForResult(intent, REQUEST_FOLDER_TITLE_INPUT);
            }
        });

        folderDeleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids are taken fresh here so the request matches the checkboxes at the moment of
                // the press.
                selectedCollectionItemIds = generateCollectionItemIdList(selectedCollectionItems);
                final AlertDialog.Builder errorDialog = new AlertDialog.Builder(
                        CollectionPostActivity.this);

                // A missing title is reported before an empty selection, and each press shows at
                // most one error dialog.
                if (folderTitle != null && TextUtils.isEmpty(folderTitle.getText())) {// 폴더타이틀이 지정되지 않았다면.
                    errorDialog
                            .setMessage(R.string.COLLECTION_POST_ERROR_MESSAGE_MISSING_REQUIRED_FOLDER_TITLE);
                    errorDialog
                            .setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, null)
                            .create().show();
                } else if (selectedCollectionItemIds != null
                        && selectedCollectionItemIds.size() == 0) {// 아이템이 선택되지않았다면.
                    errorDialog
                            .setMessage(R.string.COLLECTION_POST_ERROR_MESSAGE_MISSING_REQUIRED_PHOTO);
                    errorDialog
                            .setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, null)
                            .create().show();
                } else {
                    // Read before any callback runs, so the post or edit uses the title shown when
                    // OK was pressed.
                    final String name = folderTitle.getText().toString();

                    // PHOTO INSERT

                    // Photo Insert & 추후에 정보 계속 전달
                    if (folderImagePhotoBytes != null && coverPhotoEdited) {

                        // Post and edit take a photo id rather than image bytes, so a new cover is
                        // uploaded first and the real request is sent from this callback. After
                        // the delete option the bytes are null, so that case goes to the else
                        // branch instead.
                        progressApi.photo(folderImagePhotoBytes, null,
                                new ZibitAPIListener() {
                                    @Override
                                    public void onError(int reuqestTag, String errorMessage,
                                            int errorCode, Exception ex) {
                                        Toast.makeText(CollectionPostActivity.this, errorMessage,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onComplete(ZibitResultSet resultSet, int reuqestTag) {
                                        // The post or edit is sent only when the upload response
                                        // carries a photo; its id replaces coverPhotoId.
                                        if (resultSet.info.photo != null) {
                                            coverPhotoId = resultSet.info.photo.id;
                                            if (mode == COLLECTION_POST_MODE) {
                                                progressApi.collectionPost(name, colorString,
                                                        coverPhotoId, selectedCollectionItemIds,
                                                        collectionPostListener);
                                            } else {
                                                progressApi.collectionEdit(
                                                        editableCollection.id, name, colorString,
                                                        coverPhotoId, selectedCollectionItemIds,
                                                        collectionEditListener);
                                            }
                                        }
                                    }
                                });

                    } else {//새로 올릴 커버 이미지가 없는 경우.

                        // Without a new cover, post mode sends coverPhotoId as it currently
                        // stands.
                        if (mode == COLLECTION_POST_MODE) {
                            progressApi.collectionPost(name, colorString, coverPhotoId,
                                    selectedCollectionItemIds, collectionPostListener);
                        } else {
                            // Edit keeps the existing cover by reusing its id; if the delete
                            // option cleared coverPhoto, coverPhotoId stays at the default id set
                            // there.
                            if (editableCollection.coverPhoto != null) {
                                coverPhotoId = editableCollection.coverPhoto.id;
                            }

                            progressApi.collectionEdit(editableCollection.id, name, colorString,
                                    coverPhotoId, selectedCollectionItemIds, collectionEditListener);

                        }
                    }
                }//else
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        allItemButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the grid back to all loaded items and swaps both buttons' background
                // and text color to mark the active view.
                selectedThumnail = false;
                collectionItemAdapter.notifyDataSetChanged();

                allItemButton.setBackgroundResource(R.drawable.myinfo_sel_full);
                allItemButton.setTextColor(getResources().getColor(R.color.grid_album_selected));
                selectedItemButton.setBackgroundResource(R.drawable.myinfo_sel_part);
                selectedItemButton.setTextColor(getResources().getColor(R.color.grid_album_defalut));
            }
        });

        selectedItemButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows only the selected items; in this view getView does no paging, and
                // unchecking an item refreshes the grid so the item disappears.
                selectedThumnail = true;
                collectionItemAdapter.notifyDataSetChanged();

                allItemButton.setBackgroundResource(R.drawable.myinfo_sel_part_d);
                allItemButton.setTextColor(getResources().getColor(R.color.grid_album_defalut));
                selectedItemButton.setBackgroundResource(R.drawable.myinfo_sel_full_d);
                selectedItemButton.setTextColor(getResources()
                        .getColor(R.color.grid_album_selected));
            }
        });

        // Post mode takes title and color from the launching intent; edit mode fills them from
        // editableCollection and loads its large cover photo when there is one.
        if (mode == COLLECTION_POST_MODE) {
            topBarTitle.setText(R.string.COLLECTION_POST_TITLE);
            folderDeleteButton.setVisibility(View.GONE);
            setFolderTitleAndImageColor(intent);
        } else if (mode == COLLECTION_EDIT_MODE) {//mode에 따라 수정가능하게 받아온 데이터 처리
            // From here the grid and the OK handler share the list object from the intent, and its
            // items show as checked wherever contains matches them.
            selectedCollectionItems = editableItems;
            topBarTitle.setText(R.string.COLLECTION_EDIT_TITLE);
            folderDeleteButton.setVisibility(View.VISIBLE);
            colorString = editableCollection.nameColor;
            folderTitle.setText(editableCollection.name);
            folderTitle.setTextColor(Color.parseColor(colorString));
            folderImage.setBackgroundColor(Color.parseColor(colorString));

            if (editableCollection.coverPhoto != null) {
                imageLoader.displayImage(editableCollection.coverPhoto
                        .getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE), folderImage,
                        folderImageDisplayImageOption);
            }
        }

        collectionItemGridView.setAdapter(collectionItemAdapter);
        // Applies the final colorString once more after either branch.
        folderImage.setBackgroundColor(Color.parseColor(colorString));
        // The first page, with a null request key and offset 0, goes through progressApi; later
        // pages go through asyncApi in loadItems.
        progressApi.usr_usr_items(zibitPref.account.id, REQUEST_COUNT, 0, null, collectionItemListener);
    }


    //선택된 아이템으로 id리스트 만들기.
    private List<Integer> generateCollectionItemIdList(List<ZibitItem> selectedCollectionItems) {
        // Maps items to their ids in list order; an empty selection gives an empty list, which the
        // OK handler reports as missing items.
        List<Integer> selectedCollectionItemIds = new ArrayList<Integer>();
        for (ZibitItem selectedCollectionItem : selectedCollectionItems) {
            selectedCollectionItemIds.add(selectedCollectionItem.id);
        }
        return selectedCollectionItemIds;
    }

    /**
     * Called from getView with addLoading already set; a null key means the last page has arrived,
     * so no request is sent and addLoading stays set.
     */
    private void loadItems() {
        if (nextRequestKey != null) {
            asyncApi.usr_usr_items(zibitPref.account.id, REQUEST_COUNT, 0, nextRequestKey, collectionItemListener);
        }
    }

    /**
     * Asks any app that can supply an image; its Uri comes back in the result data under
     * REQUEST_TAKE_PHOTO_FROM_ALBUM and is forwarded to the cropper.
     */
    private void doTakePhotoFromAlbum() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_ALBUM);
    }

    private void doTakePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The timestamp gives each capture its own file name; the result is later read from
        // takeImageUri rather than from the returned intent, which is why that field is also saved
        // in onSaveInstanceState.
        String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        takeImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takeImageUri);
        intent.putExtra("android.intent.extra.videoQuality", 1);

        startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_CAMERA);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the top of onCreate.
        outState.putParcelable("takeImageUri", takeImageUri);
    }

    /**
     * Offers album, camera or delete as a list dialog; the chosen position is matched against
     * PICK_FROM_ALBUM, PICK_FROM_CAMERA and PHOTO_DELETE.
     */
    private void editCover() {
        String[] sourceOptions = { getString(R.string.PROFILE_VIEW_SET_COVER_PHOTO_FROM_LIBRARY),
                getString(R.string.PROFILE_VIEW_SET_COVER_PHOTO_FROM_CAMERA),
                getString(R.string.PROFILE_VIEW_SET_COVER_PHOTO_DELETE) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.PROFILE_VIEW_SET_COVER_PHOTO_TITLE)
                .setItems(sourceOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case PICK_FROM_ALBUM:
                            doTakePhotoFromAlbum();
                            break;
                        case PICK_FROM_CAMERA:
                            doTakePhotoFromCamera();
                            break;
                        case PHOTO_DELETE:// 이미지을 삭제!
                            // Clears any pending bytes and, below, resets the id to the default,
                            // so OK takes the no-upload path and sends the default id;
                            // coverPhotoEdited is set even though nothing will be uploaded.
                            folderImagePhotoBytes = null;
                            coverPhotoEdited = true;
                            // 새 컬렉션 생성 시에는 editableCollection이 없다.
                            if (editableCollection != null) {
                                editableCollection.coverPhoto = null;
                            }
                            coverPhotoId = DEFALUT_COVER_PHOTO_ID;
                            folderImage.setImageBitmap(null);
                            // With the image removed, the folder color shows as the background.
                            folderImage.setBackgroundColor(Color.parseColor(colorString));//COLOR 세팅.
                            break;
                        }
                    }
                }).show();
    }

    /**
     * Decodes the cropped file through BitmapUtil with the value 1024, shows it right away, and
     * keeps its bytes until OK uploads them.
     */
    private void handleImage(String filePath) {
        Bitmap bm = BitmapUtil.findSamepleSizeAndDecodeBitmap(filePath, 1024);

        folderImage.setImageBitmap(bm);
        coverPhotoEdited = true;
        folderImagePhotoBytes = BitmapUtil.bitmapToByteArray(bm);
    }

    // setting folder title and image color
    private void setFolderTitleAndImageColor(Intent intent) {
        // Used at startup in post mode and for the title input result; the grid is notified at the
        // end because each cell's background is drawn from colorString.
        String title = intent.getStringExtra("folderTitle");
        folderTitle.setText(title);
        colorString = intent.getStringExtra("folderTitleColor");
        folderTitle.setTextColor(Color.parseColor(colorString));
        folderImage.setBackgroundColor(Color.parseColor(colorString));
        collectionItemAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;
        // Four request codes arrive here: title input, album pick, camera capture, and 4 for the
        // cropper; album and camera both lead to the cropper, whose result ends in handleImage.
        switch (requestCode) {
            case REQUEST_FOLDER_TITLE_INPUT:
                // Cancelling the title screen leaves title and color unchanged.
                if (resultCode == Activity.RESULT_OK) {// return
                    setFolderTitleAndImageColor(data);
                }
                break;
            case REQUEST_TAKE_PHOTO_FROM_ALBUM:
                // Only the data and its Uri are checked here; a result without data is ignored.
                if (data != null) {
                    Uri imgUri = data.getData();
                    if (imgUri != null) {// 데이터 처리
                        intent = new Intent(this, ImageCropperActivity.class);
                        intent.setData(data.getData());
                        // Both sources ask the cropper for a 1024 × 320 px result.
                        int cropWidth = 1024;
                        int cropHeight = 320;
                        intent.putExtra("cropWidth", cropWidth);
                        intent.putExtra("cropHeight", cropHeight);
                        startActivityForResult(intent, 4);
                    }
                }
                break;
            case REQUEST_TAKE_PHOTO_FROM_CAMERA:
                // The camera wrote to takeImageUri, so that Uri, not the returned data, is handed
                // to the cropper.
                if (resultCode == Activity.RESULT_OK && takeImageUri != null) {
                    intent = new Intent(this, ImageCropperActivity.class);
                    intent.setData(takeImageUri);
                    int cropWidth = 1024;
                    int cropHeight = 320;
                    intent.putExtra("cropWidth", cropWidth);
                    intent.putExtra("cropHeight", cropHeight);
                    startActivityForResult(intent, 4);
                }
                break;
            case 4:
                if (data != null) {
                    // The cropper's filePath extra is joined to this app's cache directory to form
                    // the path that handleImage decodes.
                    final String prefix = getCacheDir().getAbsolutePath() + "/";
                    String filePath = data.getStringExtra("filePath");

                    handleImage(prefix + filePath);
                }
                break;
        }
    }


    /*************************************************************************
     * Custom adapter
     ************************************************************************/
    //Collection에 포함될 프로필상의 아이템을 보여주기 위한 Adapter
    private class CollectionItemAdapter extends BaseAdapter {

        /**
         * Obtained when the adapter is built in onCreate, after super.onCreate has run.
         */
        private LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public CollectionItemAdapter() {
        }

        @Override
        public int getCount() {
            // selectedThumnail picks the backing list; getItem makes the same choice, so positions
            // line up with getCount.
            return selectedThumnail ? selectedCollectionItems.size() : collectionItems.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedThumnail ? selectedCollectionItems.get(position) : collectionItems
                    .get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions stand in as ids, so they change whenever the view is toggled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View thisConvertView = convertView;

            if (thisConvertView == null) {
                thisConvertView = inflater.inflate(R.layout.collection_grid_item, null);
            }

            // 선택된 색깔적용. background로 적용.
            thisConvertView.setBackgroundColor(Color.parseColor(colorString));

            // 다음 페이지 요청
            if (!selectedThumnail && position > (collectionItems.size() - 9) && !addLoading) {
                // Binding any of the last eight positions of the all-items list fetches the next
                // page: with 30 items loaded, 30 − 9 = 21, so positions 22 to 29 qualify, and
                // addLoading stops repeated binds from sending duplicate requests.
                addLoading = true;
                loadItems();
            }

            ImageView thumbImage = (ImageView) thisConvertView.findViewById(R.id.thumbImage);
            final CheckBox itemCheckBox = (CheckBox) thisConvertView.findViewById(R.id.itemCheckBox);

            // 정사각 이미지
            int calculatedSize = (zibitPref.getDeviceWidth() - getResources().getDimensionPixelSize(
                    R.dimen.px_40)) / 3;
            // Same width formula as the column width set in onCreate, used for both sides so
            // thumbnails stay square.
            thumbImage.getLayoutParams().width = calculatedSize;
            thumbImage.getLayoutParams().height = calculatedSize;

            thumbImage.setScaleType(ScaleType.CENTER_CROP);
            // Comes through getItem, so it belongs to whichever list the current view shows; its
            // mainPhoto supplies the small thumbnail URL.
            final ZibitItem collectionItem = (ZibitItem) getItem(position);

            imageLoader.displayImage(
                    collectionItem.mainPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL), thumbImage,
                    collectionItemDisplayImageOption);

            // 체크박스 판단.
            if (selectedCollectionItems.contains(collectionItem)) {
                // Checked state is set on every bind because recycled views keep the previous
                // item's state; contains compares through ZibitItem.equals.
                itemCheckBox.setChecked(true);
            } else {
                itemCheckBox.setChecked(false);
            }

            // A tap on the thumbnail clicks the checkbox, which toggles it and runs the checkbox
            // listener below.
            thumbImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemCheckBox.performClick();
                }
            });

            // Listeners are replaced on every bind so they act on the item this recycled view now
            // shows.
            itemCheckBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the box when this runs, so isChecked reports
                    // the new state.
                    if (itemCheckBox.isChecked()) {// 체크되어졌다면 true
                        // 최대값을 넘어 선 경우.
                        if (selectedCollectionItems.size() >= COLLECTION_POST_MAX_ITEM_SIZE) {
                            // Undoing the toggle keeps the box in line with the list, which stays
                            // at its 100 entries.
                            itemCheckBox.setChecked(false);
                            AlertDialog.Builder errorDialog = new AlertDialog.Builder(
                                    CollectionPostActivity.this);
                            errorDialog
                                    .setTitle(
                                            getString(
                                                    R.string.COLLECTION_POST_ERROR_MESSAGE_EXCEED_ITEM_LIMIT_TITLE,
                                                    COLLECTION_POST_MAX_ITEM_SIZE))
                                    .setMessage(
                                            getString(
                                                    R.string.COLLECTION_POST_ERROR_MESSAGE_EXCEED_ITEM_LIMIT_MESSAGE,
                                                    COLLECTION_POST_MAX_ITEM_SIZE))
                                    .setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE,
                                            null).create().show();
                            return;
                        } else {// 체크와 Selected 아직 여유가 있다면

                            // Keeps the same item from being added twice.
                            if (!selectedCollectionItems.contains(collectionItem)) {
                                selectedCollectionItems.add(collectionItem);
                            }
                        }

                    } else {// unchecked 일때 즉 특정리스트에 들어 있는지 확인.
                        // Removing an item that is not in the list changes nothing.
                        selectedCollectionItems.remove(collectionItem);
                    }

                    // In the all-items view the checkbox already shows the change; in the selected
                    // view the grid must refresh so the unchecked item leaves and the remaining
                    // positions shift.
                    if (selectedThumnail) {// 첨부가 선택되어진 that Time
                        collectionItemAdapter.notifyDataSetChanged();
                    }

                }
            });

            return thisConvertView;
        }

    }

}
