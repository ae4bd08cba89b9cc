/*
 * Turns a link string into a screen. dispatch parses the URI, sends http and https links to a web
 * view and gates feed and shop on login. For the other hosts it parses a numeric last path segment
 * and an optional eventid query. Hosts whose screen needs server data call ZibitAPI first and open
 * the screen only from the listener's onComplete; event-linked hosts go through openWithEvent.
 * Every fragment ends in open, which attaches the arguments, inserts the fragment in the centre
 * area and calls showContent(false).
 */
package kr.cysavik.toytaku.android.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import kr.cysavik.toytaku.android.FeedListActivity;
import kr.cysavik.toytaku.android.GoldShopListActivity;
import kr.cysavik.toytaku.android.ItemDetailActivity;
import kr.cysavik.toytaku.android.LifeTalkDetailFragment;
import kr.cysavik.toytaku.android.MediaChannelFragment;
import kr.cysavik.toytaku.android.RootFragmentActivity;
import kr.cysavik.toytaku.android.UserInfoActivity;
import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.webview.WebViewFragment;
import kr.cysavik.toytaku.android.webview.event.ShopProductDetailFragment;
import kr.cysavik.toytaku.android.webview.event.WebToolbarBaseFragment;
import kr.cysavik.toytaku.util.GZLog;

/**
 * Opens the screen a link names. App links are toytaku://host/id[?query]:
 * item/<itemId>, user/<userId>, talk/<talkId>, eventcomment/<eventId>, feed,
 * channel/<channelId>[?eventid=<eventId>], event/<eventId>?url=<page url>, shop,
 * shopproduct/<productId>[?eventid=<eventId>]. http(s) links open in WebViewFragment. Other
 * links are ignored.
 */
