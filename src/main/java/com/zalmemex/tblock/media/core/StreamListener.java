/*
 * Callback interface for lock and unlock events with user details, and for received data chunks.
 */
package com.zalmemex.tblock.media.core;

public interface StreamListener {

	public void onVoxLock(String userId, String userName, String location, String lockPassword);	
	public void onVoxUnlock(String userId, String userName);
	public void receive(byte[] data, int offset, int length,long time, int type, Object object);
}
