package com.quavovio.diet.calorie;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network check shared by the screens that send images.
 */
public class Check_network_status {

	/**
	 * True only when an active network is both available and connected.
	 */
	public static boolean is_network_connected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivity.getActiveNetworkInfo();
		return ni != null && ni.isAvailable() && ni.isConnected();
	}
}
