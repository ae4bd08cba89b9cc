package kr.cysavik.toytaku.android.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.cysavik.toytaku.util.GZLog;

/**
 * Blocking GET of a whole resource; call it off the UI thread.
 */
public class SimpleOkHttp {
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 22000;

	/**
	 * The body of url, or null when the request fails or the status is not 200.
	 */
	public byte[] download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				GZLog.e("SimpleOkHttp " + status + " " + url);
				return null;
			}
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			GZLog.e("SimpleOkHttp failed: " + url + " " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
