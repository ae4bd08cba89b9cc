/*
 * Base fragment that sets up, for each subclass, the shared preferences singleton, two API clients
 * and an image store loader in onCreate, and caches the host as a RootFragmentActivity in
 * onViewCreated. Lifecycle callbacks log the subclass name. onResume hands at most one queued
 * achievement reward to the host for a popup, onDestroyView resets the host's navigation bar and
 * content, and onDestroy cleans up and drops both API clients.
 */
package kr.cysavik.toytaku.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import kr.cysavik.toytaku.android.io.ZibitImageStoreLoader;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class ZibitFragment extends Fragment {

    protected ZibitPref pref;
    private RootFragmentActivity rootFragmentActivity;
    /**
     * Built with the host activity, while asyncApi is built without one; both are cleaned up and
     * set to null in onDestroy.
     */
    protected ZibitAPI progressApi;
    protected ZibitAPI asyncApi;
    protected ZibitImageStoreLoader storeLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GZLog.e("onCreate " + getClass().getSimpleName());
        pref = ZibitPref.getInstance();
        progressApi = new ZibitAPI(getActivity());
        asyncApi = new ZibitAPI();
        storeLoader = new ZibitImageStoreLoader();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GZLog.e("onViewCreated " + getClass().getSimpleName());
        // The cast throws ClassCastException under any other host; onResume and onDestroyView use
        // the field set here.
        rootFragmentActivity = (RootFragmentActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only one queued entry is taken per resume, so three queued rewards need three resumes to
        // all be shown.
        if (!pref.achievementGoldTupleQueue.isEmpty()) {
            rootFragmentActivity.showAchievementPointPopup(pref.achievementGoldTupleQueue.removeFirst());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GZLog.e("onDetach " + getClass().getSimpleName());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        GZLog.e("onLowMemory " + getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GZLog.e("onDestroy " + getClass().getSimpleName());
        if (progressApi != null) {
            progressApi.cleanup();
            progressApi = null;
        }
        if (asyncApi != null) {
            asyncApi.cleanup();
            asyncApi = null;
        }
        rootFragmentActivity = null;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        GZLog.e("onDestroyOptionsMenu " + getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        GZLog.e("onDestroyView " + getClass().getSimpleName());
        // Hands the host back its default navigation bar and content whenever this screen's view
        // is torn down.
        rootFragmentActivity.restoreDefaultGnb();
        rootFragmentActivity.showContent();
        super.onDestroyView();
    }

    /**
     * Both helpers depend only on isAdded(), so a fragment that is not attached reports not
     * available.
     */
    protected boolean isNotAvailable() {
        return isAdded() == false;
    }

    protected boolean isAvailable() {
        return isAdded() == true;
    }
}
