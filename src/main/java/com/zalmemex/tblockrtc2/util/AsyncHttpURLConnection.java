/*
 * Sends one HTTP request on a new thread and reports the body or an error through AsyncHttpEvents.
 * Callbacks therefore run on that worker thread, not the caller's.
 */
package com.zalmemex.tblockrtc2.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

public class AsyncHttpURLConnection {
	public static final String HTTP_POST_METHOD = "POST";
	private final String url;
	private final String message;
	private final String method;
	private final AsyncHttpEvents events;
	
	public AsyncHttpURLConnection(String method, String url, String message, AsyncHttpEvents events) {
		this.method = method;
		this.url = url;
		this.message = message;
		this.events = events;
	}
	
	/**
	 * The "\A" delimiter matches only at the start of input, so the whole stream comes back as one
	 * token; an empty stream yields "".
	 */
	private static String readStream(InputStream stream) {
		Scanner scanner = new Scanner(stream);
		scanner.useDelimiter("\\A");
		final String result = scanner.hasNext() ? scanner.next(): "";
		scanner.close();
		return result;
	}
	
	private void execute() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			
			// The message body may carry license keys, so only its size is logged
			if( message != null ) Logger.d("AsyncHttpURLConnection", "sendHttpMessage: message length = " + message.length());
			
			connection.setRequestMethod(method);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			// Connecting and reading each give up after 5000 ms, which ends in the timeout branch
			// below.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			
			boolean doOutput = false;
			// Only POST sends a body; any other method is sent without one.
			if (method.equalsIgnoreCase(HTTP_POST_METHOD)) {
				doOutput = true;
				connection.setDoOutput(true);
			}
			
			connection.setRequestProperty("User-Agent", "TBlockRTC_2.0.6");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "close");
			
			// The body is written as UTF-8 and closed before connect and getResponseCode, so the
			// request is complete before the status is read.
			if(doOutput && !message.isEmpty()) {
				OutputStream postStream = connection.getOutputStream();
				BufferedWriter writer  = new BufferedWriter(new OutputStreamWriter(postStream, "UTF-8"));
				
				try {
					writer.write(message);
					
					writer.flush();
				} finally {
					writer.close();
					postStream.close();
				}
			}
			
			connection.connect();
			
			final int responseCode = connection.getResponseCode();
			
			// Any status other than 200 counts as a failure and its body is not read.
			if( responseCode != 200 ) {
				events.onHttpError("Http code: " + responseCode + ", response to " + method + " to URL: " + url + " : " + connection.getHeaderField(null));
				connection.disconnect();
				return;
			}
			
			InputStream responseStream = connection.getInputStream();
			String response = readStream(responseStream);
			responseStream.close();
			connection.disconnect();
			events.onHttpComplete(response);
		} catch (SocketTimeoutException e) {
			events.onHttpError("HTTP " + method + " to " + url + " Timeout");
		} catch (IOException e) {
			events.onHttpError("HTTP " + method + " to " + url + " Error: " + e.getMessage());
		} finally {
			// Runs on every path, including the error returns, so the connection is always
			// released.
			if (connection != null) connection.disconnect();
		}
	}
	
	/**
	 * Process request in an asynchronous way.
	 * The url and message are sent asynchronously to the http server.
	 * Callbacks will be invoked when http call is finished.
	 */
	public void send() {
		Runnable runHttp = new Runnable() {
			@Override
			public void run() {
				execute();
			}
		};
		
		// Each send starts its own thread, so several requests can run at once and finish in any
		// order.
		new Thread(runHttp).start();
	}
}
