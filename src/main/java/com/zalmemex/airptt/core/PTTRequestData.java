/*
 * Builds the XML request bodies for the service as plain strings. requestUDPBody produces a bare
 * ServiceDiscovery document. Every other method wraps its fields in a message element: first a
 * header holding the api name, the current PlayerService.lang and empty isError and authToken
 * elements, then a request element. Argument values are concatenated into the markup as given, so
 * a null argument appears as the text "null". Each call builds a fresh string and keeps no state.
 */
package com.zalmemex.airptt.core;

import com.zalmemex.airptt.service.PlayerService;

import java.util.HashMap;

public class PTTRequestData 
{
	/**
	 * These constants fill the discovery fields in both the UDP and HTTP discovery bodies; the
	 * empty REQUEST_LOCATION yields <Location></Location>.
	 */
	public static final String REQUEST_SERVICECODE = "10000021"; 
	public static final String REQUEST_ID = "3F:44:2A:61:EE:B1";
	public static final String REQUEST_LOCATION = "";
	
	/**
	 * Discovery document without the message envelope; it ends with one newline, where the
	 * enveloped bodies end with two.
	 */
	public static String requestUDPBody(String name)
	{ 
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		body.append("<ServiceDiscovery>\n");
		body.append("<ServiceCode>" + REQUEST_SERVICECODE + "</ServiceCode>\n");
		body.append("<RequesterID>" + REQUEST_ID + "</RequesterID>\n");
		body.append("<Location>" + REQUEST_LOCATION + "</Location>\n");
		body.append("<Name>" + name + "</Name>\n");
		body.append("</ServiceDiscovery>\n");
		return body.toString();
	}
	
