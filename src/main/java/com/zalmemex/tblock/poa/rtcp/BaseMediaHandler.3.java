package com.zalmemex.tblock.poa.rtcp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.SessionInfo;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseMediaHandler extends AbstractReceiver {

	private int state;
	public Handler handler;
	private int index = -1;
	protected AudioPlayer audioPlayer = null;
	protected AudioPlayer groupAudioPlayer = null;
	ReceiveThread receiveThread;
	SessionInfo sessionInfo;
	Callback listener;
	Object lock;

	public interface Callback {
		int DEFAULT_EVENT = 0;

		void onEvent(int what, Map params);
	}

	@SuppressWarnings("rawtypes")
	protected void sendToUI(byte what, Map param) {

		Message message = Message.obtain();

		message.what = what;

		Bundle bundle = new Bundle();

		for (Iterator iterator = param.keySet().iterator(); iterator.hasNext();) {
			String k = (String) iterator.next();
			String v = (String) param.get(k);
			bundle.putCharSequence(k, v);

			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "sendMessageToUI : " + k + "=" + v);
			}
		}

		message.setData(bundle);
		getHandler().sendMessage(message);
	}

	@SuppressWarnings("rawtypes")
	protected RtcpPacket buildHeaderPacket(ByteBuffer bbuff, byte payloadType, int payloadLength, int extra1) {

		RtcpPacket buffer = new RtcpPacket(payloadLength + 12);
		buffer.setPacketType(204);
		buffer.offset = 12;
		buffer.payloadLength = bbuff.position();
		bbuff.position(0);
		bbuff.put(payloadType);
		bbuff.put((byte) extra1);
		bbuff.put(Util.shortToByteArray((short) (buffer.payloadLength - 4)));
		System.arraycopy(bbuff.array(), 0, buffer.buffer, buffer.offset, buffer.payloadLength);

		return buffer;
	}

	@SuppressWarnings("rawtypes")
	protected MessageParams parsePacket(RtcpPacket rtcpPacket) {
		PacketHeader header = new PacketHeader();
		ByteBuffer bbuff = ByteBuffer.allocate(2386);
		bbuff.put(rtcpPacket.buffer);

		bbuff.position(rtcpPacket.offset);

		header.type = (byte) (bbuff.get() & 0xFF);
		header.flags = bbuff.get();
		header.length = bbuff.getShort();

		if (header.length < 0 || header.length > bbuff.remaining()) {
			return null;
		}

		MessageParams params = null;

		if (header.type == 33) {

			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "parsePacket 3 : " + header.type);
			}

			params = new MessageParams(header);
			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("SenderName", parseCString(bbuff));

			String msgType = new Integer(bbuff.getInt()).toString();
			params.params.put("MsgType", msgType);

			String msg;
			if (PlayerSession.getCryptoIV() == null) {
				msg = parseCString(bbuff);
			} else {
				msg = parseCOctetString(bbuff);
			}
			params.params.put("Message", msg);

		} else if (header.type == 34) {

			params = new MessageParams(header);
			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("ReceiverName", parseCString(bbuff));
			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("SenderName", parseCString(bbuff));

			String msgType = new Integer(bbuff.getInt()).toString();
			params.params.put("MsgType", msgType);

			String msg;
			if (PlayerSession.getCryptoIV() == null) {
				msg = parseCString(bbuff);
			} else {
				msg = parseCOctetString(bbuff);
			}

			params.params.put("Message", msg);

		} else if (header.type == 37) {
			/**
			 * 음성 패킷 수신
			 */
			params = new MessageParams(header);
			int Timestamp = bbuff.getInt();
			params.params.put("TS", Timestamp);
			byte[] vcpkt = readBytes(bbuff, header.length - 4);
			if (vcpkt == null) {
				return null;
			}
			params.params.put("VoicePacket", vcpkt);

		} else if (header.type == 39) {
			/**
			 * 영상 패킷 수신
			 */
			params = new MessageParams(header);
			int Timestamp = bbuff.getInt();
			params.params.put("TS", Timestamp);
			byte[] vcpkt = readBytes(bbuff, header.length - 4);
			if (vcpkt == null) {
				return null;
			}
			params.params.put("VideoPacket", vcpkt);
			params.params.put("Marker", header.flags);

		} else if (header.type == 41) {
			/**
			 * 영상 데이터 packet 수신
			 */
			params = new MessageParams(header);

			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("GorupSessionID", bbuff.getInt());

			int Timestamp = bbuff.getInt();
			params.params.put("TS", Timestamp);
			byte[] vcpkt = readBytes(bbuff, header.length - 4);
			if (vcpkt == null) {
				return null;
			}
			params.params.put("VideoPacket", vcpkt);
			params.params.put("Marker", header.flags);

		} else if (header.type == 40) {
			/**
			 * 영상 데이터 packet 수신
			 */
			params = new MessageParams(header);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("GroupSessionID", bbuff.getInt());

			int Timestamp = bbuff.getInt();
			params.params.put("TS", Timestamp);
			byte[] vcpkt = readBytes(bbuff, header.length - 4);
			if (vcpkt == null) {
				return null;
			}
			params.params.put("VideoPacket", vcpkt);
			params.params.put("Marker", header.flags);

		} else if (header.type == 35) {
			return null;

		} else if (header.type == 36) {
			/**
			 * 음성 패킷 수신 (여러 음성 프레임)
			 */

			int oneSecondSize;
			if (groupAudioPlayer != null) {
				oneSecondSize = groupAudioPlayer.getSampleRate();
			} else if (PlayerSession != null) {
				oneSecondSize = PlayerSession.getAudioCaptrueSampleRate();
			} else {
				oneSecondSize = 0;
			}
			if (oneSecondSize == 0) {
				oneSecondSize = 8000;
			}
			// 20ms 프레임 당 샘플 수
			oneSecondSize /= 50;

			params = new MessageParams(header);
			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("GroupSessionID", bbuff.getInt());

			int ts = bbuff.getInt();
			params.params.put("TS_1", ts);
			short payloadLength = bbuff.getShort();
			params.params.put("PL_1", payloadLength);

			payloadLength = bbuff.getShort();

			int count = 1;
			while (payloadLength > 0) {
				count++;
				ts += oneSecondSize;
				params.params.put("TS_" + count, ts);
				params.params.put("PL_" + count, payloadLength);
				payloadLength = bbuff.getShort();
			}

			params.params.put("Count", count);

			for (int i = 1; count > 0; i++, count--) {
				byte[] vcpkt = readBytes(bbuff, (Short) params.params.get("PL_" + i));
				if (vcpkt == null) {
					return null;
				}
				params.params.put("VoicePacket_" + i, vcpkt);
			}

		} else if (header.type == 38) {
			/**
			 * 음성 패킷 수신 (여러 음성 프레임)
			 */
			int oneSecondSize;
			if (audioPlayer != null) {
				oneSecondSize = audioPlayer.getSampleRate();
			} else if (PlayerSession != null) {
				oneSecondSize = PlayerSession.getAudioCaptrueSampleRate();
			} else {
				oneSecondSize = 0;
			}
			if (oneSecondSize == 0) {
				oneSecondSize = 8000;
			}
			// 20ms 프레임 당 샘플 수
			oneSecondSize /= 50;

			params = new MessageParams(header);
			int ts = bbuff.getInt();
			params.params.put("TS_1", ts);
			short payloadLength = bbuff.getShort();
			params.params.put("PL_1", payloadLength);

			payloadLength = bbuff.getShort();

			int count = 1;
			while (payloadLength > 0) {
				count++;
				ts += oneSecondSize;
				params.params.put("TS_" + count, ts);
				params.params.put("PL_" + count, payloadLength);
				payloadLength = bbuff.getShort();
			}

			params.params.put("Count", count);

			for (int i = 1; count > 0; i++, count--) {
				byte[] vcpkt = readBytes(bbuff, (Short) params.params.get("PL_" + i));
				if (vcpkt == null) {
					return null;
				}
				params.params.put("VoicePacket_" + i, vcpkt);
			}

		} else if (header.type == 49) {
			/**
			 * 지연 계산에 필요한 오디오 시간 수신
			 */
			params = new MessageParams(header);

			int QDelaySec = bbuff.getInt();
			params.params.put("QDelaySec", new Integer(QDelaySec).toString());

			int timestamp = bbuff.getInt();
			params.params.put("AudioTimeStamp", new Integer(timestamp).toString());

		} else if (header.type == 51) {
			return null;
		} else if (header.type == 18) {
			params = new MessageParams(header);

			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("SDP", parseCString(bbuff));
			params.params.put("Location", parseCString(bbuff));
			params.params.put("LockedTime", parseCString(bbuff));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));
			params.params.put("LockType", new Integer(bbuff.getInt()));
			params.params.put("LockID", parseCString(bbuff));
			params.params.put("InitialLockTimeOut", new Integer(bbuff.getInt()));

		} else if (header.type == 19) {
			params = new MessageParams(header);

			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));
		} else if (header.type == 23) {
			params = new MessageParams(header);

			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));
		} else if (header.type == 97) {
			params = new MessageParams(header);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));

		} else if (header.type == 99) {
			params = new MessageParams(header);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
			params.params.put("UserCount", new Integer(bbuff.getInt()));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));

		} else if (header.type == 98) {
			params = new MessageParams(header);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));

		} else if (header.type == 100) {
			params = new MessageParams(header);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));

			params.params.put("UserCount", new Integer(bbuff.getInt()));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));

		} else if (header.type == 101) {
			params = new MessageParams(header);
			int userCount = new Integer(bbuff.getInt());
			if (userCount < 0 || userCount > bbuff.remaining()) {
				return null;
			}
			params.params.put("UserCount", userCount);

			List<String> userList = new ArrayList<String>();
			for (int i = 0; i < userCount; i++) {

				userList.add(parseCString(bbuff));
			}
			params.params.put("UserInfo", userList);

		} else if (header.type == 105) {
			params = new MessageParams(header);
			params.params.put("ChannelId", parseCString(bbuff));
			params.params.put("Scope", parseCString(bbuff));
			params.params.put("Timestamp", parseCString(bbuff));

		} else if (header.type == 106) {
			params = new MessageParams(header);
			params.params.put("UserID", parseCString(bbuff));
			params.params.put("Scope", parseCString(bbuff));
			params.params.put("ChannelId", parseCString(bbuff));
			params.params.put("Timestamp", parseCString(bbuff));

		} else if (header.type == 113) {
			params = new MessageParams(header);

			char fromAnnouncer = (char) bbuff.get();
			params.params.put("FromAnnouncer", fromAnnouncer);

			int degree = bbuff.getInt();
			int videoWidth = bbuff.getInt();
			int videoHeight = bbuff.getInt();
			int timeStamp = bbuff.getInt();
			String sdp = parseCString(bbuff);

			params.params.put("Degree", degree);
			params.params.put("videoWidth", videoWidth);
			params.params.put("videoHeight", videoHeight);
			params.params.put("timeStamp", timeStamp);
			params.params.put("sdp", sdp);

			Logger.debug(getClass().getSimpleName(), "parse RTCP_COMMAND_CAMERA_CHANGED - " + "fromAnnouncer : " + fromAnnouncer + " degree" + degree
					+ " videoWidth :" + videoWidth + " videoHeight : " + videoHeight + " timeStamp : " + timeStamp + " sdp : " + sdp);

		} else if (header.type == 117) {
			params = new MessageParams(header);
			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
			params.params.put("LatencyRate", new Integer(bbuff.getInt()));
		} else if (header.type == -126) {
			/* Type -126 response Message */
			params = new MessageParams(header);
			// 본문 전체를 읽어 길이를 확인한 뒤 본문 처음으로 되돌린다.
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);
			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));

			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -124) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);
			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CalleeID", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));

			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -123) {
			params = new MessageParams(header);

			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);
			params.params.put("CalleeID", parseCString(bbuff));
			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CallerName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));

			params.params.put("GroupSessionType", parseCString(bbuff));
		} else if (header.type == -121) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("RequesterID", parseCString(bbuff));
			params.params.put("RequesterName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("Command", parseCString(bbuff));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));
			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -117) {

			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CalleeID", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));
			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -119) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("SenderName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
		} else if (header.type == -114) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);
			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("NotifiedCode", new Integer(bbuff.getInt()));
			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
		} else if (header.type == -115) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			params.params.put("data", vcpkt);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CallerName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));
			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -116) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("CalleeID", parseCString(bbuff));
			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CallerName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
		} else if (header.type == -110) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("SDP", parseCString(bbuff));
			params.params.put("Location", parseCString(bbuff));
			params.params.put("LockedTime", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("InitialLockTimeOut", new Integer(bbuff.getInt()));

		} else if (header.type == -109 || header.type == -107) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));

		} else if (header.type == 1) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			params.params.put("data", vcpkt);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));

		} else if (header.type == 102) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			params.params.put("data", vcpkt);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));

		} else if (header.type >= -96 && header.type <= -17) {
			params = new MessageParams(header);
			params.params.put("CommandCode", header.type);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);
			params.params.put("CustomMessage", vcpkt);
		} else {
			return null;
		}

		return params;
	}

	private static byte[] readBytes(ByteBuffer bbuff, int length) {
		if (length < 0 || length > bbuff.remaining()) {
			return null;
		}
		byte[] bytes = new byte[length];
		bbuff.get(bytes);
		return bytes;
	}

	// 0 으로 끝나는 UTF-8 문자열을 읽는다.
	@SuppressWarnings("rawtypes")
	protected String parseCString(ByteBuffer param1) {
		String v = null;
		try {
			param1.mark();
			while (param1.get() != 0) {

			}
			int esp = param1.position() - 2;
			param1.reset();
			byte[] tmp = new byte[esp - param1.position() + 1];
			param1.get(tmp);
			v = new String(tmp, "UTF-8");
			param1.position(param1.position() + 1);
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "parseCOctectString error", e);
			if (param1 != null) {
				param1.reset();
			}
		}
		return v;
	}

	@SuppressWarnings("rawtypes")
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}

}
