/*
 * Wraps the TCAClient singleton in a controller shared by the whole process. Callers initialize it
 * once with a context, a TCAControllerListener and server settings, then authenticate, connect and
 * disconnect through methods that forward to TCAClient. TCAClient reports back through one private
 * TCAEventListener, which relays each event it handles to one of three listener fields
 * (controller, chat, RTC), passing null in the error slot on success. Errors arrive through
 * onError, which closes the connection, forwards a plain error, or routes the error to the
 * response callback of the failed command. The expected order is initialize, then auth or connect
 * calls, then uninitialize, which drops all listeners and resets the initialized flag.
 */
package com.zalmemex.tblock.tca.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.tca.TCAClient;
import com.zalmemex.tblock.tca.TCAEventListener;
import com.zalmemex.tblock.tca.controller.listener.ChatListener;
import com.zalmemex.tblock.tca.controller.listener.RTCEventListener;
import com.zalmemex.tblock.tca.controller.listener.TCAControllerListener;

public class TCAController {

	/**
	 * Created lazily by getInstance and never reset, so after uninitialize the same object can be
	 * initialized again.
	 */
	private static TCAController instance = null;

	/**
	 * Protected rather than private, so subclasses are possible; other code reaches the controller
	 * through getInstance.
	 */
	protected TCAController() {
	}

	/**
	 * Creates the controller on the first call; every later call returns that same object.
	 */
	public static TCAController getInstance() {
		if (instance == null)
			instance = new TCAController();

		return instance;
	}


	/**
	 * Assigned only in initialize, so auth, connect, disconnect, expireAuthKey, setLogLevel and
	 * setPushToken need initialize to have run first.
	 */
	protected TCAClient tcaClient = null;

	protected Context context = null;
	
	/**
	 * Targets of the relayed events. controllerListener is set by initialize and the chat and RTC
	 * listeners by the protected setters. uninitialize nulls all three, and every relay checks for
	 * null first.
	 */
	protected TCAControllerListener controllerListener = null;
	protected ChatListener chatListener = null;
	protected RTCEventListener rtcEventListener = null;

	/**
	 * Set by either auth overload before the request is sent, so they hold the last credentials
	 * attempted whether or not authentication succeeds.
	 */
	protected String userId = null;

	protected String userPwd = null;

	/**
	 * True only after TCAClient.initialize reported success; uninitialize resets it to false even
	 * if teardown throws.
	 */
	protected boolean initialized = false;

	/**
	 * Hands the private eventListener, not the caller's listener, to TCAClient, so every event
	 * passes through this class's routing first. A second call while initialized throws
	 * IllegalStateException. If TCAClient.initialize returns false, initialized stays false and
	 * the call may be repeated. The context and listener are stored even when initialization
	 * fails.
	 */
	public boolean initialize(Context context, TCAControllerListener listener, String
			address, int port, boolean useSecure, String logFilePath) {

		if (initialized)
			throw new IllegalStateException("TCAController is not initialized.");

		this.context = context;
		this.controllerListener = listener;

		tcaClient = TCAClient.getInstance();

		initialized = tcaClient.initialize(context, eventListener, address, port, useSecure, logFilePath);

		return initialized;
	}

	/**
	 * Full authentication. The outcome arrives later through onAuthResponse, or through onError
	 * with command id 2 in the bundle.
	 */
	public boolean auth(String userId, String userPwd, String appId, String appKey, String deviceId,
						String pushType, String pushToken, String userProperties, byte[] userContext,
						int userSeq) {

		this.userId = userId;
		this.userPwd = userPwd;

		return tcaClient.auth(userId, userPwd, appId, appKey, deviceId,
				pushType, pushToken, userProperties, userContext, userSeq);
	}

	/**
	 * Shorter overload that calls authOnly. Its result reaches controllerListener.onAuthRespons
	 * via onAuthOnlyResponse, or via onError with command id 5.
	 */
	public boolean auth(String userId, String userPwd, byte[] userContext, int userSeq) {

		this.userId = userId;
		this.userPwd = userPwd;

		return tcaClient.authOnly(userId, userPwd, userContext, userSeq);
	}

