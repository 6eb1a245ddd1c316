/*
 * Turns messages from the socket client into callbacks on an LSMPClientEvent listener, and offers
 * static helpers for hashing, string decoding, query parsing and mapping protocol strings to
 * integer codes. init stores the listener and builds a ClientHandler around this dispatcher;
 * handleMessage then switches on Message.what, casts obj to the packet type of that command and
 * forwards selected fields plus the packet's user payload. A packet whose status is the error
 * value becomes an onError call before the switch runs. File-transfer results carry their transfer
 * id in the message's data Bundle and a map or error code in obj. postToHandler posts local error
 * codes with what 900001, which handleMessage maps to fixed error strings.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.SocketClient;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AcceptChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AckChatMessageReceivedPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AckNotificationMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AddContactGroupPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AddContactPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AuthOnlyPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AuthPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.CancelInvitingChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ConnectPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.CustomStringDataPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DeleteContactGroupPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DeleteContactPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DisconnectPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.EnterChatRoomPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.C2SCustomMessageEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatInviteAcceptedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatInviteCancelledEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatInviteRejectedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatInvitedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatLeftEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatMessageAckEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatMessageReceivedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatRemovedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.CustomMessageEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DisconnectedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.KeepAliveEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.MessageReadCompletedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.NotificationMessageEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.PresenceEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.RingedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UserProfileUpdatedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ExpireAuthKeyPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetChatMemberListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetChatRoomListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetContactGroupListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetContactListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetFileTransferInfoPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetUserProfilePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.InviteAddPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.InviteChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LeaveChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.MessageReadCompletePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.RejectChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.RingPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SearchUserPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendC2SCustomMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendChatMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendCustomMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendNotificationMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SetPushTokenPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateContactGroupPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateContactPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdatePresencePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateUserProfilePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UserPropertiesPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The only instance state is the listener and handler set by init; the instance methods are init
 * and the dispatch path handleMessage, reportError and notifyError, and every other method is
 * static.
 */
public final class EventDispatcher {
	
	/**
	 * Assigned in init to the ClientHandler built around this dispatcher and returned to the
	 * caller; nothing else in this class reads it.
	 */
	private Handler handler;
	/**
	 * Receives every callback and error from handleMessage; it stays null until init runs, so a
	 * message dispatched before then throws NullPointerException at the first listener call.
	 */
	LSMPClientEvent listener; 

	/**
	 * Inverse of mediaTypeToCode for its nine known codes: 11 returns "video_one2many", while a
	 * code outside the table, such as 4, returns an empty string, which mediaTypeToCode would turn
	 * back into 1.
	 */
	public static String getChatTypeName(int chatMode) {
		String chat;
		switch(chatMode) {
		case 1:
			chat = "text";
			break;
		case 2:
			chat = "audio";
			break;
		case 3:
			chat = "video";
			break;
		case 10:
			chat = "video_one2one";
			break;
		case 11:
			chat = "video_one2many";
			break;
		case 12:
			chat = "video_many2many";
			break;
		case 20:
			chat = "audio_one2one";
			break;
		case 21:
			chat = "audio_one2many";
			break;
		case 22:
			chat = "audio_many2many";
			break;
		default:
			chat = "";
		}
		return chat;
	}
	
