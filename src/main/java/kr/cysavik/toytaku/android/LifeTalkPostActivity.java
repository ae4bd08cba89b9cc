/*
 * Builds or edits a life talk post as an ordered list of text and photo elements that the user can
 * reorder by dragging, then sends it to the server. onCreate wires the views and, when the
 * intent's "isModify" extra is true, loads the existing talk. The header picks the category, and
 * the footer and the item popups add or edit text through LifeTalkWritePostActivity, whose result
 * comes back in onActivityResult. Album photos arrive through onActivityResult and camera photos
 * through onNewIntent. On OK, uploadPhoto walks the photo positions one upload at a time, storing
 * each server photo on its element, and then generateContentStringAndCallAPI serializes the list
 * and posts or edits it. The `elements` list is the single shared state read by the adapter, the
 * drop listener and the serializer.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.model.ZibitConstant.LIFE_TALK_BOARD_ID;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_HUMOR;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_INFO;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_LIFE;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_NONE;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_QUESTION;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.camera.CameraPickerActivity;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitTalk;
import kr.cysavik.toytaku.android.protocol.ZibitTalkElement;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;
import kr.cysavik.toytaku.util.StringUtil;

/**
 * Single click handler for the cancel, OK and add-photo buttons, dispatched by view id in onClick.
 */
public class LifeTalkPostActivity extends Activity implements OnClickListener {
	
	/**
	 * Item positions in the add-photo dialog built by addImage; the order of strArray there must
	 * match these values.
	 */
	private static final int PICK_FROM_ALBUM = 0;
	private static final int PICK_FROM_CAMERA = 1;
	/**
	 * Request codes routed in onActivityResult; only the album and text-editor codes are handled
	 * there, because camera results arrive through onNewIntent.
	 */
	private static final int REQUEST_TAKE_PHOTO_FROM_ALBUM = 2;
	
	private static final int REQUEST_TAKE_PHOTO_FROM_CAMERA = 3;
	
	/**
	 * Adapter view types; both must stay in the range 0 to getViewTypeCount() - 1, which is 0..1
	 * here.
	 */
	private static final int TALK_IMAGE_TYPE = 1;
	private static final int TALK_TEXT_TYPE = 0;
	
	/**
	 * Upper bound checked before opening the add-photo dialog; the remaining room (MAX_PHOTO_COUNT
	 * - currentPhotoCount) is passed to the album picker.
	 */
	private static final int MAX_PHOTO_COUNT = 20;					// 최대 사진 개수
	private static final int MAX_LENGTH = 1000;						// 최대 글씨 길이
	/**
	 * Request code shared by insert and edit of text elements, so the result handler relies on the
	 * returned "index" to find the element.
	 */
	private static final int REQUEST_UPSERT = 10;
	
	
	// 라이프 톡 작성 리스트뷰
	private DragSortListView lifeTalkPostListView;
	// 라이프 톡 작성 리스트뷰에 장착되는 헤더/푸터
	private RelativeLayout lifeTalkPostHeader;
	/**
	 * Category label inside the list header, rewritten by setLifeTalkHeader.
	 */
	private TextView talkCategoryTitle;
	private RelativeLayout lifeTalkPostFooter;
	// 사진추가 버튼
	private LinearLayout imageAdd;
	// 사진추가 이미지 
	private ImageView imageAddImage;
	// 사진삭제 버튼
	private LinearLayout imageDelete;
	
	private ImageButton btnCancle;
	private ImageButton btnOk;
	private TextView postPhotoCount;
	private TextView lifeTalkGnbTitle;
	// 어댑터
	private LifeTalkPostAdapter lifeTalkPostAdapter;
	// ImageLoader
	private ImageLoader imageLoader;
	// Inflater
	private LayoutInflater inflater;
	// 리스트뷰에 사용될 엘리먼트 리스트
	private List<ZibitTalkElement> elements = new ArrayList<ZibitTalkElement>();
	// API
	private ZibitAPI progressApi;
	// 비동기 API
	private ZibitAPI asyncApi;
	
