package com.zalmemex.tblock.tca.controller.listener;

import com.zalmemex.tblock.tca.controller.ResultError;

/** 
* @ClassName: ChatListener 
* @Description: ChatListenerInterfaceImplement this interface to accept chat related message from server
 */
public interface ChatListener
{
	/**
	 * acceptChat的订阅消息
	 * 
	 * @param error 接受会话的错误
	 * @param chatId 接受会话id
	 * @param data 自定义二进制数据
	 * @param offset 数据的起始位置
     * @return void
	 */
	void onAcceptChatResponse(ResultError error, String chatId, byte[] data, int offset);
	
	/**
	 * Subscripe message with cancelChat
	 * 
	 * @param error cancel error
	 * @param chatId chatId
     * @return void
	 */
	void onCancelInvitingChatResponse(ResultError error, String chatId, byte[] data, int offset);
	
	/**
	 * @param chatId chatId
	 * @param fromId caller uid
	 * @param inviteId inviter id
	 * @param message message
	 * @param data custom binary data
     * @return void
	 */
	void onChatInviteAccepted(String chatId, String fromId, String inviteId, String message, String metadata, byte[] data, int length);

	/**
	 * cancelChat的订阅消息
	 * 
	 * @param userId 邀请者id
	 * @param fromId caller uid
	 * @param chatId chatId
	 * @param message message
	 * @param data custom binary data
     * @return void
	 */
	void onChatInviteCancelled(String userId, String fromId, String chatId, String message, String metadata, int offset, byte[] data, int length);
	
	
	/**
	 * @param chatId chatId
	 * @param uid 邀请者id
	 * @param fromId caller uid
	 * @param message message
	 * @param data custom binary data
     * @return void
	 */
	void onChatInviteRejected(String chatId, String uid, String fromId, String message, String metadata, int offset, byte[] data, int length);

	/**
	 * @param chatId chatId
	 * @param fromId caller uid
	 * @param inviteId inviterid
	 * @param message message
	 * @param data custom binary data
     * @return void
	 */
	void onChatInvited(String chatId, int index, String fromId, String inviteId, String message, String metadata, byte[] data, int length);

	/**
	 * @param chatId chatId
	 * @param userId 邀请者id
	 * @param fromId caller uid
	 * @param message message
	 * @param data custom binary data
     * @return void
	 */
	void onChatLeaved(String chatId, String userId, String fromId, String message, String metadata, int length, byte[] data, int offset);
	
	
	/**
	 * 
	 * remove聊天室
	 * @param chatId chatId
	 * @param data custom binary data
     * @return void
	 */
	void onChatRemoved(String chatId, byte[] data, int length);
	
	/**
	 * @param error 发送邀请的错误
	 * @param chatId chatId
	 * @param data custom binary data
     * @return void
	 */
	void onInviteChatResponse(ResultError error, String chatId, int index, byte[] data, int length);
	
	/**
	 * @param chatId chatId
	 * @param data custom binary data
     * @return void
	 */
	void onLeaveChatResponse(ResultError errorCode, String chatId, byte[] data, int length);
	
	/**
	 * @param chatId chatId
	 * @param data custom binary data
     * @return void
	 */
	void onRejectChatResponse(ResultError errorCode, String chatId, byte[] data, int length);
	
	
	/**
	 * @param chatId chatId
	 * @param data custom binary data
     * @return void
	 */
	void onRingResponse(ResultError errorCode, String chatId, byte[] data, int length);
	
	
	/**
	 * @param uid 邀请者id
	 * @param fromId caller uid
	 * @param inviteId inviterid
	 * @param chatId chatId
	 * @param message message
	 * @param data custom binary data
     * @return void
	 */
	void onRinged(String uid, String fromId, String inviteId, String chatId, String message, byte[] data, int length);
}
