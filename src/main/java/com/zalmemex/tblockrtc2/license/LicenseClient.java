/*
 * Runs a one-time license check against a remote server and caches the answer for later calls.
 * checkLicense builds a request with XmlMaker and posts it on a worker thread through
 * AsyncHttpURLConnection. A successful body goes to the shared SaxXmlParser, which posts a
 * LicenseResponse to this class's handler. Transport errors come back through httpEvents instead.
 * Both paths update licensed and responseReceived and then report to the registered
 * TBlockLicenseEvents.
 */
package com.zalmemex.tblockrtc2.license;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblockrtc2.util.AsyncHttpEvents;
import com.zalmemex.tblockrtc2.util.AsyncHttpURLConnection;
import com.zalmemex.tblockrtc2.util.NetWorkUtil;
import com.zalmemex.tblockrtc2.util.SaxXmlParser;
import com.zalmemex.tblockrtc2.util.XmlMaker;

public class LicenseClient {
	public static final int LICENSE_RESPONSE = 10000;
	private static LicenseClient instance = null;
	private Context context = null;
	private final String serverUrl = "http://license.server.example:48080/terminal";
	
	private TBlockLicenseEvents licenseEvents = null;
	/**
	 * Starts true, so checkLicense reports licensed until a definitive answer arrives.
	 */
	private boolean licensed = true;
	/**
	 * Becomes true only after a non-error server response; from then on checkLicense answers from
	 * cache without sending anything.
	 */
	private boolean responseReceived = false;
	
	private SaxXmlParser xmlParser = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this client, so
	 * parsed responses are handled on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LICENSE_RESPONSE) {
				// Once an answer is cached, a later response does not change it; the cached value
				// is reported again.
				if( responseReceived == true ) {
					if (licenseEvents == null) {
						return;
					}
				} else {
					LicenseResponse response = (LicenseResponse) msg.obj;
					// An error response leaves responseReceived false, so the next checkLicense
					// sends a fresh request, and it is reported as licensed.
					if (response.isError() == true) {
						responseReceived = false;
						licensed = true;
					} else {
						if (response.getResultCode().equals("RC00001")) {
							responseReceived = true;
							licensed = true;
						} else {
							responseReceived = true;
							licensed = false;
						}
					}
					if (licenseEvents == null) {
						return;
					}
				}
				licenseEvents.onLicenseComplete(licensed);
			}
		}
	};
	
	AsyncHttpEvents httpEvents = new AsyncHttpEvents() {
		@Override
		public void onHttpComplete(String connectResult) {
			// Runs on the HTTP worker thread; the result reaches listeners only through the parser
			// posting to handler.
			xmlParser.parserXml(connectResult);
		}
		
		@Override
		public void onHttpError(String errorMessage) {
			// Unlike parsed responses, this callback runs on the worker thread, not the handler's
			// thread.
			responseReceived = false;
			licensed = true;
			if( licenseEvents == null ) return;
			licenseEvents.onLicenseComplete(licensed);
		}
	};
	
	private boolean sendRequest(String requestMessage) {
		new AsyncHttpURLConnection("POST", serverUrl, requestMessage, httpEvents).send();
		return true;
	}
	
	public LicenseClient(Context context) {
		this.context = context;
		// The parser is a shared singleton, so the most recently constructed client's handler
		// replaces any earlier one.
		this.xmlParser = SaxXmlParser.getInstance();
		this.xmlParser.setHandler(handler);
	}
	
	/**
	 * The context is used only on the first call; later calls return the first instance whatever
	 * context they pass.
	 */
	public static LicenseClient getInstance(Context context) {
		if (instance == null) {
			instance = new LicenseClient(context);
		}
		return instance;
	}
	
	/**
	 * Returns true while a request is pending; the real outcome comes later through
	 * onLicenseComplete, and each call made before that sends another request.
	 */
	public boolean checkLicense(String applName, String licenseKey) {
		if (responseReceived == true) return (licensed);
		
		String macAddress = NetWorkUtil.getMacAddress(this.context);
		String requestMessage = XmlMaker.makeLicenseXML(applName, context.getPackageName(), macAddress, licenseKey);
		this.sendRequest(requestMessage);
		return true;
	}
	
	public void setLicenseEvents (TBlockLicenseEvents licenseEvents) {
		this.licenseEvents = licenseEvents;
	}
}
