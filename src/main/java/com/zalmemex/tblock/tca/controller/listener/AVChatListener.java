package com.zalmemex.tblock.tca.controller.listener;

/** 
* @ClassName: AVChatListener 
* @Description: AVChatListenerInterface
 */
public interface AVChatListener extends ChatListener
{
	
}
