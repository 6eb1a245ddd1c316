/*
 * Converts between a Message object tree and licence XML text in both directions. marshall walks
 * the Message's content list and writes each Header, Request or Response as nested elements by
 * hand, with element escaping every text value. unmarshall runs a SAX parse whose handler keeps
 * the open Header, Request, Response and inner part as state. It fills them from child element
 * text and attaches each to the Message when its closing tag arrives. Element names and field
 * order match on both sides.
 */
package com.zalmemex.tblock.android.xmlbinder;

import com.zalmemex.tblock.android.databinding.ApplLicenseAuth;
import com.zalmemex.tblock.android.databinding.Error;
import com.zalmemex.tblock.android.databinding.Result;
import com.zalmemex.tblock.android.databinding.message.Header;
import com.zalmemex.tblock.android.databinding.message.Message;
import com.zalmemex.tblock.android.databinding.message.Request;
import com.zalmemex.tblock.android.databinding.message.Response;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Binds a licence Message to the ApplLicenseAuth3 XML (the element names tblockrtc2's XmlMaker
 * and SaxXmlParser use): Message holds a Header, then a Request with ApplLicenseAuth, or in a reply
 * a Response with a Result (Code, Message) or an Error (errorCode, errorMessage).
 */
public class MessageBinder implements XmlBinder {

	/**
	 * Written first in every marshalled string, ahead of the Message root.
	 */
	private static final String XML_HEADER = "<?xml version='1.0' encoding='UTF-8'?>";

	public String marshall(Object obj, String binderPath) throws Exception {
		StringBuilder xml = new StringBuilder(XML_HEADER);
		xml.append("<Message>");
		// obj must be a Message or the cast throws ClassCastException; a null content list gives
		// just an empty Message element after the declaration.
		List items = ((Message) obj).getContent();
		for (int i = 0; items != null && i < items.size(); i++) {
			Object item = items.get(i);
			// Header fields are written in a fixed order and each one is always emitted, so a null
			// field becomes an empty element such as <lang></lang>.
			if (item instanceof Header) {
				Header h = (Header) item;
				xml.append("<Header>");
				element(xml, "api", h.getApi());
				element(xml, "os", h.getOs());
				element(xml, "osVersion", h.getOsVersion());
				element(xml, "deviceModelName", h.getDeviceModelName());
				element(xml, "appId", h.getAppId());
				element(xml, "appVersion", h.getAppVersion());
				element(xml, "locationInfo", h.getLocationInfo());
				element(xml, "lang", h.getLang());
				element(xml, "isError", h.getIsError());
				xml.append("</Header>");
			} else if (item instanceof Request) {
				xml.append("<Request>");
				marshallContent(xml, ((Request) item).getContent());
				xml.append("</Request>");
			} else if (item instanceof Response) {
				xml.append("<Response>");
				marshallContent(xml, ((Response) item).getContent());
				xml.append("</Response>");
			} else {
				// Any other content type stops marshalling with an exception instead of being
				// skipped, so the partly built string is discarded.
				throw new IllegalArgumentException("cannot marshall " + item);
			}
		}
		xml.append("</Message>");
		return xml.toString();
	}

	/**
	 * Writes the children of a Request or a Response; the same type checks serve both, so a
	 * Response holding an ApplLicenseAuth is written as readily as a Request holding one.
	 */
	private void marshallContent(StringBuilder xml, List content) {
		for (int i = 0; i < content.size(); i++) {
			Object item = content.get(i);
			if (item instanceof ApplLicenseAuth) {
				ApplLicenseAuth a = (ApplLicenseAuth) item;
				xml.append("<ApplLicenseAuth>");
				element(xml, "applLicenseAuthKeyCode", a.getApplLicenseAuthKeyCode());
				element(xml, "applName", a.getApplName());
				element(xml, "authValue", a.getAuthValue());
				element(xml, "licenseKey", a.getLicenseKey());
				xml.append("</ApplLicenseAuth>");
			} else if (item instanceof Result) {
				xml.append("<Result>");
				element(xml, "Code", ((Result) item).getCode());
				element(xml, "Message", ((Result) item).getMessage());
				xml.append("</Result>");
			} else if (item instanceof Error) {
				xml.append("<Error>");
				element(xml, "errorCode", ((Error) item).getErrorCode());
				element(xml, "errorMessage", ((Error) item).getErrorMessage());
				xml.append("</Error>");
			} else {
				throw new IllegalArgumentException("cannot marshall " + item);
			}
		}
	}

