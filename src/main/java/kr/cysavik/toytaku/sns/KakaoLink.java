package kr.cysavik.toytaku.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.cysavik.toytaku.util.GZUtil;

/**
 * Sends an app link through KakaoTalk: a kakaolink://sendurl intent carrying the message, the web
 * url and, per platform, where to install and how to open the app.
 */
public class KakaoLink {
	private static final String KAKAOLINK_URI = "kakaolink://sendurl";
	private static final String API_VERSION = "2.0";

	private Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	/**
	 * True when KakaoTalk is installed to take the link.
	 */
	public boolean isAvailableIntent() {
		return GZUtil.isIntentAvailable(context, new Intent(Intent.ACTION_SEND, Uri.parse(KAKAOLINK_URI)));
	}

	/**
	 * metaInfoArray holds one map per platform with os, devicetype, installurl and executeurl.
	 * Values are encoded with encoding.
	 */
	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
		JSONArray metaInfos = new JSONArray();
		for (Map<String, String> metaInfo : metaInfoArray) {
			metaInfos.put(new JSONObject(metaInfo));
		}
		Map<String, Object> metaInfoRoot = new HashMap<String, Object>();
		metaInfoRoot.put("metainfo", metaInfos);

		String link = KAKAOLINK_URI
				+ "?url=" + encode(url, encoding)
				+ "&msg=" + encode(message, encoding)
				+ "&apiver=" + API_VERSION
				+ "&appid=" + encode(appId, encoding)
				+ "&appver=" + encode(appVer, encoding)
				+ "&appname=" + encode(appName, encoding)
				+ "&type=app"
				+ "&metainfo=" + encode(new JSONObject(metaInfoRoot).toString(), encoding);

		activity.startActivity(new Intent(Intent.ACTION_SEND, Uri.parse(link)));
	}

	private static String encode(String value, String encoding) {
		try {
			return URLEncoder.encode(value, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
