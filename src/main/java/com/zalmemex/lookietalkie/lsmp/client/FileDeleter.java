/*
 * Sends a delete-file request to the file server as an HTTP POST and reports the outcome two ways:
 * as the returned HTTP status, and as a Message posted to the LSMPClient message handler. Session
 * id, user id, server URL and handler are all read from the LSMPClient singleton at call time. The
 * response body is read in full, decoded as UTF-8 and parsed into a map by
 * EventDispatcher.parseQuery. The request's own fields are added to that map before it is posted.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class FileDeleter {
	private static FileDeleter instance;
	
	/**
	 * Creates the instance lazily on the first call; FileDeleter has no fields, so all callers
	 * share one stateless object.
	 */
	public static FileDeleter getInstance() {
		if(instance == null) {
			instance = new FileDeleter();
		}
		return instance;
	}
	
	/**
	 * Blocks on network I/O, so on Android it has to run off the main thread. Returns the HTTP
	 * status, or 0 when an exception is thrown before a status is read; even then the message
	 * below is still posted, with what 300016 and an empty body. fileId is not sent to the server;
	 * it only appears as fileTransferId in the posted map.
	 */
	public int deleteFile(int fileCatetoryId, String OTP, String fileId, String additionalInfo1, String additionalInfo2, String additionalInfo3) {
		String responseBody = "";
		int resultCode = 0;
		HttpURLConnection huc = null;
		try {
			String sessionId = LSMPClient.getInstance().getSessionId();
			String userId = LSMPClient.getInstance().getUserId();
	        
			// Every parameter travels in the query string and the request body stays empty.
			// sessionId and userId are appended as they are, while the free-text values go through
			// encodeParam.
			StringBuffer params = new StringBuffer();
			params.append("?cmd=deleteFile")
				.append("&sessionId=" + sessionId)
				.append("&userId=" + userId)
				.append("&fileCategoryId=" + fileCatetoryId)
				.append("&OTP=" + encodeParam(OTP))
				.append("&additionalInfo1=" + encodeParam(additionalInfo1))
				.append("&additionalInfo2=" + encodeParam(additionalInfo2))
				.append("&additionalInfo3=" + encodeParam(additionalInfo3));
			
			URL uploadUrl = new URL(LSMPClient.getInstance().getFileServerUrl() + params.toString());
			huc = (HttpURLConnection) uploadUrl.openConnection();
			
			// Timeouts are in milliseconds, 5 s to connect and 10 s per read; if either expires
			// before a status arrives, the catch block runs with resultCode still 0.
			huc.setConnectTimeout(5000);
			huc.setReadTimeout(10000);
			huc.setRequestMethod("POST");
			huc.setRequestProperty("Connection", "close");
			
			huc.setDoOutput(true);
			huc.connect();
			
			resultCode = huc.getResponseCode();
			
			InputStream responseStream = null;
			
	        // Any status other than exactly 200, including other 2xx codes, is read from the error
	        // stream. That stream can be null when there is no body, and the null check below then
	        // leaves an empty array.
	        if (resultCode == 200) {
	        	responseStream = huc.getInputStream();
	        } else {
	        	responseStream = huc.getErrorStream();
	        }
	        
			byte[] responseBytes = new byte[0];
			if(responseStream != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while((n = responseStream.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				responseBytes = out.toByteArray();
			}
			
			responseBody = EventDispatcher.decodeString(responseBytes, "UTF-8");
			
			if(responseStream != null) {
				responseStream.close();
			}
			
		} catch(Exception e) {
			// Any failure, from building the URL to reading the body, is only logged and does not
			// stop the result message in the finally block.
			LogWrapper.error(getClass().getSimpleName(), "startDeleteFile Exception", e);
		} finally {
			if(LogWrapper.isDebugEnabled()) {
				LogWrapper.debug(getClass().getSimpleName(), "startDeleteFile resultCode=" + resultCode + ", responseBody=" + responseBody);
			}
			
			try {
				if(huc != null) {
					huc.disconnect();
				}
			} catch(Exception e) {
				// Do nothing
			}
			
			// Runs on every path, including after an exception, so each attempt is reported; with
			// no handler registered, the status is only returned.
			if(LSMPClient.getInstance().getMessageHandler() != null) {
				// Request fields are put after parsing, so they overwrite any response key with
				// the same name, for example a fileCategoryId sent back by the server.
				Map<String, String> resultParams = EventDispatcher.parseQuery(responseBody);
				resultParams.put("fileCategoryId", String.valueOf(fileCatetoryId));
				resultParams.put("fileTransferId", fileId);
				resultParams.put("reqAdditionalInfo1", additionalInfo1);
				resultParams.put("reqAdditionalInfo2", additionalInfo2);
				resultParams.put("reqAdditionalInfo3", additionalInfo3);
				
				Message msg;
				Bundle data;
				// Only 200 counts as success; a 204, or 0 from a failed connection, both produce
				// what 300016. Both branches put the status in arg1 and the map in obj.
				if(200 == resultCode) {
					msg = Message.obtain();
					msg.what = 300015;
					msg.arg1 = resultCode;
					msg.obj = resultParams;
					data = new Bundle();
				} else {
					msg = Message.obtain();
					msg.what = 300016;
					msg.arg1 = resultCode;
					msg.obj = resultParams;
					data = new Bundle();
				}
				
				// The category id also goes into the Bundle as an int, next to its String copy in
				// the map.
				data.putInt("fileCategoryId", fileCatetoryId);
				msg.setData(data);
				LSMPClient.getInstance().getMessageHandler().sendMessage(msg);
			}
		}
		return resultCode;
	}
	
	/**
	 * String.valueOf turns a null argument into the text "null", so a missing value reaches the
	 * server as the literal word null. URLEncoder encodes spaces as '+'.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
}
