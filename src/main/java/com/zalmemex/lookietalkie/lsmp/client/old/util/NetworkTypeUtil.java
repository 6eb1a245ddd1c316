/*
 * Reduces the device's network state to a short code: "wifi", "lte", "3g", "wibro" or "unknown".
 * The checks run in that priority order through ConnectivityManager.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkTypeUtil {
	
	public NetworkTypeUtil() {
	}
	
	public static String getNetworkTypeCode(Context context) {
		// The default "3g" is overwritten on every path, including the exception path.
		String networkType = "3g";
		try {
    		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        NetworkInfo wibroInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
	        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	
	        // Wi-Fi wins whenever its interface is available, even if mobile data is the active
	        // network.
	        if (wifiInfo != null && wifiInfo.isAvailable()) {
	        	networkType = "wifi";
	        } else if (mobileInfo != null && mobileInfo.isAvailable()) {	        	
	            // The subtype comes from the active network, not from mobileInfo. So "lte" is
	            // reported only when the active network's subtype is LTE.
	            NetworkInfo info = cm.getActiveNetworkInfo();
	            if (info != null && info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
	            	networkType = "lte";
	            } else {
	            	networkType = "3g";
	            }
	        } else if (wibroInfo != null && wibroInfo.isAvailable()) {
	        	networkType = "wibro";
	        } else {
	        	networkType = "unknown";
	        }
		} catch (Exception e) {
			// Any failure, for example a null ConnectivityManager, yields "unknown" instead of
			// throwing.
			LogWrapper.error(NetworkTypeUtil.class.getSimpleName(), "getNetworkTypeCode Exception", e);
			networkType = "unknown";
		}
		return networkType;
	}
}
