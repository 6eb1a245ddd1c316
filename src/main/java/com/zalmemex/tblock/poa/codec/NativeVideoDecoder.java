/*
 * Decodes MPEG-4 or AVC video through Android's MediaCodec. prepare reads a property map, picks
 * the MIME type, builds a MediaFormat with AVC parameter sets as csd-0 and csd-1, and then
 * configures and starts the codec. If the first parameter set does not start with an accepted
 * byte, configuration is deferred and configPending is set. Callers take an input index from
 * getInputHandle, which returns -100 while pending, and pass it to decodeSample. decodeSample
 * finishes any deferred configuration, queues the frame and drains at most one output buffer,
 * either rendering it to the surface or copying it to downstream. release stops the codec and
 * resets the per-session state.
 */
package com.zalmemex.tblock.poa.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * MediaCodec 을 사용하는 hw video decoder.
 */
public class NativeVideoDecoder extends VideoDecoder implements SurfaceHolder.Callback {

	/**
	 * prepare uses MIME_MPEG4 for encodedVideoType 2 and MIME_AVC for type 3.
	 */
	public static String MIME_MPEG4 = "video/mp4v-es";
	public static String MIME_VP8 = "video/x-vnd.on2.vp8";
	public static String MIME_AVC = "video/avc";
	public static String MIME_3GPP = "video/3gpp";

	private String mimeType = "";
	
	/**
	 * When this is non-null and isGlSurfaceView is false, frames render straight to the surface.
	 * Otherwise decoded bytes are copied out to downstream.
	 */
	private SurfaceHolder surfaceHolder = null;

	ByteBuffer directInputBuffer = null;
	MediaCodec mediaCodec = null;
	/**
	 * Parsed from the videoWidth and videoHeight strings in prepare; each stays 0 when its key is
	 * absent.
	 */
	int videoWidth2 = 0; 
	int videoHeight2 = 0;
	
	final int baseOffset = 0;

	boolean isGlSurfaceView;
	
	/**
	 * Prepended to every codec-specific-data buffer put into mf.
	 */
	byte[] startCodePrefix = {0,0,0,1};
	
	MediaFormat mf;
	
	byte[] spsBytes = null;
	byte[] ppsBytes = null;
	
	/**
	 * Allocated only when INFO_OUTPUT_FORMAT_CHANGED arrives. The copy paths in decodeSample
	 * expect that event before the first output buffer.
	 */
	byte[] outputBytes;
	
	ByteBuffer[] codecInputBuffers;
	
	/**
	 * True when an AVC SPS was given but its first byte is not accepted. While set, getInputHandle
	 * returns -100 and decodeSample waits for an in-band config frame.
	 */
	public boolean configPending = false;
	
	/**
	 * Created once in prepare and reused for every dequeueOutputBuffer; release sets it back to
	 * null.
	 */
	MediaCodec.BufferInfo bufferInfo = null;
	
	boolean outputFormatChanged = false;
	
	public NativeVideoDecoder(AbstractReceiver receiver, VideoDecoder sizeTarget) {
		super();
		
		this.downstream = receiver;
		this.sizeTarget = sizeTarget;
	}

