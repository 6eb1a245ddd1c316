package com.zalmemex.tblock.poa.core.listener;

/**
 * The talker released the channel.
 */
public interface OnChannelUnlockedListener {

	void onChannelUnlocked(String lockerId, String lockerName);
}
