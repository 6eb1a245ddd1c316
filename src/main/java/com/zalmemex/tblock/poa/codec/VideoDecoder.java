/*
 * Decodes a stream of encoded video samples and hands decoded frames to a downstream receiver.
 * prepare reads the codec type from the parameter map and builds an inner VideoDecoder
 * (MPEG4Decoder, H264Decoder or NativeVideoDecoder) that does the actual decoding; type 1 skips
 * decoding, so receive forwards samples straight on and no queue or thread is used. For other
 * types receive only enqueues samples, and the thread started by start takes them, decodes them
 * through the inner decoder and, when the controller has no GL view, converts each frame from I420
 * to RGB565 before sending it. updateVideoInfo, called from another thread, posts a new size and
 * codec info, and the decode thread then rebuilds the inner decoder in resetDecoder. prepare must
 * come before start, since it creates the queue and the inner decoder; stop interrupts and joins
 * the thread before clearing the queue.
 */
package com.zalmemex.tblock.poa.codec;

import android.os.Build;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class VideoDecoder extends AbstractReceiver implements Runnable {
	/**
	 * Read from params in prepare: 1 bypasses decoding, 2 selects MPEG4Decoder, 3 selects
	 * H264Decoder or NativeVideoDecoder.
	 */
	int encodedVideoType;
	protected Map params;
	protected Thread decodeThread = null;
	/**
	 * Decoder that run delegates each sample to; resetDecoder replaces it and release sets it to
	 * null, which ends the decode loop.
	 */
	private VideoDecoder innerDecoder = null;
	/**
	 * Gets setVideoResolution from processForVideoSize whenever a frame size is applied.
	 */
	protected VideoDecoder sizeTarget;
	protected AbstractReceiver downstream;
	/**
	 * Frame held back while scale is negative: it is sent only when the next flagged frame
	 * arrives, stamped with that frame's timestamp.
	 */
	private AudioFrame pendingSample = null;	
	/**
	 * Volatile because pause and resume run on other threads while the decode thread reads it;
	 * while set, decoded frames are dropped, not delayed.
	 */
	protected volatile boolean paused = false;

	/**
	 * Handle passed to getStreamInfo in processForVideoSize.
	 */
	protected int streamHandle = 0;	
	protected boolean videoSizeSet;
	public long lastTimestamp;
	
	protected native int initialize();	
	
	protected native int uninitialize(int handle);
	
	protected native int configure(byte [] conf, int [] info, int infoLength, int handle);
	
	/**
	 * processForVideoSize treats a negative result as failure and then reads the dimensions from
	 * indexes 4 and 5 of the array.
	 */
	protected native int getStreamInfo(int [] info,int size,int handle);
	
	/*  *************************************
	 		Layout of the array filled by getStreamInfo:
	 		[0] nProfile
	 		[1] nMode
			[2] DecodedBufferSize
			[3] nLevel
			[4] width
			[5] height
			[6] OriginalCSP
			[7] nBitrate
			[8] frameType
	 * 	************************************** */	
	protected native int decode(byte [] data,int length,byte [] buffer, int bufferSize, int handle);  
	protected native int decode_with_bytebuffer(java.nio.ByteBuffer data,int offset ,int length,java.nio.ByteBuffer buffer, int bufferSize, int handle);

	/**
	 * frameSize is the byte count of one I420 frame, width * height * 3 / 2.
	 */
	protected int videoWidth, videoHeight, frameSize;
	/**
	 * Replaced as a whole map under the lock on this, so the decode thread never reads a
	 * half-filled map.
	 */
	Map videoInfo = null;
	protected int[] streamInfoBuffer = new int[10];
	static boolean initialized;

	/**
	 * Built only when the controller has no GL view; otherwise decoded frames go downstream
	 * unconverted.
	 */
	private TFT colorConverter;
	/**
	 * RGB565 output, two bytes per pixel, reused for every frame, so a frame kept beyond one
	 * iteration must be copied.
	 */
	byte[] outputBuffer;

	/** Buffers sized to one decoded frame. */
	byte[] decodeBuffer = null;
	ByteBuffer directInput = null;
	ByteBuffer directOutput = null;
	boolean useHwCodec = false;
	FileOutputStream outputStream;

	/**
	 * Leaves downstream null until setDownstream is called.
	 */
	public VideoDecoder () {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: VideoDecoder 2");
	}
	int trackId;
	
	public VideoDecoder (AbstractReceiver receiver, Controller controller) {
		super(controller);
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: VideoDecoder :" + controller);
		downstream = receiver;
	}

	private void clearSample (AudioFrame sm) {
	}

	/**
	 * Rebuilds the converter only when there is no GL view, releasing the old one first if it is
	 * prepared. For 320x240 the new output buffer is 320 * 240 * 2 = 153600 bytes.
	 */
	public void setVideoResolution(int width, int height) {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "setVideoResolution : "  + width + " : " + height);
		if(controller.getPlayGLView() == null) {
			if(colorConverter != null && colorConverter.isPrepared()) {
				colorConverter.release();
			}
			
			colorConverter = new TFT(TFT.MODE_VIDEO);		
			Map correctedParam = new HashMap();
			correctedParam.put("videoWidth", "" + width);
			correctedParam.put("videoHeight", "" + height);
			correctedParam.put("inColorSpace", TFT.COLOR_SPACE_I420);
			correctedParam.put("outColorSpace", TFT.COLOR_SPACE_RGB565);
			colorConverter.prepare(correctedParam);
			outputBuffer = new byte[width * height * 2];			
		}
	}

	/**
	 * Called off the decode thread; the map holds boxed Integer and Long values, which run and
	 * resetDecoder cast back. The reset itself waits until run sees a sample with a timestamp
	 * later than ts.
	 */
	public void updateVideoInfo(int width, int height, long ts, String vCodecInfo) {
		Logger.info(getClass().getSimpleName(), "########## updateVideoInfo ##########");
		Map info = new HashMap();
		info.put("width", width);
		info.put("height", height);
		info.put("ts", ts);
		info.put("vCodecInfo", vCodecInfo);
		synchronized (this) { videoInfo = info; }
	}
	
	/**
	 * Sets the working frame size either from forced values in params or from what the native
	 * decoder reports, and reallocates the frame buffers on every call that applies a size.
	 */
	protected void processForVideoSize(Map params, boolean useForcedVideoSize) {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "processForVideoSize " + useForcedVideoSize);
		// The forced path needs all three keys; width and height must be String values holding
		// decimal integers, or the cast or parse throws.
		if (useForcedVideoSize && params != null && params.get("videoWidth") != null && params.get("videoHeight") != null && params.get("forcedVideoSize") != null) {
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "prepare : apply forcedVideoSize");
			videoWidth = new Integer((String)params.get("videoWidth")).intValue();
			videoHeight = new Integer((String)params.get("videoHeight")).intValue();
			// For 1280x720 this gives 1280 * 720 * 3 / 2 = 1382400 bytes.
			frameSize = videoWidth * videoHeight * 3 / 2;
			videoSizeSet = true;
			sizeTarget.setVideoResolution(videoWidth, videoHeight);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo videoSizeSet!!");
			decodeBuffer =  new byte[frameSize];
			directInput = ByteBuffer.allocateDirect(frameSize);
			directOutput = ByteBuffer.allocateDirect(frameSize);
		}else{
			int [] streamInfo = new int[10];
			int streamInforesult = getStreamInfo(streamInfo, streamInfo.length,streamHandle);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo streamInforesult=" + streamInforesult);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo nProfile=" + streamInfo[0]);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo nMode=" + streamInfo[1]);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo DecodedBufferSize=" + streamInfo[2]);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo nLevel=" + streamInfo[3]);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo width=" + streamInfo[4]);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo height=" + streamInfo[5]);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo OriginalCSP=" + streamInfo[6]);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo nBitrate=" + streamInfo[7]);
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo frameType=" + streamInfo[8]);
			
			// Nothing changes unless the query succeeded and both dimensions are positive; the
			// buffers then keep their old size.
			if (streamInforesult >= 0 && streamInfo[4] > 0 && streamInfo[5] > 0) {
				frameSize = streamInfo[4] * streamInfo[5] * 3 / 2;
				// Written as Strings into the shared map before downstream.prepare, so downstream
				// sees the new size.
				this.params.put("videoWidth", "" + streamInfo[4]);
				this.params.put("videoHeight", "" + streamInfo[5]);
				
				decodeBuffer = new byte[frameSize];
				directInput = ByteBuffer.allocateDirect(frameSize);
				directOutput = ByteBuffer.allocateDirect(frameSize);
				
				// Downstream is re-prepared when width or height differs. With a forced size the
				// last branch runs: the size is updated without re-preparing downstream or
				// setting videoSizeSet.
				if (!useForcedVideoSize && (streamInfo[4] != videoWidth || streamInfo[5] != videoHeight)) {
					// Re-prepare only on a size change; when the reported size equals the current
					// one, the next branch just marks the size as set.
					downstream.prepare(this.params);
					videoSizeSet = true;
					if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo videoSizeSet!!");
					videoWidth = streamInfo[4];					
					videoHeight = streamInfo[5];					
					sizeTarget.setVideoResolution(videoWidth, videoHeight);
				}else if (!useForcedVideoSize && streamInfo[4] == videoWidth && streamInfo[5] == videoHeight) {
					videoSizeSet = true;
					if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "getStreamInfo videoSizeSet!!");
				}else{
					videoWidth = streamInfo[4];					
					videoHeight = streamInfo[5];
					sizeTarget.setVideoResolution(videoWidth, videoHeight);	
				}
			}
		}				
	}
	
	/**
	 * Default accepts every sample; receive stores the result as the frame's extra flag, which run
	 * uses to decide whether to hold a frame back.
	 */
	public boolean acceptsInput (byte[] b, int offset) {
		return true;
	}

	/**
	 * Default returns -1; on the native path run keeps the return value and checks it against -100
	 * before the next sample.
	 */
	protected int decodeSample (int streamHandle, AudioFrame sm) {
		return -1;
	}
	
	public void setDownstream (AbstractReceiver r) {
		downstream = r;
	}
	
	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}
	
	/**
	 * Hook called with each decoded frame before color conversion, only while not paused.
	 */
	protected void onFrameDecoded(byte[] buff) {
	}
	/**
	 * Default yields no frame, so run sends nothing downstream for the sample.
	 */
	protected byte[] decodeFrame (AudioFrame sm) {
		clearSample(sm);
		return null;
	}	

	@Override
	public Map prepare (Map params) {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare ");
		pendingSample = null;
		this.params = params;

		// a value of 1 or 2 selects the hardware decoder
		if(params.get(1402) != null){
			int value = (Integer) params.get(1402);
			if(value == 2 || value == 1) useHwCodec = true;
			else useHwCodec = false;
		}
		Logger.debug(getClass().getSimpleName(), "VideoDecoder isUseHWCodec : " + useHwCodec);
		// Must be present as an Integer; unboxing null throws NullPointerException.
		encodedVideoType = (Integer)params.get("encodedVideoType");
		if (encodedVideoType == 3) {
			if(useHwCodec){
				// The hardware path needs SDK 16 or higher, otherwise prepare fails with
				// PoaException.
				if(Build.VERSION.SDK_INT < 16) {
					throw new PoaException(new ErrorObject("E0016", "Android is less than jellybean. so HW decoder can't use."));
				}else{
					innerDecoder = new NativeVideoDecoder(downstream, this);	
				}
			}else if(controller.getSosModel() == 200 || controller.getSosModel() == 210){
				innerDecoder = new H264Decoder(downstream, this);
			}
			else{
				innerDecoder = new H264Decoder(downstream, this);
			}	
		} else if (encodedVideoType == 2) {
			innerDecoder = new MPEG4Decoder(downstream, this);
		}
		if(encodedVideoType != 1){	
			// The inner decoder may return a different map; that map is what downstream is
			// prepared with.
			params = innerDecoder.prepare(params);
			queue = new ReceiverQueue("VideoDecoder");
		}
		
		if(downstream != null){
			downstream.prepare(params);
		}
		if(innerDecoder != null){
			// Hands the output stream to the inner decoder after it is built.
			innerDecoder.outputStream = outputStream;
		}
		return params;
	}
	
	@Override
	public void receive (byte[] data, int offset, int length, long timeStamp, int dataType, Object extra) {
		if (Statistics.enabled) {
			statistics.updateStatistics(1205, queue != null ? queue.size() : 0);
		}
		// Zero-length samples skip the queue and go downstream at once with their own data type.
		if(length == 0){
			downstream.receive(data, 0, length, timeStamp, dataType, extra);
			return;
		}
		if(encodedVideoType == 1) {
			downstream.receive(data, offset, length, timeStamp, dataType, extra);
		} else {			
			// With negative scale, the inner decoder's acceptsInput result is stored as the flag
			// run later checks to hold frames back.
			if (controller.getScale()<0) {
				queue.add(new AudioFrame(data, offset, length, dataType, timeStamp, innerDecoder.acceptsInput(data, offset)));
			} else {
				queue.add(new AudioFrame(data, offset, length, dataType, timeStamp, null));
			}
		}
		
	}

	@Override
	public void release () {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: release");
		if (innerDecoder!=null) {
			innerDecoder.release();
		}
		if(colorConverter != null){
			colorConverter.release();
		}
		downstream = null;
		innerDecoder = null;	
		colorConverter = null;
	}

	@Override
	public void run () {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run ");
		notifyReceiverStarted(this.getClass().getName());
		int innerDecoderHandle = 0;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				AudioFrame sm = queue.take();
				if (sm==null) {
					Thread.currentThread().interrupt();
				} else {
					// A zero-length sample that was queued is forwarded as type 776.
					if (sm.length == 0) {
						downstream.receive(sm.data, 0, sm.length, sm.timeStamp, 776, null);
					} else {
						long startTime = System.currentTimeMillis();						

						lastTimestamp = sm.timeStamp;
						if(innerDecoder instanceof NativeVideoDecoder){
							// a handle of -100 means no input handle is requested
							int inputHandle = -1;
							// innerDecoderHandle starts at 0, so the first sample fetches a
							// handle; once decodeSample returns -100, the next call passes -1
							// without asking. This path sends nothing downstream from here.
							if(innerDecoderHandle != -100) inputHandle = innerDecoder.getInputHandle();							
							innerDecoderHandle = innerDecoder.decodeSample(inputHandle, sm);
						}else{
							if(innerDecoder == null){
								break;
							}
							byte[] decodedBytes = innerDecoder.decodeFrame(sm);						
							if (decodedBytes!=null && decodedBytes.length>0 && !paused) {								
								onFrameDecoded(decodedBytes);
								if(controller.getPlayGLView() == null) {
									colorConverter.transformBytes(decodedBytes, decodedBytes.length, outputBuffer, outputBuffer.length);
									if (downstream!=null) {
										// Holding back when scale is negative: flagged A (ts 900)
										// is held; at flagged B (ts 800), A is sent stamped 800
										// and a copy of B is held. The clone matters because
										// outputBuffer is overwritten by the next conversion.
										if (controller.getScale()<0 && sm.extra != null && ((Boolean)sm.extra).booleanValue()) {
											if (pendingSample != null) {
												pendingSample.timeStamp = sm.timeStamp;
												downstream.receive(pendingSample.data, pendingSample.offset, pendingSample.length, pendingSample.timeStamp, 776, null);											
											}
											pendingSample = new AudioFrame(outputBuffer.clone(), 0, outputBuffer.length, 776, 0L, null);	
											
										} else {
											downstream.receive(outputBuffer, 0, outputBuffer.length, sm.timeStamp, 776, null);	
										}
										// Listener is told about converted frames only, not about
										// frames sent on the GL path.
										if (controller.getOnTrackDataRenderedListener() != null) {
											controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 21, outputBuffer, 0, outputBuffer.length, sm.timeStamp, trackId);
										}
									}																				
								} else {
									// GL path: raw decoded bytes go downstream, with the same
									// hold-back rule.
									if (downstream!=null) {
										if (controller.getScale()<0 && sm.extra != null && ((Boolean)sm.extra).booleanValue()) {
											if (pendingSample != null) {
												pendingSample.timeStamp = sm.timeStamp;
												downstream.receive(pendingSample.data, pendingSample.offset, pendingSample.length, pendingSample.timeStamp, 776, null);											
											}
											pendingSample = new AudioFrame(decodedBytes.clone(), 0, decodedBytes.length, 776, 0L, null);											
										} else {
											downstream.receive(decodedBytes, 0, decodedBytes.length, sm.timeStamp, 776, null);
										}																			 
									}
								}
							}
						}
						
						Map info;
						// A reset runs once a sample's timestamp passes the posted ts; clearing
						// only if the map is unchanged keeps an update posted during the reset
						// from being lost.
						synchronized (this) { info = videoInfo; }
						if(info != null){							
							long lastTs = ((Long)info.get("ts")).longValue();
							if(lastTs < sm.timeStamp){
								Logger.info(getClass().getSimpleName(), "ts : " + lastTs + " qe.ts : " + sm.timeStamp);
								resetDecoder();	//call run by decode thread							
								synchronized (this) { if (videoInfo == info) videoInfo = null; }
							}
						}
						
						// Measured time covers decoding, conversion, downstream delivery and any
						// reset.
						int decodingTime = (int)(System.currentTimeMillis() - startTime);
						if (Statistics.enabled) {
							statistics.updateStatistics(1203, decodingTime);
						}
					}

				}
			}
			Logger.debug(getClass().getSimpleName(), "VideoDecoder thread exit!!");
		} catch (Exception x) {
			if (Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: interrupted??? :" + x.getMessage(), x);
			String message = x.getMessage();
			if (!(x instanceof InterruptedException) && (message==null || message.indexOf("InterruptedException") <= 0)) {
				try {
					if (controller != null) {
						controller.onError(new CodecException(new ErrorObject("E0023", "Video Decoder thread died : "), x));
					}
				} catch (Exception y) {
					if (Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + y.getMessage(), y);
				}
			}
		} catch (OutOfMemoryError x) {
			if (Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: out of memory : " + x.getMessage(), x);
			try {
				if (controller != null) {
					controller.onError(new CodecException(new ErrorObject("E0013", "Video Decoder thread died because of OutOfMemoryError. Please set buffer size lower. ") , x));
				}
			} catch (Exception y) {
				if (Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + y.getMessage(), y);
			}
		} catch (Error e) {
			if (Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(), "decoder runtime error", e);
			if (controller != null) {
				controller.onError(new CodecException(new ErrorObject("E0023", "Video Decoder thread died : "), e));
			}
		}
		// Reached after a normal exit and after each caught failure.
		notifyReceiverStopped(this.getClass().getName());
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run end");
	}

	@Override
	public void start () {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start begin");
		if (downstream!=null) {
			downstream.start();
		}
		if (encodedVideoType != 1) {
			decodeThread = new Thread(this, getClass().getSimpleName() + "_Thread");
			decodeThread.start();
		}
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start end");
	}

	@Override
	public void stop () {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop");

		// Interrupt then join, so the thread is no longer using the queue or inner decoder when
		// they are cleared and stopped below.
		if (encodedVideoType != 1) {
			if (decodeThread != null && decodeThread.isAlive())
			{
				decodeThread.interrupt();
		
				try
				{
					decodeThread.join();
				} catch (Exception ex)
				{
					if (Logger.isWarnEnabled())
						ex.printStackTrace();
				}
		
				decodeThread = null;
			}	
		}
		
		if(queue!=null) {
			queue.clear();
		}
		if (innerDecoder != null) {
			innerDecoder.stop();
		}
		if (downstream!=null) {
			downstream.stop();
		}
		// Dropping posted video info keeps a later restart from running a stale reset.
		videoInfo=null;
	}

	public void resume () {
		paused = false;
	}
	/**
	 * Default -1; overrides supply the handle passed to decodeSample on the native path.
	 */
	protected int getInputHandle(){
		return -1;
	}

	public void pause () {
		paused = true;
	}
	
	/**
	 * Runs on the decode thread from run and reads videoInfo directly. It drops queued samples,
	 * rebuilds the converter and output buffer when there is no GL view, and replaces the inner
	 * decoder with one prepared for the new size and codec info.
	 */
	public void resetDecoder() {
		Logger.info(getClass().getSimpleName(), "########## decoderReset start ##########");
		queue.clear();
		videoWidth = ((Integer)videoInfo.get("width")).intValue();
		videoHeight = ((Integer)videoInfo.get("height")).intValue();
		long ts = ((Long)videoInfo.get("ts")).longValue();
		String vCodecInfo = (String)videoInfo.get("vCodecInfo");
		Logger.info(getClass().getSimpleName(), "videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " ts : " + ts);
		Logger.info(getClass().getSimpleName(), "vCodecInfo : " + vCodecInfo);
		
		if(controller.getPlayGLView() == null) {
			colorConverter.release();
			colorConverter = new TFT(TFT.MODE_VIDEO);		
			Map correctedParam = new HashMap();
			correctedParam.put("videoWidth", "" + videoWidth);
			correctedParam.put("videoHeight", "" + videoHeight);
			correctedParam.put("inColorSpace", TFT.COLOR_SPACE_I420);
			correctedParam.put("outColorSpace", TFT.COLOR_SPACE_RGB565);
			colorConverter.prepare(correctedParam);
			outputBuffer = new byte[videoWidth * videoHeight * 2];
		}
		
		// The base stop stops a non-null downstream, so detaching first keeps the shared
		// downstream running.
		innerDecoder.setDownstream(null);
		innerDecoder.stop();
		innerDecoder.release();
		if (encodedVideoType == 3) {
			if(useHwCodec){
				if(Build.VERSION.SDK_INT < 16) {
					throw new PoaException(new ErrorObject("E0016", "Android is less than jellybean. so HW decoder can't use."));
				}else{
					innerDecoder = new NativeVideoDecoder(null, this);
				}				
			}else if(controller.getSosModel() == 200 || controller.getSosModel() == 210){
				innerDecoder = new H264Decoder(null, this);
			}
			else{
				innerDecoder = new H264Decoder(null, this);
			}			
		} else if (encodedVideoType == 2) {
			innerDecoder = new MPEG4Decoder(null, this);
		}
		// Codec info from updateVideoInfo is stored under spropParameterSets for the new inner
		// decoder's prepare.
		params.put("spropParameterSets", vCodecInfo);
		params.put("videoWidth", videoWidth);
		params.put("videoHeight", videoHeight);
		if(encodedVideoType != 1) {
			params = innerDecoder.prepare(params);
		}
		// Attached only after prepare, because the base prepare would otherwise prepare downstream
		// again.
		innerDecoder.setDownstream(downstream);
		Logger.info(getClass().getSimpleName(), "receiver : " + downstream);
		Logger.info(getClass().getSimpleName(), "############# decoderReset end #############");
	}
}
