/*
 * Holds a user name, an info string and a string property map. getPropertyBoolean returns def for
 * a missing or empty value and true only for "true". getPropertyString returns the raw stored
 * value, which is null for a missing key and may be empty.
 */
package com.zalmemex.airptt.packet;

import java.io.Serializable;
import java.util.HashMap;

public class ProfileInfoPacket implements Serializable
{
	public String userName;
	public String info;
	public HashMap<String, String> propertyMap;
	
	public ProfileInfoPacket()
	{
		this.userName = "";
		this.info = "";
		this.propertyMap = new HashMap<String, String>();
	}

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

	public String getPropertyString(String key) {
		String result = null;

		if(propertyMap != null) {
			result = propertyMap.get(key);
		}

		return result;
	}
}
