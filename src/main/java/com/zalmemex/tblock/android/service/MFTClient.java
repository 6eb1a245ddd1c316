/*
 * Sends one configured request by HTTP POST and returns the parsed reply. request marshals the
 * configuration's object to XML and posts it as the "Message" parameter plus each extra parameter.
 * It stores the raw response text in content and unmarshals it with the same binder and path. A
 * configuration must be set and pass isValidation first; otherwise request returns null without
 * any network call.
 */
package com.zalmemex.tblock.android.service;

import com.zalmemex.tblock.android.util.HttpPoster;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.xmlbinder.XmlBinder;

import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpException;

/**
 * MFTClient 
 *
 */
public class MFTClient {

	/** API 결과값 */
	private String content;	

	/** 설정 객체 */
	private MFTClientConfiguration configuration;

	public MFTClient() {
	}
	
	public MFTClient(MFTClientConfiguration configuration) {
		this.configuration = configuration;
	}

	public MFTClientConfiguration getConfiguration() {
		return configuration;
	}
	
	/**
	 * 결과 content를 반환한다.
	 * @return 수신 결과
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Request 요청처리
	 * 
	 * @return Object
	 * @throws Exception
	 */
	public Object request() throws Exception{

		Logger.isDebugEnabled();
		
		// An unset or incomplete configuration skips everything and falls through to return null.
		if (configuration != null && configuration.isValidation()) {

			Object obj = null;
			try {

				XmlBinder xmlBinder = configuration.getXmlBinder();

				// 발송내용
				String reqContent = xmlBinder.marshall(configuration.getMarshallObj(),
						configuration.getXmlBinderPath());
				
				Logger.isDebugEnabled();
				
				HttpPoster httpc	= new HttpPoster(configuration.getUrl());
				
				// "Message" is added before the extra parameters, so an extra key with the same
				// name is posted as well.
				httpc.addParameter("Message"	, reqContent);		

				Map param = configuration.getParam();
				Set key = param.keySet();

				for (Iterator iterator = key.iterator(); iterator.hasNext();) {
					String keyName = (String) iterator.next();
					// Each extra value is sent via toString, so a null value throws a
					// NullPointerException out of request.
					httpc.addParameter(keyName, param.get(keyName).toString());
				}
				httpc.post();
				// 해당 경로에 post요청을 한다.

				content = httpc.readResponse();

				Logger.isDebugEnabled();
				// A null response body skips unmarshalling, and request returns null just as for
				// an invalid configuration.
				if (content != null) {
					obj = xmlBinder.unmarshall(content, configuration
							.getXmlBinderPath(), null);
				}

			} catch (Exception e) {

				if (e instanceof HttpException || e instanceof SocketException
						|| e instanceof Exception)
				{
					Logger.isDebugEnabled();
				}
				// Failures in marshalling, posting or parsing reach the caller unchanged.
				throw e;
			}
			
			Logger.isDebugEnabled();
			return obj;

		}

		Logger.isDebugEnabled();
		return null;
	}

	/**
	 * A client can be reused with a new configuration. content keeps the previous response text
	 * until the next request reads a new one.
	 */
	public void setConfiguration(MFTClientConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
