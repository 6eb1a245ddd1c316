/*
 * Checks an app license against a license server. requestAuthorization starts a background thread
 * that builds a header-plus-request message, posts it through MFTClient and passes the parsed
 * reply to handleResponse. handleResponse sets the static licensed flag and reports a rejected
 * result code to the Controller as a PoaException. Because the flag is static, every instance
 * shares the latest outcome, and it is written from the worker thread.
 */
package com.zalmemex.tblock.android.service;

import android.content.Context;
import android.os.Build;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.databinding.ApplLicenseAuth;
import com.zalmemex.tblock.android.databinding.Error;
import com.zalmemex.tblock.android.databinding.Result;
import com.zalmemex.tblock.android.databinding.message.Header;
import com.zalmemex.tblock.android.databinding.message.Message;
import com.zalmemex.tblock.android.databinding.message.Request;
import com.zalmemex.tblock.android.databinding.message.Response;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.android.xmlbinder.MessageBinder;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.net.SocketException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpException;

/**
 * Appl License 인증 관리자
 */
public class ApplLicenseAuthManager {

	/**
	 * Set to true only when the result code is RC00001. It is set to false on an error reply or
	 * any other code.
	 */
	private static boolean licensed = false;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_FAILURE = -1;
	
	public static final int RESULT_CODE_OK = 1;
	public static final String LICENSE_URL = "http://license.vendor.example:48080/terminal/api.svc";

	public final static String OS_NAME = "Android";
	public final static String AUTH_KEY_CODE = "Mac";	// Mac인증키유형코드

	Context context;
	Controller controller;

	public ApplLicenseAuthManager(Context context, Controller controller) {
		this.controller = controller;
		this.context = context;
	}

	/**
	 * 라이선스 서버로 부터 받은 결과를 처리한다. 
	 * 
	 * @param obj
	 */
	private void handleResponse(Object obj) {
		if (obj == null) {
			return;
		}
		
		// The reply is read by position: index 0 must be the Header and index 1 the Response. Any
		// other layout throws a ClassCastException or IndexOutOfBoundsException.
		List obj_list = ((Message) obj).getContent();
		Header header = (Header) obj_list.get(0);
		Response response = (Response) obj_list.get(1);
		List response_list = response.getContent();

		android.os.Message message = android.os.Message.obtain();
		message.what = STATUS_SUCCESS;
		
		// An error reply (isError "Y", any case) clears licensed but does not call the controller.
		if ("Y".equalsIgnoreCase(header.getIsError())){
			Error responseError = (Error) response_list.get(0);
			licensed = false;
		} else {
			Result result = (Result) response_list.get(0);			
			String code = result.getCode();
			String message_str = result.getMessage();
			
			// Only RC00001, compared ignoring case, counts as licensed. Any other code, including
			// null, raises E0014 with the code appended, e.g. "License Check Error : RC00002".
			if ("RC00001".equalsIgnoreCase(code)){	// 라이선스 검증 성공
				licensed = true;
			} else {
				licensed = false;
				PoaException ex = new PoaException(
						new ErrorObject("E0014", "License Check Error : " + code));
				controller.onError(ex);
			}
		}
	}
	
	/**
	 * 라이선스 서버로 요청 메시지를 송신한다. 
	 * 
	 * @param applName appl 명
	 * @param appId appl Id
	 * @param licenseKey appl license key
	 */
	private void sendLicenseRequest(final String applName, final String appId, final String licenseKey) {
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "request : ");
		}
		
		// mac address null 오류 발생시 보낼 기본값을 정한다.
		Thread t = new Thread(new Runnable() {
			public void run() {
				String applKey = licenseKey;	// App license key
				String macAddress = Util.getMacAddress(context); // Mac Address
				if (macAddress == null) {
					macAddress = "default";
				}
				String osVersion = Build.VERSION.RELEASE;
								
				Message message = new Message();
				Header header = new Header();
				Request request = new Request();
				ApplLicenseAuth auth = new ApplLicenseAuth();
				
				// The header names API ApplLicenseAuth3 and carries the OS, OS version and app id.
				// App version, location and language are sent as empty strings.
				header.setApi("ApplLicenseAuth3");
				header.setOs(OS_NAME);
				header.setOsVersion(osVersion);
				header.setAppId(appId);
				header.setAppVersion("");
				header.setDeviceModelName("Android");
				header.setLocationInfo("");
				header.setLang("");
				// setHeader runs before setRequest, so the outgoing message lists the header first
				// and the request second.
				message.setHeader(header);
				
				auth.setApplLicenseAuthKeyCode(AUTH_KEY_CODE);
				auth.setAuthValue(macAddress);
				auth.setLicenseKey(applKey);
				auth.setApplName(applName);
				request.addContent(auth);				
				message.setRequest(request);
				
				// The extra-parameter map is empty, so only the marshalled message is posted. The
				// binder path is used both to marshal the request and to unmarshal the reply.
				MFTClientConfiguration configuration = new MFTClientConfiguration(
						LICENSE_URL,
						new HashMap(),
						new MessageBinder(),
						message,
						"com.zalmemex.tblock.android.xmlbinder.ApplLicenseAuthBinder");
				
				MFTClient client = new MFTClient();
				client.setConfiguration(configuration);
				try {
					// A null return (invalid configuration or empty response) makes handleResponse
					// return with licensed unchanged.
					Object obj = client.request();
					handleResponse(obj);
				} catch (SocketException e) {
					return;
				} catch (HttpException e1) {
					return;
				} catch (Exception e1) {					
					return;
				}
			}
		});
		t.start();
		
	}

	/**
	 * Returns immediately while the check proceeds on a background thread.
	 */
	public void requestAuthorization(final String applName, final String appId, final String licenseKey) {
		sendLicenseRequest(applName, appId, licenseKey);
	}
}
