/*
 * Builds a UTF-8 form body, sends it and reads the reply. The calls must come in order:
 * addParameter for each pair, then post, which opens the connection and checks the status, then
 * readResponse, which reads from that connection. Until post has run, the connection field is
 * null. The parameters are never cleared, so a second post resends every pair added so far.
 */
package com.zalmemex.tblock.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpException;

/**
 * Sends parameters as an application/x-www-form-urlencoded POST (UTF-8) and reads the answer.
 */
public class HttpPoster {

	private final String url;

	private final StringBuilder params = new StringBuilder();

	private HttpURLConnection connection;

	public HttpPoster(String url) {
		this.url = url;
	}

	public void addParameter(String name, String value) throws IOException {
		// An '&' goes only between pairs, so addParameter("a","1") followed by addParameter("b",
		// null) gives "a=1&b=".
		if (params.length() > 0) params.append('&');
		params.append(URLEncoder.encode(name, "UTF-8")).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	/** Sends the request; an answer other than 2xx throws HttpException. */
	public void post() throws IOException, HttpException {
		byte[] body = params.toString().getBytes("UTF-8");
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The body length is the UTF-8 byte count, not the character count.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			connection.disconnect();
			throw new HttpException("HTTP " + code + " from " + url);
		}
	}

	/** The body of the answer to post(), decoded as UTF-8. */
	public String readResponse() throws IOException {
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
			// The connection is disconnected after one read, so each post's reply can be read only
			// once.
			connection.disconnect();
		}
	}
}
