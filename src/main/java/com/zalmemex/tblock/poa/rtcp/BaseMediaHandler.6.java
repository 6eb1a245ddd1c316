package com.zalmemex.tblock.poa.rtcp;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioCapturer;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.CameraCapturer;
import com.zalmemex.tblock.media.core.Config;
import com.zalmemex.tblock.media.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.media.core.EchoCanceller;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.codec.VideoEncoder;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class BaseMediaHandler extends AbstractReceiver {

	public Handler handler;

	protected LinkedList audioBuffers;
	protected LinkedList groupAudioBuffers;

	protected RtspClient rtcpSender;

	private int status = -1;
	private int groupStatus = -1;

	protected AudioPlayer audioPlayer = null;
	protected AbstractReceiver audioDecoder = null;
	protected AbstractReceiver audioRecorder = null;

	protected String localAddress;

	protected AudioPlayer groupAudioPlayer = null;
	protected AbstractReceiver audioStream = null;
	protected VideoPlayer audioMixer = null;
	protected AbstractReceiver networkStream = null;
	protected AbstractReceiver controlStream = null;

	ArrayList audioSendBuffer;
	protected AudioPlayThread audioPlayThread;
	VideoPlayThread channelState;
	protected SecondaryAudioPlayThread controlThread;

	protected boolean audioPlaying;

	protected boolean stopped;
	private boolean audioActive;
	private Thread rtcpThread;

	ReceiverQueue eventDispatcher;
	protected int frameCount;
	protected int remotePort;

	private boolean audioEnabled;
	protected boolean audioEnabled2;
	protected boolean channelLocked;
	Object lock;

	protected String lockerId = "", groupLockerId = "";

	int joinSessionId;
	int channelCount;
	String description;
	boolean lockRequested;
	Runnable rtcpRunnable;

	String buildSdp(String sprop, int rotation) {

		StringBuffer sdp = new StringBuffer();
		// Video lines are written only for announce types 1601 and 1602, and audio lines only for
		// 1600 and 1602, so 1602 carries both sections. Any other type returns an empty string.
		if (controller.announceAVType == 1601
				|| controller.announceAVType == 1602) {
			if (controller.videoEncodingType == 1) {
				sdp.append("m=video 0 RTP/AVP " + 26);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:" + 26 + " JPEG/" + 90000);
				sdp.append("\r\n");
				// When the camera is rotated a quarter turn, the fmtp framesize swaps width and
				// height but the a=framesize line keeps capture order. For example, 640x480 at
				// rotation 90 gives "framesize:480-640" and "a=framesize:26 640-480".
				if (controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
					sdp.append("a=fmtp:" + 26 + " framesize:" + controller.getVideoHeight() + "-"
							+ controller.getVideoWidth());
				} else {
					sdp.append("a=fmtp:" + 26 + " framesize:" + controller.getVideoWidth() + "-"
							+ controller.getVideoHeight());
				}
				sdp.append("\r\n");
				sdp.append("a=framesize:" + 26 + " " + controller.getVideoWidth() + "-"
						+ controller.getVideoHeight() + "\r\n");
			} else if (controller.videoEncodingType == 3) {
				sdp.append("m=video 0 RTP/AVP " + 96);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:" + 96 + " H264/" + 90000);
				sdp.append("\r\n");
				if (controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
					sdp.append("a=fmtp:" + 96 + " framesize:"
							+ controller.getVideoHeight() + "-" + controller.getVideoWidth());
				} else {
					sdp.append("a=fmtp:" + 96 + " framesize:"
							+ controller.getVideoWidth() + "-" + controller.getVideoHeight());
				}
				sdp.append("\r\n");
				sdp.append("a=fmtp:"
						+ 96
						+ " packetization-mode=1;profile-level-id=428028;sprop-parameter-sets="
						+ sprop);
				sdp.append("\r\n");
				sdp.append("a=framesize:"
						+ 96 + " " + controller.getVideoWidth() + "-"
						+ controller.getVideoHeight() + "\r\n");
			} else if (controller.videoEncodingType == 2) {
				sdp.append("m=video 0 RTP/AVP "
						+ 97);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:"
						+ 97
						+ " MP4V-ES/" + 1000
						+ "\r\n");
				if (controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
					sdp.append("a=fmtp:"
							+ 97
							+ " framesize:"
							+ controller.getVideoHeight()
							+ "-"
							+ controller.getVideoWidth());
				} else {
					sdp.append("a=fmtp:"
							+ 97
							+ " framesize:"
							+ controller.getVideoWidth()
							+ "-"
							+ controller.getVideoHeight());
				}
				sdp.append("\r\n");
				sdp.append("a=framesize:"
						+ 97 + " "
						+ controller.getVideoWidth() + "-"
						+ controller.getVideoHeight() + "\r\n");
				// The bitrate is divided by 1024 with integer division. For example, 512000 gives
				// "b=AS:500".
				sdp.append("b=AS:"+controller.getVideoBitrate()/1024);
				sdp.append("\r\n");
			}
			// This line is emitted only for nonzero rotation and only after the codec lines, so an
			// unknown video encoding type produces a lone rotated line.
			if (rotation != 0)
			{
				sdp.append("a=rotated:" + rotation);
				sdp.append("\r\n");
			}
		}


		if (controller.announceAVType == 1600
				|| controller.announceAVType == 1602) {
			if (controller.audioEncodingType == 3) {
				sdp.append("m=audio 0 RTP/AVP "
						+ 113);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:"
						+ 113
						+ " AMR/" + controller.getAudioCaptrueSampleRate());
				sdp.append("\r\n");
				sdp.append("a=fmtp:"
						+ 113
						+ " octet-align=1");
				sdp.append("\r\n");
				sdp.append("a=maxptime: 20");
				sdp.append("\r\n");
			} else if (controller.audioEncodingType == 4) {
				sdp.append("m=audio 0 RTP/AVP "
						+ 97);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:"
						+ 97 + " iLBC/");
				sdp.append(controller.getAudioCaptrueSampleRate());
				sdp.append("\r\n");
				sdp.append("a=fmtp:"
						+ 97 + " mode="
						+ 20);
				sdp.append("\r\n");
			} else if (controller.audioEncodingType == 5) {
				// Only the speex section names port 8008; every other media line uses port 0.
				sdp.append("m=audio 8008 RTP/AVP "
						+ 97);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:"
						+ 97 + " speex/");
				sdp.append(controller.getAudioCaptrueSampleRate());
				sdp.append("\r\n");
				sdp.append("a=fmtp:"
						+ 97 + " mode=3");
				sdp.append("\r\n");
				// ptime is 20 ms per frame times the frames packed per send. For example, 3 gives
				// "a=ptime:60"; the line is left out for a count of 1.
				if (Config.multiSendCntForAudio > 1) {
					sdp.append("a=ptime:"
							+ Config.multiSendCntForAudio
							* 20);
					sdp.append("\r\n");
				}
			}
			else if (controller.audioEncodingType == 2)
			{
				sdp.append("m=audio 0 RTP/AVP " + 14);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:" + 14 + " mpa/" + controller.getAudioCaptrueSampleRate() + "/1");
				sdp.append("\r\n");
			}
		}
		return sdp.toString();
	}

	@Override
	public Map prepare(Map params) {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "super prepare :"
					+ controller);
		audioBuffers = new LinkedList();
		groupAudioBuffers = new LinkedList();
		// audioSendBuffer stays null unless audio frames are batched, which means
		// multiSendCntForAudio is greater than 1.
		if (Config.multiSendCntForAudio > 1) {
			audioSendBuffer = new ArrayList();
		}

		// The RTSP client is passed by the caller under the key "RTSP".
		rtcpSender = (RtspClient) params.get("RTSP");
		eventDispatcher = new ReceiverQueue();
		queue = new ReceiverQueue();

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "super prepare 2 : "
					+ rtcpSender.interleavedChannel);
		status = 1700;
		groupStatus = 1705;
		return null;
	}

	@Override
	public void receive(byte[] data, int dummy, int length, long timestamp,
			int type, Object packet) {

		try {
			switch (type) {
			case 255:
				RtcpPacket rtcpPacket = (RtcpPacket) packet;
				if(null!=rtcpPacket && null!=controller.getOnRtcpDataReceivedListener())
					controller.getOnRtcpDataReceivedListener().onRtcpDataReceived(rtcpPacket.buffer);
				// The listener gets the raw buffer before parsing, so it still sees packets that
				// parsePacket later rejects. Any exception here is caught below, so one bad packet
				// does not stop delivery.
				MessageParams request = parsePacket((RtcpPacket) packet);
				handleReceivedMessage(request);
				break;
			case 769:
				// The queued frame holds no payload, only the value passed as dummy and the type.
				if (queue != null)
					queue.add(new AudioFrame(null, dummy, 0, type, 0L, null));
				break;
			case 770:
				break;
			case 775:
			case 779:
				deliverGroupFrame(data, dummy, length, timestamp, type, packet);
				break;
			case 776:
				deliverAudioFrame(data, dummy, length, timestamp, type, packet);
				break;
			default:
				// The type is narrowed to a byte, so only values from -128 to 127 pass through
				// unchanged. The -108 and 22 events raised by stopAudioRecorder fit. A packet that
				// is not a HashMap throws ClassCastException, which is caught and logged.
				dispatchEvent((byte) type, (HashMap) packet);
				break;
			}
		} catch (Exception e) {
			if (Logger.isErrorEnabled())
				Logger.error(getClass().getSimpleName(),
						" error :" + e.getMessage(), e);
		}
	}

	@Override
	public void release() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "release : ");
	}

	@Override
	public void start() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
					"super start : rtcpMessageThread : " + rtcpThread);
		setStatus(1700);
		// The thread is created once and reused until stop() clears it, so repeated start() calls
		// do not spawn duplicates. rtcpRunnable must be set first, otherwise the thread runs
		// nothing.
		if (rtcpThread == null) {
			rtcpThread = new Thread(rtcpRunnable, getClass()
					.getSimpleName() + "_Thread");
			rtcpThread.start();
		}

		if (controller instanceof PlayerController) {
			PlayerController controller = (PlayerController) this.controller;
			// Playback starts on its own only for a PlayerController in SOS model 400 with VOX
			// enabled.
			if (controller.getSosModel() == 400) {
				if (controller.isVoxEnabled())
					startPlayback();
			}
		}
	}

	@Override
	public void stop() {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
					"stop RtcpMessageHandler: ");
		// Joining waits until the message thread exits, so it no longer handles messages while the
		// media components below are torn down.
		if (rtcpThread != null) {
			rtcpThread.interrupt();
			try {
				rtcpThread.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			rtcpThread = null;
		}
		Logger.debug(getClass().getSimpleName(),
				"RtcpMessageHandler stop lock state : " + getStatus());
		// lock must be assigned before stop() runs, since synchronizing on null throws
		// NullPointerException. Recorders are stopped before players inside one critical section.
		synchronized (lock) {
			stopAudioRecorder();
			stopAudioPlayer();
			stopVideoRecorder();
			stopVideoPlayer();
			stopGroupAudioPlayer();
		}
		if (queue != null) {
			queue.clear();
		}
		remotePort = 0;
		frameCount = 0;
		audioEnabled2 = false;
		channelLocked = false;
		joinSessionId = 0;
		channelCount = 0;

		// These are the same values prepare() sets, so a stopped handler can be started again from
		// its initial state.
		this.setStatus(1700);
		this.setGroupStatus(1705);
		resetState();

		// stopAudioRecorder may already have released the canceller. The second call then finds it
		// null and does nothing.
		stopEchoCanceller();
		Logger.debug(getClass().getSimpleName(),
				"stop RtcpMessageHandler end ");

	}

	public int getEndStatus() {
		return groupStatus;
	}

	protected void stopGroupAudioPlayer() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass()
					.getSimpleName() + ":: stopGroupAudioPlayer ");

		// The play thread is joined before its stream and player are released, so it does not keep
		// writing to a released player.
		if (controlThread != null) {
			controlThread.interrupt();
			try {
				controlThread.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			controlThread = null;
		}
		if (audioStream != null) {
			audioStream.stop();
			audioStream.release();
			audioStream = null;
		}

		if (groupAudioPlayer != null) {
			groupAudioPlayer.stop();
			groupAudioPlayer.release();
			groupAudioPlayer = null;
		}

		// The shared controller player is used only when track mixing is enabled, so the listener
		// is cleared only in that case.
		if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()
				&& controller.getAudioPlayer() != null) {
			controller.getAudioPlayer().setTrackListener(null);
		}
		audioPlaying = false;
		Logger.debug(getClass().getSimpleName(), getClass()
				.getSimpleName() + ":: stopGroupAudioPlayer end");
	}

	public String getSessionId() {
		return groupLockerId;
	}

	protected abstract SurfaceHolder getSurfaceHolder();

	public boolean isAudioActive() {
		return audioActive;
	}

	public boolean isVideoActive() {
		return audioEnabled;
	}

	protected void stopEchoCanceller() {

		Logger.debug(
				getClass().getSimpleName(),
				"RtcpMessageHandler - stopEchoCanceller controller.enableAudioEchoCancellation : "
						+ controller.enableAudioEchoCancellation);

		if (controller.enableAudioEchoCancellation
				&& controller.getEchoCanceller() != null) {
			controller.getEchoCanceller().stop();
			controller.getEchoCanceller().release();
			controller.setEchoCanceller(null);
			
		}

		Logger.debug(getClass().getSimpleName(),
				"RtcpMessageHandler - stopEchoCanceller end");

	}

	public void stopAudioRecorder() {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),getClass().getSimpleName()+ 
					":: stopAudioRecorder :Config.announceAVType="+ controller.announceAVType+":audioRecorder="+audioRecorder);
		if(audioRecorder != null)
		{
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "stopAudioRecorder and releaseRecorder");
			audioRecorder.stop();
			audioRecorder.release();
			
			stopEchoCanceller();
			
			// With the channel lock status at 1703, the end of recording is reported as a local
			// event through receive(), with the local user as sender. -108 is sent when a lock was
			// requested.
			if (controller.getChannelLockStatus() == 1703
					&& !isVideoActive()) {
				HashMap receivedParams = new HashMap();
				receivedParams.put("SenderID", controller.getUserId());
				receivedParams.put("SenderName", controller.getUserName());
				if (lockRequested) {
					receive(null, 0, 0, 0,
							-108,
							receivedParams);
				} else if (isVideoActive()) {
					receive(null, 0, 0, 0,
							22,
							receivedParams);
				}
			}
		}
	}

	protected Map startVideoRecorder() {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
					"startVideoRecorder : videoEncodingType="
							+ controller.videoEncodingType
							+ ", audioEncodingType : "
							+ controller.audioEncodingType+" : Config.announceAVType="+controller.announceAVType+" :status"+getStatus());

		if (!(controller.announceAVType == 1601
				|| controller.announceAVType == 1602))
			return null;
		CameraCapturer videoRecorder;
		HashMap map = new HashMap();
		// JPEG capture delivers frames straight to this handler. MPEG-4 and H.264 go through a
		// VideoEncoder that forwards to it.
		if (controller.videoEncodingType == 1) {
			videoRecorder = CameraCapturer.create(this, null, controller, true,
					controller.getVideoWidth(), controller.getVideoHeight(),
					controller.getCameraRotation());
			this.controlStream = videoRecorder;
		} else if (controller.videoEncodingType == 2) {
			VideoEncoder encoder = new VideoEncoder(this, controller, true);
			videoRecorder = CameraCapturer.create(encoder, null, controller,
					true, controller.getVideoWidth(),
					controller.getVideoHeight(), controller.getCameraRotation());
			this.controlStream = videoRecorder;
		} else if (controller.videoEncodingType == 3) {
			VideoEncoder encoder = new VideoEncoder(this, controller, true);
			videoRecorder = CameraCapturer.create(encoder, null, controller,
					true, controller.getVideoWidth(),
					controller.getVideoHeight(), controller.getCameraRotation());
			this.controlStream = videoRecorder;
		}

		// The hardware codec mode under key 1402 must be in the map before prepare() reads it. The
		// returned map also holds whatever prepare() adds.
		map.put(1402,
				controller.getModeHwCodec());
		this.controlStream.prepare(map);
		this.controlStream.start();
		return map;
	}

	protected void stopVideoRecorder() {

		Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+ ":: stopVideoRecorder videoRecorder : " + controlStream);
		if (controlStream != null) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(),"stopVideoRecorder");
			controlStream.stop();
			controlStream.release();
			controlStream = null;
			// The camera and image reader are released only when a recorder existed, but the
			// capture timestamp is always reset.
			controller.releaseCamera();
			controller.releaseImageReader();
		}
		controller.lastVideoCaptureTimeStamp = 0;
	}

	public AudioPlayer getGroupAudioSinkHandler() {
		return audioPlayer;
	}

	protected Map probeVideoEncoder() {

		if (!(controller.announceAVType == 1601
				|| controller.announceAVType == 1602))
			return null;

		HashMap map = new HashMap();

		if (controller.videoEncodingType == 1) {
			return null;
		} else {
			// The encoder is prepared only to fill the map and is released right away, so no
			// capture starts. JPEG needs no probe and returns null.
			VideoEncoder encoder = new VideoEncoder(this, controller, true);
			encoder.prepare(map);
			encoder.release();
		}

		return map;
	}

	public Handler getHandler() {
		return handler;
	}

	public VideoPlayer getAudioMixer() {

		return audioMixer;
	}

	protected void stopAudioPlayer() {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass()
					.getSimpleName() + ":: stopAudioPlayer ");

		if (audioPlayThread != null) {
			audioPlayThread.interrupt();
			try {
				audioPlayThread.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			audioPlayThread = null;
		}

		if (audioDecoder != null) {
			audioDecoder.stop();
			audioDecoder.release();
			audioDecoder = null;
		}

		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;

		}
		if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()
				&& controller.getAudioPlayer() != null) {
			controller.getAudioPlayer().setTrackListener(null);
		}
		audioPlaying = false;
		Logger.debug(getClass().getSimpleName(), getClass()
				.getSimpleName() + ":: stopAudioPlayer end");
	}

	public AudioPlayer getAudioSink() {
		return this.groupAudioPlayer;
	}

	public int getStatus() {
		return status;
	}

	public String getPeerName() {
		return lockerId;
	}

	protected void stopVideoPlayer() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass()
					.getSimpleName() + ":: stopVideoPlayer ");

		if (channelState != null) {
			channelState.interrupt();
			try {
				channelState.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			channelState = null;
		}

		if (networkStream != null) {
			networkStream.stop();
			networkStream.release();
			networkStream = null;
		}

		stopped = false;
		Logger.debug(getClass().getSimpleName(), getClass()
				.getSimpleName() + ":: stopVideoPlayer end");
	}

	public String getSdp() {

		return this.localAddress;
	}

	public void resetState() {
		description = "";
		lockRequested = false;
	}
	
	protected void startEchoCanceller(){

		Logger.debug(getClass().getSimpleName(),"RtcpMessageHandler - startEchoCanceller controller.enableAudioEchoCancellation : "+controller.enableAudioEchoCancellation);

		if(controller.enableAudioEchoCancellation){
			if (controller.getEchoCanceller() != null) {
				controller.getEchoCanceller().stop();
				controller.getEchoCanceller().release();
				controller.setEchoCanceller(null);
			}
			
			// Any existing canceller is stopped and released first, so the controller holds at
			// most one.
			controller.setEchoCanceller(new EchoCanceller(null,controller));
			Map params = new HashMap();
			// audioRecorder must already be an AudioCapturer; otherwise this cast throws
			// ClassCastException. Start the recorder before the canceller.
			params.put("captureBufferSizeRequiredByEncoder", ((AudioCapturer) this.audioRecorder).getEncoderSamples());
			controller.getEchoCanceller().prepare(params);
			controller.getEchoCanceller().start();
		}

	}
}