	public boolean connect(String appId, String appKey, String deviceId, String userLat,
						   byte[] userContext, int userSeq) {
		return tcaClient.connect(appId, appKey, deviceId, userLat, userContext, userSeq);
	}

	/**
	 * Also called internally when the connection is reported lost and when a connection-level
	 * error arrives in onError.
	 */
	public void disconnect() {
		tcaClient.disconnect(null, 0);
	}

	/**
	 * The matching response is only logged in onExpireAuthKeyResponse, so success is not passed on
	 * to any listener.
	 */
	public boolean expireAuthKey(byte[] userContext, int userSeq) {

		return tcaClient.expireAuthKey(userContext, userSeq);
	}

	public boolean isInitialized() {
		return initialized;
	}

	// Internal use only
	protected void setChatListener(ChatListener listener) {
		// Replaces any earlier chat listener; only the most recent one receives chat events.
		chatListener = listener;
	}

	public void setLogLevel(int logLevel) {
		tcaClient.setLogLevel(logLevel);
	}

	public boolean setPushToken(String pushToken, byte[] userContext, int userSeq) {

		return tcaClient.setPushToken(pushToken, userContext, userSeq);
	}

	/**
	 * Goes through TCAClient.getInstance() instead of the tcaClient field, so it works before
	 * initialize has assigned that field.
	 */
	public void setServerInfo(String address, int port, boolean useTLS) {
		TCAClient.getInstance().setServerInfo(address, port, useTLS);
	}

	/**
	 * Like setServerInfo, this does not depend on initialize having run.
	 */
	public void setUserPwdEncrypt(boolean encrypt) {
		TCAClient.getInstance().setUserPwdEncrypt(encrypt);
	}

	// Internal use only
	protected void setRtcEventListener(RTCEventListener listener) {
		rtcEventListener = listener;
	}

	public void uninitialize() {

		if (!initialized)
			throw new IllegalStateException("TCAController is not initialized.");

		// Listeners are cleared before TCAClient is torn down, so any callback fired during
		// teardown finds null listeners and is dropped. An exception from either step is logged
		// and swallowed, and initialized is still reset below.
		try {
			clearListeners();
			tcaClient.uninitialize();
		} catch (Exception e) {

			Logger.error(TCAController.class.getSimpleName(), "uninitialize Exception", e);
		}

		initialized = false;
	}

	/**
	 * Sets all three listener fields to null. controllerListener is restored only by the next
	 * initialize, and the other two only through their setters.
	 */
	private void clearListeners() {

		if (rtcEventListener != null)
			rtcEventListener = null;

		if (chatListener != null)
			chatListener = null;

		if (controllerListener != null)
			controllerListener = null;
	}


	/**
	 * Single sink for TCAClient events. Handlers with empty bodies drop their event. The others
	 * log and relay it, passing null as the first argument to signal success wherever the target
	 * callback takes a ResultError.
	 */
	private TCAEventListener eventListener = new TCAEventListener() {

		public void onAbortFileDownloadingResponse(String downLoadId) {

		}

		public void onAbortFileUploadingResponse(String uploadId) {

		}

		public void onAcceptChatResponse(String chatId, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onAcceptChatResponse(null, chatId, userContext, userSeq);
			}
		}

		public void onAckChatMessageReceivedResponse(byte[] userContext, int userSeq) {

		}

		public void onAckNotificationMessageResponse(byte[] userContext, int userSeq) {

		}

		public void onAddContactGroupResponse(String sGroupId, byte[] userContext, int userSeq) {

		}

		public void onAddContactResponse(byte[] userContext, int userSeq) {

		}

