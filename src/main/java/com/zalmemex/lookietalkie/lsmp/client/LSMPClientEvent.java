/*
 * Declares the callbacks an application implements to receive LSMP results: replies to its own
 * requests, unsolicited events such as presence changes, chat invitations and incoming messages,
 * and file transfer progress. Most callbacks end with a byte array plus an offset and a length,
 * which carry optional custom bytes next to the parsed string fields. Results mostly arrive as
 * Strings, with a few int codes whose names match groups of int constants in LSMPConst. No method
 * has a default body, so every implementation must supply all of them.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.os.Bundle;

public interface LSMPClientEvent {
	/*
	 * system
	 */
	public void onDisconnected(String userId, int reasonCode, 
			byte[] customData, int offset, int length);
	
	/**
	 * Only the slice from customData[offset] up to customData[offset + length - 1] belongs to this
	 * event; for example, offset 4 and length 3 mean indices 4 to 6.
	 */
	public void onKeepAliveReceived(byte[] customData, int offset, int length);
	
	/* 
	 * 응답메세지
	 */
	public void onConnectResponse(String userId, String sessionId, String presenceServerUrl,
			 String result, byte[] customData, int offset, int length);
	
	public void onDisconnectResponse(String result, byte[] customData, int offset, int length);
	
	/**
	 * The widest callback: profile fields, the auth key with its expiry, and the server time all
	 * arrive as Strings, so numeric values such as followUserCount or expireAt must be parsed by
	 * the receiver.
	 */
	public void onAuthResponse(String userId, String sessionId, String authKey, String expireAt,
			String serverTime, String deviceId, String userName, String nickname, String email,
			String phone, String status, String followUserCount, String extra, String statusMessage,
			byte[] customData, int offset, int length);
	
	public void onAuthOnlyResponse(String userId, String sessionId, String result,
			byte[] customData, int offset, int length);
	
	public void onSetPushTokenResponse(String result, byte[] customData, int offset, int length);
	
	public void onExpireAuthKeyResponse(String result, byte[] customData, int offset, int length);
	
	/**
	 * Carries a custom string and a byte slice together; the slice has its own offset and length
	 * names but the same range rule.
	 */
	public void onResponseCustomStringData(String userId, String customFrom, String customTo,
			String customData, byte[] customByteArray, int customByteArrayOffset, 
			int customByteArrayLength);
	
	public void onUpdateUserProfileResponse(String result, byte[] customData, int offset, int length);
	
	/**
	 * All profiles arrive as one JSON list string, and parsing it is left to the implementation.
	 */
	public void onGetUserProfileResponse(String userProfileJsonList, String result,
			byte[] customData, int offset, int length);
	
	public void onUserPropertiesResponse(String userProperties, String userId, byte[] customData,
			int offset, int length);
	
	public void onUpdatePresenceResponse(String result, byte[] customData, int offset, int length);
	
	// 검색결과 응답메세지
	public void onSearchedUserListResponse(String resultJsonList, String result,
			byte[] customData, int offset, int length);
	
	/**
	 * Here resultDetail comes before resultJsonList, and both are Strings; check argument order
	 * against the other list callbacks when implementing.
	 */
	public void onGetContactListResponse(String userId, String resultDetail, String resultJsonList,
			byte[] customData, int offset, int length);
	
	public void onGetContactGroupListResponse(String resultDetail, String resultJsonList,
			byte[] customData, int offset, int length);
	
	public void onUpdateContactResponse(String result, byte[] customData, int offset, int length);
	
	public void onDeleteContactResponse(String result, byte[] customData, int offset, int length);
	
	public void onAddContactResponse(String result, byte[] customData, int offset, int length);
	
	public void onUpdateContactGroupNameResponse(String result, byte[] customData, int offset, int length);
	
	public void onDeleteContactGroupResponse(String result, byte[] customData, int offset, int length);
	
	/**
	 * The only contact-group reply that also carries resultDetail alongside result.
	 */
	public void onAddContactGroupResponse(String result, String resultDetail, byte[] customData, int offset, int length);
	
	/**
	 * Keyed by userId and customType, unlike onSendCustomMessageResponse, which is keyed by
	 * chatId.
	 */
	public void onC2SSendCustomMessageResponse(String userId, String customType, String result,
			byte[] customData, int offset, int length);

	public void onC2SCustomMessageReceived(String userId, String customType, String customBody,
			String from, byte[] customByteArray, int customByteArrayOffset,
			int customByteArrayLength);
	
	/*
	 * Chat Room
	 */
	public void onGetChatRoomListResponse(String resultDetail, String resultJsonList,
			byte[] customData, int offset, int length);
	
	public void onEnterChatRoomResponse(String result, String resultDetail, byte[] customData,
			int offset, int length);
	
	/*
	 * Chat
	 */
	public void onInviteChatResponse(String participants, String result, int chatType,
			byte[] customData, int offset, int length);
	
	public void onAcceptChatResponse(String result, String resultDetail, byte[] customData,
			int offset, int length);
	
	public void onRejectChatResponse(String result, String resultDetail, byte[] customData,
			int offset, int length);
	
	public void onCancelInvitingChatResponse(String result, String resultDetail, byte[] customData,
			int offset, int length);
	
	public void onInviteAddChatResponse(String result, String resultDetail, byte[] customData,
			int offset, int length);
	
	public void onRingResponse(String result, String resultDetail, byte[] customData, int offset,
			int length);
	
	public void onLeaveChatResponse(String result, String resultDetail, byte[] customData,
			int offset, int length);
	
	/**
	 * Here the JSON list comes before resultDetail, the opposite of onGetContactListResponse and
	 * onGetChatRoomListResponse.
	 */
	public void onGetChatMemberListResponse(String resultJsonList, String resultDetail,
			byte[] customData, int offset, int length);


	public void onSendCustomMessageResponse(String chatId, String result,
			byte[] customData, int offset, int length);
	
	public void onSendNotificationMessageResponse(String chatId, String result,
			byte[] customData, int offset, int length);
	
	public void onAckNotificationMessageResponse(String result,
			byte[] customData, int offset, int length);
	
	public void onSendChatMessageResponse(String noticeTarget, String noticeTargetName,
			String messageId, String result, String time, String writer, byte[] customData,
			int offset, int length);
	
	public void onAckChatMessageReceivedResponse(String result,
			byte[] customData, int offset, int length);
	
	public void onMessageReadCompleteResponse(String result,
			byte[] customData, int offset, int length);
	
	/**
	 * Reports a failure for the request named by requestType; both codes are Strings, and any
	 * extra values come in the Bundle.
	 */
	public void onError(String requestType, String resultCode, String additionalCode,
			Bundle bundle, byte[] byteArrayList, int byteArrayListOffset, int byteArrayListLength);
	
	/*
	 * event
	 */
	public void onPresenceReceived(String userId, String presence, int statusCode,
			byte[] customData, int offset, int length);

	public void onUserProfileUpdatedReceived(String userId, String contactJson,
			byte[] customData, int offset, int length);
	
	public void onCustomMessageReceived(String customType, String customBody, String from,
			byte[] customData, int offset, int length);
	
	public void onNotifcationMessageReceived(String userName, String message,
			byte[] customData, int offset, int length);
	
	public void onRinged(String from, String fromName, String noticeTargetName, String noticeTarget,
			String subject, String chatRoomId, byte[] customData, int offset, int length);
	
	// 초대하는 사람입장
	public void onChatInviteAccepted(String userId, String userName, String noticeTarget,
			String noticeTargetName, String subject, String chatRoomId, String time,
			String messageId, int chatType, String detail, int detailCode,
			byte[] customData, int offset, int length);
	
	// 초대하는 사람입장
	public void onChatInviteRejected(String userId, String userName, String who, String reason,
			String noticeTarget, String noticeTargetName, int chatType, byte[] customData,
			int offset, int length);
	
	// 초대되는 사람입장
	public void onChatInviteCancelled(String userId, String userName, String who, String reason,
			String noticeTarget, String noticeTargetName, int chatType, byte[] customData,
			int offset, int length);
	
	// 초대되는 사람입장
	public void onChatInvited(String from, String fromName, int chatType, String noticeTarget,
			String noticeTargetName, String subject, String chatRoomId,
			byte[] customData, int offset, int length);
	
	/**
	 * reason is a String; the CHAT_LEAVE_REASON_CODE strings in LSMPConst are left and offline.
	 */
	public void onChatLeaved(String who, String whoName, String reason, String noticeTarget,
			String noticeTargetName, String subject, int chatType,
			byte[] customData, int offset, int length);
	
	public void onChatRemoved(String reason, String chatId, byte[] customData,
			int offset, int length);
	
	/**
	 * The message type arrives both as text and as messageTypeCode, while chatType is a String
	 * here rather than the int used by the invitation callbacks. Compare the
	 * CHAT_MESSAGE_TYPE_CODE pairs, such as 3 with file.
	 */
	public void onChatMessageReceived(String sessionId, String userName, String chatId,
			String subject, String messageId, String messageType, int messageTypeCode,
			String message, String writer, String chatType, String time, String extra,
			byte[] customByteArray, int offset, int length);
	
	public void onMessageReadCompleted(String messsageirds, String noticeTarget,
			String readerid, String readername, byte[] customData, int offset, int length);
	
	/**
	 * The status callbacks take resultCode as an int, while the response callbacks below take it
	 * as a String.
	 */
	public void onUploadFileStatusUpdated(String fileId, String fileName, int resultCode);
	
	public void onDownloadFileStatusUpdated(String fileId, String fileName, int resultCode);
	
	public void onUploadFileResponse(String fileId, String resultCode);
	
	public void onDownloadFileResponse(String fileId, String resultCode);
	
	public void onAbortFileUploadingResponse(String fileId, String resultCode);
	
	public void onAbortFileDownloadingResponse(String fileId, String receiverId);
	
	public void onChatMessageAckReceived(String chatId, String messageId, String messageReceivedTimeStr);
	
	/**
	 * fileSize and deliveryFlag are ints, so a size above Integer.MAX_VALUE, about 2 GB, cannot be
	 * passed.
	 */
	public void onUploadFileCompleted(String fileId,
			int fileSize,
			String fileOriginUrl, 
			String fileThumbnailUrl,					
			int deliveryFlag,				
			String serviceId, 			
			String senderId,	
			String recipientId, 	
			String validTime);
	
	/**
	 * Same shape as onDeleteFileCompleted, with result as a String and the category as an int.
	 */
	public void onDownloadFileCompleted(String fileId,
			int fileCategoryId,
			String result,
			String additionalInfo1,
			String additionalInfo2,
			String additionalInfo3);
	
	/**
	 * fileId, fileCategoryId and the three additional-info values are the same set
	 * FileDeleter.deleteFile receives, with the category as an int.
	 */
	public void onDeleteFileCompleted(String fileId,
			int fileCategoryId,
			String result,
			String additionalInfo1,
			String additionalInfo2,
			String additionalInfo3);
}
