/*
 * Twitter client built on twitter4j's AsyncTwitter. The constructor sets the consumer key and
 * secret. initInstance loads the access token and secret from the shared preferences and marks the
 * client enabled, and sendPost and me call it themselves before checking isEnabled. doAuthenticate
 * and doLogout both clear the stored tokens and replace the AsyncTwitter instance, and
 * doAuthenticate then shows GZSnsTwitterAuthDialog. Posts go through AsyncTwitter with a listener,
 * and photos through twitter4j's media upload on their own thread, with results and errors passed
 * to the caller's GZSnsListener.
 */
package kr.cysavik.toytaku.sns;

import android.app.Activity;
import android.content.SharedPreferences;

import com.facebook.Session;

import java.io.File;

import kr.cysavik.toytaku.util.GZLog;
import kr.cysavik.toytaku.util.GZUtil;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

/**
 * twitter를 관리하는 Client 클래스
 * 
 */
final class GZSnsTwitter extends GZSns {
	

	// SharedPreferences에서 사용하는 응용프로그램에서 사용되는 데이터저장용키값들
    public static final String USERPREFS_TWITTER_TOKEN_KEY = "twitter_accessToken";
    public static final String USERPREFS_TWITTER_SECRET_TOKEN_KEY = "twitter_secretToken";
    /**
     * Shares its string with USERPREFS_TWITTER_TOKEN_KEY, so both constants name the same
     * preferences entry, as the next constant does with the secret key.
     */
    public static final String USERPREFS_TWITTER_REQUEST_TOKEN_KEY = "twitter_accessToken";
    public static final String USERPREFS_TWITTER_REQUEST_SECRET_TOKEN_KEY = "twitter_secretToken";
	/**
	 * Set only by a successful initInstance and cleared by doLogout. The post, photo and profile
	 * calls check it before doing any work.
	 */
	private boolean enabled = false;
	
	private String consumerKey;
	private String consumerSecret;
	private AsyncTwitter twitter;
	
    public GZSnsTwitter(String twitterConsumerKey, String twitterConsumerSecret) throws Exception {
    	
    	twitter = new AsyncTwitterFactory().getInstance();
    	
    	this.consumerKey = twitterConsumerKey;
    	this.consumerSecret = twitterConsumerSecret;
    	
    	
    	// On IllegalStateException the instance is shut down and the call is retried once on a
    	// fresh one. Any failure of the retry, or any other exception, is rethrown to the builder.
    	try {
			twitter.setOAuthConsumer(twitterConsumerKey,twitterConsumerSecret);
		} catch(IllegalStateException e){
			twitter.shutdown();
			
	    	twitter = new AsyncTwitterFactory().getInstance();
	    	
	    	try {
				twitter.setOAuthConsumer(twitterConsumerKey,twitterConsumerSecret);
			} catch (Exception ee) {
				throw ee;
			}
		} catch (Exception e) {
			throw e;
		}
    	

    }
    
    public AsyncTwitter getTwitterInstance() {
    	
    	return twitter;
    }
    
	public boolean isEnabled() {
        return enabled;
	}

	public boolean initInstance() {
    	boolean result = true;
        // An already enabled client returns true without reading the preferences again.
        if (!isEnabled()) {
        	String access_token = prefs.getString(USERPREFS_TWITTER_TOKEN_KEY, null);
        	String secret_token = prefs.getString(USERPREFS_TWITTER_SECRET_TOKEN_KEY, null);
			GZLog.d("access_token :" + (access_token != null));
			GZLog.d("secret_token :" + (secret_token != null));
        	// Both values must be present. clearTwitterToken stores nulls, which remove the
        	// entries, so they read back here as the null default.
        	if (access_token != null && secret_token != null) {
        		try {
    				twitter.setOAuthAccessToken(new AccessToken(access_token, secret_token));
    				enabled = true;
        		} catch(Exception e){
        			e.printStackTrace();
        			result = false;
        		}
        	} else {
        		result = false;
        	}
        }
        return result;
	}

	
	
	

	public void doAuthenticate(Activity activity, final GZSnsListener listener) {
		if(activity == null){
			if (listener != null) 
				listener.onError(new Exception("wrong activity"), "wrong activity");
			return;
		}else if (isEnabled()) {
			listener.onError(new Exception("already auth"), "authed");
            return;
		}
		
		// Stored tokens and the instance are reset before the dialog opens, so the dialog starts
		// from an instance that holds only the consumer pair.
		clearTwitterToken();
		twitter.shutdown();
    	twitter = new AsyncTwitterFactory().getInstance();
    	twitter.setOAuthConsumer(consumerKey, consumerSecret);
		new GZSnsTwitterAuthDialog(activity, this, listener).show(); 
     
	}

	public void doLogout(Activity activity, final GZSnsListener listener) {
		enabled = false;
		clearTwitterToken();
		// Logout changes only local state: the enabled flag, the stored tokens and the
		// AsyncTwitter instance.
		listener.onComplete("logout success");
		twitter.shutdown();
    	twitter = new AsyncTwitterFactory().getInstance();
    	twitter.setOAuthConsumer(consumerKey, consumerSecret);
	}
	
	private void clearTwitterToken() {
		SharedPreferences.Editor editor = prefs.edit();;
		editor.putString(USERPREFS_TWITTER_TOKEN_KEY, null);
		editor.putString(USERPREFS_TWITTER_SECRET_TOKEN_KEY, null);
		editor.commit();
	}
	
