/*
 * Receives GCM push messages and turns each one into a system notification that opens
 * RootFragmentActivity, and reports new registration IDs to the server. onMessage copies the known
 * extras into a NotificationInfo, then generateNotification stores the Context in a field and
 * starts a new GenerateNotification task, which reads that field in the background. The task
 * builds the notification, optionally downloading a large icon with getBitmapFromURL, and posts it
 * under the message's id. onRegistered saves the ID in ZibitPref and sends it through ZibitAPI.
 */
package kr.cysavik.toytaku.android;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Set;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String tag = "GCMIntentService";
	
	public static int requestCode = 0;
	private Context context;
	
	private GenerateNotification generateNotification;
	
	public GCMIntentService() {
		// The no-argument constructor reads the sender ID from resources through the application
		// context.
		this(ZibitApplication.getContext().getString(R.string.GCM_PROJECT_ID));
	}
	
	public GCMIntentService(String senderId){
		super(senderId);
		
	}
	
	@Override
	protected void onMessage(final Context context, final Intent intent) {
		Bundle b = intent.getExtras();
		NotificationInfo info = new NotificationInfo();
		
		// Every extra is turned into a string; unrecognised keys are logged but otherwise ignored,
		// and missing keys leave the NotificationInfo defaults.
		Set<String> transKeys = b.keySet();
		Iterator<String> keys = transKeys.iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = b.get(key).toString();
			if (key.equals("id")) {
				// A non-numeric id throws NumberFormatException here, and no notification is
				// built.
				info.id = Integer.valueOf(value);
			} else if(key.equals("title")) {
				info.title = value;
			} else if(key.equals("message")) {
				info.message = value;
			} else if(key.equals("ticker")) {
				info.ticker = value;
			} else if(key.equals("number")) {
				info.number = value;
			} else if(key.equals("photourl")) {
				info.photoUrl = value;
			} else if(key.equals("action")) {
				info.action = value;
			} else if(key.equals("targetlink")) {
				info.targetLink = value;
			} else if(key.equals("mid")) {
				info.myFeedId = value;
			} else if(key.equals("fid")) {
				info.followFeedId = value;
			} else if (key.equals("sound")) {
				info.sound = value;
			} else if (key.equals("vibration")) {
				info.vibration = value;
			}
			GZLog.d("onMessage. " + key + " : " + value);
		}
		
		generateNotification(context, info);
	}
	
	private void generateNotification(final Context context, NotificationInfo info) {
		// The field must be set before the task starts, since doInBackground reads context from it
		// rather than from its parameters.
		this.context = context;
		generateNotification = new GenerateNotification();
		
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is used to
		// keep a slow icon download from holding up later messages.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			parallelExecute(info);
		} else {
			generateNotification.execute(info);
		}
	}

	@TargetApi(11)
	private void parallelExecute(NotificationInfo info) {
		generateNotification.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(tag, "onError. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(final Context context, final String regId) {
		Log.d(tag, "onRegistered. regId : " + regId);
		final String newRegId = regId;
		final ZibitPref	zibitPref 	= ZibitPref.getInstance();
		// The ID is stored right away and again when the server accepts it; a server error is
		// ignored.
		zibitPref.setGcmRegistrationId(regId);
		
		final String lang = zibitPref.getDisplayLanguage();
		final int versionCode = zibitPref.getVersionCode();
		
		ZibitAPI api = new ZibitAPI();
		api.update_devicetoken(regId, null, versionCode, lang, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {}
			
			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				zibitPref.setGcmRegistrationId(newRegId);
			}
		});
	}
	
	@Override
	protected void onUnregistered(final Context context, final String regId) {
		Log.d(tag, "onUnregistered. regId : " + regId);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(tag, "onRecoverableError. errorId : " + errorId);
		return super.onRecoverableError(context, errorId);
	}
	
	private class GenerateNotification extends AsyncTask<NotificationInfo, Void, Void> {
		@Override
		protected Void doInBackground(NotificationInfo... params) {
			NotificationInfo info = params[0];
			
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();
			Intent notificationIntent = new Intent(context, RootFragmentActivity.class);
			// Brings an existing RootFragmentActivity to the front and clears activities above it
			// instead of stacking another one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			// Builder 지정
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentTitle(info.title)
				   .setContentText(info.message)
				   .setSmallIcon(R.drawable.ic_launcher)
				   .setWhen(when)
				   .setAutoCancel(true);
			if (info.vibration != null) {
				// The pattern waits 0 ms and then vibrates for the given time, so "300" vibrates
				// for 300 ms; a non-numeric value throws.
				builder.setVibrate(new long[]{0, Integer.parseInt(info.vibration)});
			}

			// Only sound "1" plays a sound: a stored choice of 0 uses the system default, and any
			// other value is used as a raw resource id in an android.resource URI under the
			// package from PACKAGE_INFO.
			if ("1".equals(info.sound)) {
				ZibitPref pref = ZibitPref.getInstance();
				int sound = pref.getNotiSound();
				
				Uri alarmSound = null;
				if (sound == 0) {
					alarmSound = Settings.System.DEFAULT_NOTIFICATION_URI;
				} else {
					alarmSound = Uri.parse("android.resource://" + getString(R.string.PACKAGE_INFO) + "/" + sound);
				}
				builder.setSound(alarmSound);
			}
			
			if (info.photoUrl != null) {
				// The download runs on this background thread; if it yields null the notification
				// simply has no large icon.
				Bitmap largeIconBitmap = getBitmapFromURL(context, info.photoUrl);
				if (largeIconBitmap != null) {
					builder.setLargeIcon(largeIconBitmap);
				}
			}
				   
			if (info.ticker != null) {
				builder.setTicker(info.ticker);
			}
			
			if (info.number != null) {
				builder.setNumber(Integer.parseInt(info.number));
			}
			
			if (info.action != null) {
				notificationIntent.putExtra("action", info.action);
			}
			if (info.targetLink != null) {
				notificationIntent.putExtra("targetLink", info.targetLink);
			}
			if (info.myFeedId != null) {
				notificationIntent.putExtra("myFeedId", info.myFeedId);
			}
			if (info.followFeedId != null) {
				notificationIntent.putExtra("followFeedId", info.followFeedId);
			}

			// Using info.id as the request code with FLAG_UPDATE_CURRENT means a later message
			// with the same id refreshes the extras, and nm.notify with that id replaces the shown
			// notification, e.g. two messages with id 5 leave a single notification.
			PendingIntent pIntent = PendingIntent.getActivity(context, info.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pIntent);
			
			nm.notify(info.id, builder.build());
			
			return null;
		}
	}
	
	public static Bitmap getBitmapFromURL(Context cxt, String imageUrl) {
        Bitmap bm = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            // Any exception is caught and printed, and the method returns what bm held: null if
            // connecting or decoding failed.
            URLConnection conn = new URL(imageUrl).openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is, 8192);
            bm = BitmapFactory.decodeStream(bis);
            
            // The decoded image is scaled to a square whose side is the platform's large-icon
            // height, without filtering.
            int heightDpi = (int)cxt.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            int widthDpi = (int)cxt.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            
            bm = Bitmap.createScaledBitmap(bm, widthDpi, heightDpi, false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed separately in finally, and close errors are only printed.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }
	
	/**
	 * title and message default to empty strings so the builder always gets text; the other fields
	 * stay null when their key is absent, and id defaults to 0.
	 */
	private class NotificationInfo {
		public int id;
		public String title = "";
		public String message = "";
		public String ticker;
		public String number;
		public String photoUrl;
		public String action;
		public String targetLink;
		public String myFeedId;
		public String followFeedId;
		public String sound;
		public String vibration;
	}
}