	/**
	 * Returns the dequeued output index, a negative MediaCodec info code, or -100 while
	 * configuration is still pending and the frame is not a config frame. The output dequeue uses
	 * a zero timeout, so there is no blocking.
	 */
	@Override
	protected int decodeSample(int index, AudioFrame frame) {
		super.decodeFrame(frame);
		
		int result = -1;
		
		// decode config data. AVC only.
		if(configPending){

			if(frame != null){
				// Accepts the same two byte values prepare accepts at spsBytes[0], but checks byte
				// 4 of the frame. On a match the whole frame, with another start-code prefix in
				// front, becomes csd-0; any csd-1 set in prepare stays in mf.
				if(frame.data[4] == (byte)0x67 || frame.data[4] == (byte)0x27){
					ByteBuffer buffer = ByteBuffer.allocateDirect(startCodePrefix.length + frame.data.length);
					buffer.put(startCodePrefix);
					buffer.put(frame.data);
					((Buffer) buffer).position(0);
					
					mf.setByteBuffer("csd-0", buffer);
				}else{
					return -100;
				}
			}else{
				return -100;
			}
			
			// Uses the same surface choice as prepare. A GL surface view gets a codec without a
			// surface, so output can be copied.
			if(surfaceHolder != null && !isGlSurfaceView)
				mediaCodec.configure(mf, surfaceHolder.getSurface(), null, 0);
			else
				mediaCodec.configure(mf, null, null, 0);
			mediaCodec.start();
			
			if(codecInputBuffers == null){
				codecInputBuffers = mediaCodec.getInputBuffers();
			}
			configPending = false;
		}

		// queue to decoder.
		if(index >= 0 && frame.data != null){
			// Once the frame is copied in, clear rewinds the buffer. The bytes the codec reads are
			// fixed by offset 0 and frame.length, and the timestamp goes from ms to µs, so 40
			// becomes 40000.
			codecInputBuffers[index].put(frame.data);
			
			((Buffer) codecInputBuffers[index]).clear();
			((Buffer) codecInputBuffers[index]).position(0);
			if(mediaCodec != null)
				mediaCodec.queueInputBuffer(index, 0, frame.length, frame.timeStamp * 1000L, 0);
		}

		result = -1;
		
		if(mediaCodec != null)
			result = mediaCodec.dequeueOutputBuffer(bufferInfo , 0);

		if(result >= 0) {
			if(Statistics.enabled) statistics.updateStatistics(1207, null);
			if(surfaceHolder == null){
				if(downstream != null){
					// get advances the shared output buffer, so position(0) resets it. The
					// presentation time is divided by 1000 to go back to ms.
					mediaCodec.getOutputBuffers()[result].get(outputBytes, 0, bufferInfo.size);
					((Buffer) mediaCodec.getOutputBuffers()[result]).position(0);
					downstream.receive(outputBytes, 0, bufferInfo.size, bufferInfo.presentationTimeUs/1000, 776, null);
				}
			}else{
				if(isGlSurfaceView){			

					if(downstream != null){
						mediaCodec.getOutputBuffers()[result].get(outputBytes, 0, bufferInfo.size);
						((Buffer) mediaCodec.getOutputBuffers()[result]).position(0);

						downstream.receive(outputBytes, 0, bufferInfo.size, bufferInfo.presentationTimeUs/1000, 776, null);
					}
				}else{
					// render directly to the surface.
					if(surfaceHolder.getSurface().isValid())
						mediaCodec.releaseOutputBuffer(result, true);
					// Returns before the releaseOutputBuffer(result, false) below, so the buffer
					// is released only by the render call.
					return result;
				}
			}	
			// Gives the copied-out buffer back to the codec without rendering.
			mediaCodec.releaseOutputBuffer(result, false);
		}else if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			Logger.error(getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
		}else if(result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
			// The input buffers are refetched here. outputBytes is sized to the capacity of output
			// buffer 0 on the copy paths.
			outputFormatChanged = true;
			MediaFormat format = mediaCodec.getOutputFormat();
			Logger.error(getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + format);
			codecInputBuffers = mediaCodec.getInputBuffers();
			
			int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
			// Downstream gets 1 only when the output is YUV420 semi-planar, and 0 for any other
			// color format.
			boolean nv21Support = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
			
			if(surfaceHolder == null){
				outputBytes = new byte[mediaCodec.getOutputBuffers()[0].capacity()];
			
				// show hw decoder rotation.
				if (downstream instanceof VideoPlayer) {
					AbstractReceiver muxer = downstream;
					
					VideoPlayer vplayer = (VideoPlayer) muxer;
						
					// At 90 or 270 degrees, width and height are swapped, so 640x480 output is
					// reported as 480x640.
					if(vplayer.getRotation() == 90 || vplayer.getRotation() == 270)
						vplayer.setVideoChanged(vplayer.getRotation(), 0, format.getInteger(MediaFormat.KEY_HEIGHT), format.getInteger(MediaFormat.KEY_WIDTH), nv21Support ? 1 : 0);
					else
						vplayer.setVideoChanged(vplayer.getRotation(), 0, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), nv21Support ? 1 : 0);
				}	
			}else{
				if(isGlSurfaceView){
					outputBytes = new byte[mediaCodec.getOutputBuffers()[0].capacity()];
				
					AbstractReceiver muxer = (AbstractReceiver) downstream;
					// show hw decoder rotation.
					if (muxer instanceof VideoPlayer) {
						VideoPlayer vplayer = (VideoPlayer) muxer;
	
						if(vplayer.getRotation() == 90 || vplayer.getRotation() == 270)
							vplayer.setVideoChanged(vplayer.getRotation(), 0, format.getInteger(MediaFormat.KEY_HEIGHT), format.getInteger(MediaFormat.KEY_WIDTH), nv21Support ? 1 : 0);
						else
							vplayer.setVideoChanged(vplayer.getRotation(), 0, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), nv21Support ? 1 : 0);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads encodedVideoType (Integer, only 2 or 3), videoWidth and videoHeight (Strings),
	 * surfaceHolder, isGlSurfaceView (Boolean) and, for AVC, spropParameterSets. A missing
	 * encodedVideoType fails on unboxing and is turned into an error by the outer catch.
	 */
	@Override
	public Map prepare(Map encoderPropMap) {

		try{

			int encodedVideoType = 0;
			encodedVideoType = (Integer) encoderPropMap.get("encodedVideoType"); 
			if(encodedVideoType == 3 ||
					encodedVideoType == 2){

			}else{
				throw new CodecException(new ErrorObject("E0016", "VideoDecoder prepare fail unsupported codec.") );
			}

			String strWidth = (String) encoderPropMap.get("videoWidth");
			String strHeight = (String) encoderPropMap.get("videoHeight");

			if(strWidth != null) videoWidth2 = Integer.parseInt(strWidth);
			if(strHeight != null) videoHeight2 = Integer.parseInt(strHeight);

			surfaceHolder = (SurfaceHolder) encoderPropMap.get("surfaceHolder");

			if(encoderPropMap.get("isGlSurfaceView") != null)
				isGlSurfaceView = (Boolean) encoderPropMap.get("isGlSurfaceView");
			else
				isGlSurfaceView = false;
			
			// Registers as a callback so surfaceCreated and surfaceChanged can replace the holder
			// later.
			if(surfaceHolder != null)
				surfaceHolder.addCallback(this);
			
			Logger.debug(getClass().getSimpleName(), "isGlSurfaceView : " + isGlSurfaceView);
			
			Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder encodedVideoType : " + encodedVideoType + " width : " + videoWidth2 + " height : " + videoHeight2 + " surfaceHolder : " + surfaceHolder);

			// Cleared so that parameter sets from an earlier prepare do not carry over.
			spsBytes = null;
			ppsBytes = null;
			
			if(encodedVideoType == 2) {
				mimeType = MIME_MPEG4;
			}else if(encodedVideoType == 3){
				mimeType = MIME_AVC;
				
				// Comma-separated base64. For example, "A,B" decodes A as the SPS and B as the
				// PPS, while a single entry is decoded and then searched for an embedded PPS.
				String spsStr = (String) encoderPropMap.get("spropParameterSets");
				String[] sps = spsStr.split(",");
				
				if(sps.length < 0){
					throw new CodecException(new ErrorObject("E0030", "VideoDecoder prepare failed : " + "spropParameterSets invalid " + spsStr));
				}
				
				byte[] startCode = new byte[4];
				startCode[3] = 1;
				
				if(sps.length == 2){
					spsBytes = Util.decodeBase64(sps[0].getBytes());
					ppsBytes = Util.decodeBase64(sps[1].getBytes());
				}else if(sps.length == 1){
					spsBytes = Util.decodeBase64(sps[0].getBytes());
					
					int totalSpsLen = spsBytes.length;
					int offset = spsBytes.length-1;
					
					boolean isPPS = false;
					
					// search backwards for the PPS NAL header.
					while(offset >= 0){
						// The scan stops at the last byte matching either value. With 20 decoded
						// bytes and a match at offset 15, ppsBytes is bytes 15 to 19, and spsBytes
						// keeps all 20.
						if(spsBytes[offset] == 0x68 || spsBytes[offset] == 0x28){
							isPPS = true;
							break;
						}
						
						offset--;
					}
					
					if(isPPS){ 
						int len = totalSpsLen - offset;
						
						ppsBytes = new byte[len];
						System.arraycopy(spsBytes, offset, ppsBytes, 0, ppsBytes.length);
					}
				}
			}
			
			try{
				mediaCodec = MediaCodec.createDecoderByType(mimeType);
			}catch(Exception e){
				e.printStackTrace();
				throw new PoaException(new ErrorObject("E0030", e.toString()));
			}
			
			mf = MediaFormat.createVideoFormat(mimeType, videoWidth2, videoHeight2);
			
			Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder format : " + mf);
			
			if(encodedVideoType == 3){
				if(spsBytes != null){
					// An SPS starting with any other byte defers configure and start to
					// decodeSample.
					if(spsBytes[0] == 0x67 || spsBytes[0] == 0x27){
						ByteBuffer buffer = ByteBuffer.allocateDirect(startCodePrefix.length + spsBytes.length);
						buffer.put(startCodePrefix);
						buffer.put(spsBytes);
						((Buffer) buffer).position(0);
						
						mf.setByteBuffer("csd-0", buffer);
					}else{
						configPending = true;
					}
				}
				
				if(ppsBytes != null){
					ByteBuffer buffer = ByteBuffer.allocateDirect(startCodePrefix.length + ppsBytes.length);
					buffer.put(startCodePrefix);
					buffer.put(ppsBytes);
					((Buffer) buffer).position(0);
					
					mf.setByteBuffer("csd-1", buffer);
				}
			}
			
			// Configure and start happen here only when not pending. If start fails, release runs
			// before the exception is thrown.
			if(!configPending){
				if(surfaceHolder != null){
					if(!isGlSurfaceView){
						mediaCodec.configure(mf, surfaceHolder.getSurface(), null, 0);		
					}else{
						mediaCodec.configure(mf, null, null, 0);
					}
				}else{
					mediaCodec.configure(mf, null, null, 0);
				}
				
				try{
					mediaCodec.start();
				}catch(Exception e){
					Logger.error(getClass().getSimpleName(), "NativeVideoDecoder start error!!");
					release();
					throw new PoaException(new ErrorObject("E0030", "NativeVideoDecoder start error"));
				}
				
				if(codecInputBuffers == null){
					if(mediaCodec != null)
						codecInputBuffers = mediaCodec.getInputBuffers();
				}
			}
			
			if(bufferInfo == null)
				bufferInfo = new MediaCodec.BufferInfo();
		}catch(Exception e){
			// Non-PoaException failures, including parse, cast and unboxing errors, come out as
			// CodecException E0030.
			e.printStackTrace();
			// A failed prepare reaches the caller; anything other than a PoaException is E0030.
			throw e instanceof PoaException ? (PoaException) e : new CodecException(new ErrorObject("E0030", "VideoDecoder prepare failed : " + e), e);
		}
		return encoderPropMap;
	}

	/**
	 * Once mediaCodec is null, getInputHandle returns -1 until prepare runs again. Clearing
	 * configPending stops it from reporting -100.
	 */
	@Override
	public void release(){
		if(mediaCodec != null){
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		}

		codecInputBuffers = null;
		bufferInfo = null;
		configPending = false;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder surfaceChanged");		
		// The holder is replaced, and decodeSample reads it on each call.
		surfaceHolder = holder;		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder surfaceCreated");
		surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The holder is left as it is; decodeSample checks Surface.isValid before rendering.
		Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder surfaceDestroyed");

		Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder surfaceDestroyed end");

	}

	@Override
	protected int getInputHandle() {
		int index = -1;
		if (mediaCodec != null) {
			if(configPending) return -100;
			
			index = mediaCodec.dequeueInputBuffer(0);
		}
		return index;
	}
	
}