	/**
	 * Cleared by deleteImage, which toggles the add/delete photo buttons only when this is
	 * non-null.
	 */
	private ZibitPhoto zibitPhoto;
	/**
	 * Created lazily by showLoadingDialog and set back to null by hideLoadingDialog, so a non-null
	 * value means a dialog is on screen.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Element positions that hold photos, captured just before the upload chain starts;
	 * uploadPhoto indexes into it by its own counter.
	 */
	private List<Integer> photoIndexList;
	/**
	 * Cached result of the last getPhotoCount call; doTakePhotoFromAlbum reads it without
	 * recounting.
	 */
	private int currentPhotoCount;
	/**
	 * The talk being edited; only set when isModify is true, and its id is sent with the edit
	 * request.
	 */
	private ZibitTalk zibitTalk;
	/**
	 * Category sent with the post; kept in step with the header label by setLifeTalkHeader.
	 */
	private int headerType;

	private boolean isModify;
	private ZibitPref pref;
	
	/**
	 * Moves the dragged element inside `elements`: removing first shifts later items, so e.g.
	 * [A,B,C] with drop(0,2) becomes [B,C] and then [B,C,A].
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			ZibitTalkElement talkElement = elements.remove(from);
			elements.add(to, talkElement);
			lifeTalkPostAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Options for photos already on the server (elements without a local bitmap): a pattern
	 * placeholder while loading, memory and disc caching, EXIF orientation, RGB_565 bitmaps and
	 * exact scaling.
	 */
	private DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.bg_pattern)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.delayBeforeLoading(0)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new PhotoviewBitmapDisplayer())
		.build();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_post);
		
		pref = ZibitPref.getInstance();
		
		// progressApi is built with the activity and used for post/edit; asyncApi is built without
		// it and used for photo uploads, whose progress this class shows itself.
		progressApi = new ZibitAPI(this);
		asyncApi = new ZibitAPI();
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(this);
		lifeTalkPostAdapter = new LifeTalkPostAdapter();
		
		// 리스트 뷰 초기화
		lifeTalkPostListView = (DragSortListView) findViewById(R.id.lifeTalkPostListView);
		// 리스트뷰 헤더 초기화
		lifeTalkPostHeader = (RelativeLayout) inflater.inflate(R.layout.activity_talk_post_header, null);
		// The header and footer are inflated without a parent because the list view attaches them
		// itself through addHeaderView/addFooterView.
		talkCategoryTitle = (TextView) lifeTalkPostHeader.findViewById(R.id.talkCategoryTitle);
		// 리스트뷰 푸터 초기화
		lifeTalkPostFooter = (RelativeLayout) inflater.inflate(R.layout.activity_talk_post_footer, null);
		// 확인/취소 버튼 & Title
		btnCancle = (ImageButton) findViewById(R.id.write_cancel_btn);
		btnOk = (ImageButton) findViewById(R.id.write_ok_btn);
		imageAdd = (LinearLayout)findViewById(R.id.imageAdd);
		imageAddImage = (ImageView)findViewById(R.id.imageAddImage);
		lifeTalkGnbTitle = (TextView) findViewById(R.id.textView_gnb_title);
		imageDelete = (LinearLayout) findViewById(R.id.imageDelete);
		postPhotoCount = (TextView) findViewById(R.id.photoCount);
		// Drag & Sorted List 세팅
		lifeTalkPostListView.setDropListener(onDrop);
		// 리스트뷰에 헤더와 푸터 붙이기
		lifeTalkPostListView.addHeaderView(lifeTalkPostHeader);
		// Header and footer must be added before setAdapter below.
		lifeTalkPostListView.addFooterView(lifeTalkPostFooter);
		// 리스트뷰 어댑터 세팅
		lifeTalkPostListView.setAdapter(lifeTalkPostAdapter);
		
		OnClickListener deleteOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteImageAlertDialog();
			}
		};
		
		imageDelete.setOnClickListener(deleteOnClickListener);
	
		InputFilter filter[] = new InputFilter[1];
		filter[0] = new LengthFilter(MAX_LENGTH);
		
		Intent intent = getIntent();
		isModify = intent.getBooleanExtra("isModify", false);
		// Reassigning `elements` is enough for the adapter and drop listener, since both read the
		// field rather than a copied reference.
		if (isModify) {
			zibitTalk = intent.getParcelableExtra("talk");
			lifeTalkGnbTitle.setText(getString(R.string.LIFE_TALK_EDIT_VIEW_TITLE));
			elements = zibitTalk.elements;
			headerType = zibitTalk.headerType;
			
			lifeTalkPostAdapter.notifyDataSetChanged();
			
			setLifeTalkHeader(zibitTalk.headerType);
		}

		// Shows "current/maximum" photos; getPhotoCount also refreshes currentPhotoCount here.
		postPhotoCount.setText(getString(R.string.TALK_POST_PHOTO_COUNT, getPhotoCount(), MAX_PHOTO_COUNT));
		
		imageAdd.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps in the pressed artwork on touch down and restores it on up or cancel;
				// returning false lets the normal click still reach onClick.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageAdd.setBackgroundResource(R.drawable.wrt_btn_c);
					imageAddImage.setImageResource(R.drawable.wrt_btn_add_c);
				} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					imageAdd.setBackgroundResource(R.drawable.wrt_btn_n);
					imageAddImage.setImageResource(R.drawable.wrt_btn_add);
				}
				return false;
			}
		});
		
		// 버튼 클릭 리스너 추가
		imageAdd.setOnClickListener(this);
		btnCancle.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		// 라이프 톡 헤더 클릭 리스너 추가
		lifeTalkPostHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] strArray = new String[] { 
					getString(R.string.TALK_HEADER_TYPE_NONE), getString(R.string.TALK_HEADER_TYPE_LIFE), getString(R.string.TALK_HEADER_TYPE_INFO), getString(R.string.TALK_HEADER_TYPE_HUMOR), getString(R.string.TALK_HEADER_TYPE_QUESTION)
				};
				// Dialog rows 0..4 map to the category constants in the same order as strArray;
				// any other row falls back to none.
				new AlertDialog.Builder(LifeTalkPostActivity.this)
					.setTitle(R.string.TALK_FUNC_POPUP_TITLE)
					.setItems(strArray, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int type;
							switch(which) {
								case 0 : type = TALK_HEADER_TYPE_NONE; break;
								case 1 : type = TALK_HEADER_TYPE_LIFE; break;
								case 2 : type = TALK_HEADER_TYPE_INFO; break;
								case 3 : type = TALK_HEADER_TYPE_HUMOR; break;
								case 4 : type = TALK_HEADER_TYPE_QUESTION; break;
								default : type = TALK_HEADER_TYPE_NONE; break;
							}
							setLifeTalkHeader(type);
						}
					})
					.show();
			}
		});
		
		// 라이프 톡 푸터 클릭 리스너 추가
		lifeTalkPostFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing the current size appends the new text at the end, e.g. 3 elements gives
				// index 3.
				createNewText(elements.size());
			}
		});
	}

	/**
	 * 라이프톡 카테고리 타입을 선택하여 입력하도록 만든다.
	 * @param type
	 */
	private void setLifeTalkHeader(int type) {
		// Each known type sets the label text, its color and headerType together; an unknown type
		// only shows the select prompt and leaves headerType as it was.
		switch(type) {
		case TALK_HEADER_TYPE_NONE: 
			talkCategoryTitle.setText(R.string.TALK_HEADER_SELECT);
			talkCategoryTitle.setTextColor(getResources().getColor(R.color.talk_post_header_default_color));
			headerType = TALK_HEADER_TYPE_NONE;
			break;
		case TALK_HEADER_TYPE_LIFE: 
			talkCategoryTitle.setText(R.string.TALK_HEADER_TYPE_LIFE);
			talkCategoryTitle.setTextColor(getResources().getColor(R.color.talk_post_header_life_color));
			headerType = TALK_HEADER_TYPE_LIFE;
			break;
		case TALK_HEADER_TYPE_INFO: 
			talkCategoryTitle.setText(R.string.TALK_HEADER_TYPE_INFO);
			talkCategoryTitle.setTextColor(getResources().getColor(R.color.talk_post_header_info_color));
			headerType = TALK_HEADER_TYPE_INFO;
			break;
		case TALK_HEADER_TYPE_HUMOR: 
			talkCategoryTitle.setText(R.string.TALK_HEADER_TYPE_HUMOR);
			talkCategoryTitle.setTextColor(getResources().getColor(R.color.talk_post_header_humor_color));
			headerType = TALK_HEADER_TYPE_HUMOR;
			break;
		case TALK_HEADER_TYPE_QUESTION: 
			talkCategoryTitle.setText(R.string.TALK_HEADER_TYPE_QUESTION);
			talkCategoryTitle.setTextColor(getResources().getColor(R.color.talk_post_header_question_color));
			headerType = TALK_HEADER_TYPE_QUESTION;
			break;
		default: 
			talkCategoryTitle.setText(R.string.TALK_HEADER_SELECT);
			break;
		}
	}

	/**
	 * 해당 인덱스에 새로 텍스트 입력 창을 만들어 준다. NOTE 인덱스 유효성 검증 안함
	 * @param index
	 */
	private void createNewText(int index) {
		// Inserts an empty text placeholder before opening the editor; if the editor returns empty
		// text, the result handler removes it again.
		elements.add(index, ZibitTalkElement.getTextElement());
		lifeTalkPostAdapter.notifyDataSetChanged();
		Intent intent = new Intent(LifeTalkPostActivity.this, LifeTalkWritePostActivity.class);
		intent.putExtra("index", index);
		startActivityForResult(intent, REQUEST_UPSERT);
	}
	
	/**
	 * 해당 텍스트 엘리먼트를 수정한다.
	 * @param index
	 * @param content
	 */
	private void modifyText(int index, String content) {
		// No placeholder is inserted, so an empty result from the editor removes this existing
		// element.
		Intent intent = new Intent(LifeTalkPostActivity.this, LifeTalkWritePostActivity.class);
		intent.putExtra("index", index);
		intent.putExtra("text", content);
		startActivityForResult(intent, REQUEST_UPSERT);
	}

	@Override
	public void onBackPressed() {
		// Routes the back key through the cancel button so it shows the same exit confirmation
		// instead of closing at once.
		btnCancle.performClick();
	}

	/**
	 * 해당 이미지 비트맵을 이미지 뷰로 만들어 리스트에 대입하고 UI에 표시한다.
	 * @param index
	 * @param bm
	 */
	private void createNewImage(int index, Bitmap bm) {
		// The photo count label is refreshed because getPhotoCount changes once the element is
		// added.
		elements.add(index, ZibitTalkElement.getPhotoElement(bm));
		postPhotoCount.setText(getString(R.string.TALK_POST_PHOTO_COUNT, getPhotoCount(), MAX_PHOTO_COUNT));
		lifeTalkPostAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 해당 엘리먼트 삭제한다.
	 * @param index
	 */
	private void delete(int index) {
		// Works for both text and photo elements; the count label is refreshed in case a photo was
		// removed.
		elements.remove(index);
		postPhotoCount.setText(getString(R.string.TALK_POST_PHOTO_COUNT, getPhotoCount(), MAX_PHOTO_COUNT));
		lifeTalkPostAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 수정/신규 여부에 따라 종료 확인 창을 띄운다.
	 */
	public void exit() {
		// Title and message resources default to the new-post wording and are swapped for edit
		// wording when isModify is true.
		int title = R.string.POST_ALERT_VIEW_EXIT_TITLE;
		int message = R.string.POST_ALERT_VIEW_EXIT_MESSAGE;
		
		if (isModify) {
			title = R.string.POST_EDIT_ALERT_VIEW_EXIT_TITLE;
			message = R.string.POST_EDIT_ALERT_VIEW_EXIT_MESSAGE;
		}
		
		AlertDialog.Builder reportConfirmBuilder = new AlertDialog.Builder(this);
		reportConfirmBuilder
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.POST_ALERT_VIEW_EXIT_YES_BUTTON_TITLE, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming leaves with RESULT_CANCELED, so the caller receives no talk.
						deleteImage();
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				})
				.setNegativeButton(R.string.POST_ALERT_VIEW_EXIT_NO_BUTTON_TITLE, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
	private void changeImageAdd() {
		// Swaps which of the add and delete photo buttons is shown; if neither is visible nothing
		// changes.
		if(imageAdd.getVisibility() == View.VISIBLE) {
			imageAdd.setVisibility(View.GONE);
			imageDelete.setVisibility(View.VISIBLE);
		} else if(imageDelete.getVisibility() == View.VISIBLE) {
			imageAdd.setVisibility(View.VISIBLE);
			imageDelete.setVisibility(View.GONE);
		}
	}

	private void showDeleteImageAlertDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.POST_DELETE_PHOTO_ALERT_TITLE)
			.setPositiveButton(R.string.POST_DELETE_PHOTO_ALERT_YES_BUTTON_TITLE, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteImage();
				}
			})
			.setNegativeButton(R.string.POST_DELETE_PHOTO_ALERT_NO_BUTTON_TITLE, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
	}
	
	private void deleteImage() {
		if (zibitPhoto != null) {
			zibitPhoto = null;
			changeImageAdd();
		}
	}
	
	private void doTakePhotoFromAlbum() {
		// Tells the album how many photos may still be picked, e.g. 15 current photos gives 5.
		Intent intent = new Intent(getApplicationContext(), GridAlbumActivity.class);
		intent.putExtra("lifeTalkPost", true);
		intent.putExtra("photoCount", MAX_PHOTO_COUNT - currentPhotoCount);
		startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_ALBUM);
	}
	
	private void doTakePhotoFromCamera() {
		Intent intent = new Intent(LifeTalkPostActivity.this, CameraPickerActivity.class);
		intent.putExtra("lifeTalkPost", true);
		startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_CAMERA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; album results are handled whenever data is present.
		if(requestCode == REQUEST_TAKE_PHOTO_FROM_ALBUM) {
			if(data != null) {
				List<String> selectedThumbnailImagePaths = data.getStringArrayListExtra("selectedThumbnailImagePaths");
				// 리스트에 사진을 추가한다.
				Bitmap bm;
				// Each selected path is appended in order; on the first failure a toast is shown
				// and the remaining paths are skipped, while those already added stay.
				for (String filePath : selectedThumbnailImagePaths) {
					try {
						bm = handleImageFilePath(filePath);
						createNewImage(elements.size(), bm);
					} catch(Exception e) {
						Toast.makeText(this, R.string.CANNOT_LOAD_IMAGE, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		} else if (requestCode == REQUEST_UPSERT) {
			// Index defaults to 0 when absent; empty text removes the element at that index,
			// otherwise its text is replaced.
			int index = data.getIntExtra("index", 0);
			String text = data.getStringExtra("text");
			if (StringUtil.isNull(text)) {
				elements.remove(index);
			} else {
				elements.get(index).text = text;
			}
			lifeTalkPostAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null) {
			// 카메라 Uri로 핸들링 이미지
			Uri data = intent.getData();
			String filePath = ZibitUtil.getUriToFilePath(data);
			Bitmap bm = handleImageFilePath(filePath);
			createNewImage(elements.size(), bm);
		}
	}

	/**
	 * Decodes the file, rotates it by the degree BitmapUtil.getDegree reads from the file, then
	 * resizes through resizeToMaxOfShortEdgeSize with 1024.
	 */
	private Bitmap handleImageFilePath(String filePath) {
		Bitmap bm = BitmapUtil.decodeBitmapFilePathWithoutOom(filePath, 1);
		int degree = BitmapUtil.getDegree(filePath);
		return BitmapUtil.resizeToMaxOfShortEdgeSize(BitmapUtil.getRotatedBitmap(bm, degree), 1024);
	}

	/**
	 * Same rotate-and-resize steps as handleImageFilePath but reading from a content Uri; on an
	 * I/O failure it returns null or the last bitmap produced.
	 */
	private Bitmap handleImage(Uri imageUri) {
		Bitmap bm = null;
		try {
			bm = Media.getBitmap(getContentResolver(), imageUri);
			String filename = ZibitUtil.getUriToFilePath(imageUri, MediaStore.Images.Media.DATA, getContentResolver());
			// When no file path can be resolved, no rotation is applied.
			int degree = filename != null ? BitmapUtil.getDegree(filename) : 0;
			bm = BitmapUtil.getRotatedBitmap(bm, degree);
			bm = BitmapUtil.resizeToMaxOfShortEdgeSize(bm, 1024);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	private void addImage() {
		
		String[] strArray = new String[] { 
			getString(R.string.INPUT_VIEW_ADD_PHOTO_FROM_LIBRARY), getString(R.string.INPUT_VIEW_ADD_PHOTO_FROM_CAMERA), getString(R.string.TALK_FUNC_POPUP_CANCEL)
		};
		new AlertDialog.Builder(this)
			.setTitle(R.string.INPUT_VIEW_ADD_PHOTO_TITLE)
			.setItems(strArray, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Row 2 (cancel) matches no case, so the dialog simply closes.
					switch(which) {
						case PICK_FROM_ALBUM : 
							doTakePhotoFromAlbum();
							break;
						case PICK_FROM_CAMERA : 
							doTakePhotoFromCamera();
					}
				}
			}).show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.write_cancel_btn: 
				ZibitUtil.hideKeyboard(this);
				exit();
				break;
			case R.id.write_ok_btn:
				ZibitUtil.hideKeyboard(this);
				// An empty list is rejected; with photos, the upload chain runs first and posts at
				// its end; otherwise the post is sent at once.
				if (elements.size() == 0) {
					ZibitUtil.showErrorPopup(R.string.TALK_POST_ERROR_NO_CONTENTS, this);
				} else {
					if (getPhotoCount() > 0) {
						// Photo positions are captured once here, so the list must not change
						// while uploads run.
						photoIndexList = generatePhotoIndexList();
						uploadPhoto(0);
					} else {
						generateContentStringAndCallAPI();
					}
				}
				break;
			case R.id.imageAdd:
				ZibitUtil.hideKeyboard(this);
				// getPhotoCount refreshes currentPhotoCount, which doTakePhotoFromAlbum later
				// reads, so this check must come before addImage.
				if (getPhotoCount() < MAX_PHOTO_COUNT) {
					addImage();
				} else {
					ZibitUtil.showErrorPopup(R.string.TALK_ADD_PHOTO_EXCEED_LIMIT_ERROR, this);
				}
				break;
			default: break;
		}
	}
	
	/**
	 * Counts elements whose photo is set and stores the count in currentPhotoCount as a side
	 * effect.
	 */
	private int getPhotoCount() {
		currentPhotoCount = 0;
		for (ZibitTalkElement element : elements) {
			if (element.photo != null) {
				currentPhotoCount++;
			}
		}
		return currentPhotoCount;
	}

	/**
	 * For [text, photo, text, photo] this returns [1, 3].
	 */
	private List<Integer> generatePhotoIndexList() {
		List<Integer> photoIndexList = new ArrayList<Integer>();
		for (int i = 0 ; i < elements.size() ; i++) {
			if (elements.get(i).photo != null) {
				photoIndexList.add(i);
			}
		}
		return photoIndexList;
	}

	/**
	 * Ends the upload chain, so it first hides the progress dialog shown by uploadPhoto.
	 */
	private void generateContentStringAndCallAPI() {
		hideLoadingDialog();
		StringBuilder contentStringBuilder = new StringBuilder();
		// Serializes as "v001_" plus "t"+text or "p"+photo id per element, joined by
		// "__zziibbiitt__"; e.g. [text "hi", photo id 7] gives "v001_thi__zziibbiitt__p7".
		contentStringBuilder.append("v001_");
		for (int i = 0 ; i < elements.size() ; i++) {
			ZibitTalkElement element = elements.get(i);
			// Any element with non-empty text is written as text; all others are written from
			// their photo id.
			if (StringUtil.isNotNull(element.text)) {
				contentStringBuilder.append("t").append(element.text);
			} else {
				contentStringBuilder.append("p").append(element.photo.id);
			}
			if (i < elements.size() - 1) {
				contentStringBuilder.append("__zziibbiitt__");
			}
		}
		String contentString = contentStringBuilder.toString();
		GZLog.d("contentString : " + contentString);
		
		if (isModify) {
			// Editing sends the existing talk id and opens the main screen via finishModify; a new
			// post returns the created talk to the caller with RESULT_OK.
			progressApi.talkTalkEdit(zibitTalk.id, LIFE_TALK_BOARD_ID, contentString, headerType, new ZibitAPI.ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String message, int errorCode, Exception ex) {
					ZibitUtil.showErrorPopup(message, LifeTalkPostActivity.this);
				}
			
				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					finishModify(resultSet.info.talk);
				}
			});
		} else {
			progressApi.talkPost(LIFE_TALK_BOARD_ID, contentString, headerType, new ZibitAPI.ZibitAPIListener() {
				@Override
				public void onError(int reuqestTag, String message, int errorCode, Exception ex) {
					ZibitUtil.showErrorPopup(message, LifeTalkPostActivity.this);
				}

				@Override
				public void onComplete(ZibitResultSet resultSet, int requestTag) {
					Intent intent = new Intent();
					intent.putExtra("talk", resultSet.info.talk);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
		}
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing RootFragmentActivity forward with the updated
	 * talk and the "talk" action.
	 */
	private void finishModify(ZibitTalk talk) {
		Toast.makeText(this, R.string.TALK_ITEM_MODIFY_COMPLETE_MESSAGE, Toast.LENGTH_SHORT).show();
		
		Intent intent = new Intent();
		intent.setClass(this, RootFragmentActivity.class);
		intent.putExtra("action", "talk");
		intent.putExtra("talk", talk);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}
	
	/**
	 * Uploads photos one at a time, each request started from the previous one's success. With
	 * photoIndexList [1,3]: index 0 uploads element 1, the count 2 > 1 leads to index 1, which
	 * uploads element 3, and 2 > 2 fails, so the post is built.
	 */
	private void uploadPhoto(final int index) {
		final int nextIndex = index + 1;
		// Once index reaches the end of photoIndexList, e.g. index 2 for two photos, the chain
		// ends and the post is sent.
		if (nextIndex > photoIndexList.size()) {
			generateContentStringAndCallAPI();
		} else {
			final ZibitTalkElement element = elements.get(photoIndexList.get(index));
			// An element without a local bitmap is not uploaded and the chain moves to the next
			// position.
			if (element.bm == null) {
				uploadPhoto(nextIndex);
			} else {
				// The message is formatted with the zero-based index and the total photo count,
				// e.g. 1 and 2 for the second of two photos.
				String progressString = getString(R.string.POST_PHOTO_UPLOADING_PROGRESS_MESSAGE, index, getPhotoCount());	
				showLoadingDialog(progressString);
				byte[] photoData = BitmapUtil.bitmapToByteArray(element.bm);
				// A failed conversion hides the dialog, shows a memory error and stops the chain,
				// so nothing is posted.
				if (photoData == null) {
					hideLoadingDialog();
					ZibitUtil.showErrorPopup(R.string.POST_PHOTO_UPLOADING_FAILURE_MEMORY_MESSAGE, LifeTalkPostActivity.this);
				} else {
					asyncApi.photo(photoData, null, new ZibitAPI.ZibitAPIListener() {
						@Override
						public void onError(int reuqestTag, String errorMessage, int errorCode, Exception e) {
							// A network failure likewise stops the chain without posting.
							hideLoadingDialog();
							ZibitUtil.showErrorPopup(R.string.POST_PHOTO_UPLOADING_FAILUER_NETWORK_MESSAGE, LifeTalkPostActivity.this);
						}
	
						@Override
						public void onComplete(final ZibitResultSet resultSet, int reuqestTag) {
							// Storing the server photo here gives the serializer the id it writes.
							element.photo = resultSet.info.photo;
							if (getPhotoCount() > nextIndex) {
								uploadPhoto(nextIndex);
							} else {
								generateContentStringAndCallAPI();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Posted to the UI thread so it can be called from API callbacks; the dialog is created once,
	 * can't be cancelled, and later calls only change its message.
	 */
	private void showLoadingDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog == null) {
					loadingDialog = new ProgressDialog(LifeTalkPostActivity.this);
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCancelable(false);
					loadingDialog.show();
				}
				loadingDialog.setMessage(message);
			}
		});
	}

	private void hideLoadingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clears the reference after dismissing, so the next showLoadingDialog creates a new
				// dialog.
				if (loadingDialog != null){
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}

	/**
	 * Adapter over the `elements` field, using two row layouts chosen by getItemViewType, so
	 * recycled views are only reused for rows of the same kind.
	 */
	private class LifeTalkPostAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ZibitTalkElement element = (ZibitTalkElement) getItem(position);
			View v;
			if (type == TALK_TEXT_TYPE) { // 텍스트 타입
				v = getTextView(convertView, parent, position, element);
			} else { // 이미지 타입
				v = getImageView(convertView, parent, position, element);
			}
			return v;
		}
		
		private View getImageView(View convertView, ViewGroup parent, final int position, ZibitTalkElement element) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_talk_post_image_item, parent, false);
			}
			RelativeLayout talkPostContentWrapper = (RelativeLayout) convertView.findViewById(R.id.talkPostContentWrapper);
			ImageView talkPostImage = (ImageView) convertView.findViewById(R.id.talkPostImage);

			// Elements with a local bitmap show it directly; others load their small-size server
			// URL through the ImageLoader.
			if (element.bm == null) {
				imageLoader.displayImage(element.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL), talkPostImage, displayImageOption);
			} else {
				talkPostImage.setImageBitmap(element.bm);
			}

			// The position is captured when the row is bound, and the list is refreshed after each
			// change, so the popup acts on the element currently shown.
			talkPostContentWrapper.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopup(position, TALK_IMAGE_TYPE);
				}
			});
			
			return convertView;
		}
		
		private View getTextView(View convertView, ViewGroup parent, final int position, final ZibitTalkElement element) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_talk_post_text_item, parent, false);
			}
			final RelativeLayout wrapper = (RelativeLayout) convertView.findViewById(R.id.wrapper);
			RelativeLayout talkPostContentWrapper = (RelativeLayout) convertView.findViewById(R.id.talkPostContentWrapper);
			final TextView talkPostText = (TextView) convertView.findViewById(R.id.talkPostText);
			final LinearLayout talkCategorySelectedIconWrapper = (LinearLayout) convertView.findViewById(R.id.talkCategorySelectedIconWrapper);
			talkPostText.setText(element.text);

			// After the row's first layout, sizes the icon column to the text's measured height
			// and removes the listener so it runs only once per bind.
			ViewTreeObserver vto = wrapper.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() { 
			        talkCategorySelectedIconWrapper.getLayoutParams().height = talkPostText.getHeight();
			        wrapper.measure(MeasureSpec.AT_MOST, MeasureSpec.makeMeasureSpec(talkPostText.getHeight(), MeasureSpec.EXACTLY));
					talkCategorySelectedIconWrapper.measure(MeasureSpec.AT_MOST, MeasureSpec.makeMeasureSpec(talkPostText.getHeight(), MeasureSpec.EXACTLY));
					talkCategorySelectedIconWrapper.requestLayout();
					wrapper.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			        talkPostText.setText(element.text);
				} 
			});
			
			talkPostContentWrapper.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopup(position, TALK_TEXT_TYPE);
				}
			});
			return convertView;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			ZibitTalkElement element = (ZibitTalkElement) getItem(position);
			// The view type is derived from whether a photo is set.
			return (element.photo != null) ? TALK_IMAGE_TYPE : TALK_TEXT_TYPE;
		}
		
		private void showPopup(final int position, int type) {
			if (type == TALK_TEXT_TYPE) {
				String[] strArray = new String[] { 
					getString(R.string.TALK_FUNC_POPUP_DELETE), getString(R.string.TALK_FUNC_POPUP_INSERT_ABOVE), getString(R.string.TALK_FUNC_POPUP_INSERT_BELOW), getString(R.string.TALK_FUNC_POPUP_EDIT), getString(R.string.TALK_FUNC_POPUP_CANCEL)
				};
				// Rows: 0 deletes, 1 inserts text above (at position), 2 inserts below (position +
				// 1), 3 edits, and 4 cancels.
				new AlertDialog.Builder(LifeTalkPostActivity.this)
					.setTitle(R.string.TALK_FUNC_POPUP_TITLE)
					.setItems(strArray, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case 0 : 
									delete(position); 
									break; 
								case 1 : 
									createNewText(position); 
									break;
								case 2 : 
									createNewText(position + 1); 
									break;
								case 3 : 
									modifyText(position, ((ZibitTalkElement) getItem(position)).text);
									break;
								default :
									dialog.dismiss();
									break;
							}
						}
					})
					.show();
			} else {
				// Photo rows offer the same delete and insert actions but no edit; the cancel row
				// matches no case.
				String[] strArray = new String[] { 
					getString(R.string.TALK_FUNC_POPUP_DELETE), getString(R.string.TALK_FUNC_POPUP_INSERT_ABOVE), getString(R.string.TALK_FUNC_POPUP_INSERT_BELOW), getString(R.string.TALK_FUNC_POPUP_CANCEL)
				};
				new AlertDialog.Builder(LifeTalkPostActivity.this)
					.setTitle(R.string.TALK_FUNC_POPUP_TITLE)
					.setItems(strArray, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case 0 : delete(position); break; 
								case 1 : createNewText(position); break;
								case 2 : createNewText(position + 1); break;
							}
						}
					})
					.show();
			}
		}
	}
}