	/**
	 * Places the same ServiceDiscovery element as requestUDPBody inside request, under the
	 * requestServiceDiscovery api.
	 */
	public static String requestHttpBody(String name)
	{ 
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>requestServiceDiscovery</api>\n");
		// lang is read at call time, so each body carries the language set when it is built.
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		
		body.append("<ServiceDiscovery>\n");
		body.append("<ServiceCode>" + REQUEST_SERVICECODE + "</ServiceCode>\n");
		body.append("<RequesterID>" + REQUEST_ID + "</RequesterID>\n");
		body.append("<Location>" + REQUEST_LOCATION + "</Location>\n");
		body.append("<Name>" + name + "</Name>\n");		
		body.append("</ServiceDiscovery>\n");
		
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
		
	/**
	 * Channel request: UseNo is always Y, and the service code goes in a lowercase serviceCode
	 * tag, unlike ServiceCode in the discovery bodies.
	 */
	public static String requestHttpBodyAuth(String ID, String hashedPass,String authParam)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>requestChannels</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<ID>" + ID + "</ID>\n");
		body.append("<UseNo>Y</UseNo>\n");
		body.append("<hashedPassword>" + hashedPass + "</hashedPassword>\n");
		// authParam is written only when it has non-blank text, and then untrimmed: "  " is
		// omitted while " x " yields <authParam> x </authParam>. The other credential-bearing
		// builders follow the same rule.
		if(authParam != null && authParam.trim().length() > 0) 
		{
			body.append("<authParam>" + authParam + "</authParam>\n");
		}
		body.append("<serviceCode>" + REQUEST_SERVICECODE + "</serviceCode>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
	
	/**
	 * Buddy query; the keyword element is always written, even when keyWord is empty.
	 */
	public static String requestBuddies(String ID, String hashedPass,String authParam, String keyWord)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>requestBuddies</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<ID>" + ID + "</ID>\n");
		body.append("<hashedPassword>" + hashedPass + "</hashedPassword>\n");
		if(authParam != null && authParam.trim().length() > 0) 
		{
			body.append("<authParam>" + authParam + "</authParam>\n");
		}
		body.append("<keyword>" + keyWord + "</keyword>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
	
	
	/**
	 * Per-channel OTP request whose credential block matches the other authenticated builders,
	 * with channelCode in a channel element.
	 */
	public static String requestOTP(String ID, String hashedPass,String authParam, String channelCode)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>requestOTP</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<ID>" + ID + "</ID>\n");
		body.append("<hashedPassword>" + hashedPass + "</hashedPassword>\n");
		if(authParam != null && authParam.trim().length() > 0) 
		{
			body.append("<authParam>" + authParam + "</authParam>\n");
		}
		body.append("<channel>" + channelCode + "</channel>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
	

	
	/**
	 * pttCode goes in pttChannel and token in its own element; the header authToken stays empty
	 * either way.
	 */
	public static String requestOTPURL(String ID, String hashedPass,String authParam, String pttCode, String token)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>requestOTPURL</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<ID>" + ID + "</ID>\n");
		body.append("<hashedPassword>" + hashedPass + "</hashedPassword>\n");
		if(authParam != null && authParam.trim().length() > 0) 
		{
			body.append("<authParam>" + authParam + "</authParam>\n");
		}
		body.append("<pttChannel>" + pttCode + "</pttChannel>\n");
		body.append("<token>" + token + "</token>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
	
	/**
	 * changeNumber is written in decimal, so 0 gives <changeNumber>0</changeNumber>.
	 */
	public static String requestGroups(String ID, String hashedPass,String authParam, String keyWord, int changeNumber)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>requestGroups</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<ID>" + ID + "</ID>\n");
		body.append("<hashedPassword>" + hashedPass + "</hashedPassword>\n");
		if(authParam != null && authParam.trim().length() > 0) 
		{
			body.append("<authParam>" + authParam + "</authParam>\n");
		}
		body.append("<keyword>" + keyWord + "</keyword>\n");
		body.append("<changeNumber>" + changeNumber + "</changeNumber>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
	
	/**
	 * Identical to requestDeleteUserInGroup except for the api name addUserIntoGroup.
	 */
	public static String requestAddUserIntoGroup(String ID, String hashedPass,String authParam, String groupID, String userID)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>addUserIntoGroup</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<ID>" + ID + "</ID>\n");
		body.append("<hashedPassword>" + hashedPass + "</hashedPassword>\n");
		if(authParam != null && authParam.trim().length() > 0) 
		{
			body.append("<authParam>" + authParam + "</authParam>\n");
		}
		body.append("<groupID>" + groupID + "</groupID>\n");
		body.append("<userID>" + userID + "</userID>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
	
	
	public static String requestDeleteUserInGroup(String ID, String hashedPass,String authParam, String groupID, String userID)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>deleteUserInGroup</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<ID>" + ID + "</ID>\n");
		body.append("<hashedPassword>" + hashedPass + "</hashedPassword>\n");
		if(authParam != null && authParam.trim().length() > 0) 
		{
			body.append("<authParam>" + authParam + "</authParam>\n");
		}
		body.append("<groupID>" + groupID + "</groupID>\n");
		body.append("<userID>" + userID + "</userID>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
	
	/**
	 * Each map entry becomes one self-closing file element, with the key as fileType and the value
	 * as fileId. HashMap iteration order is unspecified, so element order can vary, and an empty
	 * map yields an empty fileList. This body carries no ID or password.
	 */
	public static String requestFile(HashMap<String,String> fileInfos)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>requestFile</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<fileList>\n");
		
		for(String key:fileInfos.keySet())
		{
			String value = fileInfos.get(key);
			body.append("<file");
			body.append(" fileType=\"");
			body.append(key);
			body.append("\"");
			body.append(" fileId=\"");
			body.append(value);
			body.append("\"");
			body.append(" />\n");
		}
		
		
		body.append("</fileList>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}
	
	/**
	 * Same layout as requestBuddies, under the searchUsers api.
	 */
	public static String requestSearchUsers(String ID, String hashedPass,String authParam, String keyword)
	{
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
		body.append("<message>\n");
		
		body.append("<header>\n");
		body.append("<api>searchUsers</api>\n");
		body.append("<lang>" + PlayerService.lang + "</lang>\n");
		body.append("<isError></isError>\n");
		body.append("<authToken></authToken>\n");
		body.append("</header>\n");
		
		body.append("<request>\n");
		body.append("<ID>" + ID + "</ID>\n");
		body.append("<hashedPassword>" + hashedPass + "</hashedPassword>\n");
		if(authParam != null && authParam.trim().length() > 0) 
		{
			body.append("<authParam>" + authParam + "</authParam>\n");
		}
		body.append("<keyword>" + keyword + "</keyword>\n");
		body.append("</request>\n");
		
		body.append("</message>\n\n");
		
		return body.toString();
	}

}
