/*
 * Wraps android.util.Log, tagging each message with the calling class's simple name, method and
 * line; d, e, i and v are silent while bLogFlag is false, but w always logs.
 */
package kr.cysavik.toytaku.util;

import android.util.Log;

public class GZLog {
	 
	public static boolean bLogFlag =  true;
	
	private static String genTag() {
		   StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		   int lineNumber = ste.getLineNumber();
		   String name = ste.getClassName();
		   String method = ste.getMethodName();
		   name = name.substring(name.lastIndexOf(".") + 1);
		   return name + "." + method + "(" + lineNumber + ")";
	}
	
	public static void d(String msg) {
		if(bLogFlag) {
			// Concatenating with "" turns a null msg into the text "null".
			Log.d(genTag(), "" + msg);
		}
   }

   public static void e(String msg) {
	   if(bLogFlag) {
		   Log.e(genTag(), "" + msg);
	   }
   }

   public static void i(String msg) {
	   if(bLogFlag) {
		   Log.i(genTag(), "" + msg);
	   }
   }
   
   public static void v(String msg) {
	   if(bLogFlag) {
		   Log.v(genTag(), "" + msg);
	   }
   }
   
   public static void w(String msg) {
	   Log.w(genTag(), "" + msg);
   }

}
