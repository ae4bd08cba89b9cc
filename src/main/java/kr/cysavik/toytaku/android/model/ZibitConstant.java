/*
 * Gathers shared constants: talk board and header type codes, bundle argument keys, the file URI
 * scheme, Twitter callback settings, a preference key, collection colors and activity request
 * codes.
 */
package kr.cysavik.toytaku.android.model;

/**
 * Interface fields are implicitly public, static and final, so a static import exposes them, as
 * ZibitImageStoreLoader does with SCHEME_FILE.
 */
public interface ZibitConstant {

	static final int LIFE_TALK_BOARD_ID = 10001;
	static final int TALK_HEADER_TYPE_NONE = 0;
	static final int TALK_HEADER_TYPE_LIFE = 1;
	static final int TALK_HEADER_TYPE_INFO = 2;
	static final int TALK_HEADER_TYPE_GIVE = 3;
	static final int TALK_HEADER_TYPE_TRADE = 4;
	static final int TALK_HEADER_TYPE_HUMOR = 5;
	static final int TALK_HEADER_TYPE_QUESTION = 6;

	static final String TALK_ELEMENT_DELIMITER = "__zziibbiitt__";

	static final int COLLECTION_POST_MODE = 0;
	static final int COLLECTION_EDIT_MODE = 1;

	static final int MEDIA_TYPE = 0;

	static final String ARGS_ZIBIT_ITEM_JSON = "ARGS_ZIBIT_ITEM_JSON";
	static final String ARGS_ZIBIT_ITEM = "ARGS_ZIBIT_ITEM";
	static final String ARGS_POSTED_ITEM_ID = "ARGS_POSTED_ITEM_ID";

	/**
	 * ZibitImageStoreLoader tests a URI with contains against this value to tell a stored local
	 * file from a remote address.
	 */
	static final String SCHEME_FILE = "file://";

	static final String TWITTER_CALLBACK_URL = "oauth://kr.cysavik.toytaku.TWITTER_CALLBACK";
	static final String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_token";

	static final String PREF_KEY_TALK_RESOURCE_INFO = "TalkResourceInfo";

	/**
	 * Written as #RRGGBB, a form Color.parseColor accepts without an alpha part.
	 */
	static final String COLLECTION_COLOR1 = "#ffba00";
	static final String COLLECTION_COLOR2 = "#37b6ff";
	static final String COLLECTION_COLOR3 = "#ff6091";
	static final String COLLECTION_COLOR4 = "#5bffbc";
	static final String COLLECTION_COLOR5 = "#ae66ff";

	/**
	 * Distinct values, so a result handler can tell which request a result answers.
	 */
	static interface RequestCode {

		/** 사진찍기 */
		static final int REQUEST_CAMERA = 1;

		/** 앨범 */
		static final int REQUEST_ALBUM = 2;

		/** 외부 갤러리 */
		static final int REQUEST_EXTERNAL_GALLERY = 3;

	}
}