	/**
	 * 字符串的sha512单向哈希算法
	 */
	public static String sha512Hex(String info) {
		// Stays empty when MessageDigest cannot supply SHA-512 or info is null, because the
		// exception is thrown before any hex is appended and the catch only prints the stack
		// trace.
		String result = "";
		try {
			MessageDigest alga = MessageDigest.getInstance("SHA-512");
			// getBytes() uses the platform default charset, so the hash of non-ASCII text depends
			// on that charset.
			alga.update(info.getBytes());
			byte[] digesta = alga.digest();
			for (int i = 0; i < digesta.length; i++) {
				// The 0xFF mask turns the signed byte into 0 to 255 before formatting: byte -1
				// gives "ff" and byte 10 gives "a", which the padding below turns into "0a"; the
				// 64 digest bytes yield 128 hex characters.
				String tmpResult = Integer.toHexString(0xFF & digesta[i]);
				if (tmpResult.length() < 2) {
					tmpResult = "0" + tmpResult;
				}
				result += tmpResult;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 读取 1 个ByteBuffer 中的 \0 结尾的字符串
	 */
	public static String readNullTerminatedString(ByteBuffer buf) {
		// Returns null when the buffer is null or holds no 0 byte between its position and limit;
		// in the second case reset restores the marked position, so nothing is consumed.
		String value = null;
		try {
			((Buffer) buf).mark();
			// Stops after consuming the terminator, leaving the position one past it, or throws
			// BufferUnderflowException on reaching the limit.
			while (buf.get() != 0) {
				continue;
			}
			int len = buf.position() - 2;// (-1 is still position in the
			// terms of indexes!)
			((Buffer) buf).reset();
			// Traced for "ab\0" from position 0: the scan ends at position 3, len is 1, the array
			// gets 1 - 0 + 1 = 2 bytes, "ab" is read and the final position is 3, just past the
			// terminator; a 0 byte at the start gives a zero-length array and "".
			byte[] barray = new byte[len - buf.position() + 1];
			buf.get(barray);
			value = new String(barray, "UTF-8");
			((Buffer) buf).position(buf.position() + 1);
		} catch (Exception e) {
			// The reset is skipped for a null buffer, where the mark call itself threw.
			if(buf != null)
				((Buffer) buf).reset();
		}
		return value;
	}
	
	/**
	 * Returns "" only if the runtime reports UTF-8 as unsupported; a null array is not caught and
	 * throws NullPointerException.
	 */
	public static String decodeUtf8(byte[] that) {
		String result = "";
		try {
			result = new String(that, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/**
	 * An encoding name the runtime does not support yields an empty string instead of an
	 * exception, so callers cannot tell that case from empty input.
	 */
	public static String decodeString(byte[] that, String encoding) {
		String result = "";
		try {
			result = new String(that, encoding);
		} 
		catch (UnsupportedEncodingException e) {
		}
		return result;
	}
	
    /**
     * 以非阻塞的方式发送信息
     * 
     * @param errorType error type, sent as arg1
     * @param command sent as arg2
     * @param packet
     */
    public static void postToHandler(int errorType, int command, Object packet) {
    	// Message.obtain with a handler makes that handler the target, and sendToTarget only
    	// enqueues the message, so the caller returns at once and the message is handled later on
    	// the handler's looper thread.
    	Message msg = Message.obtain(SocketClient.getInstance().getHandler());
	    // handleMessage's 900001 case reads arg1 to choose the error code and message it reports.
	    msg.what = 900001;
	    msg.arg1 = errorType;
        msg.arg2 = command;
        
        msg.obj = packet;
        msg.sendToTarget();
    }

	/**
	 * Dispatches a message from the socket client to the listener.
	 */
	void handleMessage(Message message) {
		if (LogWrapper.isDebugEnabled())
			LogWrapper.debug(getClass().getSimpleName(), "onHandelerMessage msg=" + message);
		// what selects the case: packet codes run from -127 to 115, file-transfer results use
		// 300000 to 300016, and locally posted errors use 900001.
		int what = message.what;
		// a packet that carries a server error is reported as an error, whatever its command
		if (message.obj != null && message.obj instanceof LsmpPacket) {
			LsmpPacket packet = (LsmpPacket) message.obj;
			if (packet.getStatus() == LSMPClientConst.TYPE_ERROR) {
				// commandId in the extra lets the listener tell which request failed; here it is
				// the message's what value.
				int commandId = message.what;
				Bundle extra = new Bundle();
				extra.putInt("commandId", commandId);
				// The attribute key and value become the error code and message, and the return
				// skips the switch, so the per-command case, including its own status check, never
				// runs for this packet.
				notifyError(LSMPClient.getInstance().getConnectionId(), packet.getAttributes().getKey(),
						packet.getAttributes().getValue(), extra);
				return;
			}
		}
		// status 2 marks a successful response
		switch (what) {
		// Cases that do not test getStatus, such as this one, forward the packet whatever its
		// non-error status.
		case -112: {
			ChatMessageAckEvent packet = (ChatMessageAckEvent) message.obj;
			// Payload callbacks receive the user TLV's bytes with offset 0 and its length, or null
			// and 0 when the packet has no user TLV.
			listener.onChatMessageAckReceived(LSMPClient.getInstance().getConnectionId(), packet.getNoticeTitle(),
					packet.getNoticeBody());
			break;
		}
		case -111: {
			NotificationMessageEvent packet = (NotificationMessageEvent) message.obj;
			listener.onNotifcationMessageReceived(LSMPClient.getInstance().getConnectionId(), packet.port,
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case -95: {
			UpdatePresencePacket packet = (UpdatePresencePacket) message.obj;
			listener.onUpdatePresenceResponse(LSMPClient.getInstance().getConnectionId(), getPayloadBytes(packet), 0,
					getPayloadLength(packet));
			break;
		}
		case -94: {
			PresenceEvent packet = (PresenceEvent) message.obj;
			// parsePresence maps names such as "busy" to 3, numeric strings to their value and
			// anything else, including null, to 0.
			int presence = parsePresence(packet.getSecond());
			listener.onPresenceReceived(LSMPClient.getInstance().getConnectionId(), packet.getFirst(), presence,
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case 1: {
			ConnectPacket packet = (ConnectPacket) message.obj;
			// A response whose status is neither the error value handled above nor 2 falls through
			// to break and produces no callback.
			if (packet.getStatus() == 2) {
				// Status 2 with a non-empty fifteenth field is reported as an error with commandId
				// 1 instead of a connect response; null or "" lets onConnectResponse run.
				if (packet.getFifteenth() != null && !packet.getFifteenth().equals("")) {
					Bundle extra = new Bundle();
					extra.putInt("commandId", what);
					notifyError(LSMPClient.getInstance().getConnectionId(), packet.getFifteenth(),
							"Connect success but auth failed.", extra);
					return;
				}
				listener.onConnectResponse(LSMPClient.getInstance().getConnectionId(), packet.port,
						packet.getFourteenth(), packet.keepAliveInterval, getPayloadBytes(packet), 0,
						getPayloadLength(packet));
			}
			break;
		}
		case 2: {
			AuthPacket packet = (AuthPacket) message.obj;
			if (packet.getStatus() == 2) {
				// Thirteen packet fields are passed in this order before the payload, so the
				// listener's parameter order must match it.
				listener.onAuthResponse(LSMPClient.getInstance().getConnectionId(), packet.getSigma(),
						packet.getTau(), packet.getAlpha(), packet.getEpsilon(), packet.getTheta(),
						packet.getIota(), packet.getKappa(), packet.getLambda(),
						packet.getMu(), packet.getNu(), packet.getXi(),
						packet.getOmicron(), packet.getPi(), getPayloadBytes(packet), 0,
						getPayloadLength(packet));
			}
			break;
		}
		case 3: {
			ExpireAuthKeyPacket packet = (ExpireAuthKeyPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onExpireAuthKeyResponse(LSMPClient.getInstance().getConnectionId(), getPayloadBytes(packet),
						0, getPayloadLength(packet));
			}
			break;
		}
		case 4: {
			DisconnectPacket packet = (DisconnectPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onDisconnectResponse(LSMPClient.getInstance().getConnectionId(), getPayloadBytes(packet), 0,
						getPayloadLength(packet));
			}
			break;
		}
		case 5: {
			AuthOnlyPacket packet = (AuthOnlyPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onAuthOnlyResponse(LSMPClient.getInstance().getConnectionId(), packet.getThird(),
						packet.getFourth(), getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 65: {
			EnterChatRoomPacket packet = (EnterChatRoomPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onEnterChatRoomResponse(LSMPClient.getInstance().getConnectionId(), packet.getThird(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 64: {
			InviteAddPacket packet = (InviteAddPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onInviteAddChatResponse(LSMPClient.getInstance().getConnectionId(), packet.getCode(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case -127: {
			ChatInvitedEvent packet = (ChatInvitedEvent) message.obj;
			// mediaTypeToCode calls equals on the summary, so a null summary throws
			// NullPointerException here, and an unknown string maps to 1.
			int mediaType = mediaTypeToCode(packet.getSummary());
			listener.onChatInvited(LSMPClient.getInstance().getConnectionId(), packet.getTitle(), mediaType,
					packet.getDetail(), packet.prefix, packet.suffix, packet.separator,
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case -126: {
			RingedEvent packet = (RingedEvent) message.obj;
			listener.onRinged(LSMPClient.getInstance().getConnectionId(), packet.getColor(), packet.getSize(),
					packet.prefix, packet.suffix, packet.separator, getPayloadBytes(packet), 0,
					getPayloadLength(packet));
			break;
		}
		case -125: {
			ChatInviteAcceptedEvent packet = (ChatInviteAcceptedEvent) message.obj;
			String network = packet.getTimestamp();
			int networkType;
			// Network names are compared without case: "WiFi" gives 2, "LTE", "wimax" or "wibro"
			// give 4, "fixed" gives 1, and anything else, null included, gives 3.
			if ("fixed".equalsIgnoreCase(network)) {
				networkType = 1;
			} else if ("wifi".equalsIgnoreCase(network)) {
				networkType = 2;
			} else if ("lte".equalsIgnoreCase(network) || "wimax".equalsIgnoreCase(network)
					|| "wibro".equalsIgnoreCase(network)) {
				networkType = 4;
			} else {
				networkType = 3;
			}
			// The heading text is parsed as the port: null or "" gives 0, and non-numeric text
			// throws NumberFormatException out of handleMessage.
			int port = packet.getHeading() != null && !packet.getHeading().equals("")
					? Integer.parseInt(packet.getHeading()) : 0;
			listener.onChatInviteAccepted(LSMPClient.getInstance().getConnectionId(), packet.getLatitude(),
					packet.getLongitude(), packet.prefix, packet.suffix, packet.separator,
					packet.getAltitude(), packet.getSpeed(), port, packet.getAccuracy(), networkType,
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case -124: {
			ChatInviteRejectedEvent packet = (ChatInviteRejectedEvent) message.obj;
			String reason = packet.getDuration();
			int rejectType;
			// "denied", any unrecognised reason and null all give 1; "onChat" gives 2 and
			// "inviting" gives 3, ignoring case.
			if ("denied".equalsIgnoreCase(reason)) {
				rejectType = 1;
			} else if ("onChat".equalsIgnoreCase(reason)) {
				rejectType = 2;
			} else if ("inviting".equalsIgnoreCase(reason)) {
				rejectType = 3;
			} else {
				rejectType = 1;
			}
			listener.onChatInviteRejected(LSMPClient.getInstance().getConnectionId(), packet.getStartTime(),
					packet.getEndTime(), packet.prefix, packet.suffix, packet.separator,
					rejectType, getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case -123: {
			ChatInviteCancelledEvent packet = (ChatInviteCancelledEvent) message.obj;
			// Uses the same case-sensitive mapping as the invite case, so "Video" gives 1, not 3,
			// and a null value throws.
			int mediaType = mediaTypeToCode(packet.getFirst());
			listener.onChatInviteCancelled(LSMPClient.getInstance().getConnectionId(), packet.getSecond(),
					packet.getThird(), packet.extraFirst, packet.extraSecond, packet.extraThird,
					mediaType, getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case -122: {
			ChatMessageReceivedEvent packet = (ChatMessageReceivedEvent) message.obj;
			// parseMediaType differs from mediaTypeToCode: here "file" gives 3, "7" gives 7, and
			// "image" or null gives 1.
			int messageType = parseMediaType(packet.getFileType());
			listener.onChatMessageReceived(LSMPClient.getInstance().getConnectionId(), packet.getFileName(),
					packet.getFileSize(), packet.prefix, packet.suffix, packet.separator,
					messageType, packet.getUploader(), packet.getUploadTime(), packet.getChecksum(),
					packet.getMimeType(), packet.getDownloadUrl(), getPayloadBytes(packet), 0,
					getPayloadLength(packet));
			break;
		}
		case -121: {
			ChatLeftEvent packet = (ChatLeftEvent) message.obj;
			String reason = packet.getMessage();
			// Only the exact string "2" yields leave type 2; every other reason, null included,
			// yields 1.
			int leaveType = "2".equals(reason) ? 2 : 1;
			listener.onChatLeaved(LSMPClient.getInstance().getConnectionId(), packet.getChatId(), packet.getReason(),
					packet.prefix, packet.suffix, packet.separator, leaveType,
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case -120: {
			ChatRemovedEvent packet = (ChatRemovedEvent) message.obj;
			listener.onChatRemoved(LSMPClient.getInstance().getConnectionId(), packet.getReason(),
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		// These listed codes, like the default, end dispatch with no callback.
		case -119:
			break;
		case -109: {
			MessageReadCompletedEvent packet = (MessageReadCompletedEvent) message.obj;
			listener.onMessageReadCompleted(LSMPClient.getInstance().getConnectionId(), packet.getNickname(),
					packet.getAvatar(), packet.getMessageId(), getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case -79: {
			DisconnectedEvent packet = (DisconnectedEvent) message.obj;
			int reason;
			// A null cause gives reason 1, "loggedInWithOtherDevice" gives 1, "killSession" gives
			// 2, and any other text gives 0.
			if (packet.getValue() != null) {
				try {
					String cause = packet.getValue();
					if (cause.equals("loggedInWithOtherDevice")) {
						reason = 1;
					} else if (cause.equals("killSession")) {
						reason = 2;
					} else {
						reason = 0;
					}
				} catch (Exception e) {
					reason = 1;
				}
			} else {
				reason = 1;
			}
			// The socket is closed before the listener hears of the disconnect, so work started in
			// onDisconnected sees an already closed socket.
			SocketClient.getInstance().closeSocket();
			listener.onDisconnected(LSMPClient.getInstance().getConnectionId(), reason, getPayloadBytes(packet), 0,
					getPayloadLength(packet));
			break;
		}
		case -63:
			break;
		case 81: {
			SendNotificationMessagePacket packet = (SendNotificationMessagePacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onSendNotificationMessageResponse(LSMPClient.getInstance().getConnectionId(),
						packet.getFifth(), getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 82: {
			AckNotificationMessagePacket packet = (AckNotificationMessagePacket) message.obj;
			listener.onAckNotificationMessageResponse(LSMPClient.getInstance().getConnectionId(),
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case 97: {
			GetChatRoomListPacket packet = (GetChatRoomListPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onGetChatRoomListResponse(LSMPClient.getInstance().getConnectionId(), packet.cookie,
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 98: {
			CustomStringDataPacket packet = (CustomStringDataPacket) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "CustomStringDataPacket packet=" + packet);
			if (packet.getStatus() == 2) {
				listener.onResponseCustomStringData(LSMPClient.getInstance().getConnectionId(), packet.fourth,
						packet.fifth, packet.sixth, getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 112: {
			UserProfileUpdatedEvent packet = (UserProfileUpdatedEvent) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "UserProfileUpdatedReceived packet=" + packet);
			listener.onUserProfileUpdatedReceived(LSMPClient.getInstance().getConnectionId(), packet.getValue(),
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case 113:
			break;
		case 114: {
			// Only logged; this case makes no listener callback.
			GetFileTransferInfoPacket packet = (GetFileTransferInfoPacket) message.obj;
			if (LogWrapper.isDebugEnabled())
				LogWrapper.debug(getClass().getSimpleName(), "GetFileTransferInfoPacket packet=" + packet);
			break;
		}
		case 115: {
			KeepAliveEvent packet = (KeepAliveEvent) message.obj;
			// The keep-alive callback takes no connection id, and the keep-alive timer is reset
			// only after the listener returns.
			listener.onKeepAliveReceived(getPayloadBytes(packet), 0, getPayloadLength(packet));
			SocketClient.getInstance().resetKeepAliveTimer();
			break;
		}
		case 300000: {
			// File-transfer codes carry their transfer id in the message's data Bundle rather than
			// in obj.
			String fileTransferId = getFileTransferId(message);
			listener.onUploadFileResponse(LSMPClient.getInstance().getConnectionId(), fileTransferId);
			break;
		}
		case 300001: {
			// Progress arrives in arg2 as the sender set it and is passed on unchanged.
			int progress = message.arg2;
			String fileTransferId = getFileTransferId(message);
			listener.onUploadFileStatusUpdated(LSMPClient.getInstance().getConnectionId(), fileTransferId, progress);
			break;
		}
		case 300002: {
			String fileTransferId = getFileTransferId(message);
			// obj must be a Map of String values, and fileCategoryId must be numeric text, because
			// Integer.parseInt below throws on null or other text.
			Map info = (Map) message.obj;
			String fileCategoryId = (String) info.get("fileCategoryId");
			String firstInfo = (String) info.get("reqAdditionalInfo1");
			info.get("reqAdditionalInfo2");
			info.get("reqAdditionalInfo3");
			String secondInfo = (String) info.get("additionalInfo1");
			String additionalInfo2 = (String) info.get("additionalInfo2");
			info.get("additionalInfo3");
			String userId = (String) info.get("userId");
			String fileName = (String) info.get("fileName");
			String fileSizeText = (String) info.get("fileSize");
			// "1024" gives 1024, null or "" gives 0, and other text throws NumberFormatException.
			int fileSize = fileSizeText != null && fileSizeText.length() > 0 ? Integer.parseInt(fileSizeText) : 0;
			// category 3 reports the requested info first, the others their own additional info
			if (!"3".equals(fileCategoryId)) {
				// With category "5", additionalInfo1 and additionalInfo2 reach the listener; with
				// "3", reqAdditionalInfo1 and additionalInfo1 do.
				firstInfo = secondInfo;
				secondInfo = additionalInfo2;
			}
			listener.onUploadFileCompleted(LSMPClient.getInstance().getConnectionId(),
					Integer.parseInt(fileCategoryId), fileTransferId, userId, fileSize, fileName, firstInfo,
					secondInfo, null);
			break;
		}
		case 300003: {
			// obj holds the error code as a String here, not a packet; a null or empty code is
			// replaced by a fixed default, so this case never reports an empty code.
			String errorCode = (String) message.obj;
			if (errorCode == null || errorCode.length() <= 0) {
				LogWrapper.error(getClass().getSimpleName(), "file upload. error code is null.", null);
				errorCode = "E93003";
			}
			// new Bundle(Bundle) copies the sender's data, such as fileTransferId, so adding
			// commandId 300 leaves the message's own data unchanged.
			Bundle extra = new Bundle(message.getData());
			extra.putInt("commandId", 300);
			notifyError(LSMPClient.getInstance().getConnectionId(), errorCode, "file upload fail", extra);
			break;
		}
		case 300004: {
			String fileTransferId = getFileTransferId(message);
			// Abort confirmations carry only the transfer id.
			listener.onAbortFileUploadingResponse(LSMPClient.getInstance().getConnectionId(), fileTransferId);
			break;
		}
		case 300010: {
			String fileTransferId = getFileTransferId(message);
			listener.onDownloadFileResponse(LSMPClient.getInstance().getConnectionId(), fileTransferId);
			break;
		}
		case 300011: {
			String fileTransferId = getFileTransferId(message);
			int progress = message.arg2;
			listener.onDownloadFileStatusUpdated(LSMPClient.getInstance().getConnectionId(), fileTransferId, progress);
			break;
		}
		case 300012: {
			String fileTransferId = getFileTransferId(message);
			// The cast requires a HashMap, and a missing or non-numeric fileCategoryId throws
			// NumberFormatException.
			Map info = (HashMap) message.obj;
			int fileCategoryId = Integer.parseInt((String) info.get("fileCategoryId"));
			String reqAdditionalInfo1 = (String) info.get("reqAdditionalInfo1");
			String reqAdditionalInfo2 = (String) info.get("reqAdditionalInfo2");
			String reqAdditionalInfo3 = (String) info.get("reqAdditionalInfo3");
			// The three request values are passed as read, so absent keys arrive as null.
			listener.onDownloadFileCompleted(LSMPClient.getInstance().getConnectionId(), fileCategoryId,
					fileTransferId, reqAdditionalInfo1, reqAdditionalInfo2, reqAdditionalInfo3);
			break;
		}
		case 300013: {
			String errorCode = (String) message.obj;
			if (errorCode == null || errorCode.length() <= 0) {
				LogWrapper.error(getClass().getSimpleName(), "file download. error code is null.", null);
				errorCode = "E93004";
			}
			// Handled like the upload failure, with its own default code and commandId 301.
			Bundle extra = new Bundle(message.getData());
			extra.putInt("commandId", 301);
			notifyError(LSMPClient.getInstance().getConnectionId(), errorCode, "file download fail", extra);
			break;
		}
		case 300014: {
			String fileTransferId = getFileTransferId(message);
			listener.onAbortFileDownloadingResponse(LSMPClient.getInstance().getConnectionId(), fileTransferId);
			break;
		}
		case 300015: {
			String reqAdditionalInfo1;
			String reqAdditionalInfo2;
			String reqAdditionalInfo3;
			int fileCategoryId;
			String fileTransferId;
			// Unlike the other file cases, the transfer id comes from the obj map, not the data
			// Bundle; a null obj sends empty strings and category 0.
			if (message.obj != null) {
				Map info = (HashMap) message.obj;
				fileCategoryId = Integer.parseInt((String) info.get("fileCategoryId"));
				fileTransferId = (String) info.get("fileTransferId");
				reqAdditionalInfo1 = (String) info.get("reqAdditionalInfo1");
				reqAdditionalInfo2 = (String) info.get("reqAdditionalInfo2");
				reqAdditionalInfo3 = (String) info.get("reqAdditionalInfo3");
			} else {
				fileTransferId = "";
				reqAdditionalInfo1 = "";
				reqAdditionalInfo2 = "";
				reqAdditionalInfo3 = "";
				fileCategoryId = 0;
			}
			listener.onDeleteFileCompleted(LSMPClient.getInstance().getConnectionId(), fileCategoryId,
					fileTransferId, reqAdditionalInfo1, reqAdditionalInfo2, reqAdditionalInfo3);
			break;
		}
		case 300016: {
			String errorCode = "";
			String errorMessage;
			// A null obj or a null or empty errorCode gives the default code, and a missing
			// message gives the default text, so the listener receives both as non-empty strings.
			if (message.obj != null) {
				Map info = (HashMap) message.obj;
				errorCode = (String) info.get("errorCode");
				errorMessage = (String) info.get("errorMessage");
			} else {
				errorMessage = "";
			}
			if (errorCode == null || errorCode.length() <= 0) {
				errorCode = "E94001";
			}
			if (errorMessage == null || errorMessage.length() <= 0) {
				errorMessage = "file delete fail";
			}
			Bundle extra = new Bundle(message.getData());
			extra.putInt("commandId", 302);
			notifyError(LSMPClient.getInstance().getConnectionId(), errorCode, errorMessage, extra);
			break;
		}
		case 900001:
			if (LogWrapper.isDebugEnabled())
				LogWrapper.debug(getClass().getSimpleName(), "MSG_ERROR");
			// arg1 carries the sub-code that postToHandler received as its "errorType" parameter.
			// Sub-codes other than the five listed below are only logged.
			if (900201 == message.arg1) {
				// These errors go through reportError, whose extra is null, so no commandId
				// reaches the listener, unlike the packet and file errors.
				reportError(LSMPClient.getInstance().getConnectionId(), "E91001", "packetization error");
			} else if (900301 == message.arg1) {
				reportError(LSMPClient.getInstance().getConnectionId(), "E92001", "packet parsing error");
			} else if (900101 == message.arg1) {
				reportError(LSMPClient.getInstance().getConnectionId(), "E90001", "connection error");
			} else if (900102 == message.arg1) {
				reportError(LSMPClient.getInstance().getConnectionId(), "E90002", "connection closed error");
			} else if (900401 == message.arg1) {
				reportError(LSMPClient.getInstance().getConnectionId(), "E92002", "notfound command error");
			} else if (LogWrapper.isDebugEnabled()) {
				LogWrapper.debug(getClass().getSimpleName(), "MSG_ERROR : unexpcted error type : " + message.arg1);
			}
			break;
		case -15:
			break;
		case -14: {
			SendC2SCustomMessagePacket packet = (SendC2SCustomMessagePacket) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "SendC2SCustomMessagePacket packet=" + packet);
			if (packet.getStatus() == 2) {
				listener.onC2SSendCustomMessageResponse(LSMPClient.getInstance().getConnectionId(),
						packet.getModel(), packet.getOsVersion(), getPayloadBytes(packet), 0,
						getPayloadLength(packet));
			}
			break;
		}
		case -13: {
			C2SCustomMessageEvent packet = (C2SCustomMessageEvent) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "EventC2SCustomMessagePacket packet=" + packet);
			listener.onC2SCustomMessageReceived(LSMPClient.getInstance().getConnectionId(), packet.getFirst(),
					packet.getSecond(), packet.getThird(), getPayloadBytes(packet), 0,
					getPayloadLength(packet));
			break;
		}
		case -12: {
			SendCustomMessagePacket packet = (SendCustomMessagePacket) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "SendCustomMessagePacket packet=" + packet);
			if (packet.getStatus() == 2) {
				listener.onSendCustomMessageResponse(LSMPClient.getInstance().getConnectionId(),
						packet.getServerPort(), getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case -11: {
			CustomMessageEvent packet = (CustomMessageEvent) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "EventCustomMessagePacket packet=" + packet);
			listener.onCustomMessageReceived(LSMPClient.getInstance().getConnectionId(), packet.getFirst(),
					packet.getSecond(), getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case 17: {
			GetContactGroupListPacket packet = (GetContactGroupListPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onGetContactGroupListResponse(LSMPClient.getInstance().getConnectionId(),
						packet.query, getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 18: {
			AddContactGroupPacket packet = (AddContactGroupPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onAddContactGroupResponse(LSMPClient.getInstance().getConnectionId(), packet.getSecond(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 19: {
			UpdateContactGroupPacket packet = (UpdateContactGroupPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onUpdateContactGroupNameResponse(LSMPClient.getInstance().getConnectionId(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 20: {
			DeleteContactGroupPacket packet = (DeleteContactGroupPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onDeleteContactGroupResponse(LSMPClient.getInstance().getConnectionId(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 21: {
			GetContactListPacket packet = (GetContactListPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onGetContactListResponse(LSMPClient.getInstance().getConnectionId(), packet.path,
						packet.getNickname(), getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 22: {
			AddContactPacket packet = (AddContactPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onAddContactResponse(LSMPClient.getInstance().getConnectionId(), getPayloadBytes(packet), 0,
						getPayloadLength(packet));
			}
			break;
		}
		case 23: {
			UpdateContactPacket packet = (UpdateContactPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onUpdateContactResponse(LSMPClient.getInstance().getConnectionId(), getPayloadBytes(packet),
						0, getPayloadLength(packet));
			}
			break;
		}
		case 24: {
			DeleteContactPacket packet = (DeleteContactPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onDeleteContactResponse(LSMPClient.getInstance().getConnectionId(), getPayloadBytes(packet),
						0, getPayloadLength(packet));
			}
			break;
		}
		case 25: {
			SearchUserPacket packet = (SearchUserPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onSearchedUserListResponse(LSMPClient.getInstance().getConnectionId(), packet.userAgent,
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 32: {
			SetPushTokenPacket packet = (SetPushTokenPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onSetPushTokenResponse(LSMPClient.getInstance().getConnectionId(), getPayloadBytes(packet),
						0, getPayloadLength(packet));
			}
			break;
		}
		case 33: {
			AckChatMessageReceivedPacket packet = (AckChatMessageReceivedPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onAckChatMessageReceivedResponse(LSMPClient.getInstance().getConnectionId(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 34: {
			MessageReadCompletePacket packet = (MessageReadCompletePacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onMessageReadCompleteResponse(LSMPClient.getInstance().getConnectionId(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 49: {
			InviteChatPacket packet = (InviteChatPacket) message.obj;
			if (packet.getStatus() == 2) {
				// The invite response maps its media type with the same case-sensitive
				// mediaTypeToCode, so a null value throws NullPointerException.
				int mediaType = mediaTypeToCode(packet.getPhone());
				listener.onInviteChatResponse(LSMPClient.getInstance().getConnectionId(), packet.getCountry(),
						mediaType, getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 50: {
			RejectChatPacket packet = (RejectChatPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onRejectChatResponse(LSMPClient.getInstance().getConnectionId(), packet.getDepartment(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 51: {
			AcceptChatPacket packet = (AcceptChatPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onAcceptChatResponse(LSMPClient.getInstance().getConnectionId(), packet.getToken(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 52: {
			GetChatMemberListPacket packet = (GetChatMemberListPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onGetChatMemberListResponse(LSMPClient.getInstance().getConnectionId(), packet.referer,
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 53: {
			LeaveChatPacket packet = (LeaveChatPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onLeaveChatResponse(LSMPClient.getInstance().getConnectionId(), packet.getEmail(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 54: {
			CancelInvitingChatPacket packet = (CancelInvitingChatPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onCancelInvitingChatResponse(LSMPClient.getInstance().getConnectionId(), packet.getThird(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 55: {
			SendChatMessagePacket packet = (SendChatMessagePacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onSendChatMessageResponse(LSMPClient.getInstance().getConnectionId(), packet.getMobile(),
						packet.getHomePhone(), packet.getWorkPhone(), packet.getFax(), packet.getWebsite(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 56: {
			RingPacket packet = (RingPacket) message.obj;
			if (packet.getStatus() == 2) {
				listener.onRingResponse(LSMPClient.getInstance().getConnectionId(), packet.getDescription(),
						getPayloadBytes(packet), 0, getPayloadLength(packet));
			}
			break;
		}
		case 69: {
			UserPropertiesPacket packet = (UserPropertiesPacket) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "UserPropertiesPacket packet=" + packet);
			// The profile cases 69 to 71 log the packet and forward it without testing its status.
			listener.onUserPropertiesResponse(LSMPClient.getInstance().getConnectionId(), packet.getFourth(),
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case 70: {
			GetUserProfilePacket packet = (GetUserProfilePacket) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "GetUserProfilePacket packet=" + packet);
			listener.onGetUserProfileResponse(LSMPClient.getInstance().getConnectionId(), packet.getSecond(),
					getPayloadBytes(packet), 0, getPayloadLength(packet));
			break;
		}
		case 71: {
			UpdateUserProfilePacket packet = (UpdateUserProfilePacket) message.obj;
			LogWrapper.debug(getClass().getSimpleName(), "UpdateUserProfilePacket packet=" + packet);
			listener.onUpdateUserProfileResponse(LSMPClient.getInstance().getConnectionId(), getPayloadBytes(packet),
					0, getPayloadLength(packet));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reads the id stored under "fileTransferId" in the message's data Bundle; when that key is
	 * absent, getString gives null, which the callbacks then receive.
	 */
	private static String getFileTransferId(Message message) {
		return message.getData() != null ? message.getData().getString("fileTransferId") : "";
	}
	
	/**
	 * Passes a null extra, so errors raised through it carry no commandId.
	 */
	private void reportError(String connectionId, String errorCode, String errorMessage) {
		notifyError(connectionId, errorCode, errorMessage, null);
	}
	
    /**
     * Every error path in handleMessage ends here; the trailing null, 0, 0 sit in the positions
     * where other callbacks take payload bytes, offset and length.
     */
    final void notifyError(String connectionId, String errorCode, String errorMessage, Bundle extra) {
    	listener.onError(connectionId, errorCode, errorMessage, extra, null, 0, 0);
    }
    
	/**
	 * 检查控制信令字节中的某个控制位是否为true或false
	 */
	public static boolean isFlagSet(byte b) {
		// Tests only bit 4 (mask 0x10): 0x13 gives true, 0x0F gives false, and the other bits are
		// ignored.
		return ((b & 0x10) != 0);
	}
	
	private static byte[] getPayloadBytes(LsmpPacket obj) {
		// A missing user TLV gives null bytes here and length 0 below, so callbacks receive (null,
		// 0, 0).
		if (obj.getUserTlv() == null)
			return null;
		return obj.getUserTlv().getValue();
	}
	
	private static int getPayloadLength(LsmpPacket obj) {
		if (obj.getUserTlv() == null)
			return 0;
		return obj.getUserTlv().getLength();
	}

	/**
	 * Same hex formatting as sha512Hex over a 16-byte digest, giving 32 characters, or "" if
	 * hashing throws, for example on a null password.
	 */
	public static String md5Hex(String password) {
	    String result = "";
		try {
			MessageDigest alga = MessageDigest.getInstance("MD5");
			alga.update(password.getBytes());
			byte[] digesta = alga.digest();
			for (int i = 0; i < digesta.length; i++) {
				String tmpResult = Integer.toHexString(0xFF & digesta[i]);
				if (tmpResult.length() < 2) {
					tmpResult = "0" + tmpResult;
				}
				result += tmpResult;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static Map parseQuery(String qString) {
		// The query is split on '&' and then on '='. A pair with no value, such as "a=", or with
		// more than one '=', such as "a=b=c", is stored with an empty value. A repeated key keeps
		// its last value, and an empty query yields one entry with an empty key. qString must not
		// be null. Surrounding whitespace, such as the newline the HTTP readers append, is dropped.
		String[] params = qString.trim().split("&");
		Map map = new HashMap();
		for (String param : params) {
			String[] p = param.split("=");
			// "=" splits into an empty array, so this check drops a bare "=" parameter, while "=b"
			// splits into two parts and stores "b" under an empty key.
			if (p != null && p.length > 0) {
				if (2 == p.length) {
					map.put(p[0], p[1]);
				} else {
					map.put(p[0], "");
				}
			}
		}
		return map;
	}

	/**
	 * Compares exactly, with case: "Video" is not "video" and falls to the default 1, the same
	 * value "text" gives; a null argument throws NullPointerException.
	 */
	static int mediaTypeToCode(String mediaType) {
		int type = 1;
		if(mediaType.equals("text")) {
			type = 1;
		} else if(mediaType.equals("audio")) {
			type = 2;
		} else if(mediaType.equals("video")) {
			type = 3;
		} else if(mediaType.equals("video_one2one")) {
			type = 10;
		} else if(mediaType.equals("video_one2many")) {
			type = 11;
		} else if(mediaType.equals("video_many2many")) {
			type = 12;
		} else if(mediaType.equals("audio_one2one")) {
			type = 20;
		} else if(mediaType.equals("audio_one2many")) {
			type = 21;
		} else if(mediaType.equals("audio_many2many")) {
			type = 22;
		}		
		return type;
	}

	/**
	 * A null argument fails all three tests, then Integer.parseInt(null) throws
	 * NumberFormatException, which the empty catch absorbs, leaving 1.
	 */
	static int parseMediaType(String mediaType) {
		int type = 1;
		if("text".equalsIgnoreCase(mediaType)) {
			type = 1;
		} else if("audio".equalsIgnoreCase(mediaType)) {
			type = 2;
		} else if("file".equalsIgnoreCase(mediaType)) {
			type = 3;
		} else {
			try {
				type = Integer.parseInt(mediaType);
			} catch (Exception e) {}
		}
		return type;
	}
	
	/**
	 * Names match with case; a numeric string such as "9" gives 9, and null or any other text
	 * gives 0.
	 */
	static int parsePresence(String presence) {
		int type = 0;
		if("online".equals(presence)) {
			type = 1;
		} else if("offline".equals(presence)) {
			type = 2;
		} else if("busy".equals(presence)) {
			type = 3;
		} else if("be_right_back".equals(presence)) {
			type = 4;
		} else if("on_a_meeting".equals(presence)) {
			type = 5;
		} else if("on_the_phone".equals(presence)) {
			type = 6;
		} else if("out_to_lunch".equals(presence)) {
			type = 7;
		} else {
			try {
				type = Integer.parseInt(presence);
			} catch (Exception e) {
			}
		}
		return type;
	}
	
	/**
	 * Must run before any message reaches handleMessage; calling it again replaces both the
	 * listener and the handler field.
	 */
	public final Handler init(LSMPClientEvent l) {
		if(LogWrapper.isDebugEnabled())
			LogWrapper.debug(getClass().getSimpleName(), "prepare");
		
		this.listener = l;
		
        handler = new ClientHandler(this);
        return handler;
	}
}
