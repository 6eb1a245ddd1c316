package com.zalmemex.tblock.poa.core.listener;

/**
 * Server-pushed config changes. broadCastTime is the send time. The ToUser variant also names the
 * receiving user.
 */
public interface OnNotifyConfigUpdatedListener {

	/**
	 * Called when config is updated by server.
	 * @method  onNotifyConfigUpdated
	 * @param	channelId : updated channel
	 * @param   scope : config scope
	 * @param	broadCastTime : broadcast sent time
	 */
	void onNotifyConfigUpdated(String channelId, String scope, long broadCastTime);
	
	/**
	 * Called when config is updated by server for an individual user.
	 * @method  onNotifyConfigUpdatedToUser
	 * @param	userId : notify receiving user
	 * @param	scope : config scope
	 * @param   channelId : updated channel
	 * @param	broadCastTime : broadcast sent time
	 */
	void onNotifyConfigUpdatedToUser(String userId, String scope, String channelId, long broadCastTime);
}
