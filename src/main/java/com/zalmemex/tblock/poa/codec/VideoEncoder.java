/*
 * Turns raw camera frames into encoded video and passes the output to a next receiver. prepare
 * calls initEncoder, which picks a NativeVideoEncoder, H264Encoder or MPEG4Encoder from the
 * controller's encoding type, hardware mode, model and video size; the H264Encoder path also sets
 * up a TFT color converter and its buffers. Frames reach a NativeVideoEncoder directly from
 * receive. Other encoders get their frames through a queue that start creates and that a thread
 * drains through run and encodeFrame. getDecoderConfig fills configData, which encodeFrame sends
 * once before the first encoded output, and stop, release and updateVideoSize tear down this
 * shared state, with updateVideoSize rebuilding the encoder from the map saved by prepare.
 */
package com.zalmemex.tblock.poa.codec;

import android.graphics.ImageFormat;
import android.os.Build;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class VideoEncoder extends AbstractReceiver implements Runnable {
	/**
	 * Length of the output array that encodeFrame allocates for each frame; encode is given this
	 * length as its limit, so one encoded frame can be at most 50000 bytes here.
	 */
	private int bufferSize = 50000;

	/**
	 * The encoder actually used, chosen in initEncoder; every native call in this class goes
	 * through this instance and its own handlePtr.
	 */
	protected VideoEncoder encoder;
	/**
	 * Native handle passed to encode, getDecoderConfiguration and uninitialize; release sets it to
	 * 0 after uninitializing, and getDecoderConfig treats 0 as having no configuration.
	 */
	protected int handlePtr;

	protected Thread encoderThread = null;
	/**
	 * When true, prepare, start, stop and release are not forwarded to nextReceiver, but
	 * encodeFrame still delivers encoded data to it.
	 */
	private boolean bypassReceiver = false;
	protected boolean running = false;

	/**
	 * Used only on the H264Encoder path; outputBuffer holds the copied raw frame as the
	 * converter's source, and inputBuffer receives the converted data that is encoded.
	 */
	TFT colorConverter = null;
	ByteBuffer inputBuffer = null;
	ByteBuffer outputBuffer = null;
	
	/**
	 * Conversion target used instead of the two direct buffers when the SDK level is below 14.
	 */
	byte[] convertBuffer = null;
	
	/**
	 * Reset to false by stop and updateVideoSize so configData is sent again before the next
	 * encoded output.
	 */
	protected boolean configSent = false;
	/**
	 * Layout is 00 00 00 01, sps, 00 00 00 01, pps, built by getDecoderConfig; encodeFrame sends
	 * it without the first four bytes.
	 */
	protected byte[] configData = null;
	
	boolean useHwCodec = false;
	
	/**
	 * Kept so updateVideoSize can rerun initEncoder with the same keys, including 1402.
	 */
	Map preparedParams = null;

	int videoWidth;
	int videoHeight;
	

	/**
	 * Constructor
	 */
	public VideoEncoder() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
					+ ":: VideoEncoder 2");
		}
	}

	/**
	 * Constructor
	 * 
	 * @param receiver
	 */
	public VideoEncoder(AbstractReceiver receiver, Controller controller,
			boolean bypassReceiver) {
		super(controller);
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass()
					.getSimpleName() + ":: VideoEncoder() receiver : "
					+ receiver);
		}
		this.nextReceiver = receiver;
		this.bypassReceiver = bypassReceiver;
	}
	
	@Override
	public Map prepare(Map params) {
		// Remembered so updateVideoSize can return early when asked for the same size.
		videoWidth = controller.getVideoWidth();
		videoHeight = controller.getVideoHeight();
		
		// initEncoder reads key 1402 next: the controller's hardware codec mode decides
		// useHwCodec. This also holds when updateVideoSize reinitialises from the same map.
		params.put(1402, controller.getModeHwCodec());
		
		initEncoder(params);
		
		// getDecoderConfig needs the encoder that initEncoder just created; for the H264Encoder
		// path it also fills configData as a side effect.
		params.put("videoDecoderConfiguration", getDecoderConfig());
		// Lifecycle calls go to nextReceiver only for announceAVType 1601 or 1602; start, stop and
		// release use the same test.
		if (controller.announceAVType == 1601
				|| controller.announceAVType == 1602) {
			if (!bypassReceiver && nextReceiver != null) {
				nextReceiver.prepare(params);
			}
		}
		
		preparedParams = params;
		return params;
	}

	/**
	 * Pass the data to its next receiver. The method is called by another
	 * receiver.
	 */
	@Override
	public void receive(byte[] data, int offset, int length, long timeStamp,
			int dataType, Object extra) {
		// The frame is always tagged with the fixed value 776, not with the dataType argument.
		AudioFrame frame = new AudioFrame(data, offset, length, 776, timeStamp, extra);
		
		try {
			if (this.encoder != null) {
				// A NativeVideoEncoder encodes on the caller's thread with an input index taken
				// from the encoder; every other encoder gets the frame through the queue that the
				// encoder thread drains.
				if (this.encoder instanceof NativeVideoEncoder) {
					int index = 0;
					if (encoder != null) {
						index = encoder.acquireInputIndex();
						encoder.processFrame(index, frame, nextReceiver);
					}
				} else {
					// queue is null until start runs, so frames received before then are dropped.
					if (queue != null) {
						queue.add(frame);
					}
				}
				
				if (Statistics.enabled) {
					// Records the current queue depth under statistic 1255.
					statistics.updateStatistics(1255, queue.size());
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException in the hand-off is printed and the frame is dropped, so it
			// does not reach the caller.
			e.printStackTrace();
		}
	}

	/**
	 * The base version does nothing and returns 0; receive calls processFrame on the encoder
	 * field.
	 */
	protected int processFrame(int dataType, AudioFrame frame, AbstractReceiver nextReceiver) {
		return 0;
	}

	/**
	 * Frees up all resources.
	 */
	@Override
	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
					+ ":: release");
		}

		if (controller.announceAVType == 1601
				|| controller.announceAVType == 1602) {
			if (!bypassReceiver && nextReceiver != null) {
				nextReceiver.release();
			}
		}

		if (encoder != null) {
			// Native handles of non-native encoders are freed through uninitialize only when
			// non-zero; native encoders get release instead, and in both cases the field is
			// cleared.
			synchronized (encoder) {
				if (!(encoder instanceof NativeVideoEncoder)) {
					Logger.debug(getClass().getSimpleName(),
							"H264Encoder release encoder.handlePtr : "
									+ encoder.handlePtr);
					if (encoder.handlePtr != 0) {
						encoder.uninitialize(encoder.handlePtr);
					}
					encoder.handlePtr = 0;
				} else {
					if (encoder != null) {
						encoder.release();
					}
				}
				encoder = null;
			}
		}
		
		if (colorConverter != null) {
			colorConverter.release();
			colorConverter = null;
		}
	}

	@Override
	public void run() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: run ");
		}
		notifyReceiverStarted(this.getClass().getName());
		
		try {
			// queue.take blocks until a frame arrives; the interrupt sent by stop or
			// updateVideoSize ends the loop, normally through an InterruptedException caught
			// below.
			while (!Thread.currentThread().isInterrupted()) {
				AudioFrame frame = queue.take();

				if (frame != null) {
					encodeFrame(frame);
				} else {
					// A null frame stops the loop by setting the thread's interrupt flag.
					Thread.currentThread().interrupt();
				}
			}
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) {
				Logger.error(
						this.getClass().getSimpleName(),
						this.getClass().getSimpleName() + ":: interrupted??? :"
								+ e.getMessage(), e);
			}

			// InterruptedException is the normal stop path; any other exception is reported to the
			// controller as error E0023, and a failure while reporting is only logged.
			if (!(e instanceof InterruptedException)) {
				try {
					if (controller != null)
						controller
								.onError(new CodecException(
										new ErrorObject(
												"E0023",
												"Video Encoder thread died"), e));
				} catch (Exception ee) {
					if (Logger.isErrorEnabled()) {
						Logger.error(
								this.getClass().getSimpleName(),
								Thread.currentThread().getName() + " : "
										+ this.getClass().getSimpleName()
										+ ":: " + ee.getMessage(), ee);
					}
				}
			}
		}

		// Reached after both normal and failed exits of the loop.
		notifyReceiverStopped(this.getClass().getName());
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: run end");
		}
	}

	@Override
	public void start() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start begin");
		}
		Util.setServiceBeginTime();
		if (controller.announceAVType == 1601
				|| controller.announceAVType == 1602) {
			if (!bypassReceiver && nextReceiver != null) {
				nextReceiver.start();
			}
		}

		// A fresh queue on every start, so anything left in an older queue is discarded.
		queue = new ReceiverQueue();

		encoderThread = new Thread(this, getClass().getSimpleName() + "_Thread");
		encoderThread.start();

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start end");
		}
	}

	@Override
	public void stop() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop");
		}

		// Interrupting and joining before the queue is cleared and configSent is reset ensures no
		// encodeFrame call is still running on the old thread.
		if (encoderThread != null && encoderThread.isAlive()) {
			encoderThread.interrupt();
			try {
				encoderThread.join();
			} catch (Exception e) {
				if (Logger.isWarnEnabled()) {
					e.printStackTrace();
				}
			}
			encoderThread = null;
		}

		if (controller.announceAVType == 1601
				|| controller.announceAVType == 1602) {
			if (!bypassReceiver && nextReceiver != null) {
				nextReceiver.stop();
			}
		}

		if (queue != null) {
			queue.clear();
		}

		configSent = false;
	}

	private void encodeFrame(AudioFrame frame) {
		// A new array for each frame, so an array already handed downstream is not overwritten by
		// the next encode.
		byte[] output = new byte[bufferSize];
		
		int bytesEncoded = 0;
		
		long processBeginTime = System.currentTimeMillis();
		
		// Only the H264Encoder path reaches this branch for type 3, because receive hands frames
		// for a NativeVideoEncoder straight to that encoder without queueing them.
		if (controller.videoEncodingType == 3) {
			int dataLength = frame.length;
			
			if (Build.VERSION.SDK_INT >= 14) {
				outputBuffer.position(0);
				outputBuffer.clear();
				
				// Copies the whole frame.data array; it must fit in the buffer of width*height*3/2
				// bytes, for example 460800 bytes at 640x480.
				outputBuffer.put(frame.data);
				
				colorConverter.transformByteBuffers(outputBuffer, dataLength, inputBuffer, dataLength);
				
				// The converted data in inputBuffer is read through its backing array and passed
				// to the byte-array encode overload.
				bytesEncoded
					= encoder.encode(inputBuffer.array(), dataLength, output, output.length, encoder.handlePtr);
			} else {
				colorConverter.transformBytes(frame.data, dataLength, convertBuffer, dataLength);
			
				bytesEncoded
					= encoder.encode(convertBuffer, dataLength, output, output.length, encoder.handlePtr);
			}
		} else {
			bytesEncoded
				= encoder.encode(frame.data, frame.length, output, output.length, encoder.handlePtr);
		}
		
		if (Statistics.enabled) {
			// Records how long the encode took, in milliseconds, under statistic 1253.
			statistics.updateStatistics(1253, (int)(System.currentTimeMillis() - processBeginTime));
		}
		

		frame.data = null;
		
		if (bytesEncoded > 0) {
			if (!configSent) {
				configSent = true;
				
				// Sent only with the first successful output after a reset; skipping four bytes
				// sends sps, the second start code and pps.
				if (configData != null && nextReceiver != null) {
					nextReceiver.receive(configData, 4, configData.length - 4,
							frame.timeStamp, frame.dataType, frame.extra);
				}
			}
			
			int startPos = 0;
			
			// For type 3 the first four bytes of the output are not passed to nextReceiver.
			if (controller.videoEncodingType == 3) {
				startPos = 4;
			}
			
			// frames starting with an SEI NAL unit (00 00 01 06) are not passed on
			if (!(output[0] == 0 && output[1] == 0
					&& output[2] == 1 && output[3] == 6)) {
				if (nextReceiver != null) {
					nextReceiver.receive(output, startPos, bytesEncoded - startPos,
							frame.timeStamp, frame.dataType, frame.extra);
				}

				if (controller.getOnCaptureDataEncodedListener() != null) {
					// The listener gets the full output from offset 0, including any leading bytes
					// that nextReceiver does not receive, with the fixed type value 2.
					controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(2, output, 0, bytesEncoded, frame.timeStamp);
				}
			}
		}
	}

	private void initEncoder(Map params) {
		// Without key 1402 useHwCodec keeps its previous value.
		if (params.get(1402) != null) {
			int encodingCodec = (Integer) params.get(1402); 
			// Hardware modes 1 and 3 select the hardware encoder; any other mode selects software.
			useHwCodec = encodingCodec == 3 || encodingCodec == 1;
		}
		
		Logger.debug(getClass().getSimpleName(), "VideoEncoder isUseHWCodec : " + useHwCodec);
		
		// Only encoding types 3 and 2 are supported here; any other type throws a CodecException
		// before encoder.prepare runs.
		switch (controller.videoEncodingType) {
		case 3:
		{
			if (useHwCodec) {
				if (Build.VERSION.SDK_INT >= 16) {
					this.encoder = new NativeVideoEncoder(controller);
				} else {
					// The hardware path needs SDK level 16 or higher.
					throw new PoaException(new ErrorObject("E0016", "Android is less than jellybean. so HW encoder can't use."));
				}
			} else {
				// For models 100, 200 and 210 a NativeVideoEncoder is used only on SDK 16 or later
				// and only for sizes above the small-size threshold; otherwise the H264Encoder
				// path below is used.
				if (
						controller.getSosModel() == 100
						|| controller.getSosModel() == 200
						|| controller.getSosModel() == 210
						) {
					boolean overOrigHD = false;
	
					// Worked cases: 320x240 fails the outer test; 240x320 passes the outer test
					// but fails the inner one; 640x480 passes both, so only it sets overOrigHD.
					if (controller.getVideoWidth() > 320 || controller.getVideoHeight() > 240) {
						if (controller.getVideoWidth() > 240 || controller.getVideoHeight() > 320) {
							overOrigHD = true;
						}
					}
	
					if (Build.VERSION.SDK_INT >= 16 && overOrigHD) {
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + "NativeVideoEncoder init");
						this.encoder = new NativeVideoEncoder(controller);
					} else {
						this.encoder = new H264Encoder(controller);
		
						if (Build.VERSION.SDK_INT >= 14) {
							// Sized for 12 bits per pixel, so 640x480 gives 640*480*3/2 = 460800
							// bytes.
							inputBuffer
								= ByteBuffer.allocateDirect(controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2);
							outputBuffer
								= ByteBuffer.allocateDirect(controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2);
						} else {
							convertBuffer = new byte[controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2];
						}
		
						colorConverter = new TFT(TFT.MODE_VIDEO);
		
						Map configMap = new HashMap();
		
						int videoWidth = controller.getVideoWidth();
						int videoHeight = controller.getVideoHeight();
		
						// For 90 and 270 degree rotation the converter is told the swapped width
						// and height; the buffer sizes are unchanged because the product is the
						// same.
						if (controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
							videoWidth = controller.getVideoHeight();
							videoHeight = controller.getVideoWidth();
						}
		
						configMap.put("videoWidth", "" + videoWidth);
						configMap.put("videoHeight", "" + videoHeight);
		
						// An NV21 preview selects TFT.COLOR_SPACE_NV21; any other preview format
						// selects TFT.COLOR_SPACE_NV12.
						int previewColorSpace
							= DeviceCharacteristicHandler.getPreviewFormat() == ImageFormat.NV21
								? TFT.COLOR_SPACE_NV21 : TFT.COLOR_SPACE_NV12;
		
						// The converter turns the preview color space into I420.
						configMap.put("inColorSpace", previewColorSpace);
						configMap.put("outColorSpace", TFT.COLOR_SPACE_I420);
		
						colorConverter.prepare(configMap);
					}
				} else {
					// Other models always use the H264Encoder with the same converter setup as the
					// branch above.
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + "SW VideoEncoder init");
					this.encoder = new H264Encoder(controller);
	
					if (Build.VERSION.SDK_INT >= 14) {
						inputBuffer
							= ByteBuffer.allocateDirect(controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2);
						outputBuffer
							= ByteBuffer.allocateDirect(controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2);
					} else {
						convertBuffer = new byte[controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2];
					}
	
					colorConverter = new TFT(TFT.MODE_VIDEO);
	
					Map configMap = new HashMap();
	
					int videoWidth = controller.getVideoWidth();
					int videoHeight = controller.getVideoHeight();
	
					if (controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
						videoWidth = controller.getVideoHeight();
						videoHeight = controller.getVideoWidth();
					}
	
					configMap.put("videoWidth", "" + videoWidth);
					configMap.put("videoHeight", "" + videoHeight);
	
					int previewColorSpace;
	
					if (DeviceCharacteristicHandler.getPreviewFormat() == ImageFormat.NV21) {
						previewColorSpace = TFT.COLOR_SPACE_NV21;
					} else {
						previewColorSpace = TFT.COLOR_SPACE_NV12;
					}
					configMap.put("inColorSpace", previewColorSpace);
					configMap.put("outColorSpace", TFT.COLOR_SPACE_I420);
	
					colorConverter.prepare(configMap);
				}
			}
		}
		break;

		case 2:
		{
			// No color conversion for this encoder: encodeFrame passes frame.data unchanged.
			encoder = new MPEG4Encoder(controller);
		}
		break;

		default:
			throw new CodecException(new ErrorObject("E0016", "unsupported video codec"));
		}
		
		// The chosen encoder is prepared with the same parameter map.
		encoder.prepare(params);
	}

	/**
	 * The base version returns -1; receive calls it on the encoder field.
	 */
	protected int acquireInputIndex() {
		return -1;
	}

	public void updateVideoSize(int width, int height) {
		Logger.debug(getClass().getSimpleName(), "updateVideoInfo controller.videoEncodingType  : " + controller.videoEncodingType);
		// Type 1 is ignored, and a call with an unchanged size returns without doing anything.
		if (controller.videoEncodingType != 1) {
			if (videoWidth == width && videoHeight == height) {
				return;
			}

			videoWidth = width;
			videoHeight = height;

			// The encoder thread is stopped before the encoder is released so encodeFrame cannot
			// use a freed handle.
			if (encoderThread != null && encoderThread.isAlive()) {
				encoderThread.interrupt();
				try {
					encoderThread.join();
				} catch (Exception e) {
					if (Logger.isWarnEnabled()) {
						e.printStackTrace();
					}
				}
				encoderThread = null;
			}

			if (queue != null) {
				queue.clear();
			}

			configSent = false;
			
			if (encoder != null) {
				if (!(encoder instanceof NativeVideoEncoder)) {
					Logger.debug(getClass().getSimpleName(),
							"H264Encoder release encoder.handlePtr : " + encoder.handlePtr);
					// The native handle is freed here without forwarding any lifecycle call to
					// nextReceiver.
					encoder.uninitialize(encoder.handlePtr);
				} else {
					encoder.release();
				}
				encoder = null;
			}
			
			if (colorConverter != null) {
				colorConverter.release();
				colorConverter = null;
			}

			// Needs an earlier prepare, since preparedParams is null until then; initEncoder sizes
			// its buffers from the controller's video size, not from the width and height
			// arguments.
			initEncoder(preparedParams);

			// Called only to rebuild configData; with configSent false the new configuration goes
			// out before the next encoded output.
			getDecoderConfig();

			// The new thread drains the existing, just-cleared queue.
			encoderThread
				= new Thread(this, getClass().getSimpleName() + "_Thread");
			encoderThread.start();
		}
	}

	/**
	 * Encodes a frame with the native encoder.
	 */
	protected native int encode(byte[] buffer, int length, byte[] out, int outLength,
			int handlePtr);
	
	protected native int encode(ByteBuffer inBuffer, int length, ByteBuffer outBuffer, int outLength,
			int handlePtr);
	
	protected native int getDecoderConfiguration(byte[] buffer, int length, int handlePtr);
	
	protected native int initialize();
	
	protected native int uninitialize(int handlePtr);
	
	protected native int configure(int[] buffer, int length, int handlePtr);
	
	/**
	 * The base version returns an empty string; getDecoderConfig returns this value when the
	 * encoder is a NativeVideoEncoder.
	 */
	protected String getExtraConfig() {
		return "";
	}
	
	public String getDecoderConfig() {
		byte[] decoderConfiguration = new byte[2048];
		
		// For type 2, bytes 1 and 2 hold a big-endian length and the configuration starts at
		// offset 3; for example bytes 0x00 and 0x1A give 26 bytes, returned as hex.
		if (controller.videoEncodingType == 2) {
			int result = encoder.getDecoderConfiguration(decoderConfiguration,
					decoderConfiguration.length, encoder.handlePtr);
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(),
						"getDecoderConfiguration : result=" + result);
			}
			
			// A negative native result returns null instead of a string.
			if (result < 0) {
				return null;
			}

			int len = (decoderConfiguration[1] & 0xFF) * 256 + (decoderConfiguration[2] & 0xFF);
			if (Logger.isDebugEnabled()) {
				Logger.debug(
						getClass().getSimpleName(),
						Util.byteArrayToHex(decoderConfiguration, 3, len));
			}
			
			return Util.byteArrayToHex(decoderConfiguration, 3, len);
		} else if (controller.videoEncodingType == 3
				&& !(encoder instanceof NativeVideoEncoder)) {
			// With a zero handle nothing is read and the method falls through to return an empty
			// string.
			if (encoder.handlePtr != 0) {
				int result
					= encoder.getDecoderConfiguration(decoderConfiguration,
							decoderConfiguration.length, encoder.handlePtr);
				
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "getDecoderConfiguration : result=" + result);
				}
				
				ByteBuffer buffer = ByteBuffer.wrap(decoderConfiguration);
				// The buffer holds little-endian shorts: an entry count, then a length before each
				// entry; bytes 0x0A 0x00 give a 10-byte entry.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				
				short size = buffer.getShort();
				
				byte[] sps = null;
				byte[] pps = null;
				
				// entries: length-prefixed SPS, PPS and a third entry that is skipped
				for (int i = 0; i < size; i++) {
					short length;
					
					switch (i) {
					case 0:
						length = buffer.getShort();
						sps = new byte[length];
						buffer.get(sps, 0, length);
						break;
					case 1: 
						length = buffer.getShort();
						pps = new byte[length];
						buffer.get(pps, 0, length);
						break;
					case 2:
						length = buffer.getShort();
						buffer.get(new byte[length], 0, length);
						break;
					default:
						break;
					}
				}

				// For example a 10-byte sps and a 4-byte pps give 4 + 10 + 4 + 4 = 22 bytes.
				configData
					= new byte[4 + sps.length + 4 + pps.length];
				
				byte[] prefix = new byte[4];
				// Only the last byte is set, so the prefix is 00 00 00 01.
				prefix[3] = 1;
				
				int idx = 0;
				
				System.arraycopy(prefix, 0, configData, idx, prefix.length);
				idx += prefix.length;
				
				System.arraycopy(sps, 0, configData, idx, sps.length);
				idx += sps.length;

				System.arraycopy(prefix, 0, configData, idx, prefix.length);
				idx += prefix.length;
				
				System.arraycopy(pps, 0, configData, idx, pps.length);
				
				// Returns the Base64 of sps and pps separated by a comma; prepare stores this
				// under videoDecoderConfiguration.
				return (Util.encodeToBase64(sps) + "," + Util.encodeToBase64(pps));
			}
		} else if (controller.videoEncodingType == 3
				&& encoder instanceof NativeVideoEncoder) {
			if (encoder != null) {
				return encoder.getExtraConfig();
			}
		}
		// Also returned for a type 3 software encoder with a zero handle.
		return "";
	}
}
