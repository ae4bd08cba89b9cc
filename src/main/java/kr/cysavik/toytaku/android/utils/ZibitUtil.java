package kr.cysavik.toytaku.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.RootFragmentActivity;
import kr.cysavik.toytaku.android.ZibitApplication;
import kr.cysavik.toytaku.android.model.ClickSpan;
import kr.cysavik.toytaku.android.model.ZibitConstant;
import kr.cysavik.toytaku.android.popup.ForceUpdatePopupActivity;
import kr.cysavik.toytaku.android.popup.LoginPopupActivity;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitUpdateKeyValueInfo;
import kr.cysavik.toytaku.util.GZLog;

/**
 * Static helpers shared by the screens: login gate and popups, keyboard, default profile images,
 * row colours, returning to the main screen and small text utilities.
 */
public final class ZibitUtil
{
	private static final int[] PROFILE_DEFAULT_IMAGES = { R.drawable.profile_default_0, R.drawable.profile_default_1,
			R.drawable.profile_default_2, R.drawable.profile_default_3, R.drawable.profile_default_4 };
	private static final int[] PROFILE_DEFAULT_ROUND_IMAGES = { R.drawable.profile_default_round_0, R.drawable.profile_default_round_1,
			R.drawable.profile_default_round_2, R.drawable.profile_default_round_3, R.drawable.profile_default_round_4 };

	private static final int[] COLORABLE_BACKGROUNDS = { 0xFFF26B5B, 0xFFF5A623, 0xFF4CAF50, 0xFF2F9BD8, 0xFF9C5BC8, 0xFF607D8B };
	private static final int[] TALK_COLORABLE_BACKGROUNDS = { 0xFFFDE3DF, 0xFFFFF1D6, 0xFFE1F2E2, 0xFFDCEFFA };

	/**
	 * False, after opening the login popup, when the user is logged out and the server requires a
	 * login to view contents.
	 */
	public static boolean checkLogin(Activity activity) {
		ZibitPref pref = ZibitPref.getInstance();
		if (!pref.isLogin() && pref.isNeedLoginToViewContents()) {
			showLoginPopup(activity);
			return false;
		}
		return true;
	}

	public static void showLoginPopup(Activity activity) {
		activity.startActivity(new Intent(activity, LoginPopupActivity.class));
	}

	/**
	 * Stores the account of a successful login or join and returns to the main screen, which
	 * closes the login screens above it.
	 */
	public static void login(Activity activity, ZibitResultSet resultSet) {
		ZibitPref.getInstance().setAccount(resultSet.info.account);
		dispatchMain(activity);
	}

	public static void dispatchMain(Activity activity) {
		activity.startActivity(getMainIntent(activity));
		activity.finish();
	}

	/**
	 * RootFragmentActivity opens the item once it is on top.
	 */
	public static void dispatchMain(Activity activity, int itemId) {
		Intent intent = getMainIntent(activity);
		intent.putExtra(ZibitConstant.ARGS_POSTED_ITEM_ID, itemId);
		activity.startActivity(intent);
		activity.finish();
	}

