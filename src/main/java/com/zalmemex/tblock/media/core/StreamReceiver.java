/*
 * Splits incoming RTP packets by track and hands them to an audio receiver and a video receiver,
 * rebasing each track's timestamps so it starts at zero. Video packets are buffered in
 * pendingPackets until a marker packet arrives, then joined into one frame; when packetizationMode
 * is 3, start codes and NAL headers are rebuilt. Audio packets are unpacked according to codecType
 * and payloadType, and in sync mode 1 they may be dropped when they arrive too late. prepare
 * resets the timestamp state and creates the queue. start then starts the child receivers and a
 * thread whose run loop calls the subclass's processChunk and pollStatus.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.RtspException;
import com.zalmemex.tblock.poa.rtp.PayloadLengthCoder;
import com.zalmemex.tblock.poa.rtp.RtpPacket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class StreamReceiver extends AbstractReceiver implements Runnable {
	/**
	 * Samples per second of the audio timestamps. handleAudioPacket divides by it in sync mode 1,
	 * so it must be nonzero there.
	 */
	int clockRate;
	protected int codecType;
	final int codecPlain = 1;
	final int invalidCodec = -1;
	final int codecNone = 0;
	boolean videoEnabled = false;
	boolean audioEnabled = false;
	boolean hasMetaTrack = false;
	protected Thread receiverThread = null;
	AbstractReceiver audioReceiver;
	AbstractReceiver videoReceiver;
	/**
	 * RTP packets of the video frame being assembled, in arrival order; emptied after each marker
	 * packet.
	 */
	ArrayList pendingPackets = new ArrayList();
	/**
	 * Running byte count used to size the assembled frame buffer. Each packet adds its payload
	 * length, adjusted for header bytes stripped or start codes added.
	 */
	int pendingLength = 0;
	int packetCount = 0;
	int maxLatencyMsec = 1000;
	boolean paused = false;
	boolean syncEnabled = true;
	protected boolean released = false;
	boolean stopped = false;
	protected int audioChannelId = 0;
	protected int videoChannelId = 0;
	protected int metaChannelId = 0;
	protected int packetizationMode = 0;
	protected int videoCodecType = 0;
	protected int videoCodecClockRate = 0;
	String videoTrackId = null;
	String audioTrackId = null;
	String metaTrackId = null;
	/**
	 * Written and read only by handleAudioPacket, where it holds the previous audio timestamp
	 * before rebasing.
	 */
	long lastVideoTs = 0L;
	/**
	 * Written and read only by handleVideoPacket, where it holds the previous video timestamp
	 * before rebasing.
	 */
	long lastAudioTs = 0L;
	/**
	 * While true, the next packet of that track sets a new timestamp shift. Each handler raises
	 * the other track's flag when it rebases after a backward jump, so both tracks restart
	 * together.
	 */
	boolean audioFirstPacket = true;
	boolean videoFirstPacket = true;
	boolean sequenceStarted = true;
	/**
	 * Together with audioStartTime, anchors sync mode 1: this is the wall-clock time, and
	 * audioStartTime the media time in milliseconds, of the audio packet that set the baseline.
	 * Both are -1 until then.
	 */
	long startWallTime = -1L;
	long baseAudioTs = -1L;
	long baseVideoTs = -1L;
	long audioStartTime = -1L;
	/**
	 * Milliseconds an audio packet may trail the wall clock in sync mode 1 before it is dropped;
	 * prepare resets it to 1000.
	 */
	long maxAllowedLatencyMsec = 1000L;
	/**
	 * Set in prepare from the forcedVideoSrcWidth and forcedVideoSrcHeight parameters, and -1 when
	 * either is absent.
	 */
	int forcedVideoWidth = -1;
	int forcedVideoHeight = -1;
	int maxFrames = 20;
	int payloadType = -1;
	/**
	 * True while a video frame is partly buffered and cleared when its marker packet arrives.
	 * handleAudioPacket passes it on to the controller's stop-dropping-video-frame flag.
	 */
	boolean markerSeen = false;
	boolean prepared = false;
	long lastSentTs = 0L;

	/**
	 * run calls processChunk and then pollStatus in a loop; a pollStatus result of -1 ends the
	 * loop.
	 */
	protected abstract void processChunk();

	protected abstract int pollStatus();

	public StreamReceiver(AbstractReceiver audioReceiver, AbstractReceiver videoReceiver, Controller controller) {
		super(controller);
		this.audioReceiver = audioReceiver;
		this.videoReceiver = videoReceiver;
		this.controller = controller;
	}

	public abstract void decodeStep();

	/**
	 * Returns the length of a start code at offset: 3 for 00 00 01, 4 for 00 00 00 01, and 0
	 * otherwise. For 00 00 00 01 the 3-byte test fails on the third byte, so the 4-byte test
	 * decides.
	 */
	private int findStartCodeLength(byte[] ptr, int offset, int len) {
		if(len >= 3) {
			if(ptr[offset] == 0 && ptr[offset + 1] == 0 && ptr[offset + 2] == 1) {
				return 3;
			}

			if(len >= 4 && ptr[offset] == 0 && ptr[offset + 1] == 0 && ptr[offset + 2] == 0 && ptr[offset + 3] == 1) {
				return 4;
			}
		}

		return 0;
	}

	/**
	 * Exceptions from the controller's error callback are swallowed, so reporting does not throw
	 * out into the caller.
	 */
	protected void reportError(PoaException e) {
		if(this.controller != null) {
			try {
				this.controller.onError(e);
			}
			catch(Exception ignored) {
			}
		}

	}

	/**
	 * Returns false when the packet is dropped or only signals an empty payload, and true when it
	 * is buffered or completes a frame.
	 */
	protected boolean handleVideoPacket(RtpPacket packet) {
		// Rebases on the first video packet, or when audio and sync are on and this timestamp is
		// below lastAudioTs. For example, a first timestamp of 90000 sets the shift to 90000, so
		// that packet becomes 0 and a later one at 93000 becomes 3000.
		if(this.videoFirstPacket || this.audioEnabled && this.syncEnabled && this.lastAudioTs > packet.timestamp) {
			this.controller.setShiftTsValueForVideo(packet.timestamp);
			// A rebase after a backward jump, rather than on a first packet, also makes audio pick
			// a new shift on its next packet.
			if(!this.videoFirstPacket) {
				this.audioFirstPacket = true;
			}
			else {
				this.videoFirstPacket = false;
			}
		}

		// The raw, unshifted timestamp is stored, so the next comparison is between raw values.
		this.lastAudioTs = packet.timestamp;
		packet.timestamp -= this.controller.getShiftTsValueForVideo();
		// An empty payload is forwarded as a null buffer of length 0 and leaves the pending frame
		// untouched.
		if(packet.payloadLength == 0) {
			this.videoReceiver.receive((byte[])null, 0, 0, packet.timestamp, 776, (Object)null);
			return false;
		}
		else {
			// Only the first packet of a frame is decrypted, and only when both an IV and a key
			// are set.
			if(this.pendingPackets.size() == 0 && this.controller.getCryptoIV() != null && this.controller.getEncryptionKey() != null) {
				packet.buffer = this.controller.decrypt(packet.buffer, packet.payloadOffset);
			}

			// In mode 3, packets whose first byte holds NAL unit type 6 in its low five bits are
			// discarded without being buffered.
			if(this.packetizationMode == 3 && (packet.buffer[packet.payloadOffset] & 31) == 6) {
				return false;
			}
			else {
				this.pendingPackets.add(packet);
				boolean addStartCode;
				// A marker packet closes the frame: its length is added, all pending payloads are
				// copied into one buffer and forwarded, and the pending state is cleared.
				if(packet.marker == 1) {
					this.markerSeen = false;
					this.pendingLength += packet.payloadLength;
					addStartCode = true;
					// Mode 1 strips an 8-byte prefix from every payload, so each packet
					// contributes its length minus 8, which matches the copy below.
					if(this.packetizationMode == 1) {
						this.pendingLength -= 8;
					}
					else {
						if(this.packetizationMode == 3) {
							byte nalType = (byte)(packet.buffer[packet.payloadOffset] & 31);
							// Single NAL units (types 0 to 23) add room for a 4-byte start code. A
							// payload starting with three zero bytes adds nothing and turns off
							// the inserted start code. Type 28 fragments add 4, and any other type
							// adds a net 3.
							if(nalType >= 0 && nalType < 24) {
								this.pendingLength += 4;
							}
							else if(packet.buffer[packet.payloadOffset] == 0 && packet.buffer[packet.payloadOffset + 1] == 0 && packet.buffer[packet.payloadOffset + 2] == 0) {
								addStartCode = false;
							}
							else {
								if(nalType == 28) {
									this.pendingLength += 4;
								}
								else {
									this.pendingLength += 4 + 1;
									this.pendingLength -= 2;
								}
							}
						}
					}

					Iterator iterator = this.pendingPackets.iterator();

					RtpPacket rtp;
					// Example: in mode 3, one marker packet carrying a 100-byte single NAL unit
					// with no start code gives pendingLength 100 + 4 = 104. The copy then writes 4
					// start-code bytes plus the 100 payload bytes.
					byte[] buffer = new byte[this.pendingLength];
					int position = 0;
					while(iterator.hasNext()) {
						rtp = (RtpPacket)iterator.next();
						if(this.packetizationMode == 1) {
							System.arraycopy(rtp.buffer, rtp.payloadOffset + 8, buffer, position, rtp.payloadLength - 8);
							position += rtp.payloadLength - 8;
						}
						else if(this.packetizationMode == 3) {
							byte nalType = (byte)(rtp.buffer[rtp.payloadOffset] & 31);
							// Packets after the first have their own header stripped, one byte for
							// a single unit and two for a type 28 fragment, so the pieces join
							// into one NAL unit.
							if(position != 0) {
								if(nalType >= 0 && nalType < 24) {
									System.arraycopy(rtp.buffer, rtp.payloadOffset + 1, buffer, position, rtp.payloadLength - 1);
									position += rtp.payloadLength - 1;
								}
								else if(nalType == 28) {
									System.arraycopy(rtp.buffer, rtp.payloadOffset + 2, buffer, position, rtp.payloadLength - 2);
									position += rtp.payloadLength - 2;
								}
								else {
									Logger.error(this.getClass().getSimpleName(), "not support");
								}
							}
							else if(nalType >= 0 && nalType < 24) {
								// If the first packet already starts with a start code, it is
								// copied unchanged. Otherwise the payload goes after 4 bytes at
								// the buffer head, which are set to 00 00 00 01 when addStartCode
								// is set.
								if(this.findStartCodeLength(rtp.buffer, rtp.payloadOffset, rtp.payloadLength) > 0) {
									System.arraycopy(rtp.buffer, rtp.payloadOffset, buffer, position, rtp.payloadLength);
									position += rtp.payloadLength;
								}
								else {
									if(addStartCode) {
										buffer[0] = 0;
										buffer[1] = 0;
										buffer[2] = 0;
										buffer[3] = 1;
									}

									System.arraycopy(rtp.buffer, rtp.payloadOffset, buffer, position + 4, rtp.payloadLength);
									position += 4 + rtp.payloadLength;
								}
							}
							else if(nalType == 28) {
								// For a leading type 28 fragment, the two header bytes are
								// dropped. Unless a start code follows them, a start code and one
								// rebuilt header byte are written first, so position grows by 4 +
								// 1 + payloadLength - 2.
								if(this.findStartCodeLength(rtp.buffer, rtp.payloadOffset + 2, rtp.payloadLength) > 0) {
									System.arraycopy(rtp.buffer, rtp.payloadOffset + 2, buffer, position, rtp.payloadLength - 2);
									position += rtp.payloadLength - 2;
								}
								else {
									if(addStartCode) {
										buffer[0] = 0;
										buffer[1] = 0;
										buffer[2] = 0;
										buffer[3] = 1;
									}

									// rebuild the NAL header from the FU indicator and FU header
									buffer[4] = (byte)(rtp.buffer[rtp.payloadOffset] & 96 | rtp.buffer[rtp.payloadOffset + 1] & 31);
									// Header example: FU indicator 0x7C and FU header 0x85 give
									// (0x7C & 0x60) | (0x85 & 0x1F) = 0x65, keeping the
									// indicator's NRI bits and the header's type.
									System.arraycopy(rtp.buffer, rtp.payloadOffset + 2, buffer, position + 4 + 1, rtp.payloadLength - 2);
									position += 3 + rtp.payloadLength;
								}
							}
							else {
								Logger.error(this.getClass().getSimpleName(), "not support");
							}
						}
						else {
							// Modes other than 1 and 3 append each payload as it is.
							System.arraycopy(rtp.buffer, rtp.payloadOffset, buffer, position, rtp.payloadLength);
							position += rtp.payloadLength;
						}
					}

					// The assembled frame carries the marker packet's rebased timestamp.
					this.lastSentTs = packet.timestamp;
					this.videoReceiver.receive(buffer, 0, position, packet.timestamp, 776, (Object)null);
					if(Statistics.enabled) {
						this.statistics.updateStatistics(1201, 0);
					}

					// A registered track-data listener receives the same assembled bytes, with 2
					// as the first argument and 0 as the last.
					if(this.controller.getOnTrackDataReceivedListener() != null) {
						this.controller.getOnTrackDataReceivedListener().onTrackDataReceived(2, buffer, 0, position, packet.timestamp, 0);
					}

					// Clearing here starts the next frame empty, which also makes its first packet
					// eligible for decryption.
					this.pendingPackets.clear();
					this.pendingLength = 0;
					return true;
				}
				else {
					// A non-marker packet only adds to pendingLength, less the header bytes the
					// copy will strip from it, and stays pending.
					this.markerSeen = true;
					this.pendingLength += packet.payloadLength;
					if(this.packetizationMode == 1) {
						this.pendingLength -= 8;
					}
					else {
						if(this.packetizationMode != 3) {
							return true;
						}

						byte nalType = (byte)(packet.buffer[packet.payloadOffset] & 31);
						if(nalType >= 0 && nalType < 24) {
							--this.pendingLength;
						}
						else if(nalType == 28) {
							this.pendingLength -= 2;
						}
						else {
							Logger.error(this.getClass().getSimpleName(), "not support");
						}
					}

					return true;
				}
			}
		}
	}

	/**
	 * Returns false when the payload is empty or the packet is dropped as late, and true
	 * otherwise, including for payload types it does not forward.
	 */
	protected boolean handleAudioPacket(RtpPacket packet) {
		if(Statistics.enabled) {
			this.statistics.updateStatistics(1200, packet.timestamp);
		}

		if(this.markerSeen) {
			this.controller.setStopDroppingVideoFrameDueToNetworkLatency(true);
		}
		else {
			this.controller.setStopDroppingVideoFrameDueToNetworkLatency(false);
		}

		// The empty-payload check comes before rebasing, so the null signal carries the raw
		// timestamp, unlike on the video path.
		if(packet.payloadLength == 0) {
			this.audioReceiver.receive((byte[])null, 0, 0, packet.timestamp, 775, (Object)null);
			return false;
		}
		else {
			// Uses the same rebasing as video, with lastVideoTs holding the previous audio
			// timestamp. A rebase after a backward jump sets videoFirstPacket, so video rebases
			// too.
			if(this.audioFirstPacket || this.videoEnabled && this.syncEnabled && this.lastVideoTs > packet.timestamp) {
				this.controller.setShiftTsValueForAudio(packet.timestamp);
				if(Logger.isDebugEnabled()) {
					Logger.debug(this.getClass().getSimpleName(), "shiftValueForAudio=" + this.controller.getShiftTsValueForAudio());
				}

				if(!this.audioFirstPacket) {
					this.videoFirstPacket = true;
				}
				else {
					this.audioFirstPacket = false;
				}
			}

			this.lastVideoTs = packet.timestamp;
			packet.timestamp -= this.controller.getShiftTsValueForAudio();
			// In sync mode 1, the first audio packet, or any packet while a video rebase is
			// pending, resets the baseline. Later packets are dropped when they fall more than
			// maxAllowedLatencyMsec behind the wall clock.
			if(this.controller.playSyncMode == 1) {
				if(this.audioStartTime != -1L && !this.videoFirstPacket) {
					// Example: with clockRate 8000 and a baseline media time of 0, a packet at
					// timestamp 16000 is 2000 ms of media. If 3500 ms have passed, 3500 - 1000 =
					// 2500 > 2000, so the packet is dropped.
					if(System.currentTimeMillis() - this.startWallTime - this.maxAllowedLatencyMsec > packet.timestamp * 1000L / (long)this.clockRate - this.audioStartTime) {
						if(Logger.isDebugEnabled()) {
							Logger.debug(this.getClass().getSimpleName(), "rtppacket discarded due to time out: passed time msec=" + (System.currentTimeMillis() - this.startWallTime) + ": startTimeOfAudioBasedOnTS=" + this.audioStartTime + ": recv packet time msec=" + packet.timestamp * 1000L / (long)this.clockRate + ": maxAllowedLatencyMSec=" + this.maxAllowedLatencyMsec);
						}

						return false;
					}
				}
				else {
					this.audioStartTime = packet.timestamp * 1000L / (long)this.clockRate;
					this.startWallTime = System.currentTimeMillis();
				}
			}

			// Unlike video, every audio packet is decrypted when both an IV and a key are set.
			if(this.controller.getCryptoIV() != null && this.controller.getEncryptionKey() != null) {
				packet.buffer = this.controller.decrypt(packet.buffer, packet.payloadOffset);
			}

			// Codec type 1 is split by payloadType 100, 110 or 111. Any other payload type
			// forwards nothing but still returns true.
			if(this.codecType == 1) {
				if(this.payloadType == 100) {
					// The data, start and length that PayloadLengthCoder decodes are forwarded as
					// they are.
					PayloadLengthCoder coder = new PayloadLengthCoder(packet.buffer, packet.payloadOffset);
					coder.decodeLength();
					if(this.audioReceiver != null) {
						this.audioReceiver.receive(coder.data, coder.end, coder.length, packet.timestamp, 775, true);
					}
				}
				else if(this.payloadType == 110) {
					// one-byte AU headers; the header section length is given in bits
					int packetEnd = Math.min(packet.buffer.length, packet.payloadOffset + packet.payloadLength);
					// The header length is read from fixed buffer bytes 12 and 13, and frames
					// start right after the header bytes, at 14 + headerBytes. Packets too short
					// for this are dropped.
					if(packetEnd < 14) {
						return false;
					}

					// Example: bytes 0x00 0x10 give 16 bits, so headerBytes is 2 and the first
					// frame starts at 16.
					int headerBytes = ((packet.buffer[12] & 255) << 8 | packet.buffer[13] & 255) / 8;
					int frameOffset = 14 + headerBytes;
					if(frameOffset > packetEnd) {
						return false;
					}

					for(int index = 0; index < headerBytes; index++) {
						// Each header byte holds a frame length in its upper six bits, so 0x28
						// gives 40 >>> 2 = 10 bytes. Frames are forwarded in order from the same
						// buffer, and a length that overruns the packet ends the loop.
						int frameLength = (packet.buffer[14 + index] & 255) >>> 2;
						if(frameLength > packetEnd - frameOffset) {
							break;
						}
						this.audioReceiver.receive(packet.buffer, frameOffset, frameLength, packet.timestamp, 775, true);
						frameOffset += frameLength;
					}

					return true;
				}
				else if(this.payloadType == 111) {
					// two-byte AU headers; the header section length is given in bits
					int packetEnd = Math.min(packet.buffer.length, packet.payloadOffset + packet.payloadLength);
					if(packetEnd < 14) {
						return false;
					}

					int headerBytes = ((packet.buffer[12] & 255) << 8 | packet.buffer[13] & 255) / 8;
					int frameOffset = 14 + headerBytes;
					if(frameOffset > packetEnd) {
						return false;
					}

					// Each two-byte header holds a 13-bit frame length above 3 low bits, so 0x01
					// 0x40 gives 320 >>> 3 = 40 bytes. An odd trailing header byte is ignored.
					for(int index = 0; index + 1 < headerBytes; index += 2) {
						int frameLength = ((packet.buffer[14 + index] & 255) << 8 | packet.buffer[14 + index + 1] & 255) >>> 3;
						if(frameLength > packetEnd - frameOffset) {
							break;
						}
						this.audioReceiver.receive(packet.buffer, frameOffset, frameLength, packet.timestamp, 775, true);
						frameOffset += frameLength;
					}

					return true;
				}
			}
			else if(this.codecType != 4 && this.codecType != 5) {
				// Codec types 4 and 5 forward the whole payload. Type 3 skips its first byte, 2
				// skips four, 6 forwards it whole, and any other type forwards nothing.
				if(this.codecType == 3) {
					if(this.audioReceiver != null) {
						this.audioReceiver.receive(packet.buffer, packet.payloadOffset + 1, packet.payloadLength - 1, packet.timestamp, 775, true);
					}
				}
				else if(this.codecType == 6) {
					if(this.audioReceiver != null) {
						this.audioReceiver.receive(packet.buffer, packet.payloadOffset, packet.payloadLength, packet.timestamp, 775, true);
					}
				}
				else if(this.codecType == 2) {
					if(this.audioReceiver != null) {
						this.audioReceiver.receive(packet.buffer, packet.payloadOffset + 4, packet.payloadLength - 4, packet.timestamp, 775, true);
					}
				}
			}
			else if(this.audioReceiver != null) {
				this.audioReceiver.receive(packet.buffer, packet.payloadOffset, packet.payloadLength, packet.timestamp, 775, true);
			}

			return true;
		}
	}

	/**
	 * Metadata packets go only to a registered track-data listener, with 9 as the first argument;
	 * they are neither decrypted nor rebased.
	 */
	protected boolean handleMetadataPacket(RtpPacket packet) {
		if(this.controller.getOnTrackDataReceivedListener() != null) {
			this.controller.getOnTrackDataReceivedListener().onTrackDataReceived(9, packet.buffer, packet.payloadOffset, packet.payloadLength, packet.timestamp, 1);
		}

		return true;
	}

	/**
	 * Resets the frame and timestamp state, replaces the queue and zeroes both controller shifts,
	 * so the next packet of each track rebases afresh. Returns the given map, or a new empty one
	 * for null.
	 */
	@Override
	public Map prepare(Map params) {
		if(Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: prepare : param=" + params);
		}

		this.packetCount = 0;
		this.prepared = false;
		this.queue = new ReceiverQueue();
		if(params == null) {
			params = new HashMap();
		}

		this.lastVideoTs = 0L;
		this.lastAudioTs = 0L;
		this.audioFirstPacket = true;
		this.videoFirstPacket = true;
		this.controller.setShiftTsValueForAudio(0L);
		this.controller.setShiftTsValueForVideo(0L);
		this.startWallTime = -1L;
		this.baseAudioTs = -1L;
		this.baseVideoTs = -1L;
		this.audioStartTime = -1L;
		this.maxAllowedLatencyMsec = 1000L;
		// Both dimensions must be present. They are cast to String and parsed, so a non-String
		// value throws ClassCastException and a non-numeric one throws NumberFormatException.
		if(params.get("forcedVideoSrcWidth") != null && params.get("forcedVideoSrcHeight") != null) {
			this.forcedVideoWidth = (new Integer((String)params.get("forcedVideoSrcWidth"))).intValue();
			this.forcedVideoHeight = (new Integer((String)params.get("forcedVideoSrcHeight"))).intValue();
		}
		else {
			this.forcedVideoWidth = -1;
			this.forcedVideoHeight = -1;
		}

		return params;
	}

	/**
	 * A child is released only if this receiver is not yet released, the child exists, its track
	 * is enabled and getSosModel() is not 400. The released flag is not set here.
	 */
	@Override
	public void release() {
		if(!this.released && this.audioReceiver != null && this.audioEnabled) {
			if(this.controller.getSosModel() != 400) {
				this.audioReceiver.release();
			}
		}

		if(!this.released && this.videoReceiver != null && this.videoEnabled) {
			if(this.controller.getSosModel() != 400) {
				this.videoReceiver.release();
			}
		}

	}

	/**
	 * Runs on the thread made by start. The started and stopped notifications are skipped once
	 * released is set.
	 */
	@Override
	public void run() {
		if(Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "StreamReceiver :: run : interrupted=" + Thread.currentThread().isInterrupted() + ", uri=" + this.controller.getDataSourceUri());
		}

		if(!this.released) {
			this.notifyReceiverStarted(this.getClass().getName());
		}

		try {
			Calendar.getInstance();
			// Ends when the thread is interrupted or pollStatus returns -1; an exception from
			// either step also ends it.
			while(!Thread.currentThread().isInterrupted()) {
				this.processChunk();
				if(this.pollStatus() == -1) {
					break;
				}
			}
		}
		catch (Exception e) {
			if(Logger.isErrorEnabled()) {
				Logger.error(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: " + "run exception : " + e.getMessage(), e);
			}

			// Any exception other than InterruptedException is reported to the controller as an
			// RtspException with code E0003.
			if(!(e instanceof InterruptedException)) {
				this.reportError(new RtspException(new ErrorObject("E0003", "StreamReceiver thread died")));
			}
		}

		if(!this.released) {
			this.notifyReceiverStopped(this.getClass().getName());
		}

		if(Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "StreamReceiver :: run end");
		}

	}

	/**
	 * Children start only when this receiver is neither stopped nor released, the controller
	 * exists, its state is not 1004 and getSosModel() is not 400.
	 */
	@Override
	public void start() {
		if(Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: start : " + this.audioFirstPacket + " : " + this.videoFirstPacket);
		}

		if(!this.stopped && !this.released && this.controller != null && this.controller.getState() != 1004) {
			if(this.audioEnabled && this.audioReceiver != null && this.controller.getSosModel() != 400) {
				this.audioReceiver.start();
			}

			if(this.videoEnabled && this.videoReceiver != null && this.controller.getSosModel() != 400) {
				this.videoReceiver.start();
			}
		}

		// The receiver thread is created and started whatever the check above decided, and each
		// call makes a new thread.
		this.receiverThread = new Thread(this, this.getClass().getSimpleName() + "_Thread");
		this.receiverThread.start();
	}
}
