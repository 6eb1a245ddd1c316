package com.zalmemex.tblock.android.service;

import android.os.Handler;

import com.zalmemex.tblock.android.xmlbinder.XmlBinder;

import java.util.Map;

public class MFTClientConfiguration {

	public Handler main_handler;

	/** 전송 대상  */
	private String url;

	/** 매개 변수 */
	private Map param;

	private XmlBinder xmlBinder ;  

	/**  XmlBinder 경로 */
	private String xmlBinderPath;

	private Object marshallObj;

	/**
	 * Constructor
	 */
	public MFTClientConfiguration(String url, Map param, XmlBinder xmlBinder,
			Object marshallObj, String xmlBinderPath) {
		this.url = url;
		this.param = param;
		this.xmlBinder = xmlBinder;
		this.marshallObj = marshallObj;
		this.xmlBinderPath = xmlBinderPath;
	}

	/**
	 * MFTClientConfiguration 객체에 required 속성이 있는지 확인한다.
	 * @return
	 */
	public boolean isValidation() {
		if ("".equals(url)) {	
			return false;
		}
		if (param==null) {
			return false;
		}
		if (marshallObj==null) {
			return false;
		}
		if ("".equals(xmlBinderPath) || xmlBinderPath == null) {
			return false;
		}
		if (xmlBinder==null) {
			return false;
		}

		return true;
	}

	/**
	 * @return marshallObj
	 */
	public Object getMarshallObj() {
		return marshallObj;
	}

	/**
	 * @return param
	 */
	public Map getParam() {
		return param;
	}

	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return xmlBinder
	 */
	public XmlBinder getXmlBinder() {
		return xmlBinder;
	}

	/**
	 * @return xmlBinderPath
	 */
	public String getXmlBinderPath() {
		return xmlBinderPath;
	}

	/**
	 * @param marshallObj
	 *            설정할 marshallObj
	 */
	public void setMarshallObj(Object marshallObj) {
		this.marshallObj = marshallObj;
	}

	/**
	 * @param param
	 *            설정할 param
	 */
	public void setParam(Map param) {
		this.param = param;
	}

	/**
	 * @param url
	 *            설정할 url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @param xmlBinder
	 *            설정할 xmlBinder
	 */
	public void setXmlBinder(XmlBinder xmlBinder) {
		this.xmlBinder = xmlBinder;
	}

	/**
	 * @param xmlBinderPath
	 *            설정할 xmlBinderPath
	 */
	public void setXmlBinderPath(String xmlBinderPath) {
		this.xmlBinderPath = xmlBinderPath;
	}
}
