/*
 * Static helpers that parse a URL query string into a decoded map, read a whole file into a byte
 * array after checking that it is a readable, non-empty absolute file, and test whether any
 * activity can handle an intent.
 */
package kr.cysavik.toytaku.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GZUtil {

	// query string parser
	public static Map<String,String> parseQueryString( String queryString )
	{
	  HashMap<String,String> retMap = new HashMap<String,String>();
	  // Split the query string into 'key=value' elements
	  String[] sets = queryString.split( "&" );

	  for( int i = 0; i < sets.length; i++ )
	  {
	    // Split the element by '='
	    String[] kvPair = sets[ i ].split( "=" );

	    // Check that we have a well-formed key=value pair
	    if( kvPair.length == 2 ){
	      try {
			retMap.put( kvPair[ 0 ], URLDecoder.decode(kvPair[ 1 ], "UTF8") );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    }
	  }

	  return retMap;
	}
	
	public static boolean isContainBytesFromFile (File f) 
	{
		// Relative paths, directories and empty files all fail this check.
		return( f!=null && 
				f.exists() && 
				f.canRead() && 
				!f.isDirectory() && 
				f.isAbsolute() && 
				f.length()>=1);
	}
	
	public static byte[] getBytesFromFilePath (String filePath) 
	{
		if( filePath == null )
			return( null);

		File f = new File(filePath);
	
		// Returns null for a null path, a failed check, or any error while reading.
		if( !isContainBytesFromFile(f) ) {
			return( null);
		
		} else {
				FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				// The buffer is pre-sized to the file length; reading continues in 65535-byte
				// chunks until read returns -1.
				ByteArrayOutputStream baos = new ByteArrayOutputStream((int) f.length());
		        int len;
		        byte[] tmpBuffer = new byte[0xffff];
		        while (true) {
		            len = fis.read(tmpBuffer);
		            if(len==-1){
		            	break;
		            }
		            baos.write(tmpBuffer, 0, len);
		        }
		        baos.flush();
			    byte[] result = baos.toByteArray();
		        baos.close();
		        fis.close();
			    return result;
			} catch (FileNotFoundException e) {
				// The file can still vanish between the check and the open; fis is then null, so
				// nothing needs closing.
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException closeEx) {
						closeEx.printStackTrace();
					}
				}
				return null;
			} 
		} 
	} 

	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}

	/**
	 * Same check as above for a fully built intent instead of a bare action.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
	    final PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
}
