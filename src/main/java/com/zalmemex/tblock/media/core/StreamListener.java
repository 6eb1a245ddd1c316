package com.zalmemex.tblock.media.core;

public interface StreamListener {

	public void onStatus(String type, String from, String method, String desc);	
	public void onMessage(String desc, String msg);
	/**
	 * Delivers one received chunk with its sizes, timestamp and data type.
	 */
	public void receive(byte[] audioByte, int size, int fsize,long time, int type, Object object);
}
