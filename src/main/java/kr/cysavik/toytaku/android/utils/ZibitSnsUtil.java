package kr.cysavik.toytaku.android.utils;

import android.app.Activity;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.sns.GZSns;
import kr.cysavik.toytaku.sns.GZSnsBuilder;

/**
 * Builds the Facebook and Twitter clients. The app id and consumer key and secret are string
 * resources. Tokens live in the builder's key storage, so every new client sees the same session.
 */
public class ZibitSnsUtil
{
	private static final String[] FACEBOOK_PERMS = { "email", "user_friends" };

	public static GZSns getFacebook(Activity activity) {
		GZSnsBuilder builder = new GZSnsBuilder();
		builder.setSnsProvider(GZSnsBuilder.PROVIDER_FACEBOOK);
		builder.setFacebookAppId(activity.getString(R.string.FACEBOOK_APP_ID));
		builder.setFacebookPerms(FACEBOOK_PERMS);
		return build(builder, activity);
	}

	public static GZSns getTwitter(Activity activity) {
		GZSnsBuilder builder = new GZSnsBuilder();
		builder.setSnsProvider(GZSnsBuilder.PROVIDER_TWITTER);
		builder.setTwitterConsumerKey(activity.getString(R.string.TWITTER_CONSUMER_KEY));
		builder.setTwitterConsumerSecret(activity.getString(R.string.TWITTER_CONSUMER_SECRET));
		return build(builder, activity);
	}

	/**
	 * The builder only fails on a missing setting, which is a programming error here.
	 */
	private static GZSns build(GZSnsBuilder builder, Activity activity) {
		builder.makeKeyStorage(activity);
		try {
			return builder.build();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
