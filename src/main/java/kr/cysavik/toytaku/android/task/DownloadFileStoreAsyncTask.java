/*
 * Downloads a file on a background thread and stores it in internal storage under a given name,
 * taking the name as the first execute argument and the URL as the second. The name is kept in a
 * field so onPostExecute, on the UI thread, can save the bytes and remove that name from
 * ZibitImageStoreLoader.DOWNLOAD_MAP.
 */
package kr.cysavik.toytaku.android.task;

import android.os.AsyncTask;

import java.util.Arrays;

import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.io.SimpleOkHttp;
import kr.cysavik.toytaku.android.io.ZibitImageStoreLoader;
import kr.cysavik.toytaku.util.GZLog;

public class DownloadFileStoreAsyncTask extends AsyncTask<String, Void, byte[]> {

    private String fileName;

    @Override
    protected byte[] doInBackground(String... params) {

        SimpleOkHttp http = new SimpleOkHttp();
        fileName = params[0];
        String url = params[1];
        GZLog.d("DownloadFileStoreAsyncTask: " + fileName + " " + url);

        byte[] result = http.download(url);

        return result;
    }

    @Override
    protected void onPostExecute(byte[] result) {

        // The DOWNLOAD_MAP entry is removed on both branches, so a failed download clears it just
        // as a stored one does.
        if(result == null) {
            ZibitImageStoreLoader.DOWNLOAD_MAP.remove(fileName);
        }else {
            SimpleInternalStorage sis = SimpleInternalStorage.getInstance();
            sis.save(fileName, result);
            ZibitImageStoreLoader.DOWNLOAD_MAP.remove(fileName);
            GZLog.d("DownloadFileStoreAsyncTask: " + fileName + "saved");
            GZLog.d(Arrays.toString(sis.list()));
        }

    }

}
