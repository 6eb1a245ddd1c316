/*
 * Builds the license request body as a form field named Message that holds an XML document. A
 * Header block describes the device and app, and a Request block carries the license data.
 */
package com.zalmemex.tblockrtc2.util;

import android.os.Build;

public class XmlMaker {
	private static String xmlHeader = "<?xml version='1.0' encoding='UTF-8'?>";
	private static String messagePrefix = "Message=";
	
	private static String element(String name, String value) {
		// For example, element("lang", "KO") gives "<lang>KO</lang>"; values are inserted as
		// given.
		return ( "<" + name + ">" + value + "</" + name + ">" );
	}
	
	/**
	 * Calls with exactly one value pick the two-argument overload; two or more nest their children
	 * in order, such as Header and Request inside Message.
	 */
	private static String element(String name, String... values) {
		StringBuilder builder = new StringBuilder();
		builder.append('<').append(name).append('>');
		for (String value : values) {
			builder.append(value);
		}
		builder.append("</").append(name).append('>');
		return builder.toString();
	}
	
	/**
	 * The applName argument fills appId, while the packageName argument fills the applName
	 * element. The MAC address is sent as authValue with key code "Mac".
	 */
	public static String makeLicenseXML(String applName, String packageName, String mac, String licenseKey) {
		String os = "Android";
		String deviceModelName = Build.MODEL;
		String appId = applName;
		String appVersion = "2.0.6";
		String locationInfo = "";
		String lang = "KO";
		String applLicenseAuthKeyCode = "Mac";
		String authValue = mac;
		
		return new StringBuffer().append(messagePrefix).append(xmlHeader).append(
				element("Message", element("Header", element("api","ApplLicenseAuth3"), element("os", os), element("osVersion", Build.VERSION.RELEASE),
				element("deviceModelName", deviceModelName), element("appId", appId), element("appVersion", appVersion), element("locationInfo", locationInfo),
				element("lang", lang), element("isError", "")), element("Request",
				element("ApplLicenseAuth", element("applLicenseAuthKeyCode", applLicenseAuthKeyCode), element("applName", packageName),
				element("authValue", authValue), element("licenseKey", licenseKey))))).toString();
	}
}
