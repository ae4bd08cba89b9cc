// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), an OpenGL renderer that is not
// rebuilt here: the view shows the bitmap it is given in a plain ImageView, unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class GPUImageView extends FrameLayout {
	private final GPUImage gpuImage;
	private final ImageView imageView;

	public GPUImageView(Context context) {
		this(context, null);
	}

	public GPUImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gpuImage = new GPUImage(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public GPUImage getGPUImage() {
		return gpuImage;
	}

	public void setScaleType(GPUImage.ScaleType scaleType) {
		imageView.setScaleType(scaleType == GPUImage.ScaleType.CENTER_INSIDE ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
	}

	/** Nothing is rendered: the filter is not applied. */
	public void setFilter(GPUImageFilter filter) {
	}

	public void setImage(Bitmap bitmap) {
		gpuImage.setImage(bitmap);
		imageView.setImageBitmap(bitmap);
	}

	public void setImage(Uri uri) {
		gpuImage.setImage(uri);
		imageView.setImageBitmap(gpuImage.getImage());
	}
}