	/**
	 * Escapes the five XML special characters; for example name applName with value a<b&c gives
	 * <applName>a&lt;b&amp;c</applName>. A null value gives an empty element, which unmarshall
	 * reads back as an empty string rather than null.
	 */
	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>');
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
				case '&': xml.append("&amp;"); break;
				case '<': xml.append("&lt;"); break;
				case '>': xml.append("&gt;"); break;
				case '"': xml.append("&quot;"); break;
				case '\'': xml.append("&apos;"); break;
				default: xml.append(c);
				}
			}
		}
		xml.append("</").append(name).append('>');
	}

	public Object unmarshall(String xml, String binderPath, Object extra) throws Exception {
		// Final so the anonymous handler can attach parsed parts to it; it is returned even when
		// no element matched.
		final Message message = new Message();
		DefaultHandler handler = new DefaultHandler() {
			Header header;
			Request request;
			Response response;
			Object part;			// ApplLicenseAuth, Result or Error being read
			StringBuilder text = new StringBuilder();

			// External entities are never loaded, as in SaxXmlParser.
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Each start tag clears the buffer, so text between a parent's start tag and its
				// first child is never assigned to anything.
				text.setLength(0);
				if (qName.equals("Header")) {
					header = new Header();
				} else if (qName.equals("Request")) {
					request = new Request();
				} else if (qName.equals("Response")) {
					response = new Response();
				} else if (qName.equals("ApplLicenseAuth")) {
					part = new ApplLicenseAuth();
				} else if (qName.equals("Result")) {
					part = new Result();
				} else if (qName.equals("Error")) {
					part = new Error();
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// The parser may split one element's text across several calls, so the pieces are
				// appended and read only at the end tag.
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				String value = text.toString();
				text.setLength(0);
				// Containers are attached when they close, and the field is cleared so a following
				// sibling starts fresh.
				if (qName.equals("Header")) {
					message.setHeader(header);
					header = null;
				} else if (qName.equals("Request")) {
					message.setRequest(request);
					request = null;
				} else if (qName.equals("Response")) {
					message.setResponse(response);
					response = null;
				} else if (qName.equals("ApplLicenseAuth") || qName.equals("Result") || qName.equals("Error")) {
					// A part closed while no Request or Response is open is dropped; inside one it
					// is appended in document order.
					if (request != null) request.addContent(part);
					else if (response != null) response.addContent(part);
					part = null;
				} else if (part instanceof ApplLicenseAuth) {
					ApplLicenseAuth a = (ApplLicenseAuth) part;
					if (qName.equals("applLicenseAuthKeyCode")) a.setApplLicenseAuthKeyCode(value);
					else if (qName.equals("applName")) a.setApplName(value);
					else if (qName.equals("authValue")) a.setAuthValue(value);
					else if (qName.equals("licenseKey")) a.setLicenseKey(value);
				} else if (part instanceof Result) {
					if (qName.equals("Code")) ((Result) part).setCode(value);
					else if (qName.equals("Message")) ((Result) part).setMessage(value);
				} else if (part instanceof Error) {
					if (qName.equals("errorCode")) ((Error) part).setErrorCode(value);
					else if (qName.equals("errorMessage")) ((Error) part).setErrorMessage(value);
				} else if (header != null) {
					if (qName.equals("api")) header.setApi(value);
					else if (qName.equals("os")) header.setOs(value);
					else if (qName.equals("osVersion")) header.setOsVersion(value);
					else if (qName.equals("deviceModelName")) header.setDeviceModelName(value);
					else if (qName.equals("appId")) header.setAppId(value);
					else if (qName.equals("appVersion")) header.setAppVersion(value);
					else if (qName.equals("locationInfo")) header.setLocationInfo(value);
					else if (qName.equals("lang")) header.setLang(value);
					else if (qName.equals("isError")) header.setIsError(value);
				}
			}
		};
		// A factory from newInstance is not namespace-aware by default, so qName carries the plain
		// tag names matched above.
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		// Parse errors surface as exceptions from this method; the handler and its state exist
		// only for this call.
		parser.parse(new InputSource(new StringReader(xml)), handler);
		return message;
	}
}
