package com.zalmemex.tblock.poa.core.listener;

/**
 * Group lock callbacks. OnLockedGroup and OnResponseGroupLockInfo share one signature. Failure
 * reports a userName instead of a user id.
 */
public interface OnGroupLockListener {

	/**
	 * Called when a group is locked.
	 * @param groupId - group id.
	 * @param userId - user id.
	 * @param message - message.
	 * @param sessionId - session id.
	 * @param channelId - channel id.
	 * @param switcherMode - switching mode.
	 * @param code - MessageCode.
	 * @param count - count of users for locking.
	 */
	void OnLockedGroup(String groupId, String userId, String message, String sessionId, String channelId, String switcherMode, int code, int count);

	/**
	 * Called when a group lock is canceled.
	 * @param groupId - group id.
	 * @param message - message.
	 * @param sessionId - session id.
	 * @param code - MessageCode.
	 */
	void OnUnlockedGroup(String groupId, String message, String sessionId, int code);

	/**
	 * Called when group lock information is received.
	 * @param groupId - group id.
	 * @param userId - user id.
	 * @param message - message.
	 * @param sessionId - session id.
	 * @param channelId - channel id.
	 * @param switcherMode - switching mode.
	 * @param code - MessageCode.
	 * @param count - count of users for locking.
	 */
	void OnResponseGroupLockInfo(String groupId, String userId, String message, String sessionId, String channelId, String switcherMode, int code, int count);

	/**
	 * Called when locking a group fails.
	 * @param groupId - group id.
	 * @param message - message.
	 * @param userName - user name.
	 * @param code - error code.
	 */
	void OnFailLockGroup(String groupId, String message, String userName, int code);
}
