/*
 * Shows an editable draft of a share post for one item or collection and sends it when the user
 * submits. The Intent supplies the item or collection plus a provider id, which is the view id of
 * the row tapped in the share popup. onCreate fills the icon, title and prefilled text for that
 * provider. On submit, the Twitter branch logs the share with ZibitAPI and posts the edited text
 * through GZSns. If Twitter is not yet enabled, it authenticates first and then replays the same
 * click.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitCollection;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitSnsUtil;
import kr.cysavik.toytaku.sns.GZSns;
import kr.cysavik.toytaku.sns.GZSnsListener;
import kr.cysavik.toytaku.util.GZLog;

/**
 * 소셜 서비스 공유에 사용되는 에디터 액티비티
 *
 */
public class ShareEditorActivity extends Activity implements View.OnClickListener {
	/**
	 * Twitter prefill is the name, a space, the web URL and a trailing space. For example, name
	 * "Robo" and URL "u" give "Robo u ", so the cursor lands after a space.
	 */
	private final static String TWITTER_EDITOR_FORMAT = "%s %s ";
	/**
	 * Facebook prefill carries only the name plus a trailing space; the link travels separately,
	 * not in the text.
	 */
	private final static String FACEBOOK_EDITOR_FORMAT = "%s ";

	/**
	 * Defaults to 0 when the extra is absent, which matches neither switch case, so the text stays
	 * empty and submit does nothing.
	 */
	private int serviceProviderId;
	private ZibitItem item;
	private ZibitCollection collection;
	private String shareName;
	private String shareWebUrl;
	/**
	 * Id sent with the share log request to the server.
	 */
	private int shareId;

	private EditText shareContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_editor);

		/*
		 * Intent에서 데이터 수령 item, collection, serviceProviderId의 값.
		 */
		serviceProviderId = getIntent().getIntExtra("serviceProviderId", 0);
		item = getIntent().getParcelableExtra("item");
		collection = getIntent().getParcelableExtra("collection");

		// An item wins over a collection if both are passed. With neither, the share fields stay
		// null and String.format inserts the word "null".
		if (item != null) {
			shareName = item.name;
			shareWebUrl = item.webUrl;
			shareId = item.id;
		} else if (collection != null) {
			shareName = collection.name;
			shareWebUrl = collection.webUrl;
			shareId = collection.id;
		}

		ImageView shareIcon = (ImageView) findViewById(R.id.imageView_share_sp_icon);
		TextView shareTitle = (TextView) findViewById(R.id.textView_share_sp_title);
		shareContent = (EditText) findViewById(R.id.editText_share_content);

		/*
		 * ServiceProvider는 Activity layout에서 선언한 id값과 매치됨. (R.id.layout_Share00 == FACEBOOK)
		 */
		switch (serviceProviderId) {
		case R.id.layout_Share00:
			shareIcon.setImageResource(R.drawable.popup_icon_share00);
			shareTitle.setText(R.string.ITEM_DETAIL_VIEW_SHARE_ACTION_SHEET_FACEBOOK);
			shareContent.setText(String.format(FACEBOOK_EDITOR_FORMAT, shareName));
			shareContent.setHint(R.string.HINT_ABOUT_FACEBOOK_SHARE);
			// Puts the cursor at the end so typing appends to the prefilled text.
			shareContent.setSelection(shareContent.length());
			/* 키보드를 띄운다 */
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		case R.id.layout_Share01:
			shareIcon.setImageResource(R.drawable.popup_icon_share01);
			shareTitle.setText(R.string.ITEM_DETAIL_VIEW_SHARE_ACTION_SHEET_TWITTER);
			shareContent.setText(String.format(TWITTER_EDITOR_FORMAT, shareName, shareWebUrl));
			shareContent.setHint(R.string.HINT_ABOUT_TWITTER_SHARE);
			shareContent.setSelection(shareContent.length());
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		}

		Button shareCancelButton = (Button) findViewById(R.id.btn_share_cancel);
		Button shareSubmitButton = (Button) findViewById(R.id.btn_share_submit);

		shareCancelButton.setOnClickListener(this);
		shareSubmitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		// Cancel also returns RESULT_OK. The popup finishes on any result for this request, so the
		// code is not inspected.
		if (v.getId() == R.id.btn_share_cancel) {
			/* Cancel */
			setResult(RESULT_OK);
			finish();
		} else {
			/* Send share content */
			final String shareContentStr = shareContent.getText().toString();
			switch (serviceProviderId) {
			case R.id.layout_Share01:
				final GZSns twitter = ZibitSnsUtil.getTwitter(ShareEditorActivity.this);
				// Runs on every submit, before the enabled check decides between posting and
				// authenticating.
				twitter.initInstance();
				if (twitter.isEnabled()) {
					final ZibitAPI api = new ZibitAPI();
					// The share is logged before the post is sent, whatever the post's outcome.
					// Logging errors are ignored.
					api.logShare("twitter", shareId, new ZibitAPI.ZibitAPIListener() {

						@Override
						public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
						}

						@Override
						public void onComplete(ZibitResultSet resultSet, int requestTag) {
							GZLog.d("complete");
						}
					});
					// Every callback hops to the UI thread via runOnUiThread, because Toast and
					// finish must run there.
					twitter.sendPost(shareContentStr, new GZSnsListener() {

						@Override
						public void onError(Exception exception, final String statusMessage) {
							// On failure only a toast appears; the editor stays open so the user
							// can submit again.
							ShareEditorActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(ShareEditorActivity.this, statusMessage, Toast.LENGTH_LONG).show();
								}
							});
						}

						@Override
						public void onComplete(String statusMessage) {
							ShareEditorActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(ShareEditorActivity.this, R.string.SHARE_VIA_TWITTER_SUCCESS, Toast.LENGTH_LONG).show();
									// Only a successful post closes the editor from the submit
									// path.
									setResult(RESULT_OK);
									finish();
								}

							});
						}
					});
				} else {
					/* 인증 후 다시 전송 시도 */
					twitter.doAuthenticate(ShareEditorActivity.this, new GZSnsListener() {

						@Override
						public void onError(Exception exception, final String statusMessage) {
							ShareEditorActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(ShareEditorActivity.this, statusMessage, Toast.LENGTH_SHORT).show();
								}

							});
						}

						@Override
						public void onComplete(String statusMessage) {
							ShareEditorActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Replays the click with the same submit view, so the init and
									// enabled check run again with the current text. If Twitter is
									// still not enabled, authentication starts again.
									onClick(v);
								}

							});
						}
					});
				}
				break;
			}
		}
	}
}
