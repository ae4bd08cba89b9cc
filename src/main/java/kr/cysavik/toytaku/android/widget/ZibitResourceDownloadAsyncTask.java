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

        for(ZibitResource res : params) {
            if(res == null)
                continue;

            // The storage listing is re-read for each resource, so a key saved earlier in this
            // batch is not downloaded again.
            List<String> localFileKeys = Arrays.asList(storage.list());

            if(!localFileKeys.contains(res.key)) {
                downloadThenSave(res);
            }
        }

        // Always true. A failed download saves nothing, so its key stays absent and a later run
        // tries it again.
        return true;
    }

    private void downloadThenSave(ZibitResource res) {
        byte[] data = http.download(res.url);
        if(data != null) {
            storage.save(res.key, data);
        }
    }
}
