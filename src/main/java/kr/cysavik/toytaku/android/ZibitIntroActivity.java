/*
 * Startup screen that records display and GPU limits, asks the server which cached data is out of
 * date, and then opens the next screen. onCreate saves width, height and density and adds a
 * surface view whose creation reads GL_MAX_TEXTURE_SIZE. It then either forwards an incoming data
 * URI to RootFragmentActivity or posts the update check. The check's callback may stop at a
 * forced-update popup. Otherwise it stores new achievements, notice, categories, talk resources,
 * interests, main popup and event banners, then downloads package files behind a progress dialog
 * or goes straight to startView, which picks the tutorial or the main activity and finishes this
 * one.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.io.SimpleOkHttp;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResource;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitTalkResourceInfo;
import kr.cysavik.toytaku.android.protocol.ZibitUpdateInfo;
import kr.cysavik.toytaku.android.protocol.ZibitUpdateKeyValueInfo;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.ZibitResourceDownloadAsyncTask;
import kr.cysavik.toytaku.util.GZLog;

public class ZibitIntroActivity extends Activity {
    /**
     * Created with the activity on the main thread; it posts the update check at start and again
     * from the retry button.
     */
    private Handler handler = new Handler();
    private ZibitPref zibitPref;
    /**
     * Horizontal progress dialog built in onCreate but shown only when package files are
     * downloaded; its maximum becomes the number of package entries.
     */
    private ProgressDialog dialog;
    /**
     * Update check that can be posted again. It sends the stored version of each cached part, and
     * the callback treats a part as changed when the reply carries both a non-null version and its
     * data.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // zibitPref is assigned here, and startView reads it, so startView relies on this
            // runnable having run first.
            zibitPref = ZibitPref.getInstance();
            ZibitAPI api = new ZibitAPI();
            api.update_check(zibitPref.getCategoryVersion(), zibitPref.getPackageVersion(), zibitPref.getTalkResourceVer(), zibitPref.getInterestVer(), zibitPref.getMainPopupVer(), zibitPref.getEventBannerVer(), new ZibitAPI.ZibitAPIListener() {
                @Override
                public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
                    // A failed request shows a dialog that cannot be cancelled and whose only
                    // button posts this runnable again, so the check repeats until it gets
                    // through.
                    new AlertDialog.Builder(ZibitIntroActivity.this).setTitle(R.string.COMMON_ERROR_MESSAGE_NETWORK_FAILED).setMessage(R.string.PLEASE_RETRY).setPositiveButton(R.string.LOAD_FAIL_VIEW_RETRY_BUTTON_TITLE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            handler.post(runnable);
                        }
                    }).setCancelable(false).show();
                }

                @Override
                public void onComplete(final ZibitResultSet resultSet, final int requestTag) {
                    ZibitUpdateInfo updateInfo = resultSet.info.updateInfos;
                    ZibitIntroActivity.this.zibitPref.setPrevActivity("ZibitIntro");

                    // Achievements are replaced only when the reply has both version and list and
                    // that version differs from the stored one.
                    if (resultSet.info.achievementVer != null && resultSet.info.achievementInfos != null) {
                        if(!ZibitIntroActivity.this.zibitPref.getAchievementsVersion().equals(resultSet.info.achievementVer)){
                            ZibitIntroActivity.this.zibitPref.updateTotalAchievement(resultSet.info.achievementVer, resultSet.info.achievementInfos);
                        }
                    }

                    // Entries are read in order. A VERSION_INFO_A whose value1 exceeds the stored
                    // minimum version (stored 3, value1 4) shows the forced-update popup and
                    // returns, skipping every later step including startView. Both values must
                    // parse as integers, or parseInt throws.
                    for (ZibitUpdateKeyValueInfo infoItem : updateInfo.info) {
                        if (infoItem.key.equals("VERSION_INFO_A")) {
                            if (Integer.parseInt(ZibitIntroActivity.this.zibitPref.getMinVersion()) < Integer.parseInt(infoItem.value1)) {
                                ZibitUtil.showForceUpdatePopup(infoItem, ZibitIntroActivity.this);
                                return;
                            }
                        } else if (infoItem.key.equals("NOTICE_POPUP_A")) {
                            // The notice is stored only when its key differs from the saved one,
                            // so later launches with the same key leave the saved notice
                            // untouched.
                            if (!ZibitIntroActivity.this.zibitPref.getNoticePopupKey().equals(infoItem.value1)) {
                                ZibitIntroActivity.this.zibitPref.setNoticePopupKey(infoItem.value1);
                                ZibitIntroActivity.this.zibitPref.setNoticePopupContent(infoItem.value2);
                            }
                        }
                    }


                    if (isUpdatedCategory(resultSet)) {
                        ZibitIntroActivity.this.zibitPref.updateCategoryInfos(resultSet.info.categoryInfos);
                        ZibitIntroActivity.this.zibitPref.setCategoryVersion(resultSet.info.categoryVer);
                        // Recent item data is reset each time the category list is replaced.
                        ZibitIntroActivity.this.zibitPref.initRecentItemInfoMap();
                    }

                    if (isUpdatedTalkResource(resultSet)) {
                        ZibitIntroActivity.this.zibitPref.updateTalkResourceInfo(resultSet.info.talkResourceInfo);

                        // The info is saved at once, but the version is captured for the task's
                        // callback, so a failed download leaves the old version stored and the
                        // next launch requests the resources again.
                        final String talkResourceVer = resultSet.info.talkResourceVer;
                        ZibitResourceDownloadAsyncTask resourceDownloadAsyncTask = new ZibitResourceDownloadAsyncTask() {
                            @Override
                            protected void onPostExecute(Boolean downloaded) {
                                // The version is kept only once every resource is saved.
                                if (downloaded) {
                                    ZibitPref.getInstance().setTalkResourceVer(talkResourceVer);
                                }
                            }
                        };
                        // Reads back the info just stored and downloads its four images: the
                        // disabled, normal and pressed icons and the like image.
                        ZibitTalkResourceInfo talkResourceInfo = ZibitIntroActivity.this.zibitPref.getTalkResourceInfo();
                        resourceDownloadAsyncTask.execute(talkResourceInfo.disabledIcon, talkResourceInfo.normalIcon, talkResourceInfo.pressedIcon, talkResourceInfo.likeImage);
                    }

                    if (isUpdatedInterest(resultSet)) {
                        ZibitIntroActivity.this.zibitPref.updateInterestInfos(resultSet.info.interestInfos);
                        ZibitIntroActivity.this.zibitPref.setInterestVer(resultSet.info.interestVer);
                    }

                    // Unlike the other parts, the main popup counts as changed when its version is
                    // non-null and differs from the stored version; the info itself is not
                    // checked, and the version is saved before the info.
                    if(isUpdatedMainPopupInfo(resultSet)) {
                        ZibitIntroActivity.this.zibitPref.setMainPopupVer(resultSet.info.mainPopupVer);
                        ZibitIntroActivity.this.zibitPref.updateMainPopupInfo(resultSet.info.mainPopupInfo);
                    }

                    if(isUpdatedEventBanner(resultSet)){
                        ZibitIntroActivity.this.zibitPref.updateEventBannerInfos(resultSet.info.eventBannerInfos);
                        ZibitIntroActivity.this.zibitPref.setEventBannerVer(resultSet.info.eventBannerVer);
                    }

                    // The package download task calls startView itself when finished, so startView
                    // is called here only when no package update is needed.
                    if (isUpdatedPackage(resultSet)) {
                        PackageInfoDownloadAsyncTask task = new PackageInfoDownloadAsyncTask();
                        task.execute(resultSet);
                    } else {
                        startView();
                    }
                }

                private boolean isUpdatedInterest(ZibitResultSet resultSet) {
                    return resultSet.info.interestVer != null && resultSet.info.interestInfos != null;
                }

                private boolean isUpdatedTalkResource(ZibitResultSet resultSet) {
                    return resultSet.info.talkResourceVer != null && resultSet.info.talkResourceInfo != null;
                }

                private boolean isUpdatedPackage(ZibitResultSet resultSet) {
                    return resultSet.info.packageVer != null && resultSet.info.packageInfos != null;
                }

                private boolean isUpdatedCategory(ZibitResultSet resultSet) {
                    return resultSet.info.categoryVer != null && resultSet.info.categoryInfos != null;
                }

                // Changed means a non-null reply version that differs from the stored one, e.g.
                // stored 2 and reply 3.
                private boolean isUpdatedMainPopupInfo(ZibitResultSet resultSet){
                    return resultSet.info.mainPopupVer != null
                            && !resultSet.info.mainPopupVer.equals(ZibitIntroActivity.this.zibitPref.getMainPopupVer());
                }

                private boolean isUpdatedEventBanner(ZibitResultSet resultSet){
                    return resultSet.info.eventBannerVer != null && resultSet.info.eventBannerInfos != null;
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zibit_intro);
        LinearLayout layout = (LinearLayout) findViewById(R.id.zibitIntro);
        // The added surface view draws nothing; its surfaceCreated callback records the maximum
        // texture size.
        layout.addView(new GetMaxtextureSizeSurfaceView(this));

        GZLog.d("ZibitIntroActivity.onCreate() called!!");
        Display display = getWindowManager().getDefaultDisplay();

        // Raw display size in pixels and the density are saved into preferences before the update
        // check starts.
        ZibitPref.getInstance().setDeviceWidth(display.getWidth());
        ZibitPref.getInstance().setDeviceHeight(display.getHeight());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ZibitPref.getInstance().setDensity(metrics.density);

        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.DIALOG_UPDATING_TITLE);
        dialog.setMessage(getString(R.string.DIALOG_UPDATING_MESSAGE));
        dialog.setProgress(0);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);

        SimpleInternalStorage storage = SimpleInternalStorage.getInstance();
        GZLog.d(Arrays.toString(storage.list()));

        // A launch carrying a data URI skips the update check entirely and passes the URI on; the
        // flags ask Android to bring an existing RootFragmentActivity forward instead of stacking
        // a new one.
        if (getIntent() != null && getIntent().getData() != null) {
            Intent intent = new Intent(this, RootFragmentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Opens the tutorial when its preference flag is set and the main activity otherwise, then
     * finishes so Back does not return to the intro.
     */
    public void startView() {
        Intent intent;
        if (zibitPref.getShowTutorial()) {
            intent = new Intent(this, TutorialActivity.class);
        } else {
            intent = new Intent(this, RootFragmentActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Surface view used only for its creation callback, which queries the GPU's texture size limit
     * once the surface exists.
     */
    class GetMaxtextureSizeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        public GetMaxtextureSizeSurfaceView(Context context) {
            super(context);
            SurfaceHolder holder = getHolder();
            holder.addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setMaxTextureSize();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        /**
         * glGetIntegerv needs a current GL context, so a 1x1 pbuffer surface and context are made
         * current just for the query, then unbound and destroyed before the value is stored.
         */
        private void setMaxTextureSize() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(eglDisplay, new int[2]);
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            egl.eglChooseConfig(eglDisplay, new int[]{EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE}, configs, 1, numConfigs);
            // If no config supports pbuffer surfaces, nothing is stored.
            if (numConfigs[0] == 0) {
                return;
            }
            EGLContext ctx = egl.eglCreateContext(eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, null);
            EGLSurface eglSurface = egl.eglCreatePbufferSurface(eglDisplay, configs[0], new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, ctx);
            GL10 gl = (GL10) ctx.getGL();
            IntBuffer buffer = IntBuffer.allocate(1);
            gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, buffer);
            int maxTextureSize = buffer.get();
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglDestroyContext(eglDisplay, ctx);
            ZibitPref.getInstance().setMaxTextureSize(maxTextureSize);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    }

    /**
     * Downloads package files whose local copy is missing or has a different checksum, advancing
     * the dialog for each file that is current or newly saved. Its result is the package version,
     * or null if any download failed.
     */
    private class PackageInfoDownloadAsyncTask extends AsyncTask<ZibitResultSet, Void, String> {

        private SimpleOkHttp http;
        private ZibitPref pref;
        private SimpleInternalStorage storage;
        /**
         * Counts files that are current or saved; failed files are not counted, so with 5 entries
         * and 1 failure the bar ends at 4 of 5.
         */
        private int dialogProgress;
        private boolean downloadFailed;

        public PackageInfoDownloadAsyncTask() {
            http = new SimpleOkHttp();
            pref = ZibitPref.getInstance();
            storage = SimpleInternalStorage.getInstance();
        }

        @Override
        protected String doInBackground(ZibitResultSet... resultSet) {
            final List<ZibitResource> packageInfos = resultSet[0].info.packageInfos;

            // doInBackground runs on a worker thread, so the dialog is sized and shown through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setMax(packageInfos.size());
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {

                        }
                    });
                    dialog.show();
                }
            });

            // Local keys are listed once before the loop; an entry is kept when the same key
            // exists and its stored checksum equals the entry's md5.
            List<String> localFileKeys = Arrays.asList(storage.list());
            for (final ZibitResource packageInfo : packageInfos) {
                final int index = localFileKeys.indexOf(packageInfo.key);
                if (index != -1) {
                    String matchedKey = localFileKeys.get(index);
                    String checksum = storage.getChecksum(matchedKey);
                    if (checksum.equals(packageInfo.md5)) {
                        progression();
                        continue;
                    } else {
                        downloadThenSave(packageInfo);
                    }
                } else {
                    downloadThenSave(packageInfo);
                }
            }
            dialog.dismiss();
            // The version is returned, unless a download failed, so that onPostExecute saves it
            // on the UI thread.
            return downloadFailed ? null : resultSet[0].info.packageVer;
        }

        private void downloadThenSave(final ZibitResource packageInfo) {
            byte[] data = http.download(packageInfo.url);
            if (data != null) {
                storage.save(packageInfo.key, data);
                progression();
            } else {
                // A failed download is not retried; the loop goes on with the remaining files and
                // this flag makes the result null.
                downloadFailed = true;
            }
        }

        private void progression() {
            dialogProgress++;
            dialog.setProgress(dialogProgress);
        }

        @Override
        protected void onPostExecute(String packageVersion) {
            if (packageVersion != null) {
                pref.setPackageVer(packageVersion);
            }
            startView();
        }
    }
}
