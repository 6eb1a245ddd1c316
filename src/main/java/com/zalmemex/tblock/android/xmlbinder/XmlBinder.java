package com.zalmemex.tblock.android.xmlbinder;

/**
 * Turns a message object into the XML text sent to a server and a reply's XML text back into
 * objects. binderPath names the message kind the binder is asked for.
 */
public interface XmlBinder {

	String marshall(Object obj, String binderPath) throws Exception;

	Object unmarshall(String xml, String binderPath, Object extra) throws Exception;
}
