/*
 * Plays received video frames either on a SurfaceHolder canvas or through a GL YUV renderer.
 * receive copies each frame into a buffer, taken from the controller's round buffer or newly
 * allocated, and queues it unless its timestamp is not after rotateTs. The thread created by start
 * waits while running or buffering is set, then asks the controller to receive on channel 770
 * whenever the queue is non-empty; writeData draws one frame per call. Rotation and size updates
 * passed to updateVideoInfo are held in pendingVideoInfo and applied by writeData once a newer
 * frame arrives. prepare must run before start, because it creates the queue, the locks and the
 * buffers.
 */
package com.zalmemex.tblock.media.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class VideoPlayer extends AbstractPlayer implements SurfaceHolder.Callback, Runnable{

	/**
	 * Set in prepare. Type 1 is decoded as a compressed image by BitmapFactory. Types 2 and 3 are
	 * raw RGB565 pixels on the canvas path. Any type other than 1 is treated as raw YUV on the GL
	 * path.
	 */
	int encodedType;
	private int sampleRate;
	
	Bitmap frameBitmap = null;
	public Bitmap lastBitmap = null;

	/**
	 * Set by stop; the render thread turns it into an InterruptedException and exits.
	 */
	boolean stopRequested = false;
	/**
	 * Dummy frame used when writeData gets a zero-length frame; it is rebuilt whenever the video
	 * size changes.
	 */
	private byte[] frameBuffer 	= null;
	/**
	 * Sized like frameBuffer for the current size and exposed through getOutputBuffer; this class
	 * does not fill it.
	 */
	private byte[] outputBuffer = null;
	/**
	 * Created in prepare. setPaused(false) and prepareDecoder notify it to wake the render thread
	 * early from its 100 ms waits.
	 */
	protected Object pauseLock = null;
	/**
	 * When true, an unexpected render-thread exception ends the thread without calling
	 * controller.onError.
	 */
	private boolean reportErrors = false;
	
	private Thread renderThread;

	public  SurfaceHolder surfaceHolder;
	private int videoHeight;
	private int videoWidth;
	private int rotation = 0;
	private boolean prepared = false;
	long playTimestamp = 0;
	
	byte[] lastFrame = null;
	GLYuvToRGBRenderer renderer = null;
	PGLSurfaceView glView = null;
	
	/**
	 * Timestamp of the last applied rotation or size change; receive discards frames whose
	 * timestamp is not after it.
	 */
	long rotateTs = 0;
	/**
	 * Holds the keys rotation, rotateTs, videoWidth, videoHeight and colorFormat. It is filled by
	 * updateVideoInfo and cleared once applied, or on stop.
	 */
	Map pendingVideoInfo = null;
	VideoSizeListener sizeListener = null;
	
	/**
	 * Set when receive drops the oldest queued frame because the queue is full.
	 */
	public boolean frameDropped = false ;
	
	public Bitmap getLastBitmap()
	{
		return this.lastBitmap;
	}
	
	public VideoPlayer(AbstractReceiver nextReceiver, Controller controller, SurfaceHolder surfaceHolder, boolean reportErrors) {
		super(controller);
		this.surfaceHolder = surfaceHolder;
		this.surfaceHolder.addCallback(this);
		this.nextReceiver = nextReceiver;
		this.reportErrors = reportErrors;
	}
	
	// Black frame: Y=16 / UV=128 for the GL (YUV) path, zeroed RGB565 otherwise
	private void makeDummyFrame()
	{
		// Sizes for a 4x2 video: the GL buffer holds 12 bytes, 8 luma then 4 chroma, where -128 is
		// 128 as an unsigned byte. The canvas buffer holds 16 bytes, two per RGB565 pixel.
		int bufferLen = this.videoHeight * this.videoWidth * 3 / 2;
		int rgbaBufferLen = this.videoHeight * this.videoWidth * 2;
		int yBufferLen = this.videoHeight * this.videoWidth;
		int uBufferLen = this.videoHeight * this.videoWidth / 2;
		
		Logger.debug(getClass().getSimpleName(), "makeDummyFrame videoHeight : "+this.videoHeight+ " videoWidth : " + this.videoWidth + " glView : "+glView);
	
		if (glView != null) {
			frameBuffer = new byte[bufferLen];
			for (int i = 0; i < yBufferLen; i++) frameBuffer[i] = 16;
			for (int i = 0; i < uBufferLen; i++) frameBuffer[yBufferLen + i] = -128;
		} else {
			frameBuffer = new byte[rgbaBufferLen];
			for (int i = 0; i < rgbaBufferLen; i++) {
				frameBuffer[i] = 0;
			}
		}
	}
	

	private static boolean isValidFrameSize(int width, int height) {
		if (width < 0 || height < 0)
			return false;
		// The product is computed as a long so it cannot wrap. For example, 40000x40000 needs 3.2
		// billion bytes and is rejected, while zero sizes pass.
		return (long) width * height * 2 <= Integer.MAX_VALUE;
	}

	private void allocateOutputBuffer() {
		// The GL path needs 3/2 bytes per pixel and the canvas path two. For 640x480 that is
		// 460800 or 614400 bytes.
		if (glView != null) {
			outputBuffer = new byte[this.videoHeight * this.videoWidth * 3 / 2];
		} else {
			outputBuffer = new byte[this.videoHeight * this.videoWidth * 2];
		}
	}

	// Rendering of video
	@Override
	public int writeData(byte[] data, int realOffset, int realSize, long timeStamp) {
		
		if (Statistics.enabled) {
			statistics.updateStatistics(1207, null);
		}
		
		byte[] realData = null;

		// A zero-length frame draws the dummy frame of the current size instead.
		if (realSize == 0)
			realData = frameBuffer;
		else{
			realData = data;
		}
		
		if (glView != null) {
			// A pending change is applied only when a frame with a later timestamp arrives, so
			// earlier frames are still drawn with the old settings. sizeListener is set together
			// with pendingVideoInfo in updateVideoInfo.
			if (pendingVideoInfo != null) {
				long ts = (Long) pendingVideoInfo.get("rotateTs");
				Logger.debug(getClass().getSimpleName(), "rotateTs : "+ts + " ts : "+timeStamp );
				if (ts < timeStamp) {
					int rotation = (Integer) pendingVideoInfo.get("rotation");
					int width = (Integer) pendingVideoInfo.get("videoWidth");
					int height = (Integer) pendingVideoInfo.get("videoHeight");
					int colorFormat = (Integer) pendingVideoInfo.get("colorFormat");
					setVideoChanged(rotation, ts, width, height, colorFormat);
					sizeListener.onSizeChanged(width, height);
					pendingVideoInfo = null;
				}
			}
			if (encodedType == 1) {
				if (encodedType == 1) {
					frameBitmap = BitmapFactory.decodeByteArray(realData, realOffset, realSize);
				}
				if (renderer != null) {
					renderer.uploadBitmap(frameBitmap);
				}
				// The renderer keeps its own copy and frameBitmap is recycled here, so lastBitmap
				// holds a copy that stays usable for callers.
				lastBitmap = frameBitmap != null ? frameBitmap.copy(frameBitmap.getConfig(), false) : null;
				if (frameBitmap != null) {
					frameBitmap.recycle();
				}
			} else {
				if (renderer != null) {
					// For the dummy frame realSize is zero, so the whole buffer length is passed
					// instead.
					if (realSize == 0)
					renderer.splitBuffer(realData, realData.length);
					else
					renderer.splitBuffer(realData, realSize);
				}
				lastFrame = realData;
			}
			if (glView != null) {
				glView.requestRender();
			}
		} else {
			Canvas canvas = null;
			try {
				positionTs = System.currentTimeMillis();
				
				canvas = lockCanvas();
				if (canvas != null) {
					// The previous frame's bitmap is recycled here before a new one is decoded or
					// created for this frame.
					if (this.frameBitmap != null)
						this.frameBitmap.recycle();

					if (pendingVideoInfo != null) {
						long rotateTs = (Long) pendingVideoInfo.get("rotateTs");
						if (rotateTs < timeStamp) {
							Logger.info(getClass().getSimpleName(), "updateCompleted rotateTs  : " + rotateTs + " ts : "+timeStamp);
							
							int rotation = (Integer) pendingVideoInfo.get("rotation");
							int width = (Integer) pendingVideoInfo.get("videoWidth");
							int height = (Integer) pendingVideoInfo.get("videoHeight");
							int colorFormat = (Integer) pendingVideoInfo.get("colorFormat");
							setVideoChanged(rotation, rotateTs, width, height, colorFormat);
							sizeListener.onSizeChanged(width, height);
							pendingVideoInfo = null;
						}
					}

					if (encodedType == 1) {
						frameBitmap = BitmapFactory.decodeByteArray(realData, realOffset, realSize);
					}

					if (encodedType == 2 || encodedType == 3) {
						frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
					}

					if (frameBitmap != null) {
						// copyPixelsFromBuffer reads two bytes per pixel, so realData must hold at
						// least videoWidth*videoHeight*2 bytes, or an exception is thrown and
						// caught below.
						if (encodedType == 2 || encodedType == 3)
							frameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(realData));
						
						if (rotation != 0) {
							frameBitmap = Util.rotateBitmap(frameBitmap, rotation);
						}
						
						Bitmap displayBitmap = null;
						// The bitmap is drawn directly only when the stored size equals the canvas
						// size. Otherwise a filtered scaled copy fills the whole canvas, without
						// keeping the aspect ratio.
						if (videoWidth == canvas.getWidth() && videoHeight == canvas.getHeight())
							displayBitmap = frameBitmap;
						else 
							displayBitmap = Bitmap.createScaledBitmap(frameBitmap, canvas.getWidth(), canvas.getHeight(), true);
		
						canvas.drawBitmap(displayBitmap, 0, 0, null);
						// A copy, since frameBitmap is recycled when the next frame arrives.
						lastBitmap = frameBitmap.copy(frameBitmap.getConfig(), false);
					} else {
						if (Logger.isDebugEnabled())
							Logger.debug(getClass().getSimpleName(), ":: play : bitmap is null!!!");
					}
				} else {
					if (Logger.isDebugEnabled())
						Logger.debug(getClass().getSimpleName(), ":: play : canvas is null!!!");
				}
			}
			catch (Exception e) {
				if (Logger.isErrorEnabled())
					Logger.error(getClass().getSimpleName(),getClass().getSimpleName() + ":: receive : error occured!!!!", e);
				return 0;
			} finally {
				unlockCanvas(canvas);
			}
		}

		return 0;
	}

	public void setVideoChanged(int rotation, long ts, int videoWidth, int videoHeight, int colorFormat) {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),"prepare :setVideoChanged rotation : " + rotation +" videoWidth : "+videoWidth+" videoHeight : "+videoHeight+" rotateTs : "+ts);
		
		// An invalid size leaves rotation, rotateTs and the buffers untouched.
		if (!isValidFrameSize(videoWidth, videoHeight)) {
			Logger.info(getClass().getSimpleName(), "setVideoChanged : invalid video size videoWidth : " + videoWidth + " videoHeight : " + videoHeight);
			return;
		}
		
		// This is the same monitor receive holds while comparing frame timestamps with rotateTs.
		synchronized (this) {
			this.rotation = rotation;
			this.rotateTs = ts;
			
			// Compares the incoming, unswapped size with the stored one, which may already be
			// swapped.
			boolean sizeChanged = this.videoWidth != videoWidth || this.videoHeight != videoHeight;
			
			// For 90 or 270 the stored size is swapped: 640x480 at 90 becomes videoWidth 480 and
			// videoHeight 640.
			if (this.rotation == 90 || this.rotation == 270) {
				this.videoWidth = videoHeight;
				this.videoHeight = videoWidth;
			} else {
				this.videoWidth = videoWidth;
				this.videoHeight = videoHeight;
			}
			
			// Buffers are sized from the new dimensions
			if (sizeChanged) {
				makeDummyFrame();
				allocateOutputBuffer();
			}
			
			Logger.debug(getClass().getSimpleName(),"setVideoChanged renderer : "+renderer + " videoRotation : " + this.rotation +" videoWidth : "+videoWidth+" videoHeight : "+videoHeight + " colorFormat : "+colorFormat);
			if (renderer != null) {
				// The renderer receives the stored, possibly swapped size together with the
				// rotation.
				renderer.setVideoSize(this.rotation, this.videoWidth,this.videoHeight,colorFormat);
			}
		}
	}
	
	public interface VideoSizeListener {
		public abstract void onSizeChanged(int videoWidth, int videoHeight);
	}
	
	/**
	 * Only records the change. A second call made before writeData applies the first one replaces
	 * it, and the listener is invoked later from writeData.
	 */
	public void updateVideoInfo(int rotation, long ts, int videoWidth, int videoHeight, int colorFormat, VideoSizeListener sizeListener) {

		Logger.info(getClass().getSimpleName(), "updateVideoInfo : " + rotation +" rotateTs : "+ts+" videoWidth : "+videoWidth+" videoHeight : "+videoHeight);
		
		 pendingVideoInfo = new HashMap();
		 
		 pendingVideoInfo.put("rotation", rotation);
		 pendingVideoInfo.put("rotateTs", ts);
		 pendingVideoInfo.put("videoWidth", videoWidth);
		 pendingVideoInfo.put("videoHeight", videoHeight);
		 pendingVideoInfo.put("colorFormat", colorFormat);
		 
		 this.sizeListener = sizeListener;
		
	}

	protected void unlockCanvas(Canvas canvas) {
		if (canvas != null && surfaceHolder != null) {
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	public void updateSurfaceHolder(SurfaceHolder surfaceHolder) {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),"updateSurfaceHolder ");
		this.surfaceHolder = surfaceHolder;
		if (this.surfaceHolder != null){
			this.surfaceHolder.addCallback(this);
		}
	}

	@Override
	public void setPaused(boolean running) {
		this.running = running;
		if(!running){
			if(pauseLock != null){
				synchronized (pauseLock) {
					pauseLock.notify();
				}
			}
		}
	}

	/**
	 * pauseLock is created in prepare, so this must not run before prepare.
	 */
	@Override
	public void prepareDecoder() {
		// Clearing buffering and notifying lets the render thread leave its wait loop, provided
		// running is also false.
		buffering = false;
		synchronized (pauseLock) {
			pauseLock.notify();
		}
	}

	@Override
	public void stopPlayback() {
		
	}

	@Override
	public void releaseResources() {
		// Setting buffering makes the render thread wait again until prepareDecoder is called.
		buffering = true;
	}

	
	public byte[] getLastFrame(){
		return lastFrame;
	}
	
	
	public int getSampleRate(){
		return sampleRate;
	}
	
	public int getColorFormat() {
		if (renderer != null)
			return renderer.getColorFormat();
		// Without a renderer the color format is reported as 2, the value prepare gives the
		// renderer for encodedType 1.
		return 2;
	}
	
	public int getVideoWidth() {
		return videoWidth;
	}
	
	public byte[] getOutputBuffer() {
		return outputBuffer;
	}
	
	public int getVideoHeight() {
		return videoHeight;
	}
	
	public int getRotation() {
		return rotation;
	}

	@Override
	public void clearQueue(){
		if (Logger.isDebugEnabled())
			Logger.debug("VideoPlayer","clearQueue : lastPlayedTimeStamp="+playbackPosition);
		if(queue != null){
			queue.clear();
		}
	}
	
	protected Canvas lockCanvas(){
		return surfaceHolder.lockCanvas();
	}

	@Override
	public Map prepare(Map params)
	{			
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),getClass().getSimpleName() + ":: prepare :" + prepared);
		
		// Only the first call after construction, stop or release creates the locks and the queue
		// and reads encodedVideoType and videoSampleRate, which must then be present as Integers.
		// Later calls only update size, rotation and renderer.
		if(!prepared){
			lock = new ReentrantLock();
			pauseLock = new Object();
			
			stopRequested = false;
			encodedType = (Integer)params.get("encodedVideoType");
			sampleRate = (Integer)params.get("videoSampleRate");
			queue = new ReceiverQueue("VideoPlayer");
		}
		
		if (params.get("videoWidth") != null && params.get("videoHeight") != null) {
			// Width, height and rotation arrive as Strings, unlike the Integer values read above.
			int width = new Integer((String) (params.get("videoWidth")));
			int height = new Integer((String) (params.get("videoHeight")));
			if (isValidFrameSize(width, height)) {
				this.videoWidth = width;
				this.videoHeight = height;
			} else {
				Logger.info(getClass().getSimpleName(), "prepare : invalid video size videoWidth=" + width + " videoHeight=" + height);
			}
			try{
				if(params.get("videoRotation") != null){
					this.rotation = new Integer((String) (params.get("videoRotation")));
				}
			}catch (Exception e) {
				if(Logger.isErrorEnabled()){
					Logger.error(getClass().getSimpleName(),getClass().getSimpleName() + ":: prepare : videoRotation is null", e);
				}
				this.rotation = 0;
			}

			if ((encodedType == 2 || encodedType == 3) && videoWidth > 0 && videoHeight > 0) {
				frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
			}
			
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(),"prepare : videoWidth=" + this.videoWidth + ": videoHeight=" + this.videoHeight + " : videoRotation=" + this.rotation + " : encodedVideoType=" + encodedType);
		}
	
		if ( params.get("glView") != null) {
			this.glView = (PGLSurfaceView)params.get("glView");
			if (glView != null && glView.getRenderer() != null) {
				renderer = (GLYuvToRGBRenderer)glView.getRenderer();
				renderer.setRenderMode(encodedType);
				// The renderer gets color format 2 for encodedType 1 and 0 for every other type.
				if (encodedType == 1) {
					renderer.setVideoSize(this.rotation, this.videoWidth, this.videoHeight, 2);
				}
				else
					renderer.setVideoSize(this.rotation, this.videoWidth, this.videoHeight, 0);
			}
		}
	
		// The buffers are rebuilt on every call from whichever size is now stored.
		makeDummyFrame();

		allocateOutputBuffer();
		
		prepared = true;
		
		if(nextReceiver != null){
			nextReceiver.prepare(params);
		}
		
		return null;
	}

	@Override
	public void receive (byte[] data, int realOffset, int realSize, long timeStamp, int channelId, Object param) {

		// Each frame is forwarded to nextReceiver before validation, so nextReceiver also sees
		// frames this player rejects.
		if (nextReceiver != null) {
			nextReceiver.receive(data, realOffset, realSize, timeStamp, channelId, param);
		}
		
		// When the queue has reached controller.maxVideoReceiveBufferSize and running is false,
		// the oldest frame is dropped under lock. Its timestamp becomes playbackPosition, and the
		// controller's timing and round buffer are reset. The new frame is still queued
		// afterwards.
		if (queue.size() >= controller.maxVideoReceiveBufferSize) {
			if (!running) {
				lock.lock();
				AudioFrame pd = queue.poll();
				if (pd != null) {
					playbackPosition = pd.timeStamp;
					frameDropped = true;
					controller.resetVideoPlayStartSystemTimeAndTimeStamp();
					if (controller.getRoundByteBufferForDecodedVideo() != null)
					{
						controller.getRoundByteBufferForDecodedVideo().discardBuffer();
					}
				}
				lock.unlock();
			}
		}
		
		// The check is written as realOffset > data.length - realSize so it cannot overflow. For
		// example, length 100, offset 90 and size 20 is rejected because 90 > 80. A size of 0
		// passes with any data.
		if (realSize < 0 || (realSize > 0 && (data == null || realOffset < 0 || realOffset > data.length - realSize))) {
			Logger.info(getClass().getSimpleName(), "receive : invalid frame offset=" + realOffset + " size=" + realSize);
			return;
		}
		
		// With a round buffer the frame goes into its next slot, which must be at least realSize
		// long, and a null slot drops the frame. Otherwise a new array of exactly realSize bytes
		// is allocated.
		byte[] realData  = controller.getRoundByteBufferForDecodedVideo() == null ? new byte[realSize] : controller.getRoundByteBufferForDecodedVideo().nextBuffer();
		
		if (realData != null) {
			if (realSize > realData.length) {
				Logger.info(getClass().getSimpleName(), "receive : frame size " + realSize + " exceeds buffer size " + realData.length);
				return;
			}
            if (realSize > 0)
                System.arraycopy(data,realOffset,realData,0,realSize);
            AudioFrame packetData = null;
			synchronized (this) {
				// After stop resets rotateTs to 0, only frames with a timestamp of 0 or below are
				// discarded.
				if (this.rotateTs < timeStamp) {
					packetData = new AudioFrame(realData, 0, realSize, channelId, timeStamp, null);
                    queue.add(packetData);
				}
			}
		}
	}

	@Override
	public void release() {
		// The next prepare recreates the queue and locks; the render thread is not stopped here.
		prepared = false;
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),getClass().getSimpleName() + ":: release");
		if (nextReceiver != null) {
			nextReceiver.release();
		}
	}

	@Override
	public void run() {
		if (Logger.isDebugEnabled())
			Logger.debug("VideoPlayer","VideoPlayer :: run ");
		notifyReceiverStarted(getClass().getName());
		while(true){
			try {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				boolean hasPacket = false;
				
				// start sets running to true, so the thread idles here in 100 ms waits until
				// setPaused(false) clears it and buffering is also false.
				while (running || buffering) {
					synchronized (pauseLock) {
						pauseLock.wait(100);
					}
				}
				
				try {
					
					// stopRequested is rethrown as an InterruptedException so the outer handler
					// ends the loop.
					if (stopRequested) {
						throw new InterruptedException();
					}
					
					// The queued frame is not taken here; the controller is asked to receive on
					// channel 770. When the queue is empty the thread sleeps 10 ms.
					if(queue.size() > 0){
						controller.receive(null, 0, 0, 0, 770, null);
						hasPacket = true;
					}

					if(!hasPacket){
						Thread.currentThread().sleep(10);
					}
					
				} catch (PoaException e) {
					// A PoaException from the controller ends the thread the same way a stop does,
					// without reporting an error.
					if (Logger.isDebugEnabled())
						Logger.debug("VideoPlayer","VideoPlayer :: run : exception 1 ");
					throw new InterruptedException();
				}
				catch (InterruptedException e) {
					throw e;
				}
			} catch (Exception e) {
				Logger.error("VideoPlayer","VideoPlayer :: run : exception 2 ", e);
				// Any other exception also ends the thread. controller.onError is called only when
				// reportErrors is false.
				if (e instanceof InterruptedException || reportErrors) break;
				try {
					if (Logger.isDebugEnabled())
						Logger.debug("VideoPlayer","VideoPlayer :: run : exception 3 ");
					controller.onError(new PoaException(new ErrorObject("E0003","Video Player thread died"), e));
				} catch (Exception e1) {
					if(Logger.isErrorEnabled())
						Logger.error(getClass().getSimpleName(),Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + e1.getMessage(),e1);
				}
				break;
			}
		}

		if (Logger.isDebugEnabled())
			Logger.debug("VideoPlayer","VideoPlayer :: run end 1");
		// Runs after every exit from the loop, so the stop notification always follows the start
		// one.
		notifyReceiverStopped(getClass().getName());
		if (Logger.isDebugEnabled())
			Logger.debug("VideoPlayer","VideoPlayer :: run end 2");
	}

	
	@Override
	public void start() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),getClass().getSimpleName() + ":: start : lastTimeStamp=" + playbackPosition);
		// A thread is created only when none exists, so repeated calls just forward start. stop
		// clears renderThread, so a later start creates a new thread.
		if (renderThread == null) {
			running = true;
			renderThread = new Thread(this, getClass().getSimpleName() + "_Thread");
			renderThread.start();
		}
		if (nextReceiver != null) {
			nextReceiver.start();
		}
	}

	@Override
	public void stop() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),getClass().getSimpleName() + ":: stop");
		
		if (queue != null)
			queue.clear();
		
		prepared = false;
		stopRequested = true;
		// A thread held by buffering is released from its wait so it can reach the stopRequested
		// check.
		if (buffering)
			prepareDecoder();
		
		//Reset playbackPosition
		this.playbackPosition=0;
		this.rotation = 0;
		this.rotateTs = 0;
		this.playTimestamp = 0;
		pendingVideoInfo = null;
		
		if(renderThread  != null && renderThread.isAlive()){
			// The interrupt wakes the thread from wait or sleep; renderThread is dropped even if
			// that thread is still finishing.
			renderThread.interrupt();
		}
		
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),getClass().getSimpleName() + ":: stop 2 : ");
		renderThread = null;
		
		if (nextReceiver != null) {
			nextReceiver.stop();
		}
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3) {
		if (Logger.isDebugEnabled())
			Logger.debug("VideoPlayer","videoPlayer.surfaceChanged");
		// Only the holder reference is updated; the format and size arguments are not used.
		surfaceHolder = holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),"videoPlayer.surfaceCreated");
		surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The holder reference is kept. lockCanvas then returns null for the destroyed surface,
		// and writeData only logs it.
		if (Logger.isDebugEnabled())
			Logger.debug("VideoPlayer","videoPlayer.surfaceDestroyed");
		
	}
}
