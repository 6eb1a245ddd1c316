package com.zalmemex.tblock.poa.ui;

/**
 * Stream URL and RTSP credentials of the demo screens: SettingsActivity and UriConfigActivity
 * write them, PlayerUI loads them from the preferences and hands them to the controller.
 */
public class StreamConfig {
	public static String localStreamUrl;
	public static String authUser;
	public static String authPassword;
}
