/*
 * Turns outgoing audio and video frames into RTCP packets, builds lock requests carrying SDP and
 * capture info, and reacts to incoming stop, lock-info and group-lock-info messages by starting
 * players and notifying listeners. Outgoing media enters through deliverAudioFrame and
 * deliverGroupFrame, goes through packetize to get a header packet, and ends up on rtcpSendQueue
 * under the object lock. Larger frames are split by sendFrame, which calls sendFragment once per
 * slice. packetize and parsePacket first defer to the base class and handle only the message types
 * it returns null for. Both deliver methods use the audioSender fragmenter that startPlayback
 * creates, and audio or video goes out only while this user is the recorded locker.
 */
package com.zalmemex.tblock.poa.rtcp;

import android.media.AudioFormat;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.Config;
import com.zalmemex.tblock.media.core.PacketFragmenter;
import com.zalmemex.tblock.media.core.FragmentSender;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlayerRtcpMessageHandler extends BaseMediaHandler implements FragmentSender {
	/**
	 * Bytes reserved per packet for the header. sendFragment subtracts it from mtu to get the
	 * largest payload, and startPlayback passes it to the fragmenter.
	 */
	int headerSize = 8;
	/**
	 * Null until startPlayback runs. Both startPlayback branches replace it with a new fragmenter
	 * that uses this handler as its FragmentSender.
	 */
	PacketFragmenter audioSender;
	/**
	 * Set to the current time each time deliverGroupFrame queues a group audio packet.
	 */
	private long	lastSendTime;
	
	/**
	 * All state lives in the base class; this only forwards the UI event handler and the
	 * controller.
	 */
	public PlayerRtcpMessageHandler(Handler eventHandler,Controller controller) {
		super(eventHandler, controller);
	}
    /**
     * Splits one frame into fragments by calling sendFragment until all bytes are consumed. An empty
     * frame sends nothing. Each call must return a positive count while pos < frame.length, or the
     * loop never ends.
     */
    private void sendFrame(AudioFrame frame) {
    	int pos = 0;
    	int offset = 0;
    	// Only the first call may encrypt, so a frame is encrypted once, before any slice of it is
    	// packed.
    	boolean first = true;
    	while (pos < frame.length) {
    		int size = sendFragment(frame, offset, first);
    		pos += size;
    		offset += size;
    		first = false;
    	}
	}
	/**
	 * Builds one type-39 fragment that starts offset bytes into the frame and returns its payload
	 * length, at most mtu - headerSize. Example: with mtu 1400 and a 3000-byte frame, the calls
	 * return 1392, 1392 and 216, with last-fragment flags 0, 0 and 1. When the lock check fails
	 * the packet is dropped, but the size is still returned so sendFrame's loop still advances.
	 */
	@Override
	public int sendFragment(AudioFrame frame, int offset, boolean first) {
		Map<String, Object> messageParams;
		messageParams = new HashMap<String, Object>();
		int frameTotPos = frame.length;
		// mtu must be larger than headerSize. Otherwise the size is zero or negative and sendFrame
		// cannot make progress.
		int maxPacketSize = mtu - headerSize;
		int actualSize = frameTotPos - offset;
		int isLastFragmentOfFrame = 1;
		if(actualSize > maxPacketSize){
			actualSize = maxPacketSize;
			isLastFragmentOfFrame = 0;
		}
        // Encryption replaces frame.data on the first fragment. The later fragments then slice the
        // already encrypted array with the same offsets.
        if(first && controller.enableDataEncryption){
			frame.data = controller.encrypt(frame.data, frame.offset);
		}
		messageParams.put("VideoPacket", frame.data);
		messageParams.put("PacketSize", actualSize);
		// Absolute index into frame.data: the frame's own start plus the bytes already sent.
		messageParams.put("PacketOffset", (frame.offset + offset));
		// The timestamp travels as a decimal string. packetize parses it back with new Integer, so
		// a value outside int range throws NumberFormatException there.
		messageParams.put("TS", new Long(frame.timeStamp).toString() );
		RtcpPacket rtcpPacket = packetize((byte) 39, messageParams, isLastFragmentOfFrame);
		// Queued only while the channel status is 1702 and the recorded locker is this user, so a
		// non-locker never uploads media.
		if (rtcpSender != null && rtcpPacket != null && getStatus() == 1702 && lockerId.equals(controller.getUserId())) {
		    synchronized (this) {
				long time = System.currentTimeMillis();
    			// The finished packet rides in the info slot of an AudioFrame with null data and
    			// codec type 776. The queue is filled under the same lock that guards
    			// audioSendBuffer.
    			rtcpSendQueue.add(new AudioFrame(null, 0, 0, 776, 0, rtcpPacket));
			    // true marks this upload as a fragment from sendFragment; deliverGroupFrame
			    // reports its group packets with false.
			    controller.auditUploadNetworkLatencyRate(time, true);
		    }
		}
		return actualSize;
	}

	/**
	 * Builds the body for each message type the base class does not handle and wraps it with
	 * buildHeaderPacket. It returns null for unknown types, for a lock request in the wrong state,
	 * while batched audio is still filling, and on encoding failure.
	 */
	@Override
	   protected RtcpPacket packetize(byte messageType, Map params, int isLastFragmentOfMedia) {
		RtcpPacket rtcpPacket = super.packetize(messageType, params, isLastFragmentOfMedia);
		if (rtcpPacket != null) {
		    return rtcpPacket;
		}
		try {
		    ByteBuffer packetBuff = null;
		    // A channel lock request is built only from status 1700. It moves the status to 1701
		    // and sets requestLocking, so a repeated request before the status changes yields
		    // null.
		    if (messageType == 17) {
				if(getStatus() != 1700){
				    packetBuff = null;
				}
				else {
			    	if(Logger.isDebugEnabled()){
			    		Logger.debug(getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL");
			    	}
				    String videoDecoderConfiguration = "";
				    // If the probe returns null or has no decoder configuration, the SDP and codec
				    // info are built from an empty string.
				    Map<String, String> videoEncoderParams = probeVideoEncoder();
				    if (videoEncoderParams != null) {
				        if (videoEncoderParams.get("videoDecoderConfiguration") != null) {
				        	videoDecoderConfiguration = videoEncoderParams.get("videoDecoderConfiguration");
				        	Logger.debug(getClass().getSimpleName(), "packetizeMessage videoDecoderConfiguration : " + videoDecoderConfiguration);
				        }
				    }
					VideoInfo videoInfo = new VideoInfo();
					AudioInfo audioInfo = new AudioInfo();
					// Codec details are filled only when video is enabled. Types 1 and 3 get clock
					// rate 90000, and type 3 also converts the decoder configuration into
					// codecInfo. Type 2 uses clock rate 1000 and converts the separate videoConfig
					// entry.
					if(controller.videoEncodingType != 0){
						videoInfo.codec = controller.videoEncodingType;
						videoInfo.width = controller.getVideoWidth();
						videoInfo.height = controller.getVideoHeight();
						if(controller.videoEncodingType == 1 || controller.videoEncodingType == 3){
							if(controller.videoEncodingType == 3){
								videoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoDecoderConfiguration);
								videoInfo.codecInfoLen = videoInfo.codecInfo.length;
							}
							videoInfo.clockRate = 90000;
						}else if(controller.videoEncodingType == 2){
							String videoConfig = videoEncoderParams.get("videoConfig");
							if(videoConfig != null ){
								videoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoConfig);
								videoInfo.codecInfoLen = videoInfo.codecInfo.length;
							}
							videoInfo.clockRate = 1000;
						}
					}
					if(controller.audioEncodingType != 0){
						audioInfo.codec = controller.audioEncodingType;
						// Only mono and stereo capture configurations set channels. Any other
						// configuration leaves the AudioInfo default.
						if(controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_MONO)
							audioInfo.channels = 1;
						else if(controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_STEREO)
							audioInfo.channels = 2;
						audioInfo.sampleRate =  controller.getAudioCaptrueSampleRate();
						audioInfo.bitPerSample = controller.getAudioCaptureBitPerSample();
					}
					// The capture settings are handed to the controller before the status changes
					// and before the body is written.
					controller.setCaptureInfoSetting(videoInfo, audioInfo);
				    setStatus(1701);
				    String senderId = (String) params.get("SenderID");
				    String senderName = (String) params.get("SenderName");
					if(params.get("isVox") != null){
						isVoxLocked = (boolean)params.get("isVox");
					}
				    if (senderId == null) {
				        senderId = "";
				    }
				    if (senderName == null) {
				        senderName = "";
				    }
				    // For the front camera ("Face") 180 degrees is added and wrapped: a rotation
				    // of 270 becomes 450, which is then reduced to 90.
				    int videoCaptureOrientationDegree = controller.getCameraRotation();
				    if(controller.currentCamera.equals("Face")){
				    	videoCaptureOrientationDegree = videoCaptureOrientationDegree + 180;
				    	if(videoCaptureOrientationDegree >= 360){
				    		videoCaptureOrientationDegree = videoCaptureOrientationDegree % 360;
				    	}
				    }
				    // The SDP is built from the decoder configuration and the corrected rotation,
				    // and it is sent as the third string of the body.
				    String mediaSDP = buildSdp(videoDecoderConfiguration, videoCaptureOrientationDegree);
				    String location = "";
				    if (params.get("Location") != null) {
				        location = (String) params.get("Location");
				    }
				    String lockPassword = "";
				    if (params.get("LockPassword") != null) {
				        lockPassword = (String) params.get("LockPassword");
				    }
				    if(Logger.isDebugEnabled()){
				    	Logger.debug(getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL 2" + " : sdp=" + mediaSDP);
				    }
				    // TOT from the caller is the requested time-out; when it is absent, 0 is sent.
				    int initialLockTimeOut = 0;
				    if (params.get("TOT") != null) {
				    	initialLockTimeOut = (Integer) (params.get("TOT"));
				    }
				    // Body layout is five zero-terminated UTF-8 strings: sender id, sender name,
				    // SDP, location and password. Then come currentGroupSessionId, the requested time-out
				    // and the controller's initial lock time-out. Null id, name, location or
				    // password are sent as empty strings.
				    packetBuff = createPacket(mtu);
				    packetBuff.put(senderId.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(senderName.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(mediaSDP.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(location.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(lockPassword.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    // Each int field is written through Util.intToByteArray as four bytes.
				    packetBuff.put(Util.intToByteArray(currentGroupSessionId));
				    packetBuff.put(Util.intToByteArray(initialLockTimeOut));
				    
				    Logger.debug("PlayerRtcpMessageHandler", "RTCP_COMMAND_LOCK_CHANNEL getInitialLockTimeOut : "+controller.getInitialLockTimeOut());
				    
				    packetBuff.put(Util.intToByteArray(controller.getInitialLockTimeOut()));

				    // Marks that a lock request has been built; the flag is held in the base
				    // class.
				    requestLocking = true;
				}
		    }else 	if (messageType == 24) {
			    if(Logger.isDebugEnabled()){
				    	Logger.debug(getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_EMERGENCY_LOCK_CHANNEL");
			    }
			    String videoDecoderConfiguration = "";
			    Map<String, String> videoEncoderParams = probeVideoEncoder();
			    if (videoEncoderParams != null) {
			        if (videoEncoderParams.get("videoDecoderConfiguration") != null) {
			        	videoDecoderConfiguration = videoEncoderParams.get("videoDecoderConfiguration");
			        	Logger.debug(getClass().getSimpleName(), "packetizeMessage videoDecoderConfiguration : " + videoDecoderConfiguration);
			        }
			    }
	 			VideoInfo videoInfo = new VideoInfo();
				AudioInfo audioInfo = new AudioInfo();
				if(controller.videoEncodingType != 0){
					videoInfo.codec = controller.videoEncodingType;
					videoInfo.width = controller.getVideoWidth();
					videoInfo.height = controller.getVideoHeight();
					if(controller.videoEncodingType == 1 || controller.videoEncodingType == 3){
						if(controller.videoEncodingType == 3){
							videoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoDecoderConfiguration);
							videoInfo.codecInfoLen = videoInfo.codecInfo.length;
						}
						videoInfo.clockRate = 90000;
					}else if(controller.videoEncodingType == 2){
						String videoConfig = videoEncoderParams.get("videoConfig");
						if(videoConfig != null ){
							videoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoConfig);
							videoInfo.codecInfoLen = videoInfo.codecInfo.length;
						}
						videoInfo.clockRate = 1000;
					}
				}
				if(controller.audioEncodingType != 0){
					audioInfo.codec = controller.audioEncodingType;
					if(controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_MONO)
						audioInfo.channels = 1;
					else if(controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_STEREO)
						audioInfo.channels = 2;
					audioInfo.sampleRate =  controller.getAudioCaptrueSampleRate();
					audioInfo.bitPerSample = controller.getAudioCaptureBitPerSample();
				}
				controller.setCaptureInfoSetting(videoInfo, audioInfo);
			    // Unlike type 17 this is unconditional, so an emergency lock overrides whatever
			    // status was current.
			    setStatus(1701);
			    String senderId = (String) params.get("SenderID");
			    String senderName = (String) params.get("SenderName");
				if(params.get("isVox") != null){
					isVoxLocked = (boolean)params.get("isVox");
				}
			    if (senderId == null) {
			        senderId = "";
			    }
			    if (senderName == null) {
			        senderName = "";
			    }
			    int videoCaptureOrientationDegree = controller.getCameraRotation();
			    if(controller.currentCamera.equals("Face")){
			    	videoCaptureOrientationDegree = videoCaptureOrientationDegree + 180;
			    	if(videoCaptureOrientationDegree >= 360){
			    		videoCaptureOrientationDegree = videoCaptureOrientationDegree % 360;
			    	}
			    }
			    String mediaSDP = buildSdp(videoDecoderConfiguration, videoCaptureOrientationDegree);
			    String location = "";
			    if (params.get("Location") != null) {
			        location = (String) params.get("Location");
			    }
			    String lockPassword = "";
			    if (params.get("LockPassword") != null) {
			        lockPassword = (String) params.get("LockPassword");
			    }
			    if(Logger.isDebugEnabled()){
			    	Logger.debug(getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL 2" + " : sdp=" + mediaSDP);
			    }
			    // the requested time-out is read but the controller's initial lock time-out is sent
			    if (params.get("TOT") != null) {
			    	((Integer) params.get("TOT")).intValue();
			    }
			    Logger.debug("PlayerRtcpMessageHandler", "RTCP_COMMAND_EMERGENCY_LOCK_CHANNEL initialLockTimeOut : "+controller.getInitialLockTimeOut());
			    packetBuff = createPacket(mtu);
			    packetBuff.put(senderId.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(senderName.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(mediaSDP.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(location.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(lockPassword.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(Util.intToByteArray(currentGroupSessionId));
			    // The body ends with a single time-out int, four bytes shorter than the type-17
			    // body.
			    packetBuff.put(Util.intToByteArray(controller.getInitialLockTimeOut()));
			    requestLocking = true;
			} else if (messageType == 35) {
			    packetBuff = createPacket(mtu);
			    packetBuff.put(((String) params.get("SenderID")).getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(Util.intToByteArray(currentGroupSessionId));
			    // For audio encoding type 5, params are collected in audioSendBuffer until
			    // Config.multiSendCntForAudio entries exist, and null is returned until then.
			    // Example with three payloads of 20, 22 and 20 bytes: the first entry's timestamp,
			    // the shorts 20, 22, 20 and 0, then the 62 payload bytes in order.
			    if (controller.audioEncodingType == 5){
			    	synchronized (this) {
			    		audioSendBuffer.add(params);
			    		if (audioSendBuffer.size() >= Config.multiSendCntForAudio) {
			    			Iterator<Map> itMessage = audioSendBuffer.iterator();
			    			Map<String, Object> frstMessage = itMessage.next();
			    			int timeStamp = new Integer((String) frstMessage.get("TS")).intValue();
			    			packetBuff.put(Util.intToByteArray(timeStamp));
			    			// Lengths are written as shorts, so each payload must stay under 32768
			    			// bytes to keep its length field intact.
			    			packetBuff.put(Util.shortToByteArray((short) ((byte[]) frstMessage.get("VoicePacket")).length));
			    			while (itMessage.hasNext()) {
			    				byte[] packet = (byte[]) itMessage.next().get("VoicePacket");
			    				packetBuff.put(Util.shortToByteArray((short) (packet.length)));
			 			        timeStamp += packet.length;
			    			}
			    			packetBuff.put(Util.shortToByteArray((short) 0));
			    			Iterator<Map> itData = audioSendBuffer.iterator();
			    			while (itData.hasNext()) {
			    				packetBuff.put((byte[]) itData.next().get("VoicePacket"));
			    			}
			    			// Emptied while still under the lock, so the next batch starts fresh
			    			// and no payload is sent twice.
			    			audioSendBuffer.clear();
			    		} else {
			    			return null;
			    		}
			    	}
			    } else {
			    	// Single-frame layout, after the ids, is the timestamp, the payload length, a
			    	// zero terminator and the payload.
			    	int timeStamp = new Integer((String) params.get("TS")).intValue();
			    	packetBuff.put(Util.intToByteArray(timeStamp));
			    	byte[] packet = (byte[]) params.get("VoicePacket");
			    	packetBuff.put(Util.shortToByteArray((short) (packet.length)));
			    	packetBuff.put(Util.shortToByteArray((short) 0));
			    	packetBuff.put(packet);
			    }
			    
			} else if (messageType == 36) {
			    packetBuff = createPacket(mtu);
			    String receiverId = (String) params.get("ReceiverID");
			    String senderId = (String) params.get("SenderID");
			    packetBuff.put(receiverId.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(senderId.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(Util.intToByteArray(currentGroupSessionId));
			    
			    // Same batching and layout as type 35: with encoding type 5, audio is held until
			    // the batch is full.
			    if (controller.audioEncodingType == 5) {
			    	synchronized (this) {
			    		audioSendBuffer.add(params);
			    		if (audioSendBuffer.size() >= Config.multiSendCntForAudio) {
			    			Iterator<Map> itMessage = audioSendBuffer.iterator();
			    			
			    			Map<String, Object> frstMessage = itMessage.next();
			    			int timeStamp = new Integer((String) frstMessage.get("TS")).intValue();
			    			packetBuff.put(Util.intToByteArray(timeStamp));
			    			packetBuff.put(Util.shortToByteArray((short) ((byte[]) frstMessage.get("VoicePacket")).length));
			    			while (itMessage.hasNext()) {
			    				byte[] packet = (byte[]) itMessage.next().get("VoicePacket");
			    				packetBuff.put(Util.shortToByteArray((short) (packet.length)));
			    				timeStamp += packet.length;
			    			}
			    			packetBuff.put(Util.shortToByteArray((short) 0));
			    			Iterator<Map> itData = audioSendBuffer.iterator();
			    			while (itData.hasNext()) {
			    				packetBuff.put((byte[]) itData.next().get("VoicePacket"));
			    			}
			    			audioSendBuffer.clear();
			    		} else {
			    			return null;
			    		}
			    	}
			    } else {
			    	// Single-frame layout as in type 35: timestamp, payload length, zero
			    	// terminator, payload.
			    	int timeStamp = new Integer((String) params.get("TS")).intValue();
			    	packetBuff.put(Util.intToByteArray(timeStamp));
			    	byte[] packet = (byte[]) params.get("VoicePacket");
			    	packetBuff.put(Util.shortToByteArray((short) (packet.length)));
			    	packetBuff.put(Util.shortToByteArray((short) 0));
			    	packetBuff.put(packet);
			    }
			} else if (messageType == 37) {
			    int timeStamp = new Integer((String) params.get("TS")).intValue();
			    packetBuff = createPacket(mtu);
			    packetBuff.put(Util.intToByteArray(timeStamp));
			    byte[] packet = (byte[]) params.get("VoicePacket");
			    packetBuff.put(packet);
			} else if (messageType == 38) {
			    packetBuff = createPacket(mtu);
			    synchronized (this) {
			    	audioSendBuffer.add(params);
			    	if (audioSendBuffer.size() >= Config.multiSendCntForAudio) {
			    		Iterator<Map> itMessage = audioSendBuffer.iterator();
			    		
			    		Map<String, Object> frstMessage = itMessage.next();
			    		int timeStamp = new Integer((String) frstMessage.get("TS")).intValue();
			    		packetBuff.put(Util.intToByteArray(timeStamp));
			    		packetBuff.put(Util.shortToByteArray((short) ((byte[]) frstMessage.get("VoicePacket")).length));
			    		while (itMessage.hasNext()) {
			    			byte[] packet = (byte[]) itMessage.next().get("VoicePacket");
			    			packetBuff.put(Util.shortToByteArray((short) (packet.length)));
			    			timeStamp += packet.length;
			    		}
			    		packetBuff.put(Util.shortToByteArray((short) 0));
			    		Iterator<Map> itData = audioSendBuffer.iterator();
			    		while (itData.hasNext()) {
			    			packetBuff.put((byte[]) itData.next().get("VoicePacket"));
			    		}
			    		audioSendBuffer.clear();
			    	} else {
	    				return null;
	    			}
			    }

			} else if (messageType == 39) {
				
			    // Video fragment: the timestamp, then PacketSize bytes of VideoPacket from
			    // PacketOffset. Offset and size come from sendFragment and must stay within the
			    // array.
			    int timeStamp = new Integer((String) params.get("TS")).intValue();
			    packetBuff = createPacket(mtu);
			    packetBuff.put(Util.intToByteArray(timeStamp));
			    packetBuff.put(
			        (byte[]) params.get("VideoPacket"),
			        ((Integer) params.get("PacketOffset")).intValue(), // dataOffset
			        ((Integer) params.get("PacketSize")).intValue() // dataLen
			    );
			} else if (messageType == 41) {
			    int timeStamp = new Integer((String) params.get("TS")).intValue();
			    packetBuff = createPacket(mtu);
			    String receiverId = (String) params.get("ReceiverID");
			    String senderId = (String) params.get("SenderID");
			    packetBuff.put(receiverId.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(senderId.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(Util.intToByteArray(currentGroupSessionId));
			    packetBuff.put(Util.intToByteArray(timeStamp));
			    packetBuff.put(
			        (byte[]) params.get("VideoPacket"),
			        ((Integer) params.get("PacketOffset")).intValue(),
			        ((Integer) params.get("PacketSize")).intValue());
			} else if (messageType == 40) {
			    int timeStamp = new Integer((String) params.get("TS")).intValue();
			    packetBuff = createPacket(mtu);
			    packetBuff.put(((String) params.get("SenderID")).getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(Util.intToByteArray(currentGroupSessionId));
			    packetBuff.put(Util.intToByteArray(timeStamp));
			    packetBuff.put(
			        (byte[]) params.get("VideoPacket"),
			        ((Integer) params.get("PacketOffset")).intValue(),
			        ((Integer) params.get("PacketSize")).intValue());
			} else if (messageType == -111) {
			    // Group lock is built only when the end status is 1705, and it moves the group
			    // status to 1706. Its body carries GroupSessionID in place of currentGroupSessionId.
			    if (getEndStatus() == 1705) {
			    	// The SDP, capture info and rotation are built exactly as for the channel
			    	// lock.
			    	String videoDecoderConfiguration = "";
				    Map<String, String> videoEncoderParams = probeVideoEncoder();
				    if (videoEncoderParams != null) {
				        if (videoEncoderParams.get("videoDecoderConfiguration") != null) {
				        	videoDecoderConfiguration = videoEncoderParams.get("videoDecoderConfiguration");
				        	Logger.debug(getClass().getSimpleName(), "packetizeMessage videoDecoderConfiguration : " + videoDecoderConfiguration);
				        }
				    }
					VideoInfo videoInfo = new VideoInfo();
					AudioInfo audioInfo = new AudioInfo();
					if(controller.videoEncodingType != 0){
						videoInfo.codec = controller.videoEncodingType;
						videoInfo.width = controller.getVideoWidth();
						videoInfo.height = controller.getVideoHeight();
						if(controller.videoEncodingType == 1 || controller.videoEncodingType == 3){
							if(controller.videoEncodingType == 3){
								videoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoDecoderConfiguration);
								videoInfo.codecInfoLen = videoInfo.codecInfo.length;
							}
							videoInfo.clockRate = 90000;
						}else if(controller.videoEncodingType == 2){
							String videoConfig = videoEncoderParams.get("videoConfig");
							if(videoConfig != null ){
								videoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(videoConfig);
								videoInfo.codecInfoLen = videoInfo.codecInfo.length;
							}
							videoInfo.clockRate = 1000;
						}
					}
					if(controller.audioEncodingType != 0){
						audioInfo.codec = controller.audioEncodingType;
						if(controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_MONO)
							audioInfo.channels = 1;
						else if(controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_STEREO)
							audioInfo.channels = 2;
						audioInfo.sampleRate =  controller.getAudioCaptrueSampleRate();
						audioInfo.bitPerSample = controller.getAudioCaptureBitPerSample();
					}
					controller.setCaptureInfoSetting(videoInfo, audioInfo);
				    // Only the group status changes here; the channel status set by types 17 and
				    // 24 is left as it was.
				    setGroupStatus(1706);
				    String senderId = (String) params.get("SenderID");
				    String senderName = (String) params.get("SenderName");
					if(params.get("isVox") != null){
						isVoxLocked = (boolean)params.get("isVox");
					}
				    if (senderId == null) {
				        senderId = "";
				    }
				    if (senderName == null) {
				        senderName = "";
				    }
				    int videoCaptureOrientationDegree = controller.getCameraRotation();
				    if(controller.currentCamera.equals("Face")){
				    	videoCaptureOrientationDegree = videoCaptureOrientationDegree + 180;
				    	if(videoCaptureOrientationDegree >= 360){
				    		videoCaptureOrientationDegree = videoCaptureOrientationDegree % 360;
				    	}
				    }
				    String mediaSDP = buildSdp(videoDecoderConfiguration, videoCaptureOrientationDegree);
				    String location = "";
				    if (params.get("Location") != null) {
				        location = (String) params.get("Location");
				    }
				    String lockPassword = "";
				    if (params.get("LockPassword") != null) {
				        lockPassword = (String) params.get("LockPassword");
				    }
				    // A missing GroupSessionID is sent as 0.
				    int lockerSessionId = 0;
				    if (params.get("GroupSessionID") != null) {
				    	lockerSessionId = (Integer) (params.get("GroupSessionID"));
				    }
				    int initialLockTimeOut = 0;
				    if (params.get("TOT") != null) {
				    	initialLockTimeOut = (Integer) (params.get("TOT"));
				    }
				    Logger.debug("PlayerRtcpMessageHandler", "RTCP_COMMAND_LOCK_GROUP initialLockTimeOut : "+controller.getInitialLockTimeOut());
				    packetBuff = createPacket(mtu);
				    packetBuff.put(senderId.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(senderName.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(mediaSDP.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(location.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(lockPassword.getBytes("UTF-8"));
				    packetBuff.put((byte) 0);
				    packetBuff.put(Util.intToByteArray(lockerSessionId));
				    packetBuff.put(Util.intToByteArray(initialLockTimeOut));
				    packetBuff.put(Util.intToByteArray(controller.getInitialLockTimeOut()));
				    requestLocking = true;
	    		} else {
	    			packetBuff = null;
	    		}
			}
		    else if (messageType == 65) {
			    if(Logger.isDebugEnabled())
			    	Logger.debug(getClass().getSimpleName(), "send RTCP_COMMAND_REQUEST_LOCK_INFO");
			    packetBuff = createPacket(mtu);
			    String callerId = (String) params.get("SenderID");
			    String callerName = (String) params.get("SenderName");
			    if (callerId == null) {
			        callerId = "";
			    }
			    if (callerName == null) {
			        callerName = "";
			    }
			    packetBuff.put(callerId.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			    packetBuff.put(callerName.getBytes("UTF-8"));
			    packetBuff.put((byte) 0);
			}
		    // The body is passed to buildHeaderPacket along with its type, the mtu and the
		    // last-fragment flag.
		    if (packetBuff != null) {
		        return buildHeaderPacket(packetBuff, messageType, mtu, isLastFragmentOfMedia);
		    }
		} catch (UnsupportedEncodingException e) {
			Logger.error(this.getClass().getSimpleName(), "",e);
		}
		return null;
	}

	/**
	 * Decodes the three incoming types the base class leaves: 81 (header only), 66 (lock info) and
	 * -105 (group lock info). Any other type returns null.
	 */
	@Override
	 protected MessageParams parsePacket(RtcpPacket packet) {
	
		MessageParams messageParams = super.parsePacket(packet);
		
		if (messageParams != null) {
				
			return messageParams;
		}
		PacketHeader header = new PacketHeader();
	    // At least the four header bytes must exist at the given offset before anything is read.
	    if (packet.buffer == null || packet.offset < 0 || packet.offset > packet.buffer.length - 4) {
	    	return null;
	    }
	    // The received array is copied into a buffer of at least 1000 bytes. Reads past the real
	    // data, up to that capacity, return zeros instead of throwing.
	    ByteBuffer packetBuff = ByteBuffer.allocate(Math.max(1000, packet.buffer.length));
	    packetBuff.put(packet.buffer);
	    ((Buffer) packetBuff).position(packet.offset);
	    // Header: one type byte, one flags byte, then a 16-bit big-endian length, as ByteBuffer
	    // reads by default.
	    header.type = packetBuff.get();
	    header.flags = packetBuff.get();
	    header.length = packetBuff.getShort();
	    if (header.type == 81) {
	    	messageParams = new MessageParams(header);
	    } else if (header.type == 66) {
			messageParams = new MessageParams(header);	
	        messageParams.params.put("LockerID", parseCString(packetBuff));
	        messageParams.params.put("LockerName",parseCString(packetBuff)); 
	        messageParams.params.put("SDP", parseCString(packetBuff));
	        messageParams.params.put("StartTS", new Integer(packetBuff.getInt()));
	        messageParams.params.put("LockID", parseCString(packetBuff));
	        
	    } else if (header.type == -105) {
	        // A negative length or one larger than the bytes left after the header rejects the
	        // whole packet.
	        if (header.length < 0 || header.length > packetBuff.remaining()) {
	        	return null;
	        }
	        messageParams = new MessageParams(header);	
	        // This read only checks that header.length bytes can be taken. The bytes are
	        // discarded, and the position is then reset to just after the header for the field
	        // reads.
	        packetBuff.get(new byte[header.length], 0, header.length); 
	        ((Buffer) packetBuff).position(packet.offset + 4); 
	        messageParams.params.put("ReceiverID", parseCString(packetBuff));
	        messageParams.params.put("LockerID", parseCString(packetBuff));
	        messageParams.params.put("LockerName", parseCString(packetBuff));
	        messageParams.params.put("SDP", parseCString(packetBuff));
	        messageParams.params.put("Location", parseCString(packetBuff));
	        messageParams.params.put("LockedTime", parseCString(packetBuff));
	        messageParams.params.put("StartTS", new Integer(packetBuff.getInt()));
	        // The group session id is the last field and is read as a 4-byte int.
	        messageParams.params.put("GroupSessionID", new Integer(packetBuff.getInt()));
	    }

	    return messageParams;
	}
	@Override
    protected void handleReceivedMessage(MessageParams messageParams) {
    	if (messageParams == null) {
			return;
		}
    	super.handleReceivedMessage(messageParams);
	    if (messageParams.header.type == 81) {
	        if(Logger.isDebugEnabled()){
	    		Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_ANNOUNCE_STOPPED");
	    	}
	    	// The stop announcement halts the controller before the UI is told, so the UI sees an
	    	// already stopped session.
	    	controller.stop();
	        sendToUI(messageParams.header.type, messageParams.params);
	    } else if (messageParams.header.type == 66) {
	        // The locker's name is stored in lockInfoLockerName and passed to the listener as the sender
	        // name.
	        lockerId  = (String) messageParams.params.get("LockerID");
	        // lockerId is replaced before the status check, so the check below uses the sender of
	        // this message even when the info is then ignored.
	        this.lockInfoLockerName = (String) messageParams.params.get("LockerName");
	        if(Logger.isDebugEnabled()){
	            Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : LOCK INFO : lockinfo : lockerId=" + lockerId + ": status=" + getStatus());
	        }                     
	        // When the status is already 1702 the info is ignored: no players are restarted and no
	        // listener is called.
	        if (getStatus() == 1702) {
	    	return;   
	        }
	        ((Integer) messageParams.params.get("StartTS")).intValue();
	        String lockid = (String) messageParams.params.get("LockID");
	    	
	    	// When another user holds the lock, both players start from the received SDP, the
	    	// status becomes 1702, and the listener is told this user is not the locker.
	    	if (!controller.getUserId().equals(lockerId)) {
	    		String sdpMediaDescription= (String) messageParams.params.get("SDP");
	    		Logger.info(getClass().getSimpleName(), "RTCP_COMMAND_RESPONSE_LOCK_INFO SDP : " + sdpMediaDescription);
        		startAudioPlayer(sdpMediaDescription);
        		startVideoPlayer(sdpMediaDescription);
	    		setStatus(1702);
	    	    if (controller.getOnChannelLockedListener() != null) {
			    	controller.getOnChannelLockedListener().onChannelLocked(
							lockerId, 		//sendid
							lockInfoLockerName, 	//sendname
							"",				//location
							"",				//localaddress
							true, 			//result
							controller.playerVideoInfo ,	//reseved
							controller.playerAudioInfo, 		//reseved
							0, 				//reseved
							1, 				//reseved
							lockid, 		//lockid
							false, 			//isLocker
							0);    //playerstartRecordingImmediatley
	    	    } else {
	    	        return;
	    	    }
	    	
		    } else {

	    		// When this user is the locker, no player is started and the status is unchanged.
	    		// Only the listener hears about it, with isLocker true.
	    		if (controller.getOnChannelLockedListener() != null) {
			    	controller.getOnChannelLockedListener().onChannelLocked(
							lockerId, 		//sendid
							lockInfoLockerName, 	//sendname
							"",				//location
							"",				//localaddress
							true, 			//result
							controller.playerVideoInfo ,	//reseved
							controller.playerAudioInfo, 		//reseved
							0, 				//reseved
							1, 				//reseved
							lockid, 		//lockid
	    					true, 			//isLocker
							0);    //playerstartRecordingImmediatley
	    	    } else {
	    	        return;
	    	    }
		    }
	    } else if (messageParams.header.type == -105) {
		// All fields read here are put in place by parsePacket. StartTS and GroupSessionID are
		// unboxed, so both must be present.
		String reseivedId = (String) messageParams.params.get("ReceiverID");
		String lockerID = (String) messageParams.params.get("LockerID");
		String lockerName = (String) messageParams.params.get("LockerName");
		String sdp = (String) messageParams.params.get("SDP");
		String location = (String) messageParams.params.get("Location");
		String lockTime = (String) messageParams.params.get("LockedTime");
		int startTs = ((Integer) messageParams.params.get("StartTS")).intValue();
		int lockedSessionId = ((Integer) messageParams.params.get("GroupSessionID")).intValue();
		Logger.debug(getClass().getSimpleName()
				, "handleRecievedMessage RTCP_COMMAND_RESPONSE_LOCK_CALL_INFO "
				+ "receiverId : " + reseivedId + " lockerId : " + lockerID 
				+ " lockerName : " + lockerName + " sdp : " + sdp+ " location : " + location
				+ " lockedTime : " + lockTime + " startTs : " + startTs + " groupSessionId : " + lockedSessionId); 
		String currentLockerId = (String) messageParams.params.get("LockerID");
		String currentLockerName = (String) messageParams.params.get("LockerName");
		// A group already in end status 1707 ignores further lock info, so the players are started
		// only once.
		if (getEndStatus() == 1707) {
			return;
		}
		// Another user's group lock starts the group audio player and the video player from the
		// SDP and sets the group status to 1707. When this user is the locker, only the listener
		// is called.
		if (!controller.getUserId().equals(currentLockerId)) {
			
			String sdpMediaDescription= (String) messageParams.params.get("SDP");
    		startGroupAudioPlayer(sdpMediaDescription);
    		startVideoPlayer(sdpMediaDescription);
	        setGroupStatus(1707);
	        if (controller.getOnGroupLockListener() == null) {
	        	return;
	        }
		} else {
			if (controller.getOnGroupLockListener() == null) {
	        	return;
	        }
		}
		// The listener receives the parsed values unchanged, whichever branch was taken.
		controller.getOnGroupLockListener().OnResponseGroupLockInfo(reseivedId, currentLockerId, currentLockerName, sdp, location, lockTime, startTs, lockedSessionId);
	    }
    }
    
	/**
	 * Sends one group or channel audio frame. It is accepted only when this user holds the channel
	 * lock (status 1702) or the group lock (end status 1707).
	 */
	@Override
	protected void deliverGroupFrame(byte[] data, int offset, int length, long timeStamp, int codecType, Object info) {
		if (!(getStatus() == 1702 && lockerId.equals(controller.getUserId()))
				&& !(getEndStatus() == 1707 && groupLockerId.equals(controller.getUserId()))) {
			return;
		}
		Map<String, Object> messageParams = null;
		messageParams = new HashMap<String, Object>();
		// An addressed frame, sent when lockRequested is set, carries the peer, this user and the
		// session id, and uses type 36.
		if (lockRequested) {
			messageParams.put("ReceiverID", groupPeerId);
			messageParams.put("SenderID", controller.getUserId());
			messageParams.put("GroupSessionID", currentGroupSessionId);
		}
		messageParams.put("TS", new Long(timeStamp).toString() );
		// Here every frame is encrypted on its own, unlike sendFragment, which encrypts only on
		// the first fragment.
		if(controller.enableDataEncryption){
			data = controller.encrypt(data, offset);
		}
		messageParams.put("VoicePacket", data);
		byte messageType;
		if (lockRequested) {
			messageType = 36;
		} else {
			// Batching type 38 is chosen only for encoding type 5 with a batch size above one;
			// otherwise each frame goes out alone as type 37.
			if (controller.audioEncodingType == 5 && Config.multiSendCntForAudio > 1) {
				messageType = 38;
			} else {
				messageType = 37;
			}
		}
		// Passing 0 as the last-fragment flag applies to every group audio packet.
		RtcpPacket rtcpPacket = packetize(messageType, messageParams, 0);
		// packetize returns null while a batch is still filling, and then nothing is queued or
		// ticked for that call.
		if (rtcpSender != null && rtcpPacket != null && (getStatus() == 1702 || getEndStatus() == 1707)) {
			synchronized (this) {

				long time = System.currentTimeMillis();
				// with VBR, 22-byte payloads are sent only on an exponentially widening interval
				if (controller.isVBREnabled()) {
					// Starting from vbrSkipCount 0 and vbrInterval 1, consecutive 22-byte packets are
					// sent on the 2nd, 5th, 10th and 19th calls. Gaps grow 2, 3, 5, 9 until
					// vbrInterval reaches 16 and resets to 1. Any other payload size restarts the
					// sequence.
					if(rtcpPacket.payloadLength == 22){
						vbrSkipCount++;
						if(vbrSkipCount == 1) {
							return;
						}
						if(vbrSkipCount >= (vbrInterval + 1)){
							vbrSkipCount = 0;
							// Doubling walks the interval through 1, 2, 4, 8 and 16. A zero
							// interval would stay zero when doubled, so it is moved to 2.
							vbrInterval += vbrInterval;
							if(vbrInterval == 0) {
								vbrInterval = 2;
							}
							
							if(vbrInterval == 16) {
								vbrInterval = 1;
							}
						} else {
							return;
						}
					}else{
						vbrSkipCount = 0;
						vbrInterval = 1;
					}
				}
				lastSendTime = time;
				long sendTime = System.currentTimeMillis();
				// The packet is queued with the frame's own codec type, whereas sendFragment uses
				// 776.
				rtcpSendQueue.add(new AudioFrame(null, 0, 0, codecType, 0, rtcpPacket));
				controller.auditUploadNetworkLatencyRate(sendTime, false);
			}
			// Runs after the lock is released. audioSender must already exist, which startPlayback
			// ensures.
			audioSender.onTick();
		}
	}
    
	@Override
	protected void deliverAudioFrame(byte[] data, int offset, int length, long timeStamp, int codecType, Object info) {
		// Only the channel locker sends. Frames arriving in any other state are dropped.
		if (!(getStatus() == 1702 && lockerId.equals(controller.getUserId()))) {
			return;
		}
		AudioFrame frame = new AudioFrame(data, offset, length, codecType, timeStamp, info);
		// When the controller reports that audio high priority applies, the frame is handed to the
		// fragmenter. Otherwise flushQueue is called on the fragmenter first and the frame is then
		// split and queued right away by sendFrame.
		if (controller.isAudioHighPriorityApplicapable()) {
			if (audioSender != null ) {
				audioSender.submit(frame);
			}
		} else {
			if (audioSender != null ) {
				audioSender.flushQueue();
			}
			sendFrame(frame);
		}
	}
	
    /**
     * Playback renders to the controller's second play surface holder.
     */
    @Override
    protected SurfaceHolder getSurfaceHolder() {
    	return controller.getPlaySurfaceHolder2();
    }

    /**
     * SOS model 400 uses the base recorder stop, while other models turn off audio and echo
     * cancelling on the controller.
     */
    @Override
	public void stopAudioRecorder() {
    	if(Logger.isDebugEnabled()){
    		Logger.debug(getClass().getSimpleName(), "stopAudioRecorder start");
    	}
    	if(controller.getSosModel() == 400){
    		super.stopAudioRecorder();
    	}else{
	    	controller.enableAudio(false);
	    	controller.setEchoCancelling(false);
    	}
        // Clearing the batch buffer means payloads left from this session are never put in front
        // of those of a later one.
        synchronized (this) {
			audioSendBuffer.clear();
		}
    	if(Logger.isDebugEnabled()){
    		Logger.debug(getClass().getSimpleName(), "stopAudioRecorder end");
    	}
	}
	
	/**
	 * Both branches create a new fragmenter with this handler as the sender. Model 400 then runs
	 * the base playback start, while other models turn on echo cancelling before enabling audio.
	 */
	@Override
	public void startPlayback() {
		if(Logger.isDebugEnabled()){
			Logger.debug(getClass().getSimpleName(), "PlayerRtcpMassageHandler startAudioRecorder : audioEncodingType="+controller.audioEncodingType +", status="+ getStatus()+" , controller.getSosModel()="+controller.getSosModel()+", isAudioEnabled="+ controller.isAudioEnabled());
		}
		if(controller.getSosModel() == 400){
			// Integer arithmetic: a batch size of 3 gives 1000 / 60 + 1 = 17, and a batch size of
			// 1 gives 51. Config.multiSendCntForAudio must be at least one, because zero divides
			// by zero.
			int minInterval = 1000 / (Config.multiSendCntForAudio * 20) + 1;
			audioSender = new PacketFragmenter(controller, this, headerSize, minInterval);
			super.startPlayback();
		}else{
			int minInterval = 1000 / (Config.multiSendCntForAudio * 20) + 1;
			audioSender = new PacketFragmenter(controller, this, headerSize, minInterval);
			controller.setEchoCancelling(true);
			controller.enableAudio(true);
		}
	}
	
}
