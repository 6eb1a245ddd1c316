/*
 * Builds Apache HttpClient instances and executes a request with a retry loop. Every client is
 * built with redirect handling off, HTTP/1.1, a UTF-8 content charset and the caller's connect and
 * socket timeouts. The scheme is registered for either http on port 80 or https on port 443,
 * chosen from the request URI. Each excute call builds a fresh client and connection manager. The
 * loop returns the first response obtained, or null when every attempt fails with an IOException.
 */
package com.zalmemex.airptt.util;

import com.zalmemex.tblock.android.util.Logger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientUtil {
	
	/**
	 * Registers only the "http" scheme, so this client serves plain requests on port 80 by
	 * default.
	 */
	private static HttpClient createHttpClient(HttpRequestBase httpRequest, int connectionTimeout, int socketTimeout, int currentRetryCount) {
		
		HttpParams params = new BasicHttpParams();		
		params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
			
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));		
	    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
	
	    return new DefaultHttpClient(manager, params);		
	}
	
	public static HttpResponse excute(HttpRequestBase httpRequest, int connectionTimeout, int socketTimeout, int RETRY_COUNT) {
		
		// If getURI fails it yields an empty string, which is treated as not https and gets the
		// plain client.
		boolean isHttps = HttpClientUtil.getURI(httpRequest).indexOf("https://") >= 0;
		
		return excute(isHttps, httpRequest, connectionTimeout, socketTimeout, RETRY_COUNT);
	}
	
	public static HttpResponse excute(boolean isHttps, HttpRequestBase httpRequest, int connectionTimeout, int socketTimeout, int RETRY_COUNT) {
		
		HttpResponse httpResponse = null;
		
		int currentRetryCount = 0;
		HttpClient httpClient = null;
		
		try {
			Logger.debug(HttpClientUtil.class.getSimpleName(), "isHttps=" + isHttps);
			
			// The retry argument passed to the builders is fixed at 1; retries are counted by the
			// loop below instead.
			httpClient = (isHttps) ? makeHttpsClient(httpRequest, connectionTimeout, socketTimeout, 1) : createHttpClient(httpRequest, connectionTimeout, socketTimeout, 1);
			
		} catch (Exception e) {
			Logger.error(HttpClientUtil.class.getSimpleName(), "httpClient make Http Client fail. isHttps=" + isHttps, e);
		}
		
		// Values below 1 are raised to 1 so at least one attempt is always made.
		if(1 > RETRY_COUNT)
			RETRY_COUNT = 1;
		
		// With RETRY_COUNT 3, up to three executes run; the first success breaks out, and each
		// IOException is logged with the attempt index 0, 1 or 2. Other exception types are not
		// caught here and propagate to the caller.
		while(RETRY_COUNT > currentRetryCount){
			
			try {
				httpResponse = httpClient.execute(httpRequest);
				
				break;
				
			} catch (IOException e) {
				Logger.error(HttpClientUtil.class.getSimpleName(), "excute IOException currentRetryCount=" + currentRetryCount + ", uri=" + HttpClientUtil.getURI(httpRequest), e);				 
				currentRetryCount++;
			}
		}
		
		return httpResponse;
	}
	
	/**
	 * Returns an empty string instead of throwing, so logging and the https check can call it
	 * freely.
	 */
	public static String getURI(HttpRequestBase httpRequest) {
		
		String uri = "";
		
		try {
			uri = httpRequest.getURI().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return uri;
	}
	
	/**
	 * Uses the default SSLSocketFactory, which verifies certificates against the platform trust
	 * store, and registers only the "https" scheme on port 443.
	 */
	public static HttpClient makeHttpsClient(HttpRequestBase httpRequest, int connectionTimeout, int socketTimeout,
			int currentRetryCount) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		
		HttpParams params = new BasicHttpParams();		
		params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        	
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", sf ,443));
		
	    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
	
	    return new DefaultHttpClient(manager, params);		
	}
}
