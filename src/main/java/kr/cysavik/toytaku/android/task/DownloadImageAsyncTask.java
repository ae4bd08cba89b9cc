/*
 * Downloads an image in the background and shows it in a GPUImageView. On the UI thread the bytes
 * are first written to a file named by the constructor in the cache directory. That file is then
 * decoded with a sample size that keeps the shorter side near or above 1024 pixels, rotated by its
 * EXIF angle and shown scaled to fit inside the view.
 */
package kr.cysavik.toytaku.android.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.io.SimpleOkHttp;
import kr.cysavik.toytaku.android.utils.BitmapUtil;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, byte[]> {

    private Context context;
    private SimpleOkHttp http;
    private GPUImageView view;
    private String fileName;

    public DownloadImageAsyncTask(Context context, GPUImageView view, String fileName) {

        this.context = context;
        http = new SimpleOkHttp();
        this.view = view;
        this.fileName = fileName;
    }

    @Override
    protected byte[] doInBackground(String... params) {

        String url = params[0];
        byte[] bytes = http.download(url);
        return bytes;
    }

    @Override
    protected void onPostExecute(byte[] result) {

        SimpleInternalStorage simpleInternalStorage = SimpleInternalStorage.getInstance();
        // The bytes go through a file because the decoding helper reads the bounds, the pixels and
        // the EXIF orientation from a path rather than from memory.
        String filePath = context.getCacheDir() + "/" + fileName;
        simpleInternalStorage.saveWithFilePath(filePath, result);
        // already rotated according to the EXIF orientation
        Bitmap bitmap = BitmapUtil.findSamepleSizeAndDecodeBitmap(filePath, 1024);

        view.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        view.setImage(bitmap);
    }
}
