/*
 * Wraps a string property map with typed reads. Both getters return def when the map is null, the
 * key is missing, or the value is an empty string.
 */
package com.zalmemex.airptt.packet;

import java.io.Serializable;
import java.util.HashMap;

public class CompanyInfoPacket implements Serializable
{
	public HashMap<String, String> propertyMap;

	public CompanyInfoPacket() {
		propertyMap = new HashMap<String, String>();
	}

	/**
	 * Only the exact value "true" gives true; any other non-empty value gives false.
	 */
	public boolean getPropertyBoolean(String key, boolean def) {
		boolean result = def;

		if(propertyMap != null) {
			String value = propertyMap.get(key);

			if(value != null && value.length() > 0) {
				result = value.equals("true") ? true: false;
			}
		}

		return result;
	}

	public String getPropertyString(String key, String def) {
		String result = def;

		if(propertyMap != null) {
			String value = propertyMap.get(key);

			if(value != null && value.length() > 0) {
				result = value;
			}
		}

		return result;
	}
}
