package com.zalmemex.tblock.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Name of the active network, as put in the RTSP User-Agent: the connection type ("WIFI",
 * "MOBILE", ...; null when there is no active network) and, for mobile, the radio subtype
 * ("LTE", "HSPA", ...).
 */
public class NetworkTypeUtil {

	private static NetworkTypeUtil instance;

	private final Context context;

	private NetworkTypeUtil(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized NetworkTypeUtil getInstance(Context context) {
		if (instance == null) instance = new NetworkTypeUtil(context);
		return instance;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public String getNetworkType() {
		NetworkInfo info = getActiveNetworkInfo();
		return info == null ? null : info.getTypeName();
	}

	public String getMobileNetworkType() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null) return "Unknown";
		String subtype = info.getSubtypeName();
		return subtype == null || subtype.length() == 0 ? info.getTypeName() : subtype;
	}
}
