/*
 * Declares the listener an app implements to receive results and events from the communication
 * layer, grouped by area: connection, user, contact, chat, message, notification, player and
 * stream, content control, authentication and file transfer. Most methods end with a raw byte[]
 * payload and its size, and the implementer decodes these. StringUtil.customData, for instance,
 * reads the whole array as UTF-8 and turns null into an empty string. None of the methods has a
 * default body, so every concrete implementer must supply all of them.
 */
package com.zalmemex.tblock.tca;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface TCAEventListener 
{
	/* ------------------------------------------------------------------------------- */
	/* COMM */
	/* ------------------------------------------------------------------------------- */
	void onC2SCustomMessageReceived(String messageId, String from, String expData, byte[] customData, int customDataSize);
	/**
	 * Like onC2SCustomMessageReceived above, this carries a message id and an expData string
	 * beside the payload, but it has no sender argument.
	 */
	void onC2SSendCustomMessageResponse(String messageId, String expData, byte[] customData, int customDataSize);
	void onConnectResponse(String status, String loginUsr, String nonce, byte[] customData, int customDataSize);
	/**
	 * success is an int, not a boolean, and no constants for it are defined here.
	 */
	void onDisconnected(int success, byte[] customData, int customDataSize);
	void onDisconnectResponse(byte[] customData, int customDataSize);
	void onExpireAuthKeyResponse(byte[] customData, int customDataSize);
	void onKeepAliveReceived(byte[] customData, int customDataSize);
	/**
	 * status arrives as a String in this and the other status callbacks, so it must be compared as
	 * text.
	 */
	void onUserPropertiesResponse(String status, byte[] customData, int customDataSize);
	
	/* ------------------------------------------------------------------------------- */
	/* USER */
	/* ------------------------------------------------------------------------------- */
	void onUpdateUserProfileResponse(byte[] customData, int customDataSize);
	void onUserProfileUpdatedReceived(String userId, byte[] customData, int customDataSize);
	void onGetUserProfileResponse(String user_id, byte[] customData, int customDataSize);
	void onUpdatePresenceResponse(byte[] customData, int customDataSize);
	/**
	 * presence is a bare int; no named values for it exist in the shown code.
	 */
	void onPresenceReceived(String userId, int presence, byte[] customData, int customDataSize);
	
	/* ------------------------------------------------------------------------------- */
	/* CONTACT */
	/* ------------------------------------------------------------------------------- */
	void onGetContactListResponse(String contact_list, String missing_contact_list, byte[] customData, int customDataSize);
	/**
	 * Lists such as contact_list, missing_contact_list, hit_user_list, group_list, room_list and
	 * member_list_json arrive as single strings. The implementer must parse each one.
	 */
	void onAddContactResponse(byte[] customData, int customDataSize);
	void onUpdateContactResponse(byte[] customData, int customDataSize);
	void onDeleteContactResponse(byte[] customData, int customDataSize);
	void onSearchedUserListResponse(String hit_user_list, byte[] customData, int customDataSize);
	void onGetContactGroupListResponse(String group_list, byte[] customData, int customDataSize);
	void onAddContactGroupResponse(String userId, byte[] customData, int customDataSize);
	void onUpdateContactGroupNameResponse(byte[] customData, int customDataSize);
	void onDeleteContactGroupResponse(byte[] customData, int customDataSize);
	
	/* ------------------------------------------------------------------------------- */
	/* CHAT */
	/* ------------------------------------------------------------------------------- */
	void onGetChatRoomListResponse(String room_list, byte[] customData, int customDataSize);
	void onGetChatMemberListResponse(String member_list_json, byte[] customData, int customDataSize);
	void onLeaveChatResponse(String room_id, byte[] customData, int customDataSize);
	void onEnterChatRoomResponse(String room_id, byte[] customData, int customDataSize);
	/**
	 * ret is an int result, while most other chat callbacks report outcome as a String status.
	 */
	void onInviteChatResponse(String chat_room_id, int ret, byte[] customData, int customDataSize);
	void onInviteAddChatResponse(byte[] customData, int customDataSize);
	void onCancelInvitingChatResponse(String chat_room_id, byte[] customData, int customDataSize);
	
	/* ------------------------------------------------------------------------------- */
	void onChatInviteAccepted(String inviter_id, String invited_id, String chat_room_id, String chat_id, String status, byte[] customData, int customDataSize);
	/**
	 * Rejected and Cancelled put chat_room_id first and add an int type, but Accepted starts with
	 * inviter_id. The order of the ids differs, so read arguments by position for each method.
	 */
	void onChatInviteRejected(String chat_room_id, String inviter_id, String invited_id, String chat_id, String status, int type, byte[] customData, int customDataSize);
	void onChatInviteCancelled(String chat_room_id, String inviter_id, String invited_id, String chat_id, String status, int type, byte[] customData, int customDataSize);
	void onChatInvited(String from, int type, String fromName, String avatar, String chat, String chatId, byte[] customData, int customDataSize);
	void onChatInvitedForNNI(String from, String chatRoomId, String chatId, byte[] customData, int customDataSize);

	/**
	 * Carries both chatRoomId and removedChatRoomId, plus chatRoomCount as an int.
	 */
	void onChatLeaved(String chatRoomId, String from, String to, String getUserName, String removedChatRoomId, int chatRoomCount, byte[] customData, int customDataSize);
	void onAcceptChatResponse(String status, byte[] customData, int customDataSize);
	void onRejectChatResponse(String status, byte[] customData, int customDataSize);
	void onRinged(String from, String fromName, String chatRoomId, String chatRoomName, String chat, byte[] customData, int customDataSize);
	/**
	 * Thirteen parameters in this order: sender id and name, room, message id, expData, template
	 * index and data, receiver id and name, timestamp as a String, message type, then the payload.
	 */
	void onChatMessageReceived(String senderId, String senderUserName, String chatRoomId, String id, String expData, int templateIdx, String templateData, String receiverId, String receiverUserName, String timestamp, String messageType, byte[] customData, int customDataSize);
	void onChatRemoved(String chatRoomId, byte[] customData, int customDataSize);
	/**
	 * One of the few chat callbacks with no payload arguments, only sender and message ids.
	 */
	void onChatMessageAckReceived(String senderId, String messageId);
	void onRingResponse(String chatId, byte[] customData, int customDataSize);
	void onSendChatMessageResponse(String status, String chatId, String timestamp, String from, String to, byte[] customData, int customDataSize);
	/* ------------------------------------------------------------------------------- */
	
	/* ------------------------------------------------------------------------------- */
	/* MESSAGE */
	/* ------------------------------------------------------------------------------- */
	void onSendCustomMessageResponse(String messageId, byte[] customData, int customDataSize);
	void onCustomMessageReceived(String from, String type, byte[] customData, int customDataSize);
	void onAckChatMessageReceivedResponse(byte[] customData, int customDataSize);
	void onMessageReadCompleteResponse(byte[] customData, int customDataSize);
	void onMessageReadCompleted(String userId, String chatId, String status, byte[] customData, int customDataSize);
	
	/* ------------------------------------------------------------------------------- */
	/* NOTIFICATION */
	/* ------------------------------------------------------------------------------- */
	void onSetPushTokenResponse(byte[] customData, int customDataSize);
	void onSendNotificationMessageResponse(String ResponseXml, byte[] customData, int customDataSize);
	/**
	 * The method name is spelled onNotifcationMessageReceived, and implementers must match that
	 * spelling exactly.
	 */
	void onNotifcationMessageReceived(String chatData, byte[] customData, int customDataSize);
	void onAckNotificationMessageResponse(byte[] customData, int customDataSize);
	
	/* ------------------------------------------------------------------------------- */
	/* Player */
	/* ------------------------------------------------------------------------------- */
	// player
	void onPlayEnd( String contentId, String playType, String status );
	/**
	 * position is a long; unlike onContentInfo, this method states no unit.
	 */
	void onPlayPositionUpdated( String playType, long position );

	// rtc
	void onRemoteStreamAdded( String peerId, String querStr );
	/**
	 * The four stream callbacks each take a peerId and one string. For a remote stream that string
	 * is querStr rather than a status.
	 */
	void onLocalStreamAdded( String peerId, String status );
	void onRemoteStreamConnected( String peerId, String status );
	void onLocalStreamConnected( String peerId, String status );

	/**
	 * Receives an android.graphics.Bitmap together with a status string.
	 */
	void onScreenShotCaptured( Bitmap bitmap, String status );
	void onStatsUpdated( String status );

	/**
	 * @fn          void onContentInfo( String contentId, boolean isLive, long duration, long position, long bufferedDuration )
	 * @brief	    콘텐츠 정보 제공
	 * @details	    미디어 전송 중 중간에 들어오는 참여자는 최신 콘텐츠 정보를 제공한다.
	 * @param 		contentId 콘텐츠 식별자
	 * @param 		isLive 	결과값이 <code> true </code> 실시간 스트림, <code> false </code> VOD 컨텐츠
	 * @param 		duration 콘텐츠 재생 시간(단위 : 초), 실시간 스트림은 시간이 증가하는 값이 제공된다.
	 * @param 		position 콘텐츠 재생 위치(단위 : 초)
	 * @param 		bufferedDuration 버퍼된 재생 시간(단위 : 초)
	 */
	void onContentInfo( String contentId, boolean isLive, long duration, long position, long bufferedDuration );
	
	/* ------------------------------------------------------------------------------- */
	void onResponsePause( String contentId, String userId, String res );
	/**
	 * One callback per content action, each with contentId, userId and a res string. TCAConst has
	 * keyword constants for the same five actions.
	 */
	void onResponseStop( String contentId, String userId, String res );
	void onResponsePlay( String contentId, String userId, String res );
	void onResponseLoadContent( String contentId, String userId, String res );
	void onResponseSeek( String contentId, String userId, String res );

	/* ------------------------------------------------------------------------------- */
	void onAuthOnlyResponse(String status, String userId, byte[] customData, int customDataSize);
	/**
	 * Every field before the payload is a String, including success and licenseCount, so numeric
	 * values arrive as text and must be parsed.
	 */
	void onAuthResponse(String status, String message, String loginUsr, String email, String tblockId, String imgServer, String userImg, String nonce, String success, String downURL, String upURL, String licenseId, String licenseCount, byte[] customData, int customDataSize);
	/**
	 * Extra error fields come in an android.os.Bundle rather than as separate parameters.
	 */
	void onError(String status, String message, Bundle data, byte[] customData, int customDataSize);

	/* ------------------------------------------------------------------------------ */
	void onUploadFileResponse( String taskId );
	void onUploadFileStatusUpdated( String taskId, int status );
	/**
	 * errorCode is an int here but a String in onDownloadFileCompleted, so code shared by the two
	 * handlers cannot treat them alike.
	 */
	void onUploadFileCompleted( int responseCode, String status, String source, int errorCode, String taskId, String fileId,  String fileName, String fileUrl );
	void onDownloadFileResponse( String taskId );
	void onDownloadFileStatusUpdated( String taskId, int status );
	void onDownloadFileCompleted( int responseCode, String status, String source, String errorCode, String filePath );
	/**
	 * Uses snake_case names and a String error_code, and takes no taskId, unlike the other
	 * transfer callbacks.
	 */
	void onDeleteFileCompleted (int responseCode, String download_server_url, String file_id, String status,String error_code);
	void onAbortFileDownloadingResponse( String taskId );
	/**
	 * Both abort callbacks identify the transfer only by taskId.
	 */
	void onAbortFileUploadingResponse( String taskId );
}