	private static Intent getMainIntent(Activity activity) {
		Intent intent = new Intent(activity, RootFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static void hideKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		View view = focused != null ? focused : activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Posted, so it also works while the view is still being laid out.
	 */
	public static void showKeyboard(final EditText editText) {
		editText.requestFocus();
		editText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	/**
	 * Drawable id of the square default profile image; the colour depends on the user id.
	 */
	public static int getColorfulProfileDefaultImage(int userId) {
		return PROFILE_DEFAULT_IMAGES[userId % PROFILE_DEFAULT_IMAGES.length];
	}

	public static int getColorfulRoundedProfileDefaultImage(int userId) {
		return PROFILE_DEFAULT_ROUND_IMAGES[userId % PROFILE_DEFAULT_ROUND_IMAGES.length];
	}

	/**
	 * ARGB colour of the row at position; the palette repeats.
	 */
	public static int getColorableBackground(int position) {
		return COLORABLE_BACKGROUNDS[position % COLORABLE_BACKGROUNDS.length];
	}

	public static int getTalkColorableBackground(int position) {
		return TALK_COLORABLE_BACKGROUNDS[position % TALK_COLORABLE_BACKGROUNDS.length];
	}

	public static void showErrorPopup(int messageResId, Activity activity) {
		showErrorPopup(activity.getString(messageResId), activity);
	}

	public static void showErrorPopup(String message, Activity activity) {
		showPopup(activity.getString(R.string.ALERT_VIEW_ERROR_TITLE), message, activity);
	}

	/**
	 * Shows the stored notice once; it is cleared so the next start does not show it again.
	 */
	public static void showNoticePopup(Activity activity) {
		ZibitPref pref = ZibitPref.getInstance();
		String content = pref.getNoticePopupContent();
		pref.setNoticePopupContent(null);
		showPopup(activity.getString(R.string.MAIN_MENU_NOTICE), Html.fromHtml(content), activity);
	}

	private static void showPopup(String title, CharSequence message, Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(activity.getString(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}

	public static void showForceUpdatePopup(ZibitUpdateKeyValueInfo info, Activity activity) {
		Intent intent = new Intent(activity, ForceUpdatePopupActivity.class);
		intent.putExtra("info", info);
		activity.startActivity(intent);
	}

	/**
	 * BitmapUtil resolves content uris through the MediaStore DATA column with the application's
	 * resolver; that is the only column callers ask for.
	 */
	public static String getUriToFilePath(Uri uri) {
		return BitmapUtil.getFilePathFromUri(ZibitApplication.getContext(), uri);
	}

	public static String getUriToFilePath(Uri uri, ContentResolver contentResolver) {
		return getUriToFilePath(uri);
	}

	public static String getUriToFilePath(Uri uri, String column, ContentResolver contentResolver) {
		return getUriToFilePath(uri);
	}

	/**
	 * Replaces the URLSpans (from autoLink) with spans drawn without underline.
	 */
	public static void removeUnderlines(Spannable spannable) {
		for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	public static void addOnClickListenerRecursive(View view, View.OnClickListener listener) {
		view.setOnClickListener(listener);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				addOnClickListenerRecursive(group.getChildAt(i), listener);
			}
		}
	}

	public static void addOnTouchListenerRecursively(View view, View.OnTouchListener listener) {
		view.setOnTouchListener(listener);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				addOnTouchListenerRecursively(group.getChildAt(i), listener);
			}
		}
	}

	/**
	 * Runs the task in the thread pool from Honeycomb on, where execute runs tasks one at a time.
	 */
	@SafeVarargs
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			runAsyncTaskInMultipleThreads(task, params);
		} else {
			task.execute(params);
		}
	}

	@SafeVarargs
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void runAsyncTaskInMultipleThreads(AsyncTask<T, ?, ?> task, T... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Suggestion words of a Naver autocomplete reply, {"items":[[["word"],["word"]],...]}: the
	 * first entry of each suggestion. An unreadable reply gives an empty list.
	 */
	public static List<String> parseNaverSuggestions(String json) {
		List<String> words = new ArrayList<String>();
		try {
			JSONArray groups = new JSONObject(json).getJSONArray("items");
			for (int i = 0; i < groups.length(); i++) {
				JSONArray group = groups.getJSONArray(i);
				for (int j = 0; j < group.length(); j++) {
					words.add(group.getJSONArray(j).getString(0));
				}
			}
		} catch (JSONException e) {
			GZLog.e(e.toString());
			words.clear();
		}
		return words;
	}

	/**
	 * Group 1 of the last match of regex in input, or null when nothing matches.
	 */
	public static String getLastMatch(String regex, String input) {
		Matcher matcher = Pattern.compile(regex).matcher(input);
		String last = null;
		while (matcher.find()) {
			last = matcher.group(1);
		}
		return last;
	}

	/**
	 * Makes the first occurrence of clickableText in the view's text call listener when tapped.
	 */
	public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
		CharSequence text = view.getText();
		int start = text.toString().indexOf(clickableText);
		if (start < 0) {
			return;
		}

		if (text instanceof Spannable) {
			((Spannable) text).setSpan(new ClickSpan(listener), start, start + clickableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString spannable = SpannableString.valueOf(text);
			spannable.setSpan(new ClickSpan(listener), start, start + clickableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(spannable);
		}

		if (!(view.getMovementMethod() instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
