/*
 * Callback contract for connection-level events, covering connect, authentication, keep-alive,
 * disconnection, push-token registration and errors; most report their outcome through a
 * ResultError, and several carry binary data with a length.
 */
package com.zalmemex.tblock.tca.controller.listener;

import com.zalmemex.tblock.tca.controller.ResultError;

/**
* @ClassName: TCAControllerListener
*/
public interface TCAControllerListener {

	 void onAuthRespons(ResultError error, String userId, String nickname, byte[] data, int length);
	
	 /**
	  * Carries full profile and session fields, while the shorter auth callback above passes only
	  * user id and nickname.
	  */
	 void onAuthResponse(ResultError error, String userId, String nickname, String region, String language, String email, String phone, String token, String status, String key, String name, String sessionId, String avatar, String extra, byte[] data, int length);
	
	 void onConnectionClosed(ResultError error);
	
	 void onConnectionResponse(ResultError error, String sessionId, String token, String key, byte[] data, int length);
	
	 void onDisconnected(int port, byte[] data, int length);
	
	 void onError(ResultError error);
	
	 void onKeepAliveReceived(byte[] data, int length);
	
	 void onSetPushTokenResponse(ResultError error, byte[] data, int length);

}
