package com.zalmemex.tblock.poa.core.listener;

/**
 * Server-pushed config changes. broadCastTime is the send time. The ToUser variant also names the
 * receiving user.
 */
public interface OnNotifyConfigUpdatedListener {

	/**
	 * Called when config is updated by server.
	 * @method  onNotifyConfigUpdated
	 * @param	key : notify message spec
	 * @param   value : server information
	 * @param	broadCastTime : broadcast sent time
	 */
	void onNotifyConfigUpdated(String key, String value, long broadCastTime);
	
	/**
	 * Called when config is updated by server for an individual user.
	 * @method  onNotifyConfigUpdatedToUser
	 * @param	key : notify config spec
	 * @param	userId : notify receiving user
	 * @param   databaseServer : database server information
	 * @param	broadCastTime : broadcast sent time
	 */
	void onNotifyConfigUpdatedToUser(String key, String userId, String databaseServer, long broadCastTime);
}