	public void sendPost(String msg, final GZSnsListener listener) {
		// Loads stored tokens first, so a client that the web view activity authorized becomes
		// usable without a separate initInstance call.
		initInstance();
        if (isEnabled()) {
        	// Each call adds another listener to the same AsyncTwitter, and earlier listeners stay
        	// registered, so they also receive later status updates.
        	twitter.addListener(new TwitterAdapter() {
        		@Override
        		public void updatedStatus(Status statuses) {
        			if (statuses == null) {
        				if (listener != null) {
        					listener.onError(new Exception("return status is null"), "return status is null");
        				}
        			} else if (listener != null) {
        				listener.onComplete(statuses.getText());
        			}
        		}

        		@Override
        		public void onException(TwitterException te, TwitterMethod method) {
        			if (listener != null) {
        				listener.onError(te, "updateStatus failed");
        			}
        		}
        	});
        	twitter.updateStatus(msg);
        } else {
        	if (listener != null) 
        		listener.onError(new Exception("twitter not enabled"), "twitter not enabled");
        }
        
	} 
	
	public void sendPhoto(String msg, String filePath, final GZSnsListener listener) {
		// Unlike sendPost, this does not call initInstance, so it needs an earlier initInstance or
		// sendPost to be enabled.
		if (filePath == null) {
			if (listener != null) {
				listener.onError(new Exception("imgpath null"), "imgpath null");
			}
		} else if (isEnabled()) {
			final File f = new File(filePath);
			// A false result from GZUtil.isContainBytesFromFile stops here, before any network
			// work.
			if (GZUtil.isContainBytesFromFile(f) == false) {
				if (listener != null) 
					listener.onError(new Exception("wrong imgpath"), "wrong imgpath");
			} else {
				// The upload blocks, so it runs on a new thread and the listener is called on that
				// thread.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						ImageUpload imageUpload = null;
						try {
							ConfigurationBuilder builder = new ConfigurationBuilder();
							builder.setOAuthConsumerKey(consumerKey);
							builder.setOAuthConsumerSecret(consumerSecret);
							// The access token that initInstance set on the AsyncTwitter is copied
							// into a separate configuration for the upload factory.
							builder.setOAuthAccessToken(twitter.getOAuthAccessToken().getToken());
							builder.setOAuthAccessTokenSecret(twitter.getOAuthAccessToken().getTokenSecret());
							builder.setMediaProvider("TWITTER");
							Configuration conf = builder.build();
							imageUpload = new ImageUploadFactory(conf).getInstance();
							
							String retString =
								imageUpload.upload(f, (msg==null)?"":msg);
							if (retString == null) {
								if (listener != null) {
		        					listener.onError(new Exception("return status is null"), "return status is null");
		        				}
		        			} else if (listener != null) {
		        				listener.onComplete(retString);
		        			}
						} catch (TwitterException e) {
							e.printStackTrace();
			        		if (listener != null) {
			        			listener.onError(e, "updateStatus failed");
			        		}
						}
					}
				});
		        thread.start();
			}
		} else {
			if (listener != null) 
				listener.onError(new Exception("twitter not enabled"), "twitter not enabled");
		}
	} 
	
	public void me(GZSnsListener listener) {
		initInstance();
        if (isEnabled()) {
        	try {
				// The user lookup is sent asynchronously and its result goes to AsyncTwitter's
				// listeners. This listener only hears about exceptions thrown during the call
				// itself.
				twitter.showUser(twitter.getId());
			} catch (IllegalStateException e) {
				e.printStackTrace();
        		if (listener != null) {
        			listener.onError(e, "showUser failed");
        		}
			} catch (TwitterException e) {
				e.printStackTrace();
        		if (listener != null) {
        			listener.onError(e, "showUser failed");
        		}
			}
        } else {
        	if (listener != null) 
        		listener.onError(new Exception("twitter not enabled"), "twitter not enabled");
        }
        
	}

	public String getAccessToken() {
		// Read straight from the preferences, so stored tokens are returned even before
		// initInstance enables the client.
		return prefs.getString(USERPREFS_TWITTER_TOKEN_KEY, null);
	}

	public String getAccessTokenSecret() {
		return prefs.getString(USERPREFS_TWITTER_SECRET_TOKEN_KEY, null);
	}
	
	@Override
	public void sendUrlShare(String name, String url, String caption,
			String description, String message, GZSnsListener listener) {
		// Link sharing and the session methods below belong only to the Facebook client and throw
		// here.
		throw  new UnsupportedOperationException("\uad6c\ud604\ud558\uc9c0 \uc54a\uc740 \uae30\ub2a5\uc785\ub2c8\ub2e4.");
	}
	

	@Override
	public Session makeSession(Activity activity) {
		throw  new UnsupportedOperationException("\uc0ac\uc6a9\ub418\uc9c0 \uc54a\ub294 \uba54\uc18c\ub4dc\uc785\ub2c8\ub2e4.");
	}
	@Override
	public Session makeSession(Activity activity, GZSnsListener listener) {
		throw  new UnsupportedOperationException("\uc0ac\uc6a9\ub418\uc9c0 \uc54a\ub294 \uba54\uc18c\ub4dc\uc785\ub2c8\ub2e4.");
	}

	@Override
	public Session getSession() {
		throw  new UnsupportedOperationException("\uc0ac\uc6a9\ub418\uc9c0 \uc54a\ub294 \uba54\uc18c\ub4dc\uc785\ub2c8\ub2e4.");
	}

	@Override
	public void deleteSession() {
		throw  new UnsupportedOperationException("\uc0ac\uc6a9\ub418\uc9c0 \uc54a\ub294 \uba54\uc18c\ub4dc\uc785\ub2c8\ub2e4.");
		
	}
}
