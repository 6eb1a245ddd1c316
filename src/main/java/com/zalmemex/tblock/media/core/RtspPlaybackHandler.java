/*
 * Runs one RTSP playback session whose RTP and RTCP data arrive interleaved on the RTSP
 * connection. prepare connects and sends OPTIONS and DESCRIBE, retrying each once with credentials
 * after a 401. It reads the SDP into the returned map and into the codec and track fields shared
 * with the parent, then sends SETUP for each track with an interleaved channel id. receive starts
 * a thread for pause and seek commands and queues every other command for processChunk, which
 * sends PLAY or toggles the pause flag. pollStatus then reads one message per call, routes RTP
 * payloads by channel id, answers RTCP sender reports and turns negative receive results into
 * errors.
 */
package com.zalmemex.tblock.media.core;

import android.media.AudioFormat;
import android.util.Log;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.RtspException;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtpPacket;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import com.zalmemex.tblock.poa.rtp.RtspClient.RtspHeader;
import com.zalmemex.tblock.poa.rtp.SdpSession;
import com.zalmemex.tblock.poa.rtp.SdpSession.MediaDescription;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Works mostly on inherited state (queue, receiverThread, paused, stopped, the track and channel
 * ids, the enabled flags). prepare must fill the track and channel ids before sendPlay or
 * pollStatus can match anything against them.
 */
public class RtspPlaybackHandler extends StreamReceiver {
	/**
	 * Taken from the controller in the constructor, so every request and read in this class goes
	 * through the controller's client. Its statusCode and headers always describe the most
	 * recently received RTSP response.
	 */
	private RtspClient rtsp;
	
