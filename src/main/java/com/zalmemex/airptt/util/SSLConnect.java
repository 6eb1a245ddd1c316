package com.zalmemex.airptt.util;

import com.zalmemex.airptt.util.ssl.PTTX509TrustManager;
import com.zalmemex.tblock.android.util.Logger;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Opens https URLs (logo images) through PTTX509TrustManager, which checks the server against
 * the system's trusted CAs.
 */
public class SSLConnect {

	/**
	 * Returns the connection opened on url with the given timeouts in milliseconds; the caller
	 * reads it with getContent().
	 */
	public HttpsURLConnection openHttps(String url, int connectTimeout, int readTimeout) throws IOException {
		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[]{new PTTX509TrustManager((KeyStore) null)}, null);
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
		} catch (GeneralSecurityException e) {
			Logger.error(getClass().getSimpleName(), "postHttps SSLContext Exception", e);
			throw new IOException(e);
		}

		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setDoInput(true);
		conn.connect();

		return conn;
	}
}
