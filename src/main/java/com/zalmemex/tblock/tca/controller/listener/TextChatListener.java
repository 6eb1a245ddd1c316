package com.zalmemex.tblock.tca.controller.listener;

/** 
* @ClassName: TextChatListener 
* @Description: TextChatListenerInterfaceImplement this interface to accept text chat related message from server
 */
public interface TextChatListener extends ChatListener
{
	
	/**
	 * acknowledgeChatMessageReceived的订阅消息
	 * 
	 * @param metadata 自定义数据
	 * @param offset 数据偏移值
     * @return void
	 */
	void onAckChatMessageReceivedResponse(byte[] metadata, int offset);

	/**
	 * 消息是否ack
	 * 
	 * @param uid uid
	 * @param chatMessageId 聊天消息id
     * @return void
	 */
	void onChatMessageAckReceived(String uid, String chatMessageId);

	/**
	 * 接收到chatroom消息的结果
	 * 
     * @param chatId 聊天会话id
     * @param chatMessageId 聊天消息id
     * @param fromId 发送消息的用户id
     * @param toId 接收消息的用户id
     * @param chatRoomId ChatRoomId
     * @param messageType 聊天消息类型
     * @param content 聊天消息内容
     * @param mediaId MediaId
     * @param fileName 文件名
     * @param thumbnailMediaId 缩略图id
     * @param metadata 自定义数据
     * 
	 * @return void
	 */
	void onChatMessageReceived(String chatId, String chatMessageId, String fromId, String toId, String chatRoomId, int messageType, String content, String mediaId, String fileName, String thumbnailMediaId, String metadata, byte[] extraData, int extraLength);
	
	/**
	 * 返回成功进入ChatRoom
	 * 
	 * @param chatRoomId ChatRoomId
	 * @param data 自定义数据
	 * @param offset 数据偏移值
     * @return void
	 */
	void onEnterChatRoomResponse(String chatRoomId, byte[] data, int offset);

	/**
	 * 返回得到的会话成员列表
	 * 
	 * @param chatId 聊天会话id
	 * @param data 自定义数据
	 * @param offset 数据偏移值
     * @return void
	 */
	void onGetChatMemberListResponse(String chatId, byte[] data, int offset);
	
	/**
	 * 返回得到的ChatRoom列表
	 * 
	 * @param listId ChatRoom的列表
	 * @param data 自定义数据
	 * @param offset 数据偏移值
     * @return void
	 */
	void onGetChatRoomListResponse(String listId, byte[] data, int offset);
	
	/**
	 * markMessageAsReadusing的订阅消息
	 * 
	 * @param metadata 自定义数据
	 * @param offset 数据偏移值
     * @return void
	 */
	void onMessageReadCompleteResponse(byte[] metadata, int offset);
	
	/**
	 * @param uid uid
	 * @param chatId 聊天会话id
	 * @param chatMessageId 聊天消息id
	 * @param metadata 自定义数据
	 * @param offset 数据偏移值
     * @return void
	 */
	void onMessageReadCompleted(String uid, String chatId, String chatMessageId, byte[] metadata, int offset);
	
	/**
	 * 发送消息的结果
	 *
	 * @param chatId 聊天会话id
	 * @param chatMessageId 聊天消息id
	 * @param fromId 发送消息的用户id
	 * @param toId 接收消息的用户id
	 * @param chatRoomId ChatRoomId
	 * @param data 自定义数据
	 * @param offset 数据偏移值
	 * @return void
	 */
	void onSendChatMessageResponse(String chatId, String chatMessageId, String fromId, String toId, String chatRoomId, byte[] data, int offset);
	
}
