package com.zalmemex.tblock.poa.rtcp;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.codec.VideoDecoder;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.rtp.PayloadLengthCoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseMediaHandler extends AbstractReceiver {

	private static BaseMediaHandler instance;
	private int remoteStatus;
	protected String lockerName;
	protected int audioCodecType;
	private int status = -1;
	private int groupStatus = -1;
	protected String lockerId = "";
	protected String groupLockerId = "";
	protected String groupLockerName = "";
	protected AudioPlayer audioPlayer = null;
	protected AbstractReceiver audioDecoder = null;
	protected AbstractReceiver audioStream = null;
	protected VideoPlayer audioMixer = null;
	protected AbstractReceiver networkStream = null;
	ArrayList audioSendBuffer;
	LockStateHolder channelState;
	ArrayList packetList;
	int packetCount;
	private boolean running;
	ReceiverQueue eventDispatcher;
	Callback listener;

	/* Set while this user's lock request is pending. */
	protected boolean requestLocking;
	protected boolean channelLocked;
	Object lock;
	int joinSessionId;
	int channelCount;
	String localAddress;
	protected boolean isVoxLocked;

	public interface Callback {
		int DEFAULT_MODE = 0;
		void onFormatChanged(int type, Map info);
	}

	protected void receivedControlMessage(MessageParams message) {
		if (message == null) {
			return;
		}

		if (message.header.type == 18) { // LOCKED_CHANNEL
			if (audioSendBuffer != null) {
				audioSendBuffer.clear();
			}
			lockerId = (String) message.params.get("LockerID");
			lockerName = (String) message.params.get("LockerName");

			if (lockerId == null) {
				lockerId = "";
			}
			if (lockerName == null) {
				lockerName = "";
			}

			String location = "";
			if (message.params.get("Location") != null) {
				location = (String) message.params.get("Location");
			}

			String lockedTime = "";
			if (message.params.get("LockedTime") != null) {
				lockedTime = (String) message.params.get("LockedTime");
			}

			int joinSessionID = (Integer) message.params.get("JoinSessionID");
			int lockType = (Integer) message.params.get("LockType");
			String lockID = (String) message.params.get("LockID");
			if (lockID == null) {
				lockID = "";
			}
			int initialLockTimeOut = (Integer) message.params.get("InitialLockTimeOut");
			
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : LOCKED CHANNEL :lockerId="+lockerId+", joinSession : "+joinSessionID+", lockType : "+lockType+", lockID : "+lockID+", initialLockTimeOut : "+initialLockTimeOut);
			}
			
			setStatus(1702);
			synchronized (lock) {
				if (requestLocking == true && controller.getUserId().equals(lockerId)) {
					requestLocking = false;
					if (statistics != null) {
						statistics.setProcessingDownloadLatencyEnabled(false);
					}

					if (controller.getOnChannelLockedListener() != null) {
						if(isVoxLocked){
							lockerName = "*vox*"+lockerName;
						}
						controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, location, lockedTime, true, controller.captureVideoInfo, controller.captureAudioInfo, joinSessionID, lockType, lockID, true, initialLockTimeOut);
					}
					if(!(controller instanceof PlayerController) || (controller instanceof PlayerController && !((PlayerController)controller).isVoxEnabled())) {
						startPlayback();
					}
					startVideoRecorder();
				} else {
					String sdp = (String) message.params.get("SDP");

					startAudioPlayer(sdp);
					startVideoPlayer(sdp);

					if (controller.getOnChannelLockedListener() != null) {
						if(isVoxLocked) {
							lockerName = "*vox*"+lockerName;
						}
						controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, location, lockedTime, true, controller.playerVideoInfo, controller.playerAudioInfo, joinSessionID, lockType, lockID, false, initialLockTimeOut);
					}
				}
			}
		} else if (message.header.type == 19) { // FAILED_LOCK_CHANNEL
			if (getStatus() == 1702) {
				setStatus(1702);
			}

			int joinSessionID;
			if (lockerId == null) {
				lockerId = (String) message.params.get("LockerID");
				lockerName = (String) message.params.get("LockerName");
				joinSessionID = (Integer) message.params.get("JoinSessionID");
			} else {
				joinSessionID = 0;
			}

			if (lockerId == null) {
				lockerId = "";
			}
			if (lockerName == null) {
				lockerName = "";
			}
			isVoxLocked = false;
			Logger.error(getClass().getSimpleName(), "RTCP_COMMAND_FAILED_LOCK_CHANNEL lockerId : " + lockerId + " lockerName : " + lockerName+ " getStatus : " + getStatus() + " isRequestLocking : " + requestLocking + " controller.getUserId() : " + controller.getUserId());
			if (requestLocking == true && !controller.getUserId().equals(lockerId)) {
				requestLocking = false;
				if (controller.getOnChannelLockedListener() != null) {
					if(isVoxLocked) {
						lockerName = "*vox*"+lockerName;
					}
					controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, "", "", false, controller.playerVideoInfo, controller.playerAudioInfo, joinSessionID, 0, "", false, -1);
				}
			}
		} else if (message.header.type == 23) { // UNLOCKED_CHANNEL
			long sleepTime;
			int delayTime;
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : UNLOCKED CHANNEL :lockerId="+lockerId+" : controller.getUserId()="+controller.getUserId());
			}
			synchronized (lock) {
				// Wait until the queued audio has been played out.
				if (controller.getSosModel() == 400 && audioDecoder != null && audioPlayer != null) {
					if (!audioPlayer.isSosMode()) {
						delayTime = (audioPlayer.queue.size() + audioDecoder.queue.size()) * 20;
						sleepTime = (audioPlayer.getAudioTrackBufferSize() / audioPlayer.getAudioByteSize() + 1) * 20 + delayTime;

						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_CHANNEL sleepTime : " + sleepTime + " delayTime : " + delayTime + "audioPlayer.queue : " + audioPlayer.queue.size());
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if (Logger.isWarnEnabled()) {
								e.printStackTrace();
							}
						}
					} else {
						int audioPlayerQueueSize = audioPlayer.getMixerValue();
						int audioDecoderQueueSize = audioDecoder.queue.size();
						int queueSize = audioPlayerQueueSize + audioDecoderQueueSize;
						delayTime = queueSize * 20;
						sleepTime = (audioPlayer.getAudioTrackBufferSize() / audioPlayer.getAudioByteSize() + 1) * 20 + delayTime;

						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_CHANNEL mix sleepTime : " + sleepTime + " delayTime : " + delayTime + "queueSize : " + queueSize);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if (Logger.isWarnEnabled()) {
								e.printStackTrace();
							}
						}
					}
				}
				if (channelLocked == true && lockerId != null && lockerId.equals(controller.getUserId())) {
					channelLocked = false;
					if(!(controller instanceof PlayerController) || (controller instanceof PlayerController && !((PlayerController)controller).isVoxEnabled())) {
						stopAudioRecorder();
					}
					stopVideoRecorder();
				} else {
					boolean isUnLockSuccess = false;
					if(controller instanceof PlayerController) {
						isUnLockSuccess = !((PlayerController) controller).isVoxEnabled() && this.groupStatus == 1705;
					} else {
						isUnLockSuccess = this.groupStatus == 1705;
					}
					if(isUnLockSuccess) {
						stopAudioRecorder();
					}
					stopVideoRecorder();
					stopAudioPlayer();
					stopVideoPlayer();
				}
			}
			System.gc();

			if (isVideoActive())
			setAudioEnabled(false);

			setStatus(1700);

			if (controller.getOnChannelUnlockedListener() != null) {
				controller.getOnChannelUnlockedListener().onChannelUnlocked(lockerId, lockerName);
			}
			lockerId = ""; lockerName = "";
			isVoxLocked = false;
		} else if (message.header.type == 33) { // SEND_TEXT_ALL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_SEND_TEXT_ALL");
			}
			String senderId = (String) message.params.get("SenderID");
			String senderName = (String) message.params.get("SenderName");

			if (senderId == null) {
				senderId = "";
			}
			if (senderName == null) {
				senderName = "";
			}

			String txtMessage = (String) message.params.get("Message");

			if (controller.getOnMessageReceivedListener() != null) {
				controller.getOnMessageReceivedListener().onMessageReceived(senderId, senderName, txtMessage);
			}
		} else if (message.header.type == 34) { // SEND_TEXT
			String myId = controller.getUserId();
			String receiverId = (String) message.params.get("ReceiverID");
			if (!myId.equals(receiverId)) {
				return;
			}

			String senderId = (String) message.params.get("SenderID");
			String senderName = (String) message.params.get("SenderName");

			if (senderId == null) {
				senderId = "";
			}
			if (senderName == null) {
				senderName = "";
			}
			String txtMessage = (String) message.params.get("Message");

			if (controller.getOnMessageReceivedListener() != null) {
				controller.getOnMessageReceivedListener().onMessageReceived(senderId, senderName, txtMessage);
			}
		} else if (message.header.type == 51) {
			try {
				if (controller.getOnQListener() != null) {
					controller.getOnQListener().onQ();
				}
			} catch (Exception ee) {
				return;
			}
		} else if (message.header.type == 97) { // JOIN_CHANNEL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_JOIN_CHANNEL");
			}
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
		} else if (message.header.type == 99) { // JOINED_CHANNEL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_JOINED_CHANNEL");
			}
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");

			if (userId == null) {
				userId = "";
			}
			if (userName == null) {
				userName = "";
			}

			int userCount = (Integer) message.params.get("UserCount");
			joinSessionId = (Integer) message.params.get("JoinSessionID");
			if (controller.getOnChannelJoinedListener() != null) {
				controller.getOnChannelJoinedListener().onChannelJoined(userId, userName, userCount, joinSessionId);
			}
		} else if (message.header.type == 98) { // LEAVE_CHANNEL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVE_CHANNEL");
			}

			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
		} else if (message.header.type == 100) { // LEAVED_CHANNEL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVED_CHANNEL");
			}
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");

			if (userId == null) {
				userId = "";
			}
			if (userName == null) {
				userName = "";
			}

			int userCount = (Integer) message.params.get("UserCount");
			int joinSessionID = (Integer) message.params.get("JoinSessionID");
			if (controller.getOnChannelLeavedListener() != null) {
				controller.getOnChannelLeavedListener().onChannelLeaved(userId, userName, userCount, joinSessionID);
			}
			return;
		} else if (message.header.type == 101) { // LEAVED_CHANNEL_BY_FORCE
			int userCount = (Integer) message.params.get("UserCount");
			List userInfo = (List) message.params.get("UserInfo");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_LEAVED_CHANNEL_BY_FORCE userCount : " + userCount + " userInfo : " + userInfo.toString());

			if (userInfo.contains(controller.getUserId()) == false)
				return;

			Logger.info(getClass().getSimpleName(), "stop by RTCP_COMMAND_LEAVED_CHANNEL_BY_FORCE");
			controller.stop();
			return;
		} else if (message.header.type == 102) { // LEAVED_CHANNEL_BY_DUPLICATED_LOGIN
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");

			if (userId == null) {
				userId = "";
			}
			if (userName == null) {
				userName = "";
			}

			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVED_CHANNEL_BY_DUPLICATED_LOGIN userId="+userId+" userName="+userName);
			}

			if (controller.getOnChannelLeavedByDuplicatedLoginListener() != null) {
				controller.getOnChannelLeavedByDuplicatedLoginListener().onChannelLeaved(userId, userName);
			}

			Logger.info(getClass().getSimpleName(), "stop by RTCP_COMMAND_LEAVED_CHANNEL_BY_DUPLICATED_LOGIN");
			controller.stop();
			return;
		} else if (message.header.type == 37) { // AUDIO
			if (running) {
				setTcp(true);
			} else {
				setTcp(false);
			}

			if (status != 1702) {
				if (controller instanceof PlayerController) {
					if (Logger.isDebugEnabled()) {
						Logger.debug(getClass().getSimpleName(), "audio received. so requesting lock info ");
					}
					Map params = new HashMap<>();
					params.put("SenderID", controller.getUserId());
					params.put("SenderName", controller.getUserName());
					receive(null, 0, 0, 0L, 65, params);
				} else {
					return;
				}
			} else {
				try {
					getGroupAudioSinkHandler().setPaused(false);

					int timestamp = (Integer) message.params.get("TS");
					byte[] audioData = (byte[]) message.params.get("VoicePacket");
					if (controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
						audioData = controller.decrypt(audioData, 0);
					}

					if (audioCodecType == 1) {
						PayloadLengthCoder coder = new PayloadLengthCoder(audioData, 0);

						coder.decodeLength();
						int length = coder.length;
						audioDecoder.receive(coder.data, coder.pos, length, timestamp, 775, false);
					} else {
						audioDecoder.receive(audioData, 0, audioData.length, timestamp, 775, false);
					}

					if (Statistics.enabled) {
						statistics.updateStatistics(1200, (long) timestamp);
					}
				} catch (Exception e12) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e12);
				}
			}
		} else if (message.header.type == 39 || message.header.type == 40) { // VIDEO

			if (status != 1702) {
				if (controller.getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
					if (Logger.isDebugEnabled()) {
						Logger.debug(getClass().getSimpleName(), "video received. so requesting lock info ");
					}
					Map params = new HashMap<>();
					params.put("SenderID", controller.getUserId());
					params.put("SenderName", controller.getUserName());
					receive(null, 0, 0, 0L, 65, params);
				} else {
					return;
				}
			} else {
				try {
					int marker = 0;
					if (audioMixer != null)
					audioMixer.setPaused(false);

					int timestamp = (Integer) message.params.get("TS");
					marker = ((Byte) message.params.get("Marker")).intValue();

					byte[] inImg = null;
					byte[] videoData = null;
					if (message.params.get("VideoPacket") != null) {
						inImg = (byte[]) message.params.get("VideoPacket");
					}

					if (packetList != null && inImg != null) {
						packetList.add(inImg);
						packetCount += inImg.length;
						if (marker == 1) {
							running = false;
							Iterator it = packetList.iterator();
							ByteBuffer key = null;
							// H.264 frames get an Annex-B start code in front.
							if (controller.playerVideoInfo != null &&
									controller.playerVideoInfo.codec == 3) {
								key = ByteBuffer.allocate(packetCount + 4);
								key.put((byte)0);
								key.put((byte)0);
								key.put((byte)0);
								key.put((byte)1);
							} else {
								key = ByteBuffer.allocate(packetCount);
							}
							while (it.hasNext()) {
								byte[] value = (byte[]) it.next();
								key.put((byte[]) value);
							}
							videoData = key.array();
							packetCount = 0;
							packetList.clear();

							if (controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
								videoData = controller.decrypt(videoData, 0);
							}

							if (Statistics.enabled) {
								statistics.updateStatistics(1201, 0);
							}

							networkStream.receive(videoData, 0, videoData.length, timestamp, 776, null);

							if (controller.getOnTrackDataReceivedListener() != null) {
								if (controller.getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
									controller.getOnTrackDataReceivedListener().onTrackDataReceived(2, videoData, 0, videoData.length, (long) timestamp, 1);
								} else {
									controller.getOnTrackDataReceivedListener().onTrackDataReceived(2, videoData, 0, videoData.length, (long) timestamp);
								}
							}
						} else {
							running = true;
						}
					}
				} catch (Exception e12) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : video all error", e12);
				}
			}
		} else if (message.header.type == 36) { // group audio
			String receiverId = (String) message.params.get("ReceiverID");
			String senderId = (String) message.params.get("SenderID");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			if (groupStatus != 1707) {
				return;
			}
			try {
				if (getAudioSink() != null) {
					getAudioSink().setPaused(false);
				}

				int count = (Integer) message.params.get("Count");
				for (int i = 1; count >= i; i++) {
					int timestamp = (Integer) message.params.get("TS_" + i);
					byte[] audioData = (byte[]) message.params.get("VoicePacket_" + i);

					if (i == 1 && controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
						audioData = controller.decrypt(audioData, 0);
					}

					if (audioCodecType == 1) {
						PayloadLengthCoder coder = new PayloadLengthCoder(audioData, 0);

						coder.decodeLength();
						int length = coder.length;
						if (audioStream != null) {
							audioStream.receive(coder.data, coder.pos, length, timestamp, 775, 2);
						}
					} else {
						if (audioStream != null && audioData != null) {
							audioStream.receive(audioData, 0, audioData.length, timestamp, 775, 2);
						}
					}
				}
			} catch (Exception e12) {
				Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e12);
			}

			if (Statistics.enabled) {
				statistics.updateStatistics(1200, 0L);
			}
		} else if (message.header.type == 38) { // channel audio
			if (running) {
				setTcp(true);
			} else {
				setTcp(false);
			}

			if (status != 1702) {
				if (controller instanceof PlayerController) {
					if (Logger.isDebugEnabled()) {
						Logger.debug(getClass().getSimpleName(), "audio received. so requesting lock info ");
					}
					Map params = new HashMap<>();
					params.put("SenderID", controller.getUserId());
					params.put("SenderName", controller.getUserName());
					receive(null, 0, 0, 0L, 65, params);
				} else {
					return;
				}
			} else {
				try {
					if (getGroupAudioSinkHandler() != null) {
						getGroupAudioSinkHandler().setPaused(false);
					}

					int count = (Integer) message.params.get("Count");
					for (int i = 1; count >= i; i++) {
						int timestamp = (Integer) message.params.get("TS_" + i);
						byte[] audioData = (byte[]) message.params.get("VoicePacket_" + i);
						if (i == 1 && controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
							audioData = controller.decrypt(audioData, 0);
						}

						if (audioCodecType == 1) {
							PayloadLengthCoder coder = new PayloadLengthCoder(audioData, 0);

							coder.decodeLength();
							int length = coder.length;
							if (audioDecoder != null) {
								audioDecoder.receive(coder.data, coder.pos, length, timestamp, 775, 1);
							}
						} else {
							if (audioDecoder != null && audioData != null) {
								audioDecoder.receive(audioData, 0, audioData.length, timestamp, 775, 1);
							}
						}
					}
				} catch (Exception e12) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e12);
				}

				if (Statistics.enabled) {
					statistics.updateStatistics(1200, 0L);
				}
			}
		} else if (message.header.type == 49) { // quality notify
			int delay = (Integer) message.params.get("QDelaySec");
			int audioTimestamp = (Integer) message.params.get("AudioTimeStamp");
			int delta = -1;
			try {
				delta = (int) (((double) controller.getAudioPlayer().playbackPosition / controller.getAudioPlayer().getSampleRate() * 1000) - ((double) audioTimestamp / controller.getAudioPlayer().getSampleRate() * 1000));
			} catch (Exception ee) {
				return;
			}
			try {
				if (controller.getOnReadyQListener() != null)
					controller.getOnReadyQListener().onReadyQ(delta);
			} catch (Exception ee) {
				return;
			}

		} else if (message.header.type == 105) {
			String channelId = (String) message.params.get("ChannelId");
			String configType = (String) message.params.get("Scope");
			String updatetime_Str = (String) message.params.get("Timestamp");

			if (controller.getOnPTTChannelInfoUpdateListener() != null && !updatetime_Str.equals("")) {
				long updatetime_ms = Long.parseLong(updatetime_Str);
				controller.getOnPTTChannelInfoUpdateListener().onNotifyConfigUpdated(channelId, configType, updatetime_ms);
			}
			return;
		} else if (message.header.type == 106) {
			String userId = (String) message.params.get("UserId");
			String configType = (String) message.params.get("Scope");
			String channelId = (String) message.params.get("ChannelId");
			String updatetime_Str = (String) message.params.get("Timestamp");

			if (controller.getOnPTTChannelInfoUpdateListener() != null && !updatetime_Str.equals("")) {
				long updatetime_ms = Long.parseLong(updatetime_Str);
				controller.getOnPTTChannelInfoUpdateListener().onNotifyConfigUpdatedToUser(userId, configType, channelId, updatetime_ms);
			}
			return;
		} else if (message.header.type == 113) { // CAMERA_CHANGED
			Character fromAnnouncer = (Character) (message.params.get("FromAnnouncer"));
			int degree = (Integer) (message.params.get("Degree"));
			int vWidth = (Integer) (message.params.get("videoWidth"));
			int vHeight = (Integer) (message.params.get("videoHeight"));
			long ts = (Integer) (message.params.get("timeStamp"));
			String infoStr = (String) (message.params.get("sdp"));

			boolean isCCTV = fromAnnouncer.equals('1');
			if( !isCCTV ) {
				if(audioMixer == null )	{
					return;
				}
			} else {
				if(controller.getVideoPlayer() == null)	{
					return;
				}
			}

			boolean isNeedVideoChanged = false;
			String codecInfo = "";

			if( infoStr.length() > 0 ) {
				Map info = parseVideoSdp(infoStr);
				codecInfo = (String) info.get("spropParameterSets");
			} else {
				codecInfo = "";
			}

			if(isCCTV){
				if(degree == 90 || degree == 270){
					if(controller.announcerVideoInfo.width != vHeight || controller.announcerVideoInfo.height != vWidth){
						isNeedVideoChanged = true;
					}
				}else{
					if(controller.announcerVideoInfo.width != vWidth || controller.announcerVideoInfo.height != vHeight){
						isNeedVideoChanged = true;
					}
				}
			}else{
				if(degree == 90 || degree == 270){
					if(controller.playerVideoInfo.width != vHeight || controller.playerVideoInfo.height != vWidth){
						isNeedVideoChanged = true;
					}
				}else{
					if(controller.playerVideoInfo.width != vWidth || controller.playerVideoInfo.height != vHeight){
						isNeedVideoChanged = true;
					}
				}
			}

			//Display Updating.
			if(isCCTV){
				Logger.debug(getClass().getSimpleName(), "isNeedVideoChanged : "+isNeedVideoChanged);

				long shiftedTs = ts - controller.getShiftTsValueForVideo();
				if (isNeedVideoChanged) {
					Map formatInfo = new HashMap<>();
					formatInfo.put("width", vWidth);
					formatInfo.put("height", vHeight);
					formatInfo.put("ts", shiftedTs);
					formatInfo.put("vCodecInfo", codecInfo);
					listener.onFormatChanged(0, formatInfo);
				}
				Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_CAMERA_CHANGED ts : " + shiftedTs + " timeStamp : " + ts
						+ " controller.getVideoBaseTS() : " + controller.getVideoBaseTS()
						+ " controller.getShiftTsValueForVideo() : " + controller.getShiftTsValueForVideo());

				final String finalCodecInfo = codecInfo;
				VideoPlayer.VideoSizeListener sizeListener = new VideoPlayer.VideoSizeListener() {
					@Override
					public void onSizeChanged(int vWidth, int vHeight) {
						if((controller.getChannelLockStatus() == 1702) || (controller.getChannelLockStatus() == 1703)){
							Logger.debug(getClass().getSimpleName(), "controller.announcerVideoInfo.width : "+controller.announcerVideoInfo.width
									+" controller.announcerVideoInfo.height : "+controller.announcerVideoInfo.height);
							Logger.debug(getClass().getSimpleName(), "vWidth : "+vWidth+" vHeight : "+vHeight);
							if(controller.announcerVideoInfo.width != vWidth || controller.announcerVideoInfo.height != vHeight){
								if(degree == 90 || degree == 270){
									controller.announcerVideoInfo.width = vHeight;
									controller.announcerVideoInfo.height = vWidth;
								}else{
									controller.announcerVideoInfo.width = vWidth;
									controller.announcerVideoInfo.height = vHeight;
								}
								controller.announcerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(finalCodecInfo);
								if (controller.getOnTrackInfoUpdatedListener() != null) {
									controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(controller.announcerVideoInfo, controller.announcerAudioInfo, 0);
								}
							}
						}
					}
				};
				controller.getVideoPlayer().updateVideoInfo(degree, shiftedTs, vWidth, vHeight, controller.getVideoPlayer().getColorFormat() , sizeListener);
			}else{
				//Update Decoder param, if needed.
				if( isNeedVideoChanged)	{
					if(networkStream != null) {
						((VideoDecoder) networkStream).updateVideoInfo(vWidth, vHeight, ts, codecInfo);
					}
				}

				final boolean isPlayerHandler = this instanceof PlayerRtcpMessageHandler;
				final String finalCodecInfo = codecInfo;
				VideoPlayer.VideoSizeListener sizeListener = new VideoPlayer.VideoSizeListener() {
					@Override
					public void onSizeChanged(int vWidth, int vHeight) {
						if(!isPlayerHandler || (controller.getChannelLockStatus() == 1702) || (controller.getChannelLockStatus() == 1703)){
							Logger.debug(getClass().getSimpleName(), "controller.announcerVideoInfo.width : "+controller.announcerVideoInfo.width
									+" controller.announcerVideoInfo.height : "+controller.announcerVideoInfo.height);
							Logger.debug(getClass().getSimpleName(), "vWidth : "+vWidth+" vHeight : "+vHeight);
							if(controller.playerVideoInfo.width != vWidth || controller.playerVideoInfo.height != vHeight){
								if(degree == 90 || degree == 270){
									controller.playerVideoInfo.width = vHeight;
									controller.playerVideoInfo.height = vWidth;
								}else{
									controller.playerVideoInfo.width = vWidth;
									controller.playerVideoInfo.height = vHeight;
								}
								controller.playerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(finalCodecInfo);
								if (controller.getOnTrackInfoUpdatedListener() != null) {
									if(!isPlayerHandler) {
										controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(controller.playerVideoInfo, controller.playerAudioInfo);
									} else {
										controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(controller.playerVideoInfo, controller.playerAudioInfo, 1);
									}
								}
							}
						}
					}
				};
				audioMixer.updateVideoInfo(degree, ts, vWidth, vHeight, audioMixer.getColorFormat(), sizeListener);
			}

		} else if (message.header.type == 117) { // LATENCY
			if (status != 1702 && controller instanceof PlayerController)
				return;

			String userID = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
			int latencyRate = (Integer) message.params.get("LatencyRate");
			controller.setPeerNetworkLatencyRate(latencyRate);
			return;
		} else if (message.header.type == 1) { // KEEP_ALIVE
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
			if (userId == null) {
				userId = "";
			}
			if (userName == null) {
				userName = "";
			}

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_KEEP_ALIVE userId : " + userId + " userName : " + userName);
			if (controller.getOnKeepAliveReceivedListener() != null) {
				controller.getOnKeepAliveReceivedListener().onKeepAliveReceived(userId, userName);
			}
		} else if ((message.header.type >= -96) && (message.header.type <= -17)) { // custom messages
			if (controller.getOnCustomMessageReceivedListener() != null) {
				byte commandCode = 0;
				byte[] customMessage = null;

				if (message.params.get("CommandCode") != null) {
					commandCode = (Byte) message.params.get("CommandCode");
				}
				if (message.params.get("CustomMessage") != null) {
					customMessage = (byte[]) message.params.get("CustomMessage");
				}
				controller.getOnCustomMessageReceivedListener().onCustomMessageReceived(commandCode, customMessage, customMessage.length);
			}
		}

		else if (message.header.type == -126) { // CREATE_GROUP_RESPONSE
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responseData = (String) message.params.get("ResponseData");

			channelCount = groupSessionId;
			setGroupStatus(1705);

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CREATE_GROUP_RESPONSE userId : " + userId + " userName : " + userName + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnResponseCreateGroup(userId, userName, groupSessionId, responseCode, responseData);
			}

			return;
		} else if (message.header.type == -124) { // INVITE_RESPONSE
			String callerId = (String) message.params.get("CallerID");
			String calleeId = (String) message.params.get("CalleeID");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responseData = (String) message.params.get("ResponseData");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_INVITE_RESPONSE callerId : " + callerId + ", calleeId : " + calleeId + ", groupSessionId : " + groupSessionId + ", responseCode : " + responseCode + ", ResponseData : " + responseData);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnResponseInvite(callerId, calleeId, groupSessionId, responseCode, responseData);
			}
			if (responseCode == 200) {
				setSdp(calleeId);
			}
			return;
		} else if (message.header.type == -123) { // INVITED
			String calleeId = (String) message.params.get("CalleeID");
			String callerId = (String) message.params.get("CallerID");
			String callerName = (String) message.params.get("CallerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			String groupSessionType = (String) message.params.get("GroupSessionType");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_INVITED calleeId : " + calleeId + ", callerId : " + callerId + ", callerName : " + callerName + ", groupSessionId : " + groupSessionId + ", groupSessionType : " + groupSessionType);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnInvited(calleeId, callerId, callerName, groupSessionId, groupSessionType);
			}
			return;
		} else if (message.header.type == -121) { // ACK
			String receiverId = (String) message.params.get("ReceiverID");
			String requesterId = (String) message.params.get("RequesterID");
			String requesterName = (String) message.params.get("RequesterName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			String command = (String) message.params.get("Command");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responsedata = (String) message.params.get("ResponseData");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_ACK receiverId : " + receiverId + " requesterId : " + requesterId + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responsedata);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnAck(receiverId, requesterId, requesterName, groupSessionId, command, responseCode, responsedata);
			}
			return;
		} else if (message.header.type == -114) { // NOTIFY
			String receiverId = (String) message.params.get("ReceiverID");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int notifiedCode = (Integer) message.params.get("NotifiedCode");
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_NOTIFY receiverId : " + receiverId + ", groupSessionId : " + groupSessionId + ", notifiedCode : " + notifiedCode + ", userId : " + userId + ", userName : " + userName);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnNotify(receiverId, groupSessionId, notifiedCode, userId, userName);
			}

			if (notifiedCode == 2) {
				setSdp(userId);
				channelCount = groupSessionId;
				setGroupStatus(1705);
			} else if (notifiedCode == 3) {
				resetState();
			}
			return;
		} else if (message.header.type == -119) { // BYE_RESPONSE
			String senderId = (String) message.params.get("SenderID");
			String senderName = (String) message.params.get("SenderName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_BYE_RESPONSE senderId : " + senderId + " senderName : " + senderName + " groupSessionId : " + groupSessionId);

			if (controller.getOnGroupListener() == null) {
				return;
			}

			controller.getOnGroupListener().OnResponseBye(senderId, senderName, groupSessionId);
			resetState();
			return;
		} else if (message.header.type == -117) { // CANCEL_RESPONSE
			String callerId = (String) message.params.get("CallerID");
			String calleeId = (String) message.params.get("CalleID");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responseData = (String) message.params.get("ResponseData");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCEL_RESPONSE callerId : " + callerId + " calleeId : " + calleeId + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnReponseCancel(callerId, calleeId, groupSessionId, responseCode, responseData);
			}
			return;
		} else if (message.header.type == -116) { // CANCELED
			String calleeId = (String) message.params.get("CalleeID");
			String callerId = (String) message.params.get("CallerID");
			String callerName = (String) message.params.get("CallerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCELED calleeId : " + calleeId + " callerId : " + callerId + " callerName : " + callerName + " groupSessionId : " + groupSessionId);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnCanceled(calleeId, callerId, callerName, groupSessionId);
			}
			return;
		} else if (message.header.type == -115) { // CANCELED_RESPONSE
			String callerId = (String) message.params.get("CallerID");
			String callerName = (String) message.params.get("CallerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responseData = (String) message.params.get("ResponseData");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCELED_RESPONSE callerId : " + callerId + " callerName : " + callerName + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if (controller.getOnCustomMessageReceivedListener() != null) {
				byte[] data = (byte[]) message.params.get("data");
				controller.getOnCustomMessageReceivedListener().onCustomMessageReceived((byte) -115, data, data.length);
			}
			return;
		} else if (message.header.type == -110) { // LOCK_CALL_SESSION_RESPONSE
			if (audioSendBuffer != null) {
				audioSendBuffer.clear();
			}
			String receiverId = (String) message.params.get("ReceiverID");
			groupLockerId = (String) message.params.get("LockerID");
			groupLockerName = (String) message.params.get("LockerName");

			String location = "";
			if (message.params.get("Location") != null) {
				location = (String) message.params.get("Location");
			}

			String lockedTime = "";
			if (message.params.get("LockedTime") != null) {
				lockedTime = (String) message.params.get("LockedTime");
			}

			String sdp = (String) message.params.get("SDP");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			if (groupLockerId == null) {
				groupLockerId = "";
			}
			if (groupLockerName == null) {
				groupLockerName = "";
			}

			int initialLockTimeOut = (Integer) message.params.get("InitialLockTimeOut");

			if (channelCount == 0) {
				setGroupStatus(1705);
				return;
			}

			setGroupStatus(1707);
			synchronized (lock) {
				if (requestLocking == true && controller.getUserId().equals(groupLockerId)) {
					setVideoEnabled(true);
					requestLocking = false;
					if (statistics != null) {
						statistics.setProcessingDownloadLatencyEnabled(false);
					}
					if (controller.getOnGroupLockListener() != null) {
						controller.getOnGroupLockListener().OnLockedGroup(receiverId, groupLockerId, groupLockerName, sdp, location, lockedTime, groupSessionId, initialLockTimeOut);
					}
					if(!(controller instanceof PlayerController) || (controller instanceof PlayerController && !((PlayerController)controller).isVoxEnabled())) {
						startPlayback();
					}
					startVideoRecorder();
				} else {
					String mySdp = (String) message.params.get("SDP");
					startGroupAudioPlayer(mySdp);
					startVideoPlayer(mySdp);

					if (controller.getOnGroupLockListener() != null) {
						controller.getOnGroupLockListener().OnLockedGroup(receiverId, groupLockerId, groupLockerName, sdp, location, lockedTime, groupSessionId, initialLockTimeOut);
					}
				}
			}
			return;
		} else if (message.header.type == -109) { // FAILED_LOCK_CALL_SESSION
			String receiverId = (String) message.params.get("ReceiverID");
			String senderId = (String) message.params.get("LockerID");
			String senderName = (String) message.params.get("LockerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_FAILED_LOCK_CALL_SESSION receiverId : " + receiverId + " lockerId : " + senderId + " lockerName : " + senderName + " groupSessionId : " + groupSessionId);
			setVideoEnabled(false);
			if (controller.getOnGroupLockListener() != null) {
				controller.getOnGroupLockListener().OnFailLockGroup(receiverId, senderId, senderName, groupSessionId);
			}
			return;
		} else if (message.header.type == -107) { // UNLOCKED_CALL_SESSION
			String receiverId = (String) message.params.get("ReceiverID");
			String lockerId = (String) message.params.get("LockerID");
			String lockerName = (String) message.params.get("LockerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_UNLOCKED_CALL_SESSION receiverId : " + receiverId + " lockerId : " + lockerId + " lockerName : " + lockerName + " groupSessionId : " + groupSessionId);

			long sleepTime;
			int delayTime;
			synchronized (lock) {
				// Wait until the queued audio has been played out.
				if (controller.getSosModel() == 400 && audioDecoder != null && audioPlayer != null) {

					if (!audioPlayer.isSosMode()) {
						delayTime = (audioPlayer.queue.size() + audioDecoder.queue.size()) * 20;
						sleepTime = (audioPlayer.getAudioTrackBufferSize() / audioPlayer.getAudioByteSize() + 1) * 20 + delayTime;

						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_GROUP sleepTime : " + sleepTime + " delayTime : " + delayTime + "audioPlayer.queue : " + audioPlayer.queue.size());
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if (Logger.isWarnEnabled()) {
								e.printStackTrace();
							}
						}
					} else {
						int audioPlayerQueueSize = audioPlayer.getMixerValue();
						int audioDecoderQueueSize = audioDecoder.queue.size();
						int queueSize = audioPlayerQueueSize + audioDecoderQueueSize;
						delayTime = queueSize * 20;
						sleepTime = (audioPlayer.getAudioTrackBufferSize() / audioPlayer.getAudioByteSize() + 1) * 20 + delayTime;

						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_GROUP mix sleepTime : " + sleepTime + " delayTime : " + delayTime + "queueSize : " + queueSize);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if (Logger.isWarnEnabled()) {
								e.printStackTrace();
							}
						}
					}
				}
				if (channelLocked == true && lockerId != null && lockerId.equals(controller.getUserId())) {
					channelLocked = false;
					if(!(controller instanceof PlayerController) || (controller instanceof PlayerController && !((PlayerController)controller).isVoxEnabled())) {
						stopAudioRecorder();
					}
					stopVideoRecorder();
				} else {
					boolean isUnLockSuccess = false;
					if(controller instanceof PlayerController) {
						isUnLockSuccess = !((PlayerController) controller).isVoxEnabled() && controller.getChannelLockStatus() == 1700;
					} else {
						isUnLockSuccess = controller.getChannelLockStatus() == 1700;
					}
					if(isUnLockSuccess) {
						stopAudioRecorder();
					}
					stopGroupAudioPlayer();
				}
			}
			System.gc();

			if (isVideoActive()) {
				setAudioEnabled(false);
			}

			setGroupStatus(1705);

			if (controller.getOnGroupLockListener() != null) {
				controller.getOnGroupLockListener().OnUnlockedGroup(receiverId, lockerId, lockerName, groupSessionId);
			}
			setVideoEnabled(false);
			groupLockerId = "";
			groupLockerName = "";

			return;
		}
	}
}
