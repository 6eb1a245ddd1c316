/*
 * Holds one event as an API name plus a string-to-string field map. getData() hands back the map
 * itself, so changes to it show up in later reads.
 */
package com.zalmemex.tblock.tca;

import com.zalmemex.tblock.android.util.Logger;
import java.util.HashMap;
import java.util.Iterator;

public class EventJson {
	private String	apiName;
	private HashMap<String,String> data;

	public EventJson() {
		this.data = new HashMap<String,String>();
	}

	public String getApiName( ) {
		return apiName;
	}

	public String getData( String key ) {
		return data.get( key );
	}

	public HashMap<String, String> getData() {
		return data;
	}

	/**
	 * Prints only when Logger's level is at or below debug. Pairs come out in HashMap order, not
	 * insertion order.
	 */
	public void printJsonData() {
		Logger.debug("apiName :", apiName );

		Logger.debug("data start");
		Iterator<String> keys = this.data.keySet().iterator();
		String strKey;
		while( keys.hasNext() ){
			strKey = keys.next();
			Logger.debug( strKey, data.get( strKey ) );
		}
		Logger.debug("data end");
	}

	public void putData( String key, String value ) {
		data.put( key, value );
	}

	public void setApiName( String apiName ) {
		this.apiName = apiName;
	}
}
