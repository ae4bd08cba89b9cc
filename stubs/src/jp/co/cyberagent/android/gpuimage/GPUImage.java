// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), an OpenGL renderer that is not
// rebuilt here: it holds the image and hands it back unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class GPUImage {
	public enum ScaleType { CENTER_INSIDE, CENTER_CROP }

	public interface OnPictureSavedListener {
		void onPictureSaved(Uri uri);
	}

	private final Context context;
	private Bitmap currentBitmap;

	public GPUImage(Context context) {
		this.context = context;
	}

	public void setImage(Bitmap bitmap) {
		currentBitmap = bitmap;
	}

	public void setImage(Uri uri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				currentBitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			currentBitmap = null;
		}
	}

	public Bitmap getImage() {
		return currentBitmap;
	}

	public void deleteImage() {
		currentBitmap = null;
	}

	/** Nothing is rendered: the image comes back as it was given. */
	public Bitmap getBitmapWithFilterApplied() {
		return currentBitmap;
	}
}
