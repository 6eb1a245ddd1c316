/*
 * Singleton that parses a license reply with SAX and hands the result to an Android Handler. As
 * elements start, their qualified name is remembered, and their text goes into one
 * LicenseResponse. Tags are matched case-insensitively. When the document ends, that response is
 * posted as a LICENSE_RESPONSE message. LicenseClient calls parserXml from the HTTP worker thread,
 * and the handler delivers the message to its own thread.
 */
package com.zalmemex.tblockrtc2.util;

import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblockrtc2.license.LicenseClient;
import com.zalmemex.tblockrtc2.license.LicenseResponse;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlParser {
	private static SaxXmlParser instance = null;
	
	private final String isErrorTag = "isError";
	private final String errorCodeTag = "errorCode";
	private final String errorMessageTag = "errorMessage";
	private final String codeTag = "Code";
	private final String messageTag = "Message";
	
	Handler handler = null;
	
	/**
	 * One handler instance, with its currentTag and response, serves every parse, so all calls
	 * share this state.
	 */
	DefaultHandler saxHandler = new DefaultHandler() {
		String currentTag = "";
		LicenseResponse response = new LicenseResponse();
		
		// External entities are never loaded; an empty source is returned instead
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void characters(char[] ch, int start,int length) {
			String content = String.copyValueOf(ch, start, length);
			
			if (currentTag.equalsIgnoreCase(isErrorTag)) {
				// Only "Y" in any case counts as an error; "y" gives true, while "N" or empty text
				// gives false.
				boolean isError = (content.equalsIgnoreCase("Y")) ? true : false;
				response.setError(isError);
			} else if (currentTag.equalsIgnoreCase(codeTag) || currentTag.equalsIgnoreCase(errorCodeTag)) {
				response.setResultCode(content);
			} else if (currentTag.equalsIgnoreCase(messageTag) || currentTag.equalsIgnoreCase(errorMessageTag)) {
				response.setResultMsg(content);
			}
		}
		
		@Override
		public void endDocument() {
			// With no handler registered, the parsed response is dropped.
			if (handler == null) return;
			Message message = new Message();
			message.what = LicenseClient.LICENSE_RESPONSE;
			message.obj = response;
			handler.sendMessage(message);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			// Clearing the tag stops whitespace between elements from overwriting the field just
			// read.
			currentTag = "";
		}
		
		@Override
		public void startElement(String uir, String localName, String qName, Attributes attributes) {
			currentTag = qName;
		}
	};
	
	public static SaxXmlParser getInstance() {
		if (instance == null) {
			instance = new SaxXmlParser();
		}
		return instance;
	}
	
	public SaxXmlParser( ) {
		
	}
	
	/**
	 * A new factory and parser are created on each call. I/O, configuration and SAX exceptions are
	 * printed and not rethrown.
	 */
	public void parserXml(String xmlMessage) {
		SAXParserFactory parserFactory;
		try {
			parserFactory = SAXParserFactory.newInstance();
			SAXParser parser;
			try {
				parser = parserFactory.newSAXParser();
				StringReader xmlStringReader = new StringReader(xmlMessage);
				InputSource xmlInputSource = new InputSource(xmlStringReader);
				try {
					parser.parse(xmlInputSource, saxHandler);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
