package com.zalmemex.tblock.poa.core.listener;

/**
 * Group session callbacks. Method names start with a capital letter, and argument order differs
 * between methods (code before or after count), so check each signature when implementing.
 */
public interface OnGroupListener {

	/**
	 * Called when a group notification is received.
	 * @param groupId - group id.
	 * @param reason - reason code.
	 * @param count - count of users.
	 * @param userId - user id.
	 * @param description - message description.
	 */
	void OnNotify(String groupId, int reason, int count, String userId, String description);

	/**
	 * Reply to a cancel request.
	 * @param groupId - group id.
	 * @param userId - user id.
	 * @param code - MessageCode.
	 * @param count - count of users.
	 * @param description - message description.
	 */
	void OnReponseCancel(String groupId, String userId, int code, int count, String description);

	/**
	 * Called when an invite request is created.
	 * @param groupId - group id.
	 * @param userId - user id.
	 * @param sessionId - session id.
	 * @param code - MessageCode.
	 * @param description - message description.
	 */
	void OnInvited(String groupId, String userId, String sessionId, int code, String description);

	/**
	 * Called when the group lock is canceled.
	 * @param groupId - group id.
	 * @param userId - user id.
	 * @param sessionId - session id.
	 * @param code - MessageCode.
	 */
	void OnCanceled(String groupId, String userId, String sessionId, int code);

	/**
	 * Reply when a group creation request is done.
	 * @param groupId - group id.
	 * @param userId - user id.
	 * @param code - result code.
	 * @param count - count of users.
	 * @param description - message description.
	 */
	void OnResponseCreateGroup(String groupId, String userId, int code, int count, String description);

	/**
	 * Reply when an invite request is done.
	 * @param groupId - group id.
	 * @param userId - user id.
	 * @param code - result code.
	 * @param count - count of users.
	 * @param description - message description.
	 */
	void OnResponseInvite(String groupId, String userId, int code, int count, String description);
	
	/**
	 * Acknowledgement callback. Unlike the other methods, it carries sessionId and count together,
	 * plus an extra info string.
	 */
	void OnAck(String groupId, String userId, String sessionId, int code, String description, int count, String info);

	/**
	 * Reply when a group "bye" request is done.
	 * @param groupId - group id.
	 * @param userId - user id.
	 * @param code - result code.
	 */
	void OnResponseBye(String groupId, String userId, int code);

}