	/**
	 * Drains the command queue that receive fills, running each command in arrival order on the
	 * calling thread until poll finds the queue empty. Types that no branch matches are dropped
	 * without effect.
	 */
	@Override
	protected void processChunk() {
		AudioFrame cmd;
		while (true) {
			cmd = queue.poll();
			if (cmd == null)
				break;
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "executeCommand ::" + cmd.dataType);

			// For 768, extra must be a Float holding the start position in seconds, or the cast
			// throws.
			if (cmd.dataType == 768) {
				// play from npt position
				sendPlay(false, (Float) cmd.extra, null);
			} else if (cmd.dataType == 773) {
				// Only sets the flag that makes pollStatus skip video packets; no RTSP PAUSE is
				// sent.
				paused = true;
			} else if (cmd.dataType == 774) {
				// Clearing the flag lets pollStatus hand video packets to handleVideoPacket again.
				paused = false;
			} else if (cmd.dataType == 778) {
				// play from clock time
				sendPlay(true, -1, (String) cmd.extra);
			}
		}
	}

	/**
	 * Reads one message per call and returns 1 to keep polling, -1 to stop, or 0 when a packet
	 * handler rejects a packet. Results 1, 2 and 3 from receiveResponse are an RTSP response, an
	 * interleaved RTP frame and an RTCP packet, and negative results are errors. A result of 0
	 * matches no branch, so useResult stays true and the call returns 1.
	 */
	@Override
	protected int pollStatus() {
		boolean useResult = true;
		int result = -1;

		// Once the receiver thread is interrupted no read happens, and result stays -1. That takes
		// the error branch, but the interrupt check further down keeps it from reporting anything.
		if (!receiverThread.isInterrupted())
			result = rtsp.receiveResponse();
		
		if (result == 1) {
			Log.d("jdoe", "RTSP.RECV_RTSP");
		} else if (result == 2) {
			Log.d("jdoe", "RTSP.RECV_RTP");
			RtpPacket packet = rtsp.getInterleavedFrame();
			// Sos model 400 passes raw payloads to the track listener instead of the local
			// handlers; when no listener is set, the packet is dropped.
			if (controller.getSosModel() == 400) {
				if (controller.getOnTrackDataReceivedListener() != null) {
					int trackId;
					// Audio is compared first, so if two channel ids are equal the earlier match
					// decides the track number.
					if (rtsp.interleavedChannel == audioChannelId) {
						trackId = 1;
					} else if (rtsp.interleavedChannel == videoChannelId) {
						trackId = 2;
					} else if (rtsp.interleavedChannel == metaChannelId){
						trackId = 9;
					} else {
						// can not decide trackId
						trackId = 10;
					}
					// PlayerController listeners get the six-argument overload with a trailing 0;
					// other controllers get the five-argument one.
					if (controller instanceof PlayerController) {
						controller.getOnTrackDataReceivedListener().onTrackDataReceived(
								trackId,
								packet.buffer,
								packet.payloadOffset,
								packet.payloadLength,
								packet.timestamp,
								0);
					} else {
						controller.getOnTrackDataReceivedListener().onTrackDataReceived(
								trackId,
								packet.buffer,
								packet.payloadOffset,
								packet.payloadLength,
								packet.timestamp);
					}
				}
			} else {
				// a single 0x04 payload byte marks the end of the stream
				if (packet.payloadLength == 1 && packet.buffer[packet.payloadOffset] == 0x04) {
					((PlayerController) controller).onComplete();
					useResult = false;
				} else {
					// Audio goes through only while audioEnabled is set, and video only while not
					// paused and with a video receiver. Packets on any other channel are dropped,
					// and a handler returning false makes this call return 0.
					if (rtsp.interleavedChannel == audioChannelId && audioEnabled) {
						if (!handleAudioPacket(packet))
							return 0;
					} else if (rtsp.interleavedChannel == videoChannelId && !paused && videoReceiver != null) {
						if (!handleVideoPacket(packet))
							return 0;
					} else if (rtsp.interleavedChannel == metaChannelId) {
						if (!handleMetadataPacket(packet))
							return 0;
					}
					
					// syncEnabled is false when the SDP range had a positive end time (see
					// prepare). Each marker packet's timestamp is then checked by the controller,
					// and a true answer ends polling with -1.
					if (!syncEnabled && packet.marker == 0x01) {
						if (rtsp.interleavedChannel == videoChannelId) {
							if (((PlayerController) controller).isLastPacket(packet.timestamp, true)) {
								useResult = false;
							}
						} else {
							if (((PlayerController) controller).isLastPacket(packet.timestamp, false)) {
								useResult = false;
							}
						}
					}
				}
			}
		} else if (result == 3) {
			Log.d("jdoe", "RTSP.RECV_RTCP");
			// RTCP is acted on only in states 1003 and 1002; in any other state the packet has
			// been read and is ignored.
			if (controller != null && (controller.getState() == 1003 || controller.getState() == 1002)) {
				RtcpPacket packet = rtsp.getRtpPacket();
				int rtcpType = packet.parseHeader();
				if (rtcpType == RtcpPacket.TYPE_SR) {
					RtcpPacket sr = rtsp.getRtpPacket();
					sr.parseHeader();
					
					// Builds an 8-byte receiver report carrying the sender's ssrc. Length field 1
					// follows the RTCP rule of 32-bit words minus one: 8 bytes is 2 words, and 2 -
					// 1 = 1. The listener learns whether sendRtp succeeded and gets the report
					// bytes.
					RtcpPacket rr = new RtcpPacket(8);
					rr.setPacketType(RtcpPacket.TYPE_RR);
					rr.ssrc = sr.ssrc;
					rr.lengthField = 1;
					
					boolean sent = rtsp.sendRtp(1, rr);

					if (controller.getOnRtcpDataSentListener() != null) {
						controller.getOnRtcpDataSentListener().onRtcpDataSent(sent, rr.buffer);
					}
				} else if(rtcpType == RtcpPacket.TYPE_APP) {
					// APP packets go to the controller as type 0xFF with the parsed packet as
					// extra and no data buffer.
					controller.receive(null, 0, 0, 0, 0xFF, packet);
				} else if(rtcpType == RtcpPacket.TYPE_BYE && controller.getOnByeListener() != null) {
					controller.getOnByeListener().onBye();
				}
			}
		} else if (result < 0) {
			// give the audio receiver up to 5 seconds to drain its queue
			long current = System.currentTimeMillis();
			// Gives buffered audio up to 5 s, checked every 100 ms, to play out before the error
			// is reported. An interrupt ends the wait early and stays set for the check below.
			while (true) {
				// Worked bound: after 4999 ms, (4999)/1000.0 = 4.999 < 5 and the loop sleeps
				// again; at 5000 ms it gives up even if audio remains queued.
				long now = System.currentTimeMillis();
				if (audioReceiver != null && audioReceiver.queue != null && audioReceiver.queue.size() != 0
						&& (now - current) / 1000.0d < 5) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				} else
					break;
			}
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "Rtsp error received. result=" + result);
			
			// Errors are reported only in state 1003. Whatever the state, the negative result
			// still makes this call return -1.
			if (!receiverThread.isInterrupted()) {
				RtspException error;
				if (controller != null && controller.getState() == 1003) {
					if (result == -3) {
						error = new RtspException(new ErrorObject("E0011", "error caused by connection reset by peer"));
					} else if (result == -2) {
						error = new RtspException(new ErrorObject("E0012", "error caused by socket timeout"));
					} else if (result == -4) {
						error = new RtspException(new ErrorObject("E0027", "socket aleardy closed"));
					} else {
						error = new RtspException(new ErrorObject("E0022", "unknown rtsp/rtp error : " + result));
					}
					reportError(error);
				}
			}
			useResult = false;
		}
		if (useResult) {
			return 1;
		} else {
			return -1;
		}
	}
	
	/**
	 * Reads the Transport header of the latest response and parses the single character after
	 * "interleaved=". For "RTP/AVP/TCP;unicast;interleaved=2-3", the index of the key plus 12
	 * points at '2', giving 2. Any exception, such as a missing header (null) or a non-digit
	 * character, is logged and returns defaultValue.
	 */
	private int parseInterleavedChannelId(RtspClient rtspObj, int defaultValue) {
		int channelId;
		try {
			String setup = findHeaderValue(rtspObj, "Transport");
			int idx = setup.indexOf("interleaved=") + 12;
			String begin = setup.substring(idx, idx + 1);
			channelId = Integer.valueOf(begin);
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "error in getChannelIdFromSetupResponse", e);
			return defaultValue;
		}

        if (Logger.isDebugEnabled())
        	Logger.debug(getClass().getSimpleName(), "### tempChannelId=" + channelId);
        return channelId;
	}

	/**
	 * Finds this track's entry in the RTP-Info value and reads the number after the next
	 * "rtptime=". For "url=a/trackID=1;seq=5;rtptime=1000,url=a/trackID=2;seq=9;rtptime=2000" and
	 * track "2", the search starts at "trackID=2" and reads "2000" to the end of the string. Track
	 * "1" stops at the following comma, giving 1000. Any parse error is logged and returns 0.
	 */
	private long parseRtpTimestamp(RtspHeader hf, String trackId) {
		Logger.debug("onStarted", "parseTsFromPlayResponse : " + trackId + " hf.strValue : " + hf.value);
		long timestamp = 0;
		try {
			String rtpInfo = hf.value;
			int trackIndex = rtpInfo.indexOf("trackID=" + trackId);
			// Falls back to searching for the bare id when the value has no "trackID=" form. If
			// that also fails, the index is -1 and the rtptime search starts from the beginning of
			// the value.
			if (trackIndex == -1) {
				trackIndex = rtpInfo.indexOf(trackId);
			}
			// Values without any rtptime leave the result at 0.
			if (rtpInfo.indexOf("rtptime=") != -1) {
				int beginIndex = rtpInfo.indexOf("rtptime=", trackIndex) + 8;
				// The end of the number is the first ";,", else ",", else ";" after it, else the
				// end of the value.
				int endIndex = rtpInfo.indexOf(";,", beginIndex);
				if (endIndex == -1) {
					endIndex = rtpInfo.indexOf(",", beginIndex);
				}
				if (endIndex == -1) {
					endIndex = rtpInfo.indexOf(";", beginIndex);
				}
				String strTs = rtpInfo.substring(beginIndex, endIndex == -1 ? hf.value.length() : endIndex);
				Logger.debug(getClass().getSimpleName(), "strTs : " + strTs);
				timestamp = Long.valueOf(strTs);
			}
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) {
				Logger.error("onStarted", "parseTsFromPlayResponse error", e);
			}
		}
		return timestamp;
	}
	
	/**
	 * isRtcpMode is kept in released. When it is true, prepare sends no RTSP requests, and stop
	 * leaves the connection and the receivers alone.
	 */
	public RtspPlaybackHandler(AbstractReceiver audioReceiver, AbstractReceiver videoReceiver, Controller controller, boolean isRtcpMode) {
		super(audioReceiver, videoReceiver, controller);
		rtsp = controller.getRtsp();
		released = isRtcpMode;
	}

	/**
	 * Setting prepared makes connect skip its attempt. An open connection is closed here.
	 */
	@Override
	public void decodeStep() {
		prepared = true;
		if (rtsp != null && rtsp.isConnected())
			rtsp.disconnect();
	}
	
	@Override
	public void stop() {
		// Clears the stopped flag set by stopReceiveThread, so a later sendPlay neither shifts its
		// position nor calls resume.
		stopped = false;
		try {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop  start : isRtcpMode=" + released);
			// Pending commands are dropped before the thread is interrupted, so none of them run
			// after stop.
			queue.clear();
			if (receiverThread != null && receiverThread.isAlive()) {
				receiverThread.interrupt();
			}

			// Disconnecting and stopping the receivers happen only when not released and, for each
			// receiver, only if that track was enabled.
			if (!released && rtsp.isConnected()) {
				rtsp.disconnect();
			}

			if (!released && audioReceiver != null && audioEnabled)
				audioReceiver.stop();

			if (!released && videoReceiver != null && videoEnabled)
				videoReceiver.stop();
			
			if (pendingPackets != null) {
				pendingPackets.clear();
			}
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop  end : isRtcpMode=" + released);
		} catch (Exception e) {
			if (Logger.isErrorEnabled())
				Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + " : " + "Error", e);

			// Any failure during the steps above is logged and rethrown as RtspException E0003
			// with the cause attached.
			throw new RtspException(new ErrorObject("E0003", "error while stopping "), e);
		}
	}

	/**
	 * Maps a receiveResponse result to an error object: -3, -2, -4 and 0 get their own codes, and
	 * any other value becomes E0022. Used by checkRtspResponse and by the auth retries in prepare.
	 */
	private ErrorObject toErrorObject(int receiveResult) {
		if (receiveResult == -3) {
			return new ErrorObject("E0011", "connection reset by peer");
		} else if (receiveResult == -2) {
			return new ErrorObject("E0012", "socket timeout");
		} else if (receiveResult == -4) {
			return new ErrorObject("E0027", "socket aleardy closed");
		} else if (receiveResult == 0) {
			return new ErrorObject("E0028", "invalid rtsp response received");
		} else {
			return new ErrorObject("E0022", "unknown rtsp error");
		}
	}

	/**
	 * Types 771, 772 and 777 run on a new thread, because they block: first until the receiver
	 * thread ends, then until the PAUSE response arrives. 771 then sets state 1004. 772 and 777
	 * restart playback through the controller, with extra as a Float position or a String clock
	 * time. Every other type is queued.
	 */
	@Override
	public void receive(final byte[] data, final int offset, final int size, long pts, int type, final Object extra) {
		Thread thread = null;
		if (type == 771) {
			thread = new Thread(new Runnable() {
				public void run() {
					stopReceiveThread();
					sendPause();
					controller.setState(1004);
				}
			});
		} else if(type == 772 || type == 777) {
			thread = new Thread(new Runnable() {
				public void run() {
					stopReceiveThread();
					sendPause();

					((PlayerController) controller).preprocessForSeekToBeforeStart();
					if (type == 772) {
						((PlayerController) controller).start(((Float) extra).floatValue());
					} else {
						((PlayerController) controller).start((String) extra);
					}
				}
			});
		} else {
			// Every other type is queued and run later by processChunk.
			queue.add(new AudioFrame(data, offset, size, type, pts, extra));
			return;
		}
		thread.start();
	}

	/**
	 * Interrupts the receiver thread, sets stopped so the next sendPlay takes its resume path,
	 * then polls every 50 ms until that thread has ended. Holding the current thread's monitor is
	 * what wait requires; an exception, such as an interrupt, is logged and ends the wait early.
	 */
	private void stopReceiveThread() {
		if (receiverThread != null && receiverThread.isAlive()) {
			receiverThread.interrupt();
		}
		stopped = true;
		synchronized (Thread.currentThread()) {
			while (receiverThread.isAlive()) {
				try {
					Thread.currentThread().wait(50);
				} catch (Exception e) {
					if (Logger.isErrorEnabled())
						Logger.error(getClass().getSimpleName(), "pause exception : " + e.getMessage(), e);
					break;
				}
			}
		}
	}

	/**
	 * Linear scan of the latest response's headers. Matching is exact and case-sensitive, the
	 * first match wins, and null means no such header.
	 */
	private String findHeaderValue(RtspClient rtspClient, String headerName) {
		Vector<RtspHeader> headers = rtspClient.headers;
		int index = 0;
		RtspHeader header;
		while (index < headers.size()) {
			header = headers.get(index);
			if (header.name.equals(headerName)) {
				return header.value;
			}
			index++;
		}
		return null;
	}

	/**
	 * Resets the track flags, then walks the SDP media. An audio track counts only if its codec is
	 * recognised, and its control key goes to audioTrackId. The video key goes to videoTrackId. Any other
	 * media is treated as metadata, with its key in metaTrackId and hasMetaTrack marking it present. With
	 * several tracks of one kind, the last one wins.
	 */
	private Map parseSdp(Map param, SdpSession sdp) {
		Iterator trackIds = null;
		MediaDescription media = null;
		// hasAudio and hasVideo start as "N" and flip only for accepted tracks. hasMeta is only
		// ever written as "Y", so an absent key means no metadata track.
		param.put("hasAudio", "N");
		param.put("hasVideo", "N");
		audioEnabled = false;
		videoEnabled = false;
		hasMetaTrack = false;
		
		// Iteration follows the key order of mediaByControl. When a kind appears more than once,
		// that order decides which track is kept.
		trackIds = sdp.mediaByControl.keySet().iterator();
		while (trackIds.hasNext()) {
			Object entry = trackIds.next();
			media = (MediaDescription) sdp.mediaByControl.get(entry);
			
			if (media.media.equalsIgnoreCase("audio")) {
				if (parseAudioSdp(param, media)) {
					param.put("hasAudio", "Y");
					audioEnabled = true;
					audioTrackId = (String) entry;
				}
			} else if (media.media.equalsIgnoreCase("video")) {
				// Video is accepted without a codec check here; parseVideoSdp throws for missing
				// attributes or an unsupported codec, which aborts prepare.
				parseVideoSdp(param, media);
				videoTrackId = (String) entry;
				param.put("hasVideo", "Y");
				videoEnabled = true;
			} else {
				if (Logger.isDebugEnabled()) 
					Logger.debug(getClass().getSimpleName(), "parseSdp : non a/v track ");
                parseMetaSdp(param, media);
                param.put("hasMeta", "Y");
                hasMetaTrack = true;
                metaTrackId = (String) entry;
			}
		}
		return param;
	}

	/**
	 * Recognises the codec by a substring of rtpmap and sets codecType, clockRate and the channel
	 * count. An unknown codec returns false, so the track is not enabled. Each substring must
	 * appear after position 0, which fits the usual "<payload> <name>/<rate>[/<channels>]" form.
	 * Without rtpmap it fills PCMU 8000 Hz mono defaults and still returns true.
	 */
	private boolean parseAudioSdp(Map param, MediaDescription audio) {
		boolean VBR = false;
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "parseAudioSdp");
		Integer channelNum = 0;
		String rtpmap = (String) audio.attributes.get("rtpmap");
		if (rtpmap != null) {
			String[] parts = rtpmap.split("/");
			// For "97 AMR/8000", split("/") gives ["97 AMR", "8000"], so the clock rate is 8000;
			// with fewer than two parts it defaults to 8000.
			if (rtpmap.indexOf("AMR") > 0) {
				codecType = 3;
				clockRate = parts.length >= 2 ? Integer.parseInt(parts[1]) : 8000;
				param.put("encodedAudioType", codecType);
				channelNum = 1;
			} else if (rtpmap.indexOf("iLBC") > 0) {
				codecType = 4;
				clockRate = parts.length >= 2 ? Integer.parseInt(parts[1]) : 8000;
				param.put("encodedAudioType", codecType);
				channelNum = 1;
			} else if (rtpmap.indexOf("speex") > 0) {
				codecType = 5;
				clockRate = parts.length >= 2 ? Integer.parseInt(parts[1]) : 8000;
				param.put("encodedAudioType", codecType);
				channelNum = 1;
			} else if (rtpmap.indexOf("MP4A-LATM") > 0) {
				codecType = 1;
				if (parts.length >= 3) {
					// The rate and channel count are the last two parts. "96 MP4A-LATM/44100/2"
					// gives 44100 Hz and 2 channels, which later selects stereo.
					channelNum = Integer.valueOf(parts[parts.length - 1]);
					clockRate = Integer.valueOf(parts[parts.length - 2]);
				} else {
					clockRate = Integer.valueOf(parts[parts.length - 1]);
				}
				payloadType = 100;
				param.put("encodedAudioType", codecType);
			} else if (rtpmap.indexOf("mpeg4-generic") > 0) {
				codecType = 1;
				String fmtp;
				String tmpstr;
								
				if (parts.length == 3) {
					channelNum = Integer.valueOf(parts[parts.length - 1]);
					clockRate = Integer.valueOf(parts[parts.length - 2]);
				} else if (parts.length == 2) {
					clockRate = Integer.valueOf(parts[parts.length - 1]);
				}
				
				// The mpeg4-generic branch needs an fmtp attribute. The payload type is 111 when
				// fmtp mentions AAC-hbr and 110 otherwise.
				fmtp = (String) audio.attributes.get("fmtp"); //mpeg4-generic
				if (fmtp.indexOf("AAC-hbr") > 0) {
					payloadType = 111;
				} else {
					payloadType = 110;
				}

				// The config value runs from "config=" up to the next ";" and is passed on as
				// audioConfig.
				tmpstr = Util.parseSDP(fmtp, "config=", ";");
				Logger.debug(getClass().getSimpleName(), "mpeg4-generic config : " + tmpstr);

				param.put("audioConfig", tmpstr);
				param.put("encodedAudioType", codecType);
			} else if (rtpmap.indexOf("PCMA") > 0) {
				codecType = 6;
				// PCMA and PCMU take the last part as the clock rate, so "8 PCMA/8000" gives 8000.
				clockRate = Integer.valueOf(parts[parts.length - 1]);
				param.put("encodedAudioType", codecType);
				param.put("profile", "PCMA");
				channelNum = 1;
			} else if (rtpmap.indexOf("PCMU") > 0) {
				codecType = 6;
				clockRate = Integer.valueOf(parts[parts.length - 1]);
				param.put("encodedAudioType", codecType);
				param.put("profile", "PCMU");
				channelNum = 1;
			} else if ((rtpmap.indexOf("mpa") > 0) || (rtpmap.indexOf("MPA") > 0)) {
				codecType = 2;
				if (parts.length == 3) {
					channelNum = Integer.valueOf(parts[parts.length - 1]);
					clockRate = Integer.valueOf(parts[parts.length - 2]);
				} else if (parts.length == 2) {
					clockRate = Integer.valueOf(parts[parts.length - 1]);
				}
				param.put("encodedAudioType", codecType);
			} else {
				return false;
			}

			int channelConfig;
			// Only a channel count of exactly 2 gives stereo; 1, or 0 left by branches that never
			// set it, gives mono.
			if (channelNum == 2) {
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			} else {
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			}
			param.put("audioSampleRate", clockRate);
			param.put("channelConfig", channelConfig);
			param.put("encodingPcmBitConfig", AudioFormat.ENCODING_PCM_16BIT);
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + ":: channelNum=" + channelNum + " : audioSampleRate=" + clockRate);
			
		} else {
			//fill default value
			codecType = 6;
			param.put("encodedAudioType", codecType);
			param.put("profile", "PCMU");
			param.put("audioSampleRate", 8000);
			param.put("channelConfig", AudioFormat.CHANNEL_OUT_MONO);
			param.put("encodingPcmBitConfig", AudioFormat.ENCODING_PCM_16BIT);
		}

		// An SDP ptime becomes maxFrames. Without it the default is 60 when the sos model is above
		// 100, else 20, and the chosen value is written to param either way.
		if (audio.attributes.get("ptime") != null) {
			int ptime = Integer.valueOf((String) audio.attributes.get("ptime"));
			param.put("ptime", ptime);
			maxFrames = ptime;
		} else {
			if( controller.getSosModel() > 100){
				maxFrames = 60;
			}else{
				maxFrames = 20;
			}
			param.put("ptime", maxFrames);
		}
		
		// The VAD flag is set only when fmtp exists: true when it contains "vbr=vad" after
		// position 0, false otherwise. Without fmtp the controller's flag is left as it was.
		if (audio.attributes.get("fmtp") != null) {
			if(((String) audio.attributes.get("fmtp")).indexOf("vbr=vad") > 0){
				VBR = true;
				controller.setVadEnabledSource(VBR);
			}else{
				VBR = false;
				controller.setVadEnabledSource(VBR);
			}
		}

		return true;
	}

	/**
	 * Needs rtpmap and fmtp and throws E0019 when either is missing, or E0016 for a codec other
	 * than MP4V, JPEG or H264. The clock rate is the text after the first "/": "96 H264/90000"
	 * gives 90000.
	 */
	private void parseVideoSdp(Map param, MediaDescription video) {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "parseVideoSdp");
		int rotated = 0;
		
		String rtpmap = (String) video.attributes.get("rtpmap");
		if (rtpmap == null) {
			throw new PoaException(new ErrorObject("E0019", "SDP Content Error : rtpmap is not included"));
		}
		String videoSampleRate = rtpmap.split("/")[1].trim();
		videoCodecClockRate = Integer.valueOf(videoSampleRate).intValue();
		param.put("videoSampleRate", videoCodecClockRate);
		
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + ":: videoSampleRate=" + videoCodecClockRate);
		
		if (rtpmap.indexOf("MP4V") > 0) {
			videoCodecType = 2;
			param.put("encodedVideoType", videoCodecType);
		} else if (rtpmap.indexOf("JPEG") > 0) {
			videoCodecType = 1;
			param.put("encodedVideoType", videoCodecType);
		} else if (rtpmap.indexOf("H264") > 0) {
			videoCodecType = 3;
			param.put("encodedVideoType", videoCodecType);
		} else {
			throw new PoaException(new ErrorObject("E0016", "unsupported video codec :rtpmap=" + rtpmap));
		}
		
		String rotatedStr = (String) video.attributes.get("rotated");
		Logger.debug(getClass().getSimpleName(), "ROTATING : rotated=" + rotatedStr);

		if (rotatedStr != null) {
			param.put("videoRotation", rotatedStr);
			// Only a rotation of exactly 90 swaps width and height in putVideoSize.
			rotated = Integer.valueOf(rotatedStr).intValue();
		}

		String fmtp = (String) video.attributes.get("fmtp");
		if (fmtp == null) {
			throw new PoaException(new ErrorObject("E0019", "SDP Content Error : fmtp is not included"));
		}

		Logger.debug(getClass().getSimpleName(), "fmtp=" + fmtp);
		Logger.debug(getClass().getSimpleName(), "rtpmap=" + rtpmap);
		// H264 needs a packetization mode, profile-level-id and sprop-parameter-sets, and any
		// missing piece or failed substring becomes E0019. For
		// "packetization-mode=1;profile-level-id=42e01f;sprop-parameter-sets=AAA,BBB", the values
		// are "1", "42e01f" and "AAA,BBB".
		if (rtpmap.indexOf("H264") > 0) {
			try {
				String packetizationMode = "";
				String profileLevelId = "";
				String spropParameterSets = "";
				
				int beginIndex;
				// "packetization-mod=" is tried before the usual "packetization-mode="; either one
				// must be followed by a ";" to end its value.
				beginIndex = fmtp.indexOf("packetization-mod=");
				if (beginIndex >= 0) {
					packetizationMode = fmtp.substring(beginIndex + 18, fmtp.indexOf(";", beginIndex + 18));
				}
				if (beginIndex < 0) {
					beginIndex = fmtp.indexOf("packetization-mode=");
					packetizationMode = fmtp.substring(beginIndex + 19, fmtp.indexOf(";", beginIndex + 19));
					if (beginIndex < 0) {
						throw new Exception();
					}
				}
				
				beginIndex = fmtp.indexOf("profile-level-id=");
				if (beginIndex < 0) {
					throw new Exception();
				}
				profileLevelId = fmtp.substring(beginIndex + 17, fmtp.indexOf(";", beginIndex + 17));
				
				beginIndex = fmtp.indexOf("sprop-parameter-sets=");
				if (beginIndex < 0) {
					throw new Exception();
				}
				// sprop-parameter-sets runs to the end of fmtp, so it has to come last there.
				spropParameterSets = fmtp.substring(beginIndex + 21);

				param.put("packetizationMode", packetizationMode);
				param.put("profileLevelId", profileLevelId);
				param.put("spropParameterSets", spropParameterSets);
			} catch (Exception e) {
				throw new PoaException(new ErrorObject("E0019", 
								"SDP Content Error : Mandantory attribute is not included in fmtp : " + fmtp));
			}
		} else {
			// Other codecs need "framesize:W-H" in fmtp; "framesize:640-480" becomes ["640",
			// "480"].
			String tmpstr = Util.parseSDP(fmtp, "framesize:", ";");
			if (tmpstr == null) {
				throw new PoaException(new ErrorObject("E0019", 
							"SDP Content Error : Mandantory attribute is not included : " + "framesize:"));
			}

			String[] resolution = tmpstr.split("-");
			putVideoSize(param, resolution, rotated);

			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: videoWidth="
						+ resolution[0] + " : videoHeight=" + resolution[1]);

			// MP4V additionally needs config= in fmtp, passed on as videoConfig.
			if (rtpmap.indexOf("MP4V") > 0) {
				tmpstr = Util.parseSDP(fmtp, "config=", ";");
				if (tmpstr == null) {
					throw new PoaException(new ErrorObject("E0019", 
											"SDP Content Error : Mandantory attribute is not included : " + "config="));
				}
				param.put("videoConfig", tmpstr);
			}
		}

		// A separate framesize attribute in "<payload> W-H" form overrides the size taken from
		// fmtp: "96 1280-720" gives width 1280 and height 720 before rotation.
		String framesize = (String) video.attributes.get("framesize");
		if (framesize != null) {
			String[] resolution = framesize.split(" ");
			if (resolution[1] != null) {
				String[] resolution2 = resolution[1].split("-");
				putVideoSize(param, resolution2, rotated);

				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(), "videoRotation=" + rotated
							+ " : videoWidth=" + resolution2[0] + " : videoHeight=" + resolution2[1]);
			}
		}
	}

    /**
     * Takes the metadata clock rate from the last "/" part of rtpmap, so "107 text/1000" gives
     * 1000. Without rtpmap, metaSampleRate is not set.
     */
    private void parseMetaSdp(Map param, MediaDescription meta) {
    	int clockRate;
    	String rtpmap = (String) meta.attributes.get("rtpmap");
    	if(rtpmap != null){
    		String[] parts = rtpmap.split("/");
    		if(parts.length > 0){
    			clockRate = Integer.valueOf(parts[parts.length - 1]);
    			param.put("metaSampleRate", clockRate);
    		}
    	}
	}

	/**
	 * Reads the Date header of the latest response and stores local time minus server time in
	 * milliseconds. If the local clock is 2000 ms ahead, the value is 2000. A parse failure still
	 * stores -1, and without the header the key is not written.
	 */
	private void parseServerDate(RtspClient rtspClient, Map param) {
		String serverDate = findHeaderValue(rtspClient, "Date");
		long msecDiffWithServer = -1;
		if (serverDate != null) {
			try {
				TimeZone UTC = TimeZone.getTimeZone("GMT-0:00");
				// The local time is captured here, before parsing, so parsing time does not add to
				// the difference.
				Calendar localCal = Calendar.getInstance(UTC);
				SimpleDateFormat sf = new SimpleDateFormat(
						"EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
				Date date = sf.parse(serverDate);
				Calendar svrCal = Calendar.getInstance(UTC);
				svrCal.setTime(date);
				
				msecDiffWithServer = localCal.getTimeInMillis()
						- svrCal.getTimeInMillis();
				
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(),
							"localCal=" + localCal.get(Calendar.YEAR) + " "
									+ (localCal.get(Calendar.MONTH) + 1) + "/"
									+ localCal.get(Calendar.DATE) + " "
									+ localCal.get(Calendar.HOUR_OF_DAY) + ":"
									+ localCal.get(Calendar.MINUTE) + ":"
									+ localCal.get(Calendar.SECOND) + "."
									+ localCal.get(Calendar.MILLISECOND));
				}
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(),
							"svrCal=" + svrCal.get(Calendar.YEAR) + " "
									+ (svrCal.get(Calendar.MONTH) + 1) + "/"
									+ svrCal.get(Calendar.DATE) + " "
									+ svrCal.get(Calendar.HOUR_OF_DAY) + ":"
									+ svrCal.get(Calendar.MINUTE) + ":"
									+ svrCal.get(Calendar.SECOND) + "."
									+ svrCal.get(Calendar.MILLISECOND));
				}
			} catch (ParseException e) {
				if(Logger.isErrorEnabled()){
					Logger.error(getClass().getSimpleName(), "Server date time parsing exception", e);
				}
			}
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(),
						"msecDiffWithServer=" + msecDiffWithServer + " : param="	+ param);
			}
			param.put("msecDiffWithServer", msecDiffWithServer);
		}
	}

	/**
	 * Writes the width and height as strings. With rotation 90, ["640", "480"] becomes width 480
	 * and height 640. Forced sizes, when both are set, replace the SDP values, follow the same
	 * swap and set forcedVideoSize.
	 */
	private void putVideoSize(Map param, String[] resolution, int rotated) {
		if (rotated == 90) {
			if (forcedVideoWidth != -1 && forcedVideoHeight != -1) {
				param.put("videoHeight", String.valueOf(forcedVideoWidth));
				param.put("videoWidth", String.valueOf(forcedVideoHeight));
				param.put("forcedVideoSize", true);
			} else {
				param.put("videoHeight", resolution[0]);
				param.put("videoWidth", resolution[1]);
			}
		} else {
			if (forcedVideoWidth != -1 && forcedVideoHeight != -1) {
				param.put("videoWidth", String.valueOf(forcedVideoWidth));
				param.put("videoHeight", String.valueOf(forcedVideoHeight));
				param.put("forcedVideoSize", true);
			} else {
				param.put("videoWidth", resolution[0]);
				param.put("videoHeight", resolution[1]);
			}
		}
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
				"videoWidth=" + param.get("videoWidth") + ", videoHeight="	+ param.get("videoHeight"));
	}

	/**
	 * Each enabled track gets its base timestamp from RTP-Info, and each missing track gets 0, so
	 * a track from an earlier session leaves no stale base behind.
	 */
	private void applyBaseTimestamps(RtspHeader hf) {
		if (audioEnabled) {
			controller.setAudioBaseTS(parseRtpTimestamp(hf, audioTrackId));
		} else {
			controller.setAudioBaseTS(0);
		}
		if (videoEnabled) {
			controller.setVideoBaseTS(parseRtpTimestamp(hf, videoTrackId));
		} else {
			controller.setVideoBaseTS(0);
		}
		if (hasMetaTrack) {
			controller.setMetaBaseTS(parseRtpTimestamp(hf, metaTrackId));
		} else {
			controller.setMetaBaseTS(0);
		}
	}
	
	/**
	 * After stopReceiveThread, an npt PLAY either shifts the position by 0.05 s in state 1012
	 * (12.0 becomes 12.05) or uses -1. Clock-time PLAYs are never changed. A failed send, a bad
	 * response or a non-200 status disconnects and reports E0004 without throwing.
	 */
	private void sendPlay(boolean utc, double playTime, String utcTime) {
		if (this.stopped && !utc) {
			if (controller.getState() == 1012)
				playTime += 0.05;
			else
				playTime = -1;
		}
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: play : range=" + playTime);

		if (!utc) {
			if (rtsp.playNpt(playTime, this.controller.getScale()) == false) {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(),
							getClass().getSimpleName() + ":: run : sendPLAY fail #1");
				rtsp.disconnect();
				reportError(new PoaException(new ErrorObject("E0004", "Send play fail 1")));
				return;
			}
		} else {
			if (rtsp.playClock(utcTime, this.controller.getScale()) == false) {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(),
							getClass().getSimpleName() + ":: run : sendPLAY fail #1");
				rtsp.disconnect();
				reportError(new PoaException(new ErrorObject("E0004", "Send play fail 1")));
				return;
			}
		}

		Vector<RtspHeader> header;
		int rtspResult;
		// skip interleaved RTP data until the RTSP response arrives
		while (true) {
			rtspResult = rtsp.receiveResponse();
			if(rtspResult != 2){
				break;
			}
		}
		
		Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: play  rtsp response =" + rtspResult);
		// Any result other than 1, including errors and 3, counts as a failed PLAY.
		if (rtspResult != 1) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(),
						getClass().getSimpleName() + ":: play  : Send play fail #2 : ");
			rtsp.disconnect();
			reportError(new PoaException(new ErrorObject("E0004", "Send play fail 2")));
			return;
		}
		if (-1 == rtspResult || !rtsp.statusCode.equals("200")) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(),
						getClass().getSimpleName() + ":: play  : Send play fail #3 :");
			rtsp.disconnect();
			reportError(new PoaException(new ErrorObject("E0004", "Send play fail 3")));
			return;
		}
		
		header = rtsp.headers;
		int i = 0;
		while (i < header.size()) {
			RtspHeader hf = header.get(i);

			// Range and RTP-Info are the only headers read. The npt start is the text between
			// "npt=" and the next "-" and becomes the current playback second. A utc range resets
			// it to 0.
			if (hf.name.equals("Range")) {
				if (hf.value.indexOf("npt=") > 0){
					String tmpStr;
					int beginindex1;
					int beginindex2;
					tmpStr = "npt=";
					beginindex1 = hf.value.indexOf(tmpStr)
							+ tmpStr.length();
					tmpStr = "-";
					beginindex2 = hf.value.indexOf(tmpStr, beginindex1);
					
					float ff = Float.valueOf(hf.value.substring(
							beginindex1, beginindex2));

					((PlayerController) controller)
							.adjustCurrentPlaybackSec(ff);
				} else {
					if (hf.value.indexOf("utc") > 0) {
						((PlayerController) controller)
								.adjustCurrentPlaybackSec(0);
					}
				}
			} else if (hf.name.equals("RTP-Info")) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "RTP-Info = " + hf.value);
				}
				// In state 1012 the last played timestamp is reset and both first-packet flags are
				// set, so the handlers treat the next packets as the first ones.
				applyBaseTimestamps(hf);
				if (controller.getState() == 1012) {
					((PlayerController) controller).adjustLastPlayedTimestamp(0,	 0);
					audioFirstPacket = true;
					videoFirstPacket = true;
				}
			}
			i++;
		}
		// Only sos models 0 and 100 compute an estimated last timestamp.
		if (controller.getSosModel() == 0 || controller.getSosModel() == 100) {
			((PlayerController) controller).calculateEstimatedLastTimeStamp();
		}
		// 1003 is the state pollStatus requires before it handles RTCP or reports socket
		// errors.
		controller.setState(1003);
		// Listeners get the new base timestamps in video, audio, meta order.
		if (controller.getOnSoughtListener() != null) {
			controller.getOnSoughtListener().onSought(controller.getVideoBaseTS(),
					controller.getAudioBaseTS(),
					controller.getMetaBaseTS());
		}
		// After a pause from stopReceiveThread, the controller is resumed and the flag cleared, so
		// the next PLAY takes the plain path.
		if (stopped) {
			((PlayerController) controller).resume();
			stopped = false;
		}
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run : sendPLAY End");
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
						+ ":" + Thread.currentThread() + ":: onStarted  : isLive = " + syncEnabled);
	}

	/**
	 * Makes one attempt at most, and none if decodeStep ran first.
	 */
	private boolean connect() {
		int i = 0;
		while (i < 0x01 && !this.prepared) {
			// Uses the controller's address, port, URI and both socket timeouts; onConnected fires
			// only on success.
			boolean connected = rtsp.connect(
					controller.getDataSourceAddress(),
					controller.getDataSourcePort(), 
					controller.getDataSourceUri(),
					controller.getRtspSocketConnectTimeOut(),
					controller.getRtspSocketSoTimeOut()
					);
			if (connected) {
				if (controller.getOnConnectedListener() != null){
					controller.getOnConnectedListener().onConnected();
				}
				return true;
			}else {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : connect fail : "	+ i);
			}
			i++;
		}
		return false;
	}
	
	/**
	 * Sends PAUSE, then skips interleaved RTP frames (result 2) until another result arrives. -1
	 * or a non-200 status disconnects and reports E0005, and a failed send does the same at once.
	 */
	private void sendPause() {
		int rtspResult;
		if (rtsp.pause()) {
			while (true) {
				rtspResult = rtsp.receiveResponse();
				if (rtspResult == 2) {
					if (Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
									+ ":: pause : waiting for rtsp response =" + 0);
				} else if (-1 == rtspResult || !rtsp.statusCode.equals("200")) {
					if (Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
									+ ":: pause  : sendPAUSE fail #3");
					rtsp.disconnect();
					reportError(new PoaException(new ErrorObject("E0005", "Send pause fail")));
					break;
				} else {
					break;
				}
			}
		} else {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: pause : sendPAUSE fail");
			rtsp.disconnect();
			reportError(new PoaException(new ErrorObject("E0005", "Send pause fail")));
		}
	}

	/**
	 * Builds the parameter map for the receivers. Call order: connect, OPTIONS, optional auth
	 * retry, DESCRIBE, optional auth retry, SDP parsing, then one SETUP per enabled track. Each
	 * failure throws PoaException; most paths disconnect first.
	 */
	@Override
	public Map prepare(Map param) {
		SdpSession sdp = null;
		String secured = null;
		String range = null;
		Map newParam = null;
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare :param=" + param);

		// The parent's map is the one filled and returned, so its keys reach the receivers'
		// prepare calls.
		newParam = super.prepare(param);
		
		if (released) {
			return newParam;
		}
		
		if (!connect()) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(),
						getClass().getSimpleName() + ":: prepare : connect fail");
			throw new PoaException(new ErrorObject("E0017", "RTSP Connect Fail"));
		}
		
		if (!rtsp.sendOptionsWithAgent(this.controller.getAgentHeader())) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
							+ ":: prepare : sendOPTIONS fail");
			rtsp.disconnect();
			throw new PoaException(new ErrorObject("E0018", "Send option fail"));
		}
		
		// checkRtspResponse throws on a failed read. OPTIONS accepts only 200 and 401; any other
		// status disconnects and throws E0036.
		checkRtspResponse(rtsp);
		if (!rtsp.statusCode.equals("200") && !rtsp.statusCode.equals("401")) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
							+ ":: prepare : sendOPTIONS fail#2");
			rtsp.disconnect();
			ErrorObject errCode = new ErrorObject("E0036", "Recv option fail : response code=" + rtsp.statusCode);
			throw new PoaException(errCode);
		}
		
		// The server date comes from the OPTIONS response, whether it was 200 or 401.
		parseServerDate(rtsp, newParam);

		int result;
		// A 401 is retried once with the controller's credentials. A result of 0 or less, or a
		// non-200 status, throws E0029 with the mapped text; a -2 result gives "Auth Request
		// Failed : socket timeout". Without credentials it throws E0029 without disconnecting.
		if (rtsp.statusCode.equals("401")) {
			if (controller.getAuthKey1() != null && controller.getAuthKey2() != null) {
				rtsp.setCredentials(controller.getAuthKey1(), controller.getAuthKey2());
				rtsp.sendOptionsWithAgent(this.controller.getAgentHeader());
				result = rtsp.receiveResponse();
				if (result <= 0 || !rtsp.statusCode.equals("200")) {
					if (Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
									+ ":: prepare : sendOPTIONS fail#2");
					rtsp.disconnect();
					ErrorObject errCode = toErrorObject(result);
					throw new PoaException(new ErrorObject("E0029", "Auth Request Failed : " + errCode.errorMessage));
				}
			} else {
				throw new PoaException(new ErrorObject("E0029", "RTSP 401 Received"));
			}
		}

		if (!rtsp.describe(this.controller.getAgentHeader())) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
							+ ":: prepare : sendDESCRIBE fail#1");
			rtsp.disconnect();
			throw new PoaException(new ErrorObject("E0018", "Send description fail"));
		}

		checkRtspResponse(rtsp);
		// 404, 406 and 503 each throw their own code without disconnecting; 401 is retried as for
		// OPTIONS. Any other status goes on to the SDP check.
		if (rtsp.statusCode.equals("404")) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
							+ ":: prepare : recvDESCRIBE fail#1 : 404");
			throw new PoaException(new ErrorObject("E0010", "404 Not Found Received"));
		} else if (rtsp.statusCode.equals("406")) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
							+ ":: prepare : recvDESCRIBE fail#3 : 406");
			throw new PoaException(new ErrorObject("E0032", "RTSP 406 Not Acceptable Received"));
		} else if (rtsp.statusCode.equals("503")) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
							+ ":: prepare : recvDESCRIBE fail#4 : 503");
			throw new PoaException(new ErrorObject("E0035", "RTSP 503 Service Unavailable Received"));
		} else if (rtsp.statusCode.equals("401")) {
			if (controller.getAuthKey1() != null && controller.getAuthKey2() != null) {
				rtsp.setCredentials(controller.getAuthKey1(), controller.getAuthKey2());
				rtsp.describe(this.controller.getAgentHeader());
				result = rtsp.receiveResponse();
				if (result <= 0 || !rtsp.statusCode.equals("200")) {
					if (Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
									+ ":: prepare : sendOPTIONS fail#2");
					rtsp.disconnect();
					ErrorObject errCode = toErrorObject(result);
					throw new PoaException(new ErrorObject("E0029", "Auth Request Failed : " + errCode.errorMessage));
				}
			} else {
				throw new PoaException(new ErrorObject("E0029", "RTSP 401 Received"));
			}
		}
		

		sdp = rtsp.getSessionDescription();
		if (sdp == null) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
							+ ":: prepare : recvDESCRIBE fail#5");
			rtsp.disconnect();
			throw new PoaException(new ErrorObject("E0019", "no sdp found"));
		}

		// Either spelling of the range key is accepted.
		range = (String) sdp.sessionAttributes.get("range");
		if (range == null) {
			range = (String) sdp.sessionAttributes.get("Range");
		}

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: range="	+ range);

		// A non-clock range turns syncEnabled on unless it has a positive end. "npt=0-120.5"
		// splits into ["npt=0", "120.5"], giving 120 seconds (truncated), syncEnabled false and
		// totalPlayBackSec 120. "npt=now-" splits into one part, since trailing empty strings are
		// dropped, so syncEnabled stays true.
		if (range != null) {
			if (range.indexOf("clock") < 0) {
				String[] rangeArray = range.split("-");
				syncEnabled = true;
				if (rangeArray.length > 1) {
					packetCount = Double.valueOf(rangeArray[1].trim())	.intValue();
					if (Integer.valueOf(packetCount) > 0)
						syncEnabled = false;
					newParam.put("totalPlayBackSec", packetCount);
					
					if(Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + ":: totalPlayBackSec=" + packetCount);
				}
			}
		}
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "################################");
		}

		// A secured attribute needs an encryption key and a hex IV after "iv="; otherwise it
		// throws E0020. Without the attribute, data encryption is turned off.
		secured = (String) sdp.sessionAttributes.get("secured");
		if (secured != null) {
			if (controller.getEncryptionKey() == null ) {
				throw new PoaException(new ErrorObject("E0020", "SDP Contains secured attribute but no randKey exist."));
			}
			String[] secureStr = secured.split("iv=");
			String hexIv = "";
			try {
				hexIv = secureStr[1];
				byte[] tmp = Util.hexStrToByteArray(hexIv);
				controller.setCryptoIV(tmp);
			} catch (Exception e) {
				throw new PoaException(new ErrorObject("E0020", "SDP Contains secured attribute but no iv included."));
			}
		} else {
			controller.enableDataEncryption = false;
		}
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "################################ secured=" + secured);
		}
		
		// parseSdp sets the enabled flags and track ids that decide which SETUPs follow.
		newParam = parseSdp(newParam, sdp);
		
		int nextChannelId = 0;
		// Audio asks for channel 0 and moves the next free id to 2. Its receiver is prepared with
		// the map unless the sos model is 400, before the server's channel id is read.
		if (audioEnabled) {
			// audio setup
			audioChannelId = 0;

			if (rtsp.setupInterleaved("/" + audioTrackId, audioChannelId) == false) {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
								+ ":: run  : sendSETUP fail #1");
				rtsp.disconnect();
				throw new PoaException(new ErrorObject("E0018", "Send setup fail"));
			}

			checkRtspResponse(rtsp);
			if (!rtsp.statusCode.equals("200")) {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
								+ ":: run  : sendSETUP fail #2");
				rtsp.disconnect();
				ErrorObject errCode = new ErrorObject("E0036", "Recv setup fail : response code=" + rtsp.statusCode);
				throw new PoaException(errCode);
			}


			if (audioReceiver != null) {
				if(controller.getSosModel() != 400){
					audioReceiver.prepare(newParam);
				}
			}

			// The server's Transport answer decides the channel that pollStatus later matches
			// on; if it cannot be read, the requested id is kept.
			audioChannelId = parseInterleavedChannelId(rtsp, audioChannelId);
			nextChannelId = 2;
		}

		if (videoEnabled) {
			// A video track id with "2" after position 0, such as "trackID=2", asks for channel 2;
			// any other id takes nextChannelId, 0 without audio or 2 with it.
			if (videoTrackId.indexOf("2") > 0) {
				videoChannelId = 2;
			} else {
				videoChannelId = nextChannelId;
			}
			nextChannelId +=2;
			if (rtsp.setupInterleaved("/" + videoTrackId, videoChannelId) == false) {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(),
							getClass().getSimpleName() + ":: run  : sendSETUP for video  fail #1");
				rtsp.disconnect();
				throw new PoaException(new ErrorObject("E0018", "Send video setup fail"));
			}

			checkRtspResponse(rtsp);
			if (!rtsp.statusCode.equals("200")) {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(),
							getClass().getSimpleName() + ":: run  : sendSETUP for video  fail #2: rtsp.recvCommand=" + rtsp.statusCode);
				rtsp.disconnect();
				ErrorObject errCode = new ErrorObject("E0036", "Recv setup fail : response code=" + rtsp.statusCode);
				throw new PoaException(errCode);
			}

			if (videoReceiver != null) {
				if(controller.getSosModel() != 400) {
					videoReceiver.prepare(newParam);
				}
			}

			videoChannelId = parseInterleavedChannelId(rtsp, videoChannelId);
		}
		
		if (hasMetaTrack) {
			//SETUP for meta.
			if (metaTrackId.indexOf("3") > 0) {
				metaChannelId = 4;
			} else {
				metaChannelId = nextChannelId;
			}
			if (rtsp.setupInterleaved("/" + metaTrackId, metaChannelId) == false) {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(),
							getClass().getSimpleName() + ":: run  : sendSETUP for Meta  fail #1");
				rtsp.disconnect();
				throw new PoaException(new ErrorObject("E0018", "Send Meta setup fail"));
			}

			checkRtspResponse(rtsp);
			if (!rtsp.statusCode.equals("200")) {
				if (Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(),
							getClass().getSimpleName() + ":: run  : sendSETUP for Meta  fail #2");
				rtsp.disconnect();
				ErrorObject errCode = new ErrorObject("E0036", "Recv setup fail : response code=" + rtsp.statusCode);
				throw new PoaException(errCode);
			} 
	        metaChannelId = parseInterleavedChannelId(rtsp, metaChannelId);
		}

		// This check runs after the SETUPs, so a metadata-only SDP has already set up its track
		// before E0019 is thrown.
		if (!videoEnabled && !audioEnabled) {
			throw new PoaException(new ErrorObject("E0019", "no media track found in sdp"));
		}
		
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : connected!!!");

		return newParam;
	}

	/**
	 * Receives the RTSP response and throws when receiving it failed.
	 */
	private void checkRtspResponse(RtspClient rtsp) {
		// A result of 0 or less throws the mapped error, so -2 throws E0012. On success the caller
		// reads statusCode and headers.
		int err =  rtsp.receiveResponse();
		if (err <= 0) {
			throw new PoaException(toErrorObject(err));
		}
	}
}
