/*
 * Shows an OAuth authorization page in a WebView and finishes with a result once the page
 * redirects to the callback address. The page address comes from the INTENT_EXTRA_AUTH_URL extra.
 * A redirect carrying oauth_verifier starts a background thread that exchanges it for an access
 * token, stores the token and secret in the NXSNS preferences under GZSnsTwitter's keys and sets
 * RESULT_OK. A denied redirect or a failed exchange sets RESULT_CANCELED.
 */
package kr.cysavik.toytaku.sns;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import kr.cysavik.toytaku.util.GZLog;
import kr.cysavik.toytaku.util.GZUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Twitter 인증 웹 뷰
 * 
 */
public class GZSnsTwitAuthWebViewActivity extends Activity {	
	
	public static final String INTENT_EXTRA_AUTH_URL = "twit_auth_url";
	
    @Override
	public void onBackPressed() {
            GZLog.d("Back ");
            super.onBackPressed();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		// Without the extra, the activity finishes at once and sets no result.
		String authurl = (String)getIntent().getCharSequenceExtra(INTENT_EXTRA_AUTH_URL);
		if(authurl == null){
			finish();
		}else{
			
			CookieManager cookieManager = CookieManager.getInstance();
			// Cookies are removed before loading so the page cannot reuse an earlier login's
			// cookies.
			cookieManager.removeAllCookie();
			webview.loadUrl(authurl);
			webview.setWebViewClient(webViewClient);
			setContentView(webview);
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean flag = true;
			GZLog.d(" " + url);
	        // The denied check comes first because a denied redirect also starts with the plain
	        // callback prefix.
	        if(url.startsWith("http://www.callback.example/twitauth?denied=")){
				setResult(RESULT_CANCELED);
				finish();
	        }
	        else if(url.startsWith("http://www.callback.example/twitauth")){
	        	Map<String,String> map = null;
				// Removing the prefix and splitting on ? leaves an empty first part and the query
				// second; e.g. prefix?oauth_token=a&oauth_verifier=b gives ["",
				// "oauth_token=a&oauth_verifier=b"].
				final String[] webMessage = url.replace("http://www.callback.example/twitauth", "").split("\\?");
				if(webMessage.length <= 2){
					if(webMessage.length == 2){
						map  = GZUtil.parseQueryString(webMessage[1]);
					}
					final String oauthVerifier = map == null ? null : map.get("oauth_verifier");
					if(oauthVerifier != null){
						Thread t = new Thread(new Runnable() {
							public void run() {
								final Twitter twitter = new TwitterFactory().getInstance();
								try {
									AccessToken accessToken = twitter.getOAuthAccessToken(oauthVerifier);
									getIntent();
									
									if(accessToken == null){
										GZLog.d("accessToken null");
									
									} else {
										 SharedPreferences.Editor editor = getSharedPreferences("NXSNS", 0).edit();;
										 editor.putString(GZSnsTwitter.USERPREFS_TWITTER_TOKEN_KEY, accessToken.getToken());
										 editor.putString(GZSnsTwitter.USERPREFS_TWITTER_SECRET_TOKEN_KEY, accessToken.getTokenSecret());
										 editor.commit();
										 
										 twitter.setOAuthAccessToken(accessToken);
											setResult(RESULT_OK);
											finish();
									}
								
								} catch (TwitterException e) {
									GZLog.d(e.toString());
									e.printStackTrace();
									setResult(RESULT_CANCELED);
									finish();
								}
						
								
							}
						});
						t.start();
						// Returning false lets the WebView load the callback page while the token
						// exchange runs.
						return false;
					}
				}
	        } else{
	        	return super.shouldOverrideUrlLoading(view,url);
	        }
			// Callback redirects without a verifier, and the denied case, return true, so the
			// WebView does not load them.
			return flag;
		}
	};
	


}
