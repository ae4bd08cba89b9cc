/*
 * Collects a provider choice, credentials and a preferences store through setters; build() then
 * checks them and returns a configured GZSns. Call makeKeyStorage, setSnsProvider and the chosen
 * provider's setters before build(). build() creates a GZSnsTwitter from the consumer key and
 * secret, or a GZSnsFacebook from the permissions, and hands it the store through
 * setSharedPreferences, which also fetches the ZibitPref instance.
 */
package kr.cysavik.toytaku.sns;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * SNS 클라이언트 빌더
 * 
 */
public class GZSnsBuilder {
	private SharedPreferences prefs;
    private String facebookAppId;
	private String[] facebookPerms;
    
	private String consumerKey;
	private String consumerSecret;

    public static final int PROVIDER_NONE = -1;
    public static final int PROVIDER_TWITTER = 0;
    public static final int PROVIDER_FACEBOOK = 1;
    /**
     * Stays PROVIDER_NONE until setSnsProvider gets one of the two provider constants, and build()
     * rejects PROVIDER_NONE.
     */
    private int provider = PROVIDER_NONE;
    
    public void setFacebookAppId(String appId) {
    	this.facebookAppId = appId;
    }
    
    public void setFacebookPerms(String[] perms) {
    	this.facebookPerms = perms;
    }
    
    public void setTwitterConsumerKey(String consumerKey) {
    	this.consumerKey = consumerKey;
    }
    
    public void setTwitterConsumerSecret(String consumerSecret) {
    	this.consumerSecret = consumerSecret;
    }

    /**
     * 
     * @param provider GZSnsBuilder.PROVIDER_TWITTER or GZSnsBuilder.PROVIDER_FACEBOOK
     */   
    public void setSnsProvider(int provider) {
    	// Other values match no case, so any earlier valid choice is kept; e.g. setSnsProvider(5)
    	// after PROVIDER_TWITTER leaves Twitter selected.
    	switch(provider) {
    	case PROVIDER_FACEBOOK:
    	case PROVIDER_TWITTER:
    		this.provider = provider;
    		break;
    	}
    }
    public void makeKeyStorage(Activity activity) {
    	// Mode 0 is Context.MODE_PRIVATE. The Twitter web view activity writes tokens into a store
    	// with the same name, so the client built here can read them.
    	prefs = activity.getSharedPreferences("NXSNS", 0);
    }
    
    public GZSns build() throws IllegalStateException, Exception {
    	GZSns sns = null;
    	// Checked before the provider, so a missing store is reported even when no provider is
    	// set.
    	if(prefs == null) 
    		throw new IllegalStateException("need make keystorage. used function makeKeyStoraege(NXActivity activity)");
    	
    	switch(provider) {
    	case PROVIDER_TWITTER:
    		if(consumerKey == null || consumerSecret == null) 
    			throw new IllegalStateException("need set consumerKey and consumerSecret");
    		try {
    			sns = new GZSnsTwitter(consumerKey, consumerSecret);
    		} catch(Exception e) {
    			throw e;
    		}
    		break;
    	case PROVIDER_FACEBOOK:
    		// The app id is only checked for presence here; only the permissions are passed to
    		// GZSnsFacebook.
    		if(facebookAppId == null) 
    			throw new IllegalStateException("need set appId");
    		if(facebookPerms == null) 
    			throw new IllegalStateException("need set perms");
    		// An empty permissions array fails the same way as null.
    		if(facebookPerms.length < 1 ) 
    			throw new IllegalStateException("need set perms");
    		sns = new GZSnsFacebook(facebookPerms);
    		break;
    	default :
    		throw new IllegalStateException("need set provider");
    	}
    	
    	sns.setSharedPreferences(prefs);
        return sns;
    }
    
}
