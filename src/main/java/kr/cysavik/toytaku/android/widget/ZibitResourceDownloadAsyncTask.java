package kr.cysavik.toytaku.android.widget;

import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.io.SimpleOkHttp;
import kr.cysavik.toytaku.android.protocol.ZibitResource;

public class ZibitResourceDownloadAsyncTask extends AsyncTask<ZibitResource, Void, Boolean>{
    private SimpleOkHttp http;
    private SimpleInternalStorage storage;

    public ZibitResourceDownloadAsyncTask() {
        http = new SimpleOkHttp();
        storage = SimpleInternalStorage.getInstance();
    }


    @Override
    protected Boolean doInBackground(ZibitResource... params) {
        boolean downloaded = true;

        for(ZibitResource res : params) {
            if(res == null)
                continue;

            // The storage listing is re-read for each resource, so a key saved earlier in this
            // batch is not downloaded again.
            List<String> localFileKeys = Arrays.asList(storage.list());

            if(!localFileKeys.contains(res.key)) {
                downloaded &= downloadThenSave(res);
            }
        }

        // False when a download failed. It saved nothing, so its key stays absent, and the caller
        // keeps the old version so that a later run tries it again.
        return downloaded;
    }

    private boolean downloadThenSave(ZibitResource res) {
        byte[] data = http.download(res.url);
        if(data != null) {
            storage.save(res.key, data);
        }
        return data != null;
    }
}
