/*
 * Runs Twitter OAuth sign-in inside a full-screen WebView dialog. Each show starts a worker thread
 * that fetches a request token, saves it in the service's SharedPreferences and loads the
 * authorization URL on the UI thread. The WebViewClient watches page starts for the callback URL:
 * a denial or malformed callback closes the dialog, and an oauth_verifier is exchanged on a second
 * thread for an access token that replaces the saved pair. onCreate must build the spinner and
 * WebView before the show handler uses them.
 */
package kr.cysavik.toytaku.sns;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.util.GZLog;
import kr.cysavik.toytaku.util.GZUtil;

import twitter4j.AsyncTwitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class GZSnsTwitterAuthDialog extends Dialog{

    static final float[]   DIMENSIONS_DIFF_LANDSCAPE = {20, 60};

    static final float[]   DIMENSIONS_DIFF_PORTRAIT  = {40, 60};

    /**
     * One shared instance, applied to the WebView so it fills its padded container.
     */
    static final FrameLayout.LayoutParams FILL   = new FrameLayout.LayoutParams(
                                                         ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.MATCH_PARENT);

    static final int       MARGIN    = 4;

    static final int       PADDING   = 2;

    static final String    DISPLAY_STRING = "touch";

    static final String    FB_ICON   = "icon.png";

    static final int       FB_BLUE   = 0xFF6D84B4;

    private String         mUrl;

    private GZSnsListener  mListener;

    /**
     * Shown while the request token is fetched in onShow and dismissed whether that fetch succeeds
     * or fails.
     */
    private ProgressDialog mSpinner;

    private ImageView      mCrossImage;

    private FrameLayout    mContent;

    private WebView         mWebView;

    private GZSnsTwitter    sns;
    
    /**
     * Kept so worker threads can post WebView and listener calls back to the UI thread with
     * runOnUiThread.
     */
    private Activity		activity;

    /**
     * Creates the Twitter login dialog.
     * 
     * @param activity
     *            The {@link Activity} that shows this dialog.
     * @param nxSnsTwitter
     *            The Twitter service holding the client and preferences.
     * @param listener
     *            The {@link GZSnsListener} notified on login success or failure.
     */
    public GZSnsTwitterAuthDialog(final Activity activity, GZSnsTwitter nxSnsTwitter, GZSnsListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = listener;
        sns = nxSnsTwitter;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getContext().getString(R.string.LOADING));
        // Window features must be requested before content is added, so this precedes
        // addContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new FrameLayout(getContext());

        // The token request starts only once the dialog is visible, and again on every later show.
        setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(final DialogInterface dialog) {
				mSpinner.show();
		        // getOAuthRequestToken is a blocking network call, so it runs off the UI thread.
		        Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							final RequestToken requestToken = sns.getTwitterInstance().getOAuthRequestToken();
							
							SharedPreferences.Editor editor = sns.getSharedPreferences().edit();
							// The request token is stored under the access-token keys; a
							// successful login later overwrites both entries with the access
							// token.
							editor.putString("twitter_accessToken", requestToken.getToken());
							editor.putString("twitter_secretToken", requestToken.getTokenSecret());
							editor.commit();
							
							mSpinner.dismiss();
							// WebView methods must run on the UI thread, so the load is posted
							// back to the activity.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mWebView.loadUrl(requestToken.getAuthorizationURL());
									GZLog.d("requestToken auth url : " + requestToken.getAuthorizationURL());
								}
							});
						} catch (TwitterException e) {
							mSpinner.dismiss();
							e.printStackTrace();
						    if (mListener != null)
						    	mListener.onError(e, e.toString());
							// On either failure the listener is told and the dialog closes, so the
							// user is not left on the placeholder page.
							dialog.dismiss();
						} catch (Exception e){
							mSpinner.dismiss();
							e.printStackTrace();
						    if (mListener != null)
						    	mListener.onError(e, e.toString());
							dialog.dismiss();
						}
					}
				});
		        thread.start();
			}
		});
        setUpWebView(20);
        
        addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setUpWebView(int margin) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Routes page starts to the client below, which detects the OAuth callback URL.
        mWebView.setWebViewClient(webViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Placeholder text shown until the worker thread supplies the authorization URL.
        mWebView.loadData("Loading...", "text/plain", "UTF8");
        mWebView.setLayoutParams(FILL);
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(mWebView);
        mContent.addView(webViewContainer);
    }

	private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            GZLog.d(url);
            // The denied check must come first, because a denied callback also starts with the
            // general callback prefix tested next.
            if (url.startsWith("http://www.auth-callback.example/twitauth?denied=")) {
            	view.stopLoading();
		    	dismiss();
            } else if (url.startsWith("http://www.auth-callback.example/twitauth")) {
            	Map<String,String> map;
            	// Strips the prefix and splits on '?'; for prefix +
            	// "?oauth_token=t&oauth_verifier=v" this gives ["",
            	// "oauth_token=t&oauth_verifier=v"], length 2.
            	String[] webMessage = url.replace("http://www.auth-callback.example/twitauth", "").split("\\?");
            	// More than one '?' makes the callback malformed, so the dialog closes without
            	// reporting anything.
            	if (webMessage.length>2) {
            		view.stopLoading();
    		    	dismiss();
            	} else {
            		// Callback reached: read the verifier from the query string
            		map = (webMessage.length==2)?GZUtil.parseQueryString(webMessage[1]):null;
    		    	// A callback without a query, or with no oauth_verifier pair, leaves this
    		    	// null.
    		    	final String oauthVerifier = (map != null) ? map.get("oauth_verifier") : null;
    		    	if(oauthVerifier != null) {
						// The access-token exchange is a network call on its own thread. The
						// dialog is dismissed at once without waiting for it. A TwitterException
						// there is logged and reported to the listener through onError.
						final AsyncTwitter twitter = sns.getTwitterInstance();
			        	GZLog.d("twitter thread start  ");
			        	Thread oauthAccessTokenThread = new Thread(new Runnable() {
			    			
			    			@Override
			    			public void run() {
								try {
									AccessToken accessToken = twitter.getOAuthAccessToken(oauthVerifier);
									
									if (accessToken != null) {
										GZLog.d("accessToken received");
										SharedPreferences.Editor editor = sns.getSharedPreferences().edit();
										// Replaces the request-token values saved in onShow with
										// the access token and secret.
										editor.putString("twitter_accessToken", accessToken.getToken());
										editor.putString("twitter_secretToken", accessToken.getTokenSecret());
										editor.commit();
										twitter.setOAuthAccessToken(accessToken);
										sns.initInstance();
								    	// Called on this worker thread, whereas onError below is
								    	// posted to the UI thread.
								    	mListener.onComplete("Login Success");
									} else {
										GZLog.d("accessToken null");
									}
								} catch (final TwitterException e) {
									GZLog.d(e.toString());
									e.printStackTrace();
									if (mListener != null) {
										// Posted to the UI thread because a listener such as
										// SimpleGZSnsListener builds an AlertDialog in onError.
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mListener.onError(e, e.toString());
											}
										});
									}
								}					
			    			}
			    		});
			        	oauthAccessTokenThread.start();
    	    			mSpinner.dismiss();
    			    	view.stopLoading();
    			    	dismiss();
    		    	} else {
    			    	// No verifier: the dialog closes without notifying the listener.
    			    	view.stopLoading();
    			    	dismiss();
    		    	}
            	}
		    	return;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

            GZLog.d(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            GZLog.d(url);
            super.onPageFinished(view, url);
        }

    };



	
}
