/*
 * Sets up process-wide services once when the app starts. It stores the application context for
 * static access and configures the shared ImageLoader with memory and disk caching. It then
 * initializes storage, preferences and time helpers before syncing device info with the server.
 * updateDeviceInfo compares the installed version code, display language and push registration id
 * with the stored values. When any differs, it sends them through update_devicetoken and saves
 * them only after a successful answer.
 */
package kr.cysavik.toytaku.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class ZibitApplication extends Application {
	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return context;
	}

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		GZLog.d("ZibitApplication.onCreate()");
		
		//메인 쓰레드에서 AsyncTask 클래스를 미리 로드한다.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// Set before the initializers below, which receive it.
		context = getApplicationContext();

		// Defaults applied to displayImage calls that give no options of their own: a white
		// placeholder while loading, memory and disk caching, and EXIF orientation taken into
		// account.
		DisplayImageOptions defaultDisplayImageOption = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.wht_bg)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.delayBeforeLoading(0)
				.displayer(new PhotoviewBitmapDisplayer())
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		// Three loader threads below normal priority, a 10 MB in-memory LRU cache (10*1024*1024
		// bytes) and a 100 MB disk cache; only one decoded size per image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.denyCacheImageMultipleSizesInMemory()
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCache(new LruMemoryCache(10*1024*1024))
				.discCacheSize(100*1024*1024)
				.defaultDisplayImageOptions(defaultDisplayImageOption)
				.build();

		// Must run before any ImageLoader.getInstance().displayImage call, such as those in the
		// list adapters.
		ImageLoader.getInstance().init(config);

		SimpleInternalStorage.init(context);
		ZibitPref.initialize(context);
		ZibitPref.getInstance().isReal = true;
		TimeUtils.init(context);
		// isReal was set to true just above, so GZLog output is turned off.
		if(ZibitPref.getInstance().isReal)
			GZLog.bLogFlag = false;
		updateDeviceInfo();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ImageLoader.getInstance().clearMemoryCache();
	}

	private void updateDeviceInfo() {
		boolean updated = false;
		final ZibitPref zibitPref = ZibitPref.getInstance();
		int installedVersionCode;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo("kr.cysavik.toytaku.android", 0);
			installedVersionCode = packageInfo.versionCode;
			ZibitPref.versionCode = installedVersionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the stored code is used, so the version never counts as
			// changed.
			installedVersionCode = zibitPref.getVersionCode();
		}
		final int versionCode = installedVersionCode;

		if(zibitPref.getVersionCode() != versionCode) updated = true;

		final String lang = getResources().getConfiguration().locale.getDisplayLanguage();
		if(!zibitPref.getDisplayLanguage().equals(lang)) updated = true;
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		final String regId = GCMRegistrar.getRegistrationId(this);

		// An empty id means the device has no push registration yet. Language and version are
		// saved at once and registration begins, but no id is stored here.
		if("".equals(regId)) {
			zibitPref.setDisplayLanguage(lang);
			zibitPref.setVersionCode(versionCode);
			ZibitPref.versionCode = versionCode;
			GCMRegistrar.register(this, getString(R.string.GCM_PROJECT_ID));

		} else {
			final String prevRegId = zibitPref.getGcmRegistrationId();
			if(!prevRegId.equals(regId)) updated = true;

			GZLog.i(String.format("GCM regId = %s", regId));

			// After an upgrade from code 10 to 11, for example, the stored code differs, so the
			// server receives the new values; on error nothing is saved and the next start tries
			// again.
			if(updated) {
				ZibitAPI api = new ZibitAPI();	
				api.update_devicetoken(regId, prevRegId, versionCode, lang, new ZibitAPI.ZibitAPIListener() {
					@Override
					public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {

					}

					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						zibitPref.setGcmRegistrationId(regId);
						zibitPref.setDisplayLanguage(lang);
						zibitPref.setVersionCode(versionCode);
						ZibitPref.versionCode = versionCode;
					}
				});
			}
		}
		// Records the first launch time once, in seconds since the epoch, while the stored value
		// is still 0.
		if(zibitPref.getAppFirstUseDateTimestamp() == 0) {
			long tslong = System.currentTimeMillis()/1000;
			zibitPref.setAppFirstUseDateTimestamp(tslong);
		}
	}
	
	
}
