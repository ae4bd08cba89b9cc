/*
 * Answers two questions about the active network reported by ConnectivityManager: whether it is
 * mobile data, and whether it is connected or connecting. Both return false when no network is
 * active.
 */
package kr.cysavik.toytaku.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil 
{
	public static boolean is3GNetwork(Context mContext)
	{
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}
	
	public static boolean isOnline(Context mContext)
	{
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
}
