/*
 * Shows images and view backgrounds from a local copy when one is stored under the resource key,
 * and otherwise from the remote URL while a background download fills the store for later calls.
 * Every display method first passes its key and URL through checkFileThenRetrieveUri. That method
 * either swaps the URL for a file path from SimpleInternalStorage or queues a
 * DownloadFileStoreAsyncTask, and the resulting URI then goes to the Universal Image Loader. The
 * static DOWNLOAD_MAP is one map for all instances and records keys whose download this class has
 * started, so a key already in it is not downloaded again from here.
 */
package kr.cysavik.toytaku.android.io;

import static kr.cysavik.toytaku.android.model.ZibitConstant.SCHEME_FILE;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kr.cysavik.toytaku.android.protocol.ZibitResource;
import kr.cysavik.toytaku.android.task.DownloadBackgroundImageAsyncTask;
import kr.cysavik.toytaku.android.task.DownloadFileStoreAsyncTask;
import kr.cysavik.toytaku.android.utils.ZibitUtil;

public class ZibitImageStoreLoader {

	/**
	 * Keyed by resource key, with the remote URL being fetched as the value; wrapped by
	 * Collections.synchronizedMap so each single call is synchronized on the map.
	 */
	public static final Map<String, String> DOWNLOAD_MAP = Collections
			.synchronizedMap(new HashMap<String, String>());

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private SimpleInternalStorage storage = SimpleInternalStorage.getInstance();

	public ZibitImageStoreLoader() {

	}

	/**
	 * Field initializers run before this body, so the given loader replaces the default singleton
	 * instance.
	 */
	public ZibitImageStoreLoader(ImageLoader imageLoader) {
		this();
		this.imageLoader = imageLoader;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void displayImage(String key, String uri, ImageView imageView) {
		uri = checkFileThenRetrieveUri(key, uri);
		imageLoader.displayImage(uri, imageView);
	}

	public void displayImage(String key, String uri, ImageView imageView,
			DisplayImageOptions options) {
		uri = checkFileThenRetrieveUri(key, uri);
		imageLoader.displayImage(uri, imageView, options);
	}

	public void displayImage(String key, String uri, ImageView imageView,
			ImageLoadingListener listener) {
		uri = checkFileThenRetrieveUri(key, uri);
		imageLoader.displayImage(uri, imageView, listener);
	}

	public void displayImage(String key, String uri, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener listener) {
		uri = checkFileThenRetrieveUri(key, uri);
		imageLoader.displayImage(uri, imageView, options, listener);
	}

	public void displayImage(ZibitResource resource, ImageView imageView,
			DisplayImageOptions options) {
		String uri = resource.url;
		uri = checkFileThenRetrieveUri(resource.key, uri);
		imageLoader.displayImage(uri, imageView, options);
	}

	public void displayImage(ZibitResource resource, ImageView imageView) {
		String uri = resource.url;
		uri = checkFileThenRetrieveUri(resource.key, uri);
		imageLoader.displayImage(uri, imageView);
	}

	public void displayBackground(Context context, ZibitResource resource,
			View view) {
		String uri = resource.url;
		uri = checkFileThenRetrieveUri(resource.key, uri);
		// A stored file makes the URI start with the file scheme, so the bitmap is decoded
		// directly from the storage path. Otherwise checkFileThenRetrieveUri has already queued
		// the store download, and a second task fetches the same URL straight into the view's
		// background.
		if (uri.contains(SCHEME_FILE)) {
			Bitmap bitmap = BitmapFactory.decodeFile(storage
					.getPath(resource.key));
			Drawable drawable = new BitmapDrawable(context.getResources(),
					bitmap);
			// View.setBackground exists only from Jelly Bean (API 16); older versions need
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackGround(view, drawable);
			} else {
				view.setBackgroundDrawable(drawable);
			}
		} else {
			DownloadBackgroundImageAsyncTask downloadBackgroundImageAsyncTask = new DownloadBackgroundImageAsyncTask(
					context, view);
			ZibitUtil.executeAsyncTask(downloadBackgroundImageAsyncTask, new String[] { uri });
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackGround(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Example: if "a.png" is already stored, the caller gets its storage path with the file
	 * scheme. If it is missing, the original URL is returned unchanged, so this display loads
	 * remotely while the download runs.
	 */
	private String checkFileThenRetrieveUri(String key, String uri) {
		if (isFileExist(key)) {
			uri = storage.getPathWithFileProtocol(key);
		} else {
			executeDownloadFileStoreAsyncTask(key, uri);
		}
		return uri;
	}

	private void executeDownloadFileStoreAsyncTask(String key, String uri) {
		// Only the first request for a key starts a task, and the key is recorded before the task
		// is launched.
		if (!DOWNLOAD_MAP.containsKey(key)) {
			DOWNLOAD_MAP.put(key, uri);
			DownloadFileStoreAsyncTask downloadFileStoreAsyncTask = new DownloadFileStoreAsyncTask();
			// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so newer versions go
			// through ZibitUtil.runAsyncTaskInMultipleThreads instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ZibitUtil.runAsyncTaskInMultipleThreads(downloadFileStoreAsyncTask,
						new String[] { key, uri });
			} else {
				downloadFileStoreAsyncTask.execute(key, uri);
			}
		}
	}

	private boolean isFileExist(String key) {
		return storage.isExist(key);
	}
}
