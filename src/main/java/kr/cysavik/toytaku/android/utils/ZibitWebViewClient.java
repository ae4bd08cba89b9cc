/*
 * Shows the supplied progress dialog when a page load starts and dismisses it when a load
 * finishes. Checking isShowing first means repeated start or finish calls, as from redirects, do
 * not show or dismiss it twice.
 */
package kr.cysavik.toytaku.android.utils;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.cysavik.toytaku.util.GZLog;

/**
 * Shows the given loading dialog while a page loads. Several WebViews may share one client.
 */
public class ZibitWebViewClient extends WebViewClient
{
	/**
	 * Shared with the caller, which created it; this client only shows and hides it.
	 */
	private ProgressDialog pd;

	public ZibitWebViewClient(ProgressDialog pd) {
		this.pd = pd;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		GZLog.d(url);
		if (pd.isShowing() == false) {
			pd.show();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		GZLog.d(url);
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}
}
