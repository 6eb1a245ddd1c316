package com.zalmemex.tblock.android.databinding.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Response part of a licence reply; its contents are a Result, or an Error when the header's
 * isError is "Y".
 */
public class Response {

	private List items = new ArrayList();

	public void addContent(Object content) {
		items.add(content);
	}

	public List getContent() {
		return items;
	}
}
