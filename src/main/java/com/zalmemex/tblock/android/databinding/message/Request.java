package com.zalmemex.tblock.android.databinding.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Request part of a licence message; its contents are the request bodies (ApplLicenseAuth).
 */
public class Request {

	private List items = new ArrayList();

	public void addContent(Object content) {
		items.add(content);
	}

	public List getContent() {
		return items;
	}
}
