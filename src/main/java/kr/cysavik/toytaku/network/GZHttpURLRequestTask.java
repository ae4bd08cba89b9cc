/*
 * Performs one HTTP request on a background thread and delivers a GZHttpURLRequestResult to a
 * delegate. Callers configure parameters, headers, body and timeouts before execute.
 * doInBackground calls request(), which opens the connection, applies timeouts and headers, writes
 * a POST body, reads the status, then reads the whole reply and its headers. Any exception becomes
 * a result with bErr and errmsg set, and onPostExecute sends that to requestError. makeConnection,
 * processHeaderSetUp and processRecvData are shared with GZHttpMultipartRequest.
 */
package kr.cysavik.toytaku.network;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class GZHttpURLRequestTask extends
		AsyncTask<Void, Void, GZHttpURLRequestResult> {

	/**
	 * Kept in insertion order, so addParameter allows duplicate keys, and the body lists them in
	 * the order they were added.
	 */
	protected ArrayList<GZHttpURLRequestKVPair> args;
	private HashMap<String, String> headers;
	/**
	 * Timeouts in milliseconds, applied in request() before connecting.
	 */
	protected int connectionTimeOut = 20000;
	protected int readTimeOut = 22000;
	/**
	 * When non-empty, this raw body replaces the form body built from args.
	 */
	private byte[] bodyBytes;

	private String method;

	private GZHttpURLRequestDelegate delegate;
	protected String targetURL;
	protected int requestTag;

	public GZHttpURLRequestTask(String method,
			GZHttpURLRequestDelegate delegate, String targetURL, int tag) {
		this.targetURL = targetURL;
		this.delegate = delegate;
		this.method = method;
		this.requestTag = tag;
		args = new ArrayList<GZHttpURLRequestKVPair>();
		headers = new HashMap<String, String>();
	}

	public void setHTTPBody(byte[] b) {
		this.bodyBytes = b;
	}

	public void setConnectionTimeout(int tmOutMilli) {
		this.connectionTimeOut = tmOutMilli;
	}

	public void setReadTimeout(int tmOutMilli) {
		this.readTimeOut = tmOutMilli;
	}

	/**
	 * A null key is ignored; a null value is sent as an empty string.
	 */
	public void addParameter(String key, String value) {
		if (key != null) {
			if (value == null)
				value = "";

			args.add(new GZHttpURLRequestKVPair(key, value));
		}
	}
	
	/**
	 * Headers are kept in a map, so setting the same key again replaces the earlier value.
	 */
	public void setHeader(String key, String value) {
		if(key != null) {
			if(value == null)
				value = "";
			
			headers.put(key, value);
		}
	}

	public GZHttpURLRequestResult request() {
		URLConnection conn = null;
		GZLog.d("NXHttpURLRequestTask:request " + targetURL);
		GZHttpURLRequestResult result = new GZHttpURLRequestResult();
		result.tag = requestTag;

		try {
			conn = makeConnection();

			if (conn == null) {
				GZLog.d("wrong..");
				return null;
			}
			

			conn.setConnectTimeout(connectionTimeOut);
			conn.setReadTimeout(readTimeOut);

			// Headers and body must be written before getResponseCode below, which sends the
			// request.
			this.processHeaderSetUp(conn);
			this.processPostMethod(conn);

			if (conn.getURL().getProtocol().equals("https")) {
				HttpsURLConnection https_conn = (HttpsURLConnection) conn;
				result.httpStatus = https_conn.getResponseCode();
			} else {
				HttpURLConnection http_conn = (HttpURLConnection) conn;
				result.httpStatus = http_conn.getResponseCode();
			}


			GZLog.d("HTTPSTATUS = " + result.httpStatus);

			// read all data from stream.
			ByteArrayOutputStream baos = processRecvData(conn);

			result.bytes = baos.toByteArray();
			result.responseHeaders = conn.getHeaderFields();
			
			GZLog.d("http header = "+conn.getHeaderFields().toString());
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result.bErr = true;
			result.errmsg = e.toString();
			return result;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			result.bErr = true;
			result.errmsg = e.toString();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result.bErr = true;
			result.errmsg = e.toString();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.bErr = true;
			result.errmsg = e.toString();
			return result;
		} finally {
			// The cast also covers HTTPS connections, since HttpsURLConnection extends
			// HttpURLConnection.
			if (conn != null) {
				((HttpURLConnection) conn).disconnect();
			}
		}

		return result;
	}

	protected URLConnection makeConnection() throws IOException,
			MalformedURLException {
		URLConnection conn;
		// The scheme test is a plain prefix check on the URL string, so "https" has to be
		// lowercase to get an HTTPS connection.
		if (targetURL.startsWith("https")) {
			HttpsURLConnection https_conn = (HttpsURLConnection) (new URL(
					targetURL).openConnection());
			// The verifier only logs the host and returns the default verifier's answer, so
			// hostname checks behave as they would without it.
			https_conn.setHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String host, SSLSession session) {
					GZLog.d(host);
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
				}
			});
			conn = https_conn;
		} else {
			HttpURLConnection http_conn = (HttpURLConnection) (new URL(
					targetURL).openConnection());
			conn = http_conn;
		}
		return conn;
	}

	/**
	 * Reads the entire response into memory in 65535-byte chunks, unzipping it only when checkGzip
	 * says both sides used gzip.
	 */
	protected ByteArrayOutputStream processRecvData(URLConnection conn)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		byte buf[] = new byte[65535];
		int len;

		try {
			if(checkGzip(conn)) {
				GZLog.d("GZIP ContentEncoding!!");
				GZIPInputStream gis = new GZIPInputStream(bis);
				try {
					while ((len = gis.read(buf)) != -1) {
						baos.write(buf, 0, len);
					}
				} finally {
					gis.close();
				}
			} else {
				while ((len = bis.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
			}
		} finally {
			bis.close();
		}
		baos.close();

		return baos;
	}

	/**
	 * User-Agent is set first, then custom headers, so a "User-Agent" entry from setHeader
	 * replaces the default.
	 */
	protected void processHeaderSetUp(URLConnection conn) {
		conn.setRequestProperty("User-Agent",
				"TOYTAKU_Android/" + ZibitPref.versionCode);

		if (headers.size() > 0) {
			Iterator<String> iterKey = headers.keySet().iterator();
			String tmpKey;
			while (iterKey.hasNext()) {
				tmpKey = iterKey.next();
				conn.setRequestProperty(tmpKey, headers.get(tmpKey));
			}
		}
	}

	/**
	 * Only a POST, in any letter case, writes a body. No request method is set here;
	 * HttpURLConnection switches its default GET to POST once output is enabled and the body
	 * stream is opened.
	 */
	protected void processPostMethod(URLConnection conn) throws IOException {
		if ("POST".equalsIgnoreCase(method)) {
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// With no body and no args, an empty body is still written.
			byte[] postbody = new byte[0];
			if (bodyBytes != null && bodyBytes.length > 0) {
				postbody = bodyBytes;
			} else if (args.size() > 0) {
				GZHttpURLRequestKVPair tmpPair;

				// Pairs are joined as key=value with & between them; for example, args a=1 and b=2
				// give a=1&b=2. The values are written as given.
				String strBody = "";
				for (int i = 0; i < this.args.size(); i++) {
					tmpPair = args.get(i);
					strBody += tmpPair.key + "=" + tmpPair.value;
					if (i < args.size() - 1)
						strBody += "&";
				}

				GZLog.d("NXHttpURLRequestTask:request:POST strBody = "
						+ strBody);
				// getBytes() uses the platform's default charset.
				postbody = strBody.getBytes();
			}

			BufferedOutputStream bos = new BufferedOutputStream(
					conn.getOutputStream());
			try {
			GZLog.d("total sendLength = " + postbody.length);
			bos.write(postbody);
			bos.flush();
			} finally {
				bos.close();
			}
			GZLog.d("NXHttpURLRequestTask:request:POST end");
		}
	}

	/**
	 * True only when this request sent an Accept-Encoding containing gzip and the reply's
	 * Content-Encoding contains gzip; case is ignored on both.
	 */
	private boolean checkGzip(URLConnection conn) {
		return (conn.getRequestProperty("Accept-Encoding") != null
				&& conn.getRequestProperty("Accept-Encoding").toLowerCase().contains("gzip")
				&& conn.getHeaderField("Content-Encoding") != null
				&& conn.getHeaderField("Content-Encoding").toLowerCase().contains("gzip"));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(GZHttpURLRequestResult result) {
		super.onPostExecute(result);
		// A null result means makeConnection returned null. A result without bErr goes to
		// requestComplete whatever its status, so callers must check httpStatus.
		if (result == null) {
			delegate.requestError(new Exception("result is null"));
		} else if (result.bErr) {
			delegate.requestError(new Exception(result.errmsg));
		} else {
			delegate.requestComplete(result);
		}
	}

	@Override
	protected GZHttpURLRequestResult doInBackground(Void... params) {
		return request();
	}

}