		// Result of the four-argument auth overload, relayed to the shorter onAuthRespons callback
		// with the auth key and nonce; the log tag reads onAuthResponse for both paths.
		public void onAuthOnlyResponse(String authKey, String nonce, byte[] userContext, int userSeq) {

			Logger.debug(TCAController.class.getSimpleName(), "onAuthResponse");

			if (controllerListener != null) {
				controllerListener.onAuthRespons(null, authKey, nonce, userContext, userSeq);
			}
			
		}

		// Result of the full auth overload, relayed argument for argument with a null error.
		public void onAuthResponse(String authKey, String userProfile, String userId,
								   String userStatus, String userStateCd, String userNickname,
								   String userPhotoId, String userDescription, String userAddress,
								   String userGpsInfo, String sosContactNo, String userGroupId,
								   String deviceId, byte[] userContext, int userSeq) {

			Logger.debug(TCAController.class.getSimpleName(), "onAuthResponse");

			if (controllerListener != null) {
				controllerListener.onAuthResponse(null, authKey, userProfile, userId,
						userStatus, userStateCd, userNickname, userPhotoId, userDescription,
						userAddress, userGpsInfo, sosContactNo, userGroupId, deviceId,
						userContext, userSeq);
			}

		}

		public void onC2SCustomMessageReceived(String userId1, String userId2, String userMessage, byte[] userContext, int userSeq) {

		}

		public void onC2SSendCustomMessageResponse(String userId1, String userId2, byte[] userContext, int userSeq) {

		}

