/*
 * Holds a message's parts in one list, in insertion order. Setters append to the list and getters
 * return the first item of the requested type.
 */
package com.zalmemex.tblock.android.databinding.message;

import java.util.ArrayList;
import java.util.List;

public class Message {
	
	private List items;
	
	public List getContent() {
		return items; 
	}

	/**
	 * Returns the first Header in items, or a new empty Header if there is none. A setter must
	 * have created items first.
	 */
	public Header getHeader() {
		Header header = null;
		
		for (int i =0; i< items.size(); i++) {			
			if ((items.get(i)) instanceof Header){
				header = (Header)items.get(i);
				return header;
			}
		}

		return new Header();
	}
	
	public Response getResponse() {
		Response response = null;
		
		for (int i =0; i< items.size(); i++) {
			if ((items.get(i)) instanceof Response){
				response = (Response)items.get(i);
				return response;
			}
		}

		return new Response();
	}
	
	/**
	 * Repeated calls append rather than replace, so getHeader still returns the first header
	 * added.
	 */
	public void setHeader(Header header) {
		if (items == null) {
			items = new ArrayList();
		}
		items.add(header);		
	}

	public void setRequest(Object request) { 
		if (items == null) {
			items = new ArrayList();
		}
		items.add(request);
	}

	public void setResponse(Object response) {
		if (items == null) {
			items = new ArrayList();
		}
		items.add(response);
	}
}
