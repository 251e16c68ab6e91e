/*
 * Reports connectivity from the active network through ConnectivityManager. A null context, a
 * missing service or no active network all read as not connected.
 */
package com.b.a.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static boolean isConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isWifiConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Wi-Fi counts only when it is the active network, so a connected Wi-Fi link alongside
			// an active cellular network returns false.
			if (info != null &&
					info.getType() == ConnectivityManager.TYPE_WIFI &&
					info.isConnected()) {
				return true;
			}
		}
		return false;
	}
}