		public void onCancelInvitingChatResponse(String chatId, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onCancelInvitingChatResponse(null, chatId, userContext, userSeq);
			}
		}

		public void onChatInviteAccepted(String chatId, String userId, String chatName, String chatDescription, String requestUserId, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onChatInviteAccepted(chatId, userId, chatName, chatDescription, requestUserId, userContext, userSeq);
			}
		}

		public void onChatInviteCancelled(String chatId, String userId, String chatName, String chatDescription, String requestUserId, int invitedUserList, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onChatInviteCancelled(chatId, userId, chatName, chatDescription, requestUserId, invitedUserList, userContext, userSeq);
			}
		}

		public void onChatInviteRejected(String chatId, String userId, String chatName, String chatDescription, String requestUserId, int invitedUserList, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onChatInviteRejected(chatId, userId, chatName, chatDescription, requestUserId, invitedUserList, userContext, userSeq);
			}
		}

		public void onChatInvited(String chatId, int chatType, String chatName, String chatDescription, String inviteUserName, String invitedUserId, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onChatInvited(chatId, chatType, chatName, chatDescription, inviteUserName, invitedUserId, userContext, userSeq);
			}
		}

		public void onChatInvitedForNNI(String sChatId, String sInviteChatId, String sInvitedUserId, byte[] userContext, int userSeq) {

		}

		public void onChatLeaved(String chatId, String userId, String chatName, String leavedUserId, String userNameList, int istate, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onChatLeaved(chatId, userId, chatName, leavedUserId, userNameList, istate, userContext, userSeq);
			}
		}

		public void onChatMessageAckReceived(String sChatId, String sMessageSeq) {

		}

		// Incoming chat messages are not relayed. ChatListener receives only invitations, rings,
		// membership changes and the chat command responses.
		public void onChatMessageReceived(String chatId, String userId, String userName, String txContent, String imgInfo, int chatType, String chatName, String chatDescription, String userList, String msgSeq, String timestamp, byte[] userContext, int userSeq) {

		}

		public void onChatRemoved(String chatId, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onChatRemoved(chatId, userContext, userSeq);
			}
		}

		// Relayed under the different name onConnectionResponse.
		public void onConnectResponse(String chatId, String imgInfo, String chatDescription, byte[] userContext, int userSeq) {

			Logger.debug(TCAController.class.getSimpleName(), "onConnectResponse");

			if (controllerListener != null) {
				controllerListener.onConnectionResponse(null, chatId, imgInfo, chatDescription, userContext, userSeq);
			}
		}

		public void onContentInfo(String contentsId, boolean sosCallReq, long userGpsX, long userGpsY, long userBlockCd) {

		}

		public void onCustomMessageReceived(String userId1, String userId2, byte[] userContext, int userSeq) {

		}

		public void onDeleteContactGroupResponse(byte[] userContext, int userSeq) {

		}

		public void onDeleteContactResponse(byte[] userContext, int userSeq) {

		}

		public void onDeleteFileCompleted(int iErrorCode, String userId, String sChatId, String sMessageSeq, String sAttachId) {

		}

		// Only logged; listeners learn of a lost connection through onDisconnected instead.
		public void onDisconnectResponse(byte[] userContext, int userSeq) {

			Logger.debug(TCAController.class.getSimpleName(), "onDisconnectResponse");
		}

		// Calls disconnect before notifying, so TCAClient has been told to drop the session by the
		// time the listener sees onDisconnected. The listener still gets the original errorCode.
		public void onDisconnected(int errorCode, byte[] userContext, int userSeq) {

			Logger.debug(TCAController.class.getSimpleName(), "onDisconnected");

			disconnect();

			if (controllerListener != null) {
				controllerListener.onDisconnected(errorCode, userContext, userSeq);
			}
		}

		public void onDownloadFileCompleted(int iErrorCode, String userId, String sChatId, String sMessageSeq, String sAttachId) {

		}

		public void onDownloadFileResponse(String downLoadId) {

		}

		public void onDownloadFileStatusUpdated(String chatId, int statusCode) {

		}

		public void onEnterChatRoomResponse(String chatId, byte[] userContext, int userSeq) {

		}

		// Takes one of three paths. A connection-level code closes the connection, an RTC code
		// goes straight to onError, and otherwise a bundle's command id selects the failed
		// command's response callback.
		public void onError(String errCode, String errMsg, Bundle bundle, byte[] userContext, int userSeq) {

			Logger.debug(TCAController.class.getSimpleName(), "onError errorCode=" + errCode + ", errorMessage=" + errMsg + ", bundle=" + bundle);

			// Set once a command-specific callback has received the error, so onError is not also
			// called for the same failure.
			boolean noNotify = false;

			ResultError error = new ResultError();

			error.errorCode = errCode;
			error.errorMessage = errMsg;

			// These four codes end the session: disconnect, report onConnectionClosed, and skip
			// all further handling, including any bundle.
			if ("E90001".equals(errCode) || "E90002".equals(errCode) ||
					"E91001".equals(errCode) || "E92001".equals(errCode)) {

				disconnect();

				if (controllerListener != null)
					controllerListener.onConnectionClosed(error);

				return;
			}
			
			
			// These codes skip the bundle routing even when a bundle is attached.
			if ("ERTC01".equals(errCode) || "ERTC02".equals(errCode)) {

				if (controllerListener != null)
					controllerListener.onError(error);

				return;
			}


			// Without a bundle, noNotify stays false and the error falls through to onError below.
			if (bundle != null) {

				noNotify = true;

				// Bundle.getInt returns 0 when the key is absent, which hits the default branch.
				// For example, a bundle without commandId ends in controllerListener.onError.
				int commandId = bundle.getInt("commandId");

				// Route the error to the response callback of the failed command
				switch (commandId) {
					// Command id 1 is handled like the connection-level codes above: disconnect,
					// then onConnectionClosed.
					case 1:
						disconnect();
						if (controllerListener != null)
							controllerListener.onConnectionClosed(error);
						break;
					// Response callbacks get the error with every data argument null or 0. The
					// caller's userContext and userSeq are passed on only for command 32.
					case 2:
						if (controllerListener != null)
							controllerListener.onAuthResponse(error, null, null, null,null,null, null,null,null,
									null,null,null,null,null, null, 0);
						break;
					case 5:
						if (controllerListener != null)
							controllerListener.onAuthRespons(error, null, null, null, 0);
						break;
					case 32:
						if (controllerListener != null)
							controllerListener.onSetPushTokenResponse(error, userContext, userSeq);
						break;
					case 56:
						if (chatListener != null)
							chatListener.onRingResponse(error, null, null, 0);
						break;
					case 54:
						if (chatListener != null)
							chatListener.onCancelInvitingChatResponse(error, null, null, 0);
						break;
					case 49:
						if (chatListener != null)
							chatListener.onInviteChatResponse(error,null,0,null,0);
						break;
					case 50:
						if (chatListener != null)
							chatListener.onRejectChatResponse(error,null,null,0);
						break;
					case 51:
						if (chatListener != null)
							chatListener.onAcceptChatResponse(error,null,null,0);
						break;
					case 53:
						if (chatListener != null)
							chatListener.onLeaveChatResponse(error,null,null,0);
						break;
					// Unlisted command ids clear noNotify so the generic onError still fires; for
					// example, commandId 3 leads to controllerListener.onError(error).
					default:
						noNotify = false;
						break;
				}
			}

			// Reached for bundle-less errors and unknown command ids. When a command id matched
			// but its listener was null, noNotify is already true, so the error is reported
			// nowhere.
			if (!noNotify && controllerListener != null) {
				controllerListener.onError(error);
			}
		}

		// Only logged; no listener is told that the key expired.
		public void onExpireAuthKeyResponse(byte[] userContext, int userSeq) {

			Logger.debug(TCAController.class.getSimpleName(), "onExpireAuthKeyResponse");

		}

		public void onGetChatMemberListResponse(String userList, byte[] userContext, int userSeq) {

		}

		public void onGetChatRoomListResponse(String chatList, byte[] userContext, int userSeq) {

		}

		public void onGetContactGroupListResponse(String groupList, byte[] userContext, int userSeq) {

		}

		public void onGetContactListResponse(String userId1, String startIndex, byte[] userContext, int userSeq) {

		}

		public void onGetUserProfileResponse(String userProfile, byte[] userContext, int userSeq) {

		}

		public void onInviteAddChatResponse(byte[] userContext, int userSeq) {

		}

		public void onInviteChatResponse(String chatId, int chatType, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onInviteChatResponse(null, chatId, chatType, userContext, userSeq);
			}
		}

		// Passed to the controller listener unchanged; no state in this class changes.
		public void onKeepAliveReceived(byte[] userContext, int userSeq) {

			if(controllerListener != null) {
				controllerListener.onKeepAliveReceived(userContext, userSeq);
			}
		}

		public void onLeaveChatResponse(String chatId, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onLeaveChatResponse(null, chatId, userContext, userSeq);
			}
		}

		// Stream events are logged with both ids and relayed only when an RTC listener has been
		// set through setRtcEventListener.
		public void onLocalStreamAdded(String mediaSessionId, String connId) {

			Logger.debug(TCAController.class.getSimpleName(), "onLocalStreamAdded mediaSessionId=" + mediaSessionId + ", connectionId=" + connId);

			if (rtcEventListener != null) {
				rtcEventListener.onLocalStreamAdded(mediaSessionId, connId);
			}
		}

		public void onLocalStreamConnected(String mediaSessionId, String connId) {

			Logger.debug(TCAController.class.getSimpleName(), "onLocalStreamConnected mediaSessionId=" + mediaSessionId + ", connectionId=" + connId);

			if (rtcEventListener != null) {
				rtcEventListener.onLocalStreamConnected(mediaSessionId, connId);
			}
		}

		public void onMessageReadCompleteResponse(byte[] userContext, int userSeq) {

		}

		public void onMessageReadCompleted(String userId1, String userId2, String sMessageSeq, byte[] userContext, int userSeq) {

		}

		public void onNotifcationMessageReceived(String userMessage, byte[] userContext, int userSeq) {

		}

		public void onPlayEnd(String chatId, String userId, String isNonSeek) {

		}

		public void onPlayPositionUpdated(String mid, long position) {

		}

		public void onPresenceReceived(String userId, int statusCode, byte[] userContext, int userSeq) {

		}

		public void onRejectChatResponse(String chatId, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onRejectChatResponse(null, chatId, userContext, userSeq);
			}
		}

		public void onRemoteStreamAdded(String mediaSessionId, String connId) {

			Logger.debug(TCAController.class.getSimpleName(), "onRemoteStreamAdded mediaSessionId=" + mediaSessionId + ", connectionId=" + connId);

			if (rtcEventListener != null) {
				rtcEventListener.onRemoteStreamAdded(mediaSessionId, connId);
			}
		}

		public void onRemoteStreamConnected(String mediaSessionId, String connId) {

			Logger.debug(TCAController.class.getSimpleName(), "onRemoteStreamConnected mediaSessionId=" + mediaSessionId + ", connectionId=" + connId);

			if (rtcEventListener != null) {
				rtcEventListener.onRemoteStreamConnected(mediaSessionId, connId);
			}
		}

		public void onResponseLoadContent(String chatId, String userId, String ucId) {

		}

		public void onResponsePause(String chatId, String userId, String ucId) {

		}

		public void onResponsePlay(String chatId, String userId, String ucId) {

		}

		public void onResponseSeek(String chatId, String userId, String ucId) {

		}

		public void onResponseStop(String chatId, String userId, String ucId) {

		}

		// Success counterpart of onError with command id 56; both reach
		// chatListener.onRingResponse, with a null error here.
		public void onRingResponse(String chatId, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onRingResponse(null, chatId, userContext, userSeq);
			}
		}

		public void onRinged(String chatId, String userId, String userName, String destUserProfile, String description, byte[] userContext, int userSeq) {
			if (chatListener != null) {
				chatListener.onRinged(chatId, userId, userName, destUserProfile, description, userContext, userSeq);
			}
		}


		// The captured bitmap and its path are discarded.
		public void onScreenShotCaptured(Bitmap bitmap, String path) {

		}

		public void onSearchedUserListResponse(String userList, byte[] userContext, int userSeq) {

		}

		public void onSendChatMessageResponse(String userId1, String userId2, String chatId, String userId3, String messageSeq, byte[] userContext, int userSeq) {

		}

		public void onSendCustomMessageResponse(String userId1, byte[] userContext, int userSeq) {

		}

		public void onSendNotificationMessageResponse(String userId1, byte[] userContext, int userSeq) {

		}

		// Success counterpart of onError with command id 32; both reach onSetPushTokenResponse,
		// with a null error here.
		public void onSetPushTokenResponse(byte[] userContext, int userSeq) {

			Logger.debug(TCAController.class.getSimpleName(), "onSetPushTokenResponse");

			if(controllerListener != null) {
				controllerListener.onSetPushTokenResponse(null, userContext, userSeq);
			}
		}

		// Relayed without logging, unlike the other stream events.
		public void onStatsUpdated(String mid) {

			if (rtcEventListener != null)
				rtcEventListener.onStatsUpdated(mid);
		}

		public void onUpdateContactGroupNameResponse(byte[] userContext, int userSeq) {

		}

		public void onUpdateContactResponse(byte[] userContext, int userSeq) {

		}

		public void onUpdatePresenceResponse(byte[] userContext, int userSeq) {

		}

		public void onUpdateUserProfileResponse(byte[] userContext, int userSeq) {

		}

		public void onUploadFileCompleted(int iErrorCode, String sChatId, String sMessageId, int iUnReadCount, String sFileUrl, String sTicket, String sAttachDbid, String sThumbFileUrl) {

		}

		public void onUploadFileResponse(String uploadId) {

		}

		public void onUploadFileStatusUpdated(String chatId, int statusCode) {

		}

		public void onUserProfileUpdatedReceived(String userId1, byte[] userContext, int userSeq) {

		}

		// Like the other empty handlers, the user properties returned by TCAClient are dropped
		// here.
		public void onUserPropertiesResponse(String userProperties, byte[] userContext, int userSeq) {

		}
	};
}
