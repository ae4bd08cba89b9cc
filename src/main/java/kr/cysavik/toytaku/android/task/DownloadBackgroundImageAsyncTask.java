/*
 * Downloads an image from the URL given as the first execute argument on a background thread, then
 * on the UI thread decodes the bytes at full size and installs them as the background of the view
 * passed to the constructor. The constructor captures the context, the view and the HTTP helper
 * that both callbacks share.
 */
package kr.cysavik.toytaku.android.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import kr.cysavik.toytaku.android.io.SimpleOkHttp;

public class DownloadBackgroundImageAsyncTask extends AsyncTask<String, Void, byte[]> {

    private Context context;
    private View view;
    private SimpleOkHttp http;

    public DownloadBackgroundImageAsyncTask(Context context, View view) {
        this.context = context;
        this.view = view;
        http = new SimpleOkHttp();
    }

    @Override
    protected byte[] doInBackground(String... params) {
        String url = params[0];

        byte[] bytes = http.download(url);
        return bytes;
    }

    @Override
    protected void onPostExecute(byte[] bytes) {

        // A null download result leaves the view's current background as it is.
        if(bytes != null) {

            Bitmap originSizeBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Drawable background = new BitmapDrawable(context.getResources(), originSizeBitmap);
            // setBackground exists only from API 16, so older devices fall back to
            // setBackgroundDrawable; the newer call sits in its own @TargetApi method so the
            // version check stays with this branch.
            if(Build.VERSION.SDK_INT >= 16){
                setBackGround(background);
            }else {
                view.setBackgroundDrawable(background);
            }
        }
    }

    @TargetApi(16)
    private void setBackGround(Drawable drawable) {
        view.setBackground(drawable);
    }

}
