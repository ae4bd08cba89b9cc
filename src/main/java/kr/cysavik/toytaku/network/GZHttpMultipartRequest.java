/*
 * Sends a POST as multipart/form-data, reusing the parent's connection, header and
 * response-reading steps. Text parameters added with addParameter go into the inherited args list,
 * and files added with addFile go into fileList. request() writes all text parts first, then all
 * file parts, then the closing boundary, and reads the reply. Unlike the parent, an empty request
 * or an IOException returns null rather than a result with bErr set. onPostExecute then reports it
 * as requestError with the message "result is null".
 */
package kr.cysavik.toytaku.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class GZHttpMultipartRequest extends GZHttpURLRequestTask {
	private final String CRLF = "\r\n";
	private List<GZHttpURLRequestKVPair> fileList;
	
	public final int NXHTTPMP_ERR_EMPTYARGS = -1;
	

	public GZHttpMultipartRequest(GZHttpURLRequestDelegate d,String targetURL,int tag) {
		super("POST",d,targetURL,tag);
		fileList = new ArrayList<GZHttpURLRequestKVPair>();
	}
	
	@Override
	public GZHttpURLRequestResult request() {
		GZLog.d("NXHttpURLRequestTask:request "+ targetURL);
		GZHttpURLRequestResult result = new GZHttpURLRequestResult();
		result.tag = requestTag;
		
		// With neither text nor files nothing is sent at all.
		if(fileList.size() == 0 && args.size() == 0) {
			return null;
		}
		
		try {
			URLConnection conn = makeConnection();

			if (conn == null) {
				GZLog.d("wrong..");
				return null;
			}

			processHeaderSetUp(conn);

			if (targetURL.startsWith("https")) {
				HttpsURLConnection https_conn = (HttpsURLConnection) conn;
				https_conn.setRequestMethod("POST");
			} else {
				HttpURLConnection http_conn = (HttpURLConnection) conn;
				http_conn.setRequestMethod("POST");
			}
			
			
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// Outside the real setting the timeouts are set to 20000 and 22000 ms, replacing
			// values given to setConnectionTimeout or setReadTimeout.
			if (!ZibitPref.getInstance().isReal) {
				connectionTimeOut = 20000;
				readTimeOut = 22000;
			}
			
			conn.setConnectTimeout(connectionTimeOut);
			conn.setReadTimeout(readTimeOut);
			
			sendMultipartData(conn);
			
			
			// Asking for the response code after the body is written sends the request and waits
			// for the reply.
			if(conn.getURL().getProtocol().equals("https")) {
				HttpsURLConnection https_conn = (HttpsURLConnection)conn;
				result.httpStatus = https_conn.getResponseCode();
			} else {
				HttpURLConnection http_conn = (HttpURLConnection)conn;
				result.httpStatus = http_conn.getResponseCode();
			}

			GZLog.d("getInputStream");
			GZLog.d("HTTPSTATUS = "+result.httpStatus);

			// read all data from stream.
			ByteArrayOutputStream baos = processRecvData(conn); 
			
			result.bytes = baos.toByteArray();
			result.responseHeaders = conn.getHeaderFields();

			return result;
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();	
		}
		
		return null;
	}

	private void sendMultipartData(URLConnection conn) throws IOException {
		
		// The boundary ends in the hash of the current millisecond time plus a suffix; because
		// hashCode can be negative, it may contain a minus sign.
		String boundary = "------ZibitBoundary" + (Calendar.getInstance().getTimeInMillis() + "ZIBIT").hashCode();
		// Content-Type must be set before getOutputStream below, because a connection that has
		// connected takes no new request properties.
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		
		
		GZLog.d("complete set http property, boundary is " + boundary);
		
		
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		try {
		
		GZLog.d("write text");
		//text data.
		writeStreamFromMap(args, boundary, dos,false);
		
		GZLog.d("write file");
		//file data.
		writeStreamFromMap(fileList,boundary,dos,true);

		GZLog.d("write EOF");
		// The closing delimiter is the boundary with -- on both sides, and it follows the last
		// part.
		dos.writeBytes("--" + boundary + "--" + CRLF);
		// flush
		dos.flush();
		} finally {
			dos.close();
		}
	}
	
	public void addFile(String key,String filename,byte[] buf) {
		// A null or empty key, filename or buffer is dropped silently, so no part is written for
		// it.
		if(key == null || filename == null || buf == null ||  buf.length ==0 || key.length() == 0 || filename.length() ==  0) {
			return;
		}
		GZHttpURLRequestKVPair pair = new GZHttpURLRequestKVPair(key, new NXHttpMultipartFile(filename,buf));
		fileList.add(pair);
		GZLog.d("name = " + key+" value = " + pair.toString());
	}
	
	private void writeStreamFromMap(List<GZHttpURLRequestKVPair> list,String boundary,DataOutputStream dos,boolean isFile) throws IOException{
		NXHttpMultipartFile tmpFile;
		if (list.size() <= 0) {
			return;
		}

		for (GZHttpURLRequestKVPair pair : list) {
			tmpFile = null;

			GZLog.d("post Key:" + pair.key);

			// In file lists every value is an NXHttpMultipartFile, as addFile stores them.
			if (isFile)
				tmpFile = (NXHttpMultipartFile) pair.value;
			// write boundary
			dos.writeBytes("--" + boundary + CRLF);

			// write content header
			if (isFile) {
				// writeBytes keeps only the low byte of each char, so keys and filenames in these
				// headers need to be ASCII.
				dos.writeBytes("Content-Disposition: form-data; name=\""
						+ pair.key + "\";filename=\"" + tmpFile.filename + "\""
						+ CRLF);
			} else {
				dos.writeBytes("Content-Disposition: form-data; name=\""
						+ pair.key + "\"" + CRLF);
			}
			// The blank line ends the part headers; the body starts right after it.
			dos.writeBytes(CRLF);

			// write body
			if (isFile) {
				GZLog.d("DATA SIZE = " + tmpFile.buffer.length);
				dos.write(tmpFile.buffer);
			} else {
				// Text values are encoded as UTF-8, while file buffers are written unchanged.
				dos.write(((String) pair.value).getBytes("UTF8"));
			}

			// This CRLF separates the body from the next boundary line.
			dos.writeBytes(CRLF);
		}
	}
	
	/**
	 * Holds one file's name and bytes; the constructor keeps the passed array itself rather than a
	 * copy.
	 */
	private class NXHttpMultipartFile {
		public NXHttpMultipartFile(String filename,byte[] buf) {
			buffer = buf;
			this.filename = filename;
		}
		public byte[] buffer;
		public String filename;
		@Override
		public String toString() {
			return "Filename = "+filename+" BufferLength = " + buffer.length;
		}
	}

}