public class ZibitDispatchUtil
{
	public static void dispatch(final RootFragmentActivity activity, String uriString) {
		GZLog.d("dispatch " + uriString);
		if (TextUtils.isEmpty(uriString)) {
			return;
		}

		Uri uri = Uri.parse(uriString);
		String scheme = uri.getScheme();
		String host = uri.getHost();

		if ("http".equals(scheme) || "https".equals(scheme)) {
			Bundle args = new Bundle();
			args.putBoolean("showToolBar", true);
			args.putString("url", uriString);
			// The tag holds the whole url, so each page gets its own tag in the fragment manager.
			open(activity, new WebViewFragment(), args, "webview" + uriString);
			return;
		}
		if (!"toytaku".equals(scheme) || host == null) {
			GZLog.e("unknown link " + uriString);
			return;
		}

		if ("feed".equals(host)) {
			// Feed and shop need a login outright, while the hosts below use checkLogin, which
			// asks only when the server requires a login to view contents.
			if (!ZibitPref.getInstance().isLogin()) {
				ZibitUtil.showLoginPopup(activity);
			} else {
				open(activity, new FeedListActivity(), null, "FeedListActivity");
			}
			return;
		}
		if ("shop".equals(host)) {
			if (!ZibitPref.getInstance().isLogin()) {
				ZibitUtil.showLoginPopup(activity);
			} else {
				activity.startActivity(new Intent(activity, GoldShopListActivity.class));
			}
			return;
		}

		final int id;
		int eventId;
		try {
			id = Integer.parseInt(uri.getLastPathSegment());
			String eventParam = uri.getQueryParameter("eventid");
			// No eventid query gives 0, which openWithEvent treats as no event; a non-numeric
			// eventid drops the whole link.
			eventId = eventParam == null ? 0 : Integer.parseInt(eventParam);
		} catch (NumberFormatException e) {
			GZLog.e("unknown link " + uriString);
			return;
		}

		if ("item".equals(host)) {
			if (ZibitUtil.checkLogin(activity)) {
				new ZibitAPI(activity).item_item(id, new OpenListener() {
					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						Bundle args = new Bundle();
						// The item is passed as a Gson JSON string, not a Parcelable, under
						// ARGS_ZIBIT_ITEM_JSON.
						args.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(resultSet.info.item));
						open(activity, new ItemDetailActivity(), args, "ITEMDETAIL" + id);
					}
				});
			}
		} else if ("user".equals(host)) {
			if (ZibitUtil.checkLogin(activity)) {
				new ZibitAPI(activity).usr_usr(id, new OpenListener() {
					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						Bundle args = new Bundle();
						args.putString("zibitUser", new Gson().toJson(resultSet.info.user));
						args.putBoolean("needLoading", true);
						open(activity, new UserInfoActivity(), args, "USERINFO" + id);
					}
				});
			}
		} else if ("talk".equals(host)) {
			if (ZibitUtil.checkLogin(activity)) {
				new ZibitAPI(activity).talkTalk(id, new OpenListener() {
					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						Bundle args = new Bundle();
						args.putParcelable("talk", resultSet.info.talk);
						open(activity, new LifeTalkDetailFragment(), args, "LifeTalkDetail" + id);
					}
				});
			}
		} else if ("eventcomment".equals(host)) {
			Bundle args = new Bundle();
			args.putInt("targetId", id);
			openWithEvent(activity, id, new EventCommentListFragment(), args, "event", "EVENT_COMMENT_LIST_" + id);
		} else if ("channel".equals(host)) {
			// The screens of a media's link take the link as their tag: the search popup's back
			// button (CategoryActivity) looks for it.
			Bundle args = new Bundle();
			args.putInt("channelId", id);
			openWithEvent(activity, eventId, new MediaChannelFragment(), args, "clickedEvent", uriString);
		} else if ("event".equals(host)) {
			Bundle args = new Bundle();
			args.putString("url", uri.getQueryParameter("url"));
			// The path id is the event. The url query may be absent, giving a null url that
			// EventWebFragment does not load.
			openWithEvent(activity, id, new EventWebFragment(), args, "clickedEvent", uriString);
		} else if ("shopproduct".equals(host)) {
			Bundle args = new Bundle();
			args.putInt("productId", id);
			// Unlike event and eventcomment, the path id here is the product and the event comes
			// only from the eventid query.
			openWithEvent(activity, eventId, new ShopProductDetailFragment(), args, "clickedEvent", uriString);
		} else {
			GZLog.e("unknown link " + uriString);
		}
	}

	/**
	 * Loads the event first when eventId is not 0 and passes it under eventKey. If the event
	 * cannot be loaded the screen opens without it.
	 */
	private static void openWithEvent(final RootFragmentActivity activity, int eventId, final Fragment fragment,
			final Bundle args, final String eventKey, final String tag) {
		// 0 means no event, so the screen opens at once without a request.
		if (eventId == 0) {
			open(activity, fragment, args, tag);
			return;
		}
		new ZibitAPI(activity).event(eventId, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
				// A failed event load still opens the screen, only without the event argument.
				open(activity, fragment, args, tag);
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				// The same args bundle is filled before open attaches it to the fragment.
				args.putParcelable(eventKey, resultSet.info.event);
				open(activity, fragment, args, tag);
			}
		});
	}

	private static void open(RootFragmentActivity activity, Fragment fragment, Bundle args, String tag) {
		// Only the feed passes null; the fragment then keeps whatever arguments it already had.
		if (args != null) {
			fragment.setArguments(args);
		}
		FragmentUtil.insertCenterFragment(activity.getSupportFragmentManager(), fragment, tag);
		activity.showContent(false);
	}

	/**
	 * Request errors open nothing, as in RootFragmentActivity's routes.
	 */
	private static abstract class OpenListener implements ZibitAPI.ZibitAPIListener {
		@Override
		public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
			// Only logs the message, so the link silently does nothing.
			GZLog.e(errorMessage);
		}
	}

	/**
	 * Event web page: the page of the "url" argument with the like and comment bar of
	 * "clickedEvent".
	 */
	public static class EventWebFragment extends WebToolbarBaseFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The webview and inflated fields used below come from WebToolbarBaseFragment, so its
			// onCreateView must run first.
			super.onCreateView(inflater, container, savedInstanceState);
			hideProductView();
			String url = getArguments().getString("url");
			if (url != null) {
				webview.loadUrl(url);
			}
			return inflated;
		}
	}
}
