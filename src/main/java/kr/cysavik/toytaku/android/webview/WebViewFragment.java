/*
 * Shows a web page in a fragment with an optional toolbar for back, forward, reload and opening
 * the current page in another app. onCreateView builds the WebView and the toolbar from the
 * fragment arguments "url", "showToolBar" and "notice", then starts the first load. The inner
 * ZibitWebViewClient shows the loading dialog when a page starts, hides it when the page finishes,
 * and refreshes the back and forward buttons from the WebView history each time. onResume and
 * onPause register and unregister the root view with the host RootFragmentActivity, and
 * onDestroyView stops loading and dismisses the dialog before the view goes away.
 */
package kr.cysavik.toytaku.android.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.RootFragmentActivity;
import kr.cysavik.toytaku.android.ZibitFragment;
import kr.cysavik.toytaku.util.GZLog;

public class WebViewFragment extends ZibitFragment implements View.OnClickListener {
	/**
	 * Root view from onCreateView; the same reference goes to addIgnoreView and removeIgnoreView,
	 * so both calls name one object.
	 */
	View view;

	private WebView webview;

	// Toolbar
	private LinearLayout llToolBar;
	private Button btnBack;
	private Button btnForward;
	private Button btnReload;
	private Button btnSend;

	// progressDialog
	private ProgressDialog pd;

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.activity_webview, container, false);
		// The dialog is only shown and hidden by the WebViewClient callbacks, so it must exist
		// before the first loadUrl below.
		pd = new ProgressDialog(getActivity());
		pd.setOwnerActivity(getActivity());
		pd.setMessage(getString(R.string.LOADING));
		webview = (WebView) view.findViewById(R.id.webview_webview);
		webview.setWebViewClient(new ZibitWebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setUseWideViewPort(true);
		
		// The scale is a percentage, so 1 asks for 1%; with the wide viewport the WebView clamps
		// it to its smallest zoom, opening wide pages zoomed out.
		webview.setInitialScale(1);
		// Every load, including a toolbar reload, goes to the network instead of the cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// setDisplayZoomControls exists only from Honeycomb on, so it sits in a @TargetApi method
		// behind this check; pinch zoom stays on while the on-screen buttons are hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			turnOffZoomControl();
		}

		// Toolbar
		llToolBar = (LinearLayout) view.findViewById(R.id.webview_toolbar);
		btnBack = (Button) view.findViewById(R.id.webview_back);
		btnForward = (Button) view.findViewById(R.id.webview_forward);
		btnReload = (Button) view.findViewById(R.id.webview_reload);
		btnSend = (Button) view.findViewById(R.id.webview_send);

		btnBack.setOnClickListener(this);
		btnForward.setOnClickListener(this);
		btnReload.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		// Arguments must be set before the fragment is shown, since args is used with no null
		// check.
		Bundle args = getArguments();
		// A missing "showToolBar" key reads as false, so the toolbar is hidden unless a caller
		// asks for it.
		if (args.getBoolean("showToolBar", false) == false) {
			llToolBar.setVisibility(View.GONE);
		}
		
		// The cast requires the host activity to be a RootFragmentActivity.
		if (args.getBoolean("notice", false) == true){
			((RootFragmentActivity)getActivity()).changeGnbTitle(getString(R.string.MAIN_MENU_NOTICE));
		}
		
		String url = args.getString("url");

		// A missing "url" argument falls back to the fixed home page.
		if (url == null) {
			webview.loadUrl("http://home.example");
		} else {
			webview.loadUrl(url);

		}

		return view;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void turnOffZoomControl() {
		webview.getSettings().setDisplayZoomControls(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.webview_back:
			webview.goBack();
			break;
		case R.id.webview_forward:
			webview.goForward();
			break;
		case R.id.webview_reload:
			webview.reload();
			break;
		case R.id.webview_send:
			// Hands the current URL to whichever app handles ACTION_VIEW for it;
			// FLAG_ACTIVITY_NEW_TASK starts that app in its own task.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webview
					.getUrl()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		}
	}

	public class ZibitWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			GZLog.d(url);

			// Only dismisses a dialog that is showing, so extra finish callbacks do no harm.
			if (pd.isShowing()) {
				pd.dismiss();
			}

			// Recomputed on every page start and finish so the buttons follow the WebView history.
			btnBack.setEnabled(webview.canGoBack() ? true : false);
			btnForward.setEnabled(webview.canGoForward() ? true : false);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// A start callback can arrive while the dialog is already up, so it is shown only
			// once.
			if (pd.isShowing() == false) {
				pd.show();
			}

			GZLog.d(url);
			btnBack.setEnabled(webview.canGoBack() ? true : false);
			btnForward.setEnabled(webview.canGoForward() ? true : false);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			GZLog.d(url);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		((RootFragmentActivity) getActivity()).addIgnoreView(view);
	}

	@Override
	public void onPause() {
		super.onPause();

		((RootFragmentActivity) getActivity()).removeIgnoreView(view);
	}

	@Override
	public void onDestroyView() {
		// Stops the current load and closes the dialog before the base class tears the view down.
		webview.stopLoading();
		if (pd.isShowing()) {
			pd.dismiss();
		}

		super.onDestroyView();
	}
}
