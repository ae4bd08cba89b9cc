/*
 * Downloads one URL in the background into a temp file and hands the file path to a delegate on
 * the UI thread. doInBackground calls download, which streams the body into
 * <dir>/nxcache/NXTemp_<hash of URL>. onPostExecute passes the resulting path, or null on any
 * failure, to downloadComepete.
 */
package kr.cysavik.toytaku.network;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kr.cysavik.toytaku.util.GZLog;

public class GZHttpURLDownloaderTask extends AsyncTask<Void,Void,String> {

	private NXHttpURLDownloaderDelegate delegate;
	private String targetURL;
	private String dir;
	
	public GZHttpURLDownloaderTask(String dir,NXHttpURLDownloaderDelegate d,String url) {
		this.targetURL = url;
		this.delegate = d;
		this.dir = dir;
	}
	
	public String download() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)(new URL(targetURL).openConnection());
			
			if (conn == null) {
				GZLog.d("wrong bitmap..");
				return null;
			}
			
			// store to temp.
			File fDirectory = new File( dir == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : dir);
			File cacheDirectory = new File(fDirectory,"nxcache");
			
			// Nothing is written unless external storage is mounted, even when dir is given;
			// otherwise download returns null.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if(!cacheDirectory.exists() && !cacheDirectory.mkdir()) {
					GZLog.d("mkdir failed");
					return null;
				}
				
				// The name depends only on the URL's hash, so fetching the same URL again replaces
				// the earlier file.
				File file = new File(cacheDirectory, "NXTemp_" + targetURL.hashCode());
				
				if(file.exists()) {
					file.delete();
				}
				
				if(!file.createNewFile()) {
					GZLog.d("create file failed");
					return null;
				}
				
				FileOutputStream fos = new FileOutputStream(file);
				boolean done = false;
				try {
					// get file data.
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					try {
						// The body is copied in chunks of up to 65535 bytes; nFileLength is only
						// logged.
						byte buf[] = new byte[65535];
						int len;
						int nFileLength = 0;
						
						while((len = bis.read(buf))!=-1) {
							fos.write(buf,0,len);
							nFileLength += len;
						}
						GZLog.d("Download nFileLength = " + nFileLength);
					} finally {
						bis.close();
					}
					fos.close();
					done = true;
				} finally {
					// If reading or writing threw, the stream is closed and the partial file
					// deleted, so no truncated file is left behind.
					if(!done) {
						try {
							fos.close();
						} finally {
							file.delete();
						}
					}
				}
				return file.getPath();
			}
				
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();		
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Runs on the UI thread; result is null whenever download failed.
		delegate.downloadComepete(result);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return download();
	}
	
	public interface NXHttpURLDownloaderDelegate {
		public void downloadComepete(String path);
		public void downloadError(Exception e);
	}
}
