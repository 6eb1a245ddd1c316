package com.zalmemex.tblock.poa.rtcp;

import android.graphics.Bitmap;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.AvSynchronizer;
import com.zalmemex.tblock.media.core.CaptureFactory;
import com.zalmemex.tblock.media.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class BaseMediaHandler extends AbstractReceiver {
	/**
	 * These hold dummy-render times for the first and second sinks, and their sizes feed the
	 * latency audit.
	 */
	protected LinkedList audioBuffers;
	private int bitrate;
	protected LinkedList groupAudioBuffers;
	private int audioSampleRate;
	protected String encodingName = "";
    
    protected AudioPlayer audioPlayer = null;
    protected AbstractReceiver audioRecorder = null;
    protected VideoPlayer audioMixer = null;

	/**
	 * audioPlayThread, controlThread and channelState are read by their threads as run conditions.
	 */
	ArrayList audioSendBuffer;

	protected AudioPlayThread audioPlayThread;
	VideoPlayThread channelState;
	protected SecondaryAudioPlayThread controlThread;

	protected int frameCount2;
	protected int audioDummyCount;

	protected boolean videoSyncFlag;

	ReceiverQueue eventDispatcher;
	ByteBuffer buffer;
	int bufferOffset;
	String description;
	Object lock;

	public void startPlayback() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "startAudioRecorder : audioEncodingType=" +controller.audioEncodingType);
		// Capture starts only for announce types 1600 and 1602.
		if (controller.announceAVType == 1600 ||
				controller.announceAVType == 1602) {

			HashMap params = new HashMap();
			audioRecorder = CaptureFactory.createCapturer(this, controller, true, params);

			// The echo canceller is started before the recorder starts capturing.
			startEchoCanceller();
			
			try {
				this.audioRecorder.start();
			} catch (PoaException e) {
				// Only E0040 stops and releases the recorder and reaches the controller. Other
				// PoaException codes are ignored, and other exceptions only print a trace when
				// warn logging is on.
				if (e.error.errorCode == "E0040") {
					audioRecorder.stop();
					audioRecorder.release();
					controller.onError(e);
				}
			} catch (Exception e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			
		}
		
	}

	public String getEncodingName() {
		return encodingName;
	}

	// Plays the frames queued for the first audio sink; renders silence when none is queued.
	public class AudioPlayThread extends Thread {
		boolean stopRequested = false;
		int silenceCount = 0;
		int dummyCount = 0;
		AudioFrame lastDummyFrame = null;
		private void renderDummyFrame() {
			if (controller.getSosModel() != 400) {
				// This is a bounded history of dummy render times. The oldest entry is dropped
				// only when the size exceeds the limit, and then one is added, so the size can
				// reach limit + 1. Model 400 keeps no history and no counters.
				if (audioBuffers.size() > controller.getDummyAudioPlayedHistoryLimit()) {
					audioBuffers.poll();
				}
				audioBuffers.add(System.currentTimeMillis());
				
				dummyCount++;
	    		 audioDummyCount = 0;
			}
    		 
			// Every empty tick stops playback on the group sink and reports that sink's buffer at
			// its current playbackPosition as track 1.
			getGroupAudioSinkHandler().stopPlayback();
			
			if (Statistics.enabled && !(controller instanceof PlayerController))
					statistics.updateStatistics(1208, null);

			if(controller.getOnTrackDataRenderedListener() !=null){
				controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getGroupAudioSinkHandler().getAudioBuffer(),0, getGroupAudioSinkHandler().getAudioBuffer().length,getGroupAudioSinkHandler().playbackPosition,1);
			}
		}

		/**
		 * The interrupt wakes a blocked take(). The flag still stops the loop if the interrupt
		 * status is cleared.
		 */
		public void requestStop() {
			interrupt();
			stopRequested = true;
		}

		@Override
		public void run() {
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "audioPlayThread start audioPlayThread : "+audioPlayThread+" audioPlayThread interrupt : "+audioPlayThread.isInterrupted());
	    	}

			try {
				// The loop watches the shared field, not this thread, so nulling audioPlayThread
				// also stops it after the next tick.
				while (audioPlayThread != null && !audioPlayThread.isInterrupted() && !stopRequested) {
					// The taken object is only a tick; the frame itself comes from the sink's
					// queue. A null tick ends the loop the same way an interrupt does.
					Object obj = queue.take();

					if (obj == null) 
						throw new InterruptedException();

					AudioFrame buffer = getGroupAudioSinkHandler().queue.poll();
					if (buffer != null) {
						long last = getGroupAudioSinkHandler().playbackPosition;

						if (controller.getSosModel() != 400) {
							// After many dummy frames, skip a queued frame to catch up on latency.
							if (dummyCount > 0 && audioDummyCount > 0 && getGroupAudioSinkHandler().queue.size() > 0) {
								boolean isNeedRound = false;

								if (dummyCount > 150)
									isNeedRound = true;
								else if (dummyCount > 100)
									isNeedRound = audioDummyCount > 1;
								else if (dummyCount > 50)
									isNeedRound = audioDummyCount > 2;
								else if (dummyCount > 30)
									isNeedRound = audioDummyCount > 3;
								else if (dummyCount > 20)
									isNeedRound = audioDummyCount > 5;
								else if (dummyCount > 15)
									isNeedRound = audioDummyCount > 6;
								else if (dummyCount > 10)
									isNeedRound = audioDummyCount > 7;
								else
									isNeedRound = audioDummyCount > 8;

								if (isNeedRound) {
									AudioFrame frame = getGroupAudioSinkHandler().queue.poll();
									if (frame != null) {
						    			// Skipping drops the frame polled above and plays the next
						    			// queued one instead. One dummy is credited back, and as
						    			// many history entries are removed as real frames were
						    			// counted since the last dummy.
						    			dummyCount--;

						    			for (int i = 0; i < audioDummyCount; i++) {
						    				audioBuffers.poll();
						    			}
						    			audioDummyCount = 0;

									    lastDummyFrame = frame;
										buffer = frame;
									}
			    				}
								controller.auditDownloadNetworkLatencyRate(audioBuffers, (getStatus() == 1702));
							}

							// Together with the next check, this moves playbackPosition to the
							// frame's timeStamp in either direction. It is only left unchanged
							// when the position already equals the timeStamp.
							if (last > buffer.timeStamp) {
								getGroupAudioSinkHandler().playbackPosition = buffer.timeStamp;
							}

							if (buffer.timeStamp > getGroupAudioSinkHandler().playbackPosition)
								getGroupAudioSinkHandler().playbackPosition = buffer.timeStamp;

							// A timestamp gap counts as frames already played. With a frame size
							// of 20, last 1000 and timeStamp 1065, rounds is 3, so dummyCount
							// drops by 3 and the 3 oldest history entries are removed. dummyCount
							// can go negative, which blocks skipping until dummies outnumber it
							// again.
							if (buffer.timeStamp - last > getGroupAudioSinkHandler().getAudioFrameSize()) {
								int rounds = (int)((buffer.timeStamp - last) / getGroupAudioSinkHandler().getAudioFrameSize());
								dummyCount -= rounds;

				    			for (int i = 0; i < rounds; i++) {
				    				audioBuffers.poll();
				    			}
								controller.auditDownloadNetworkLatencyRate(audioBuffers, (getStatus() == 1702));
							}

							// Counts real frames since the last dummy. renderDummyFrame and a skip
							// reset it to 0.
							audioDummyCount++;
						}

						// If the player branch has no audio player, ret stays 0 and the frame is
						// still reported as rendered.
						int[] ret = {0};
						if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()) {
							if(controller.getSosModel() == 200 || controller.getSosModel() == 210 ) {
								if (controller instanceof PlayerController) {
									if (controller != null && controller.getAudioPlayer() != null) {
										ret[0] = controller.getAudioPlayer().pushFrame(buffer);
									}
								}else{
									ret[0] = getGroupAudioSinkHandler().writeData(buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
								}

							} else {
								ret[0] =  getGroupAudioSinkHandler().writeData(buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
							}
						}else{
							ret[0] = getGroupAudioSinkHandler().writeData(buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
						}

						// A 0 result reports the frame's own data. A -2 result reports the frame
						// when muted or in a call, and otherwise reports the sink's buffer. Any
						// other result reports nothing. PlayerController listeners get the extra
						// track argument, 1 here.
						if (controller instanceof PlayerController) {

							if (ret[0] == 0) {
								if(controller.getOnTrackDataRenderedListener() !=null){
									controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data,buffer.offset,buffer.length,buffer.timeStamp,1);
								}
							} else if (ret[0] == -2 ) {
								if (controller.isMuted() || controller.getCallState() != 0) {
									if(controller.getOnTrackDataRenderedListener() !=null){
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data,buffer.offset,buffer.length,buffer.timeStamp,1);
									}
								} else {
									if(controller.getOnTrackDataRenderedListener() !=null){
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getGroupAudioSinkHandler().getAudioBuffer(),0, getGroupAudioSinkHandler().getAudioBuffer().length,buffer.timeStamp,1);
									}
								}
							}

						}else{
							if (ret[0] == 0) {
								if(controller.getOnTrackDataRenderedListener() !=null){
									controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data,buffer.offset,buffer.length,buffer.timeStamp);
								}
							} else if (ret[0] == -2 ) {
								if (controller.isMuted() || controller.getCallState() != 0) {
									if(controller.getOnTrackDataRenderedListener() !=null){
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data,buffer.offset,buffer.length,buffer.timeStamp);
									}
								} else {
									if(controller.getOnTrackDataRenderedListener() !=null){
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getGroupAudioSinkHandler().getAudioBuffer(),0, getGroupAudioSinkHandler().getAudioBuffer().length,buffer.timeStamp);
									}
								}
							}
						}

						if (Statistics.enabled && !(controller instanceof PlayerController))
							statistics.updateStatistics(1206, null);
					} else {
						renderDummyFrame();
					}			


				}
			} catch (InterruptedException e) {
				if (Logger.isDebugEnabled())
	    			Logger.debug(getClass().getSimpleName(), "audioPlayThread interrupted ");
			} catch (Exception e) {
				if (Logger.isErrorEnabled())
	    			Logger.error(getClass().getSimpleName(), "exception in audioPlayThread " + e.getMessage(), e);
			}
			// This runs however the loop ended, so listeners always see latency return to 0.
			if (controller.getOnDownloadNetworkLatencyChangedListener() != null) {
				controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0F);
			}
			
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "audioPlayThread end");	    	
		}

		
	}

	// Plays audio through the second audio sink; renders silence when no frame is queued.
	public class SecondaryAudioPlayThread extends Thread {
		boolean stopRequested = false;
		int silenceCount = 0;
		int dummyCount = 0;
		AudioFrame lastDummyFrame = null;
		private void renderDummyFrame() {
			if (controller.getSosModel() != 400) {
				if (groupAudioBuffers.size() > controller.getDummyAudioPlayedHistoryLimit()) {
					groupAudioBuffers.poll();
				}
				groupAudioBuffers.add(System.currentTimeMillis());
				
				dummyCount++;
	    		 frameCount2= 0;
			}

			getAudioSink().stopPlayback();

			if (Statistics.enabled && !(controller instanceof PlayerController))
					statistics.updateStatistics(1208, null);


			if(controller.getOnTrackDataRenderedListener() !=null){
				controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getAudioSink().getAudioBuffer(),0, getAudioSink().getAudioBuffer().length,getAudioSink().playbackPosition,2);
			}
		}

		public void requestStop() {
			interrupt();
			stopRequested = true;
		}

		@Override
		public void run() {
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "audioPlayThread start audioPlayThread : "+controlThread+" audioPlayThread interrupt : "+controlThread.isInterrupted());
	    	}

			try {
				// Same scheme as AudioPlayThread, with frameCount2 as the run counter,
				// groupAudioBuffers as the history and status 1707 for the audit.
				while (controlThread != null && !controlThread.isInterrupted() && !stopRequested) {
					Object obj = queue.take();

					if (obj == null) 
						throw new InterruptedException();

					AudioFrame buffer = getGroupAudioSinkHandler().queue.poll();
					if (buffer != null) {
						long last = getGroupAudioSinkHandler().playbackPosition;

						if (controller.getSosModel() != 400) {
							// After many dummy frames, skip a queued frame to catch up on latency.
							if (dummyCount > 0 && frameCount2 > 0 && getAudioSink().queue.size() > 0) {
								boolean isNeedRound = false;

								if (dummyCount > 150)
									isNeedRound = true;
								else if (dummyCount > 100)
									isNeedRound = frameCount2 > 1;
								else if (dummyCount > 50)
									isNeedRound = frameCount2 > 2;
								else if (dummyCount > 30)
									isNeedRound = frameCount2 > 3;
								else if (dummyCount > 20)
									isNeedRound = frameCount2 > 5;
								else if (dummyCount > 15)
									isNeedRound = frameCount2 > 6;
								else if (dummyCount > 10)
									isNeedRound = frameCount2 > 7;
								else
									isNeedRound = frameCount2 > 8;

								if (isNeedRound) {
									AudioFrame frame = getAudioSink().queue.poll();
									if (frame != null) {
						    			dummyCount--;

						    			for (int i = 0; i < frameCount2; i++) {
						    				groupAudioBuffers.poll();
						    			}
						    			frameCount2= 0;

									    lastDummyFrame = frame;
										buffer = frame;
									}
			    				}
								controller.auditDownloadNetworkLatencyRate(groupAudioBuffers, (getStatus() == 1707));
							}

							if (last > buffer.timeStamp) {
								getAudioSink().playbackPosition = buffer.timeStamp;
							}

							if (buffer.timeStamp > getAudioSink().playbackPosition)
								getAudioSink().playbackPosition = buffer.timeStamp;

							if (buffer.timeStamp - last > getAudioSink().getAudioFrameSize()) {
								int rounds = (int)((buffer.timeStamp - last) / getAudioSink().getAudioFrameSize());
								dummyCount -= rounds;

				    			for (int i = 0; i < rounds; i++) {
				    				groupAudioBuffers.poll();
				    			}
								controller.auditDownloadNetworkLatencyRate(groupAudioBuffers, (getStatus() == 1707));
							}

							frameCount2++;
						}

						int[] ret = {0};
						if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()) {
							if(controller.getSosModel() == 200 || controller.getSosModel() == 210 ) {
								if (controller instanceof PlayerController) {
									if (controller != null && controller.getAudioPlayer() != null) {
										ret[0] = controller.getAudioPlayer().pushFrame(buffer);
									}
								}else{
									ret[0] = getAudioSink().writeData(buffer.data, buffer.offset, buffer.length,buffer.timeStamp);
								}

							} else {
								ret[0] = getAudioSink().writeData(buffer.data, buffer.offset, buffer.length,buffer.timeStamp);
							}
						}else{
							ret[0] = getAudioSink().writeData(buffer.data, buffer.offset, buffer.length,buffer.timeStamp);
						}


						if (controller instanceof PlayerController) {
							if (ret[0] == 0) {
								if (controller.getOnTrackDataRenderedListener() != null) {
									// The trailing 2 marks this thread's sink.
									controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data, buffer.offset, buffer.length, buffer.timeStamp, 2);
								}
							} else if (ret[0] == -2) {
								if (controller.isMuted() || controller.getCallState() != 0) {
									if (controller.getOnTrackDataRenderedListener() != null) {
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data, buffer.offset, buffer.length, buffer.timeStamp, 2);
									}
								} else {
									if (controller.getOnTrackDataRenderedListener() != null) {
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getAudioSink().getAudioBuffer(), 0, getAudioSink().getAudioBuffer().length, buffer.timeStamp, 2);
									}
								}
							}

						}else{
							if (ret[0] == 0) {
								if (controller.getOnTrackDataRenderedListener() != null) {
									controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
								}
							} else if (ret[0] == -2) {
								if (controller.isMuted() || controller.getCallState() != 0) {
									if (controller.getOnTrackDataRenderedListener() != null) {
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
									}
								} else {
									if (controller.getOnTrackDataRenderedListener() != null) {
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getAudioSink().getAudioBuffer(), 0, getAudioSink().getAudioBuffer().length, buffer.timeStamp);
									}
								}
							}
						}

						if (Statistics.enabled && !(controller instanceof PlayerController))
							statistics.updateStatistics(1206, null);
					} else {
						renderDummyFrame();
					}			


				}
			} catch (InterruptedException e) {
				if (Logger.isDebugEnabled())
	    			Logger.debug(getClass().getSimpleName(), "audioPlayThread interrupted ");
			} catch (Exception e) {
				if (Logger.isErrorEnabled())
	    			Logger.error(getClass().getSimpleName(), "exception in audioPlayThread " + e.getMessage(), e);
			}
			if (controller.getOnDownloadNetworkLatencyChangedListener() != null) {
				controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0F);
			}
			
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "audioPlayThread end");	    	
		}


	}

	public static interface Callback {
		public static final int DEFAULT_MODE = 0;

		void onFormatChanged(int mode, Map info);
	}

	public class VideoPlayThread extends Thread {

		private boolean stopRequested = false;
		long lastFrameTime = -1;
		long firstFrameTime = -1;
		AvSynchronizer frameRenderer = new AvSynchronizer();
		Object frameLock = new Object();
        
		public void reset2() {

		}

		public void requestStop() {
			interrupt();
			stopRequested = true;
		}

		@Override
		public void run() {
			Logger.debug(getClass().getSimpleName(), "VideoPlayThread start");

			try {
				// poll() does not block, so an empty queue sends the loop straight to its next
				// check.
				while (channelState != null && !channelState.isInterrupted() && !stopRequested) {
					AudioFrame buffer = audioMixer.queue.poll();
					if (buffer != null) {
						// The wall clock and stream timestamp of the first frame are captured once
						// and passed to every sync call as the anchor.
						if (lastFrameTime == -1) {
							lastFrameTime = System.currentTimeMillis();
							firstFrameTime = buffer.timeStamp;
						}

						frameRenderer.syncPlayback(buffer
								, videoSyncFlag
								, audioMixer
								, audioPlayer
								, bitrate
								, audioSampleRate
								, lastFrameTime
								, firstFrameTime
								, frameLock
								, isAudioActive()
								, controller.playSyncMode);


						audioMixer.writeData(buffer.data, buffer.offset, buffer.length, buffer.timeStamp);

						if (controller.getOnTrackDataRenderedListener()!= null){
							if( controller.playerVideoInfo.codec == 1 ){

								Bitmap bitmap = getAudioMixer().getLastBitmap();
								if(bitmap !=null){
									int byteSize =  bitmapByteSize(bitmap);
									// bufferOffset holds the size of the allocated buffer. The
									// buffer is reallocated only when it is missing or the bitmap
									// size changes.
									if(BaseMediaHandler.this.buffer ==null || bufferOffset != byteSize){
										BaseMediaHandler.this.buffer = ByteBuffer.allocate(byteSize);
										bufferOffset = byteSize;
									}
									bitmap.copyPixelsToBuffer(BaseMediaHandler.this.buffer);
									((Buffer) BaseMediaHandler.this.buffer).position(0);
									// This is the backing array itself, reused for every frame of
									// the same size, so listeners see it overwritten by the next
									// frame.
									byte[] data = BaseMediaHandler.this.buffer.array();
									// Only a controller whose direct superclass is named
									// PlayerController gets the call with the track argument.
									if(controller.getClass().getSuperclass().getSimpleName().equals("PlayerController"))
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 25,data,0,data.length,buffer.timeStamp,1);
									else
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 25,data,0,data.length,buffer.timeStamp);

								}
							}
						}
					}
				}
			} catch (Exception e) {
				if (Logger.isErrorEnabled())
	    			Logger.error(getClass().getSimpleName(), "exception in videoPlayThread " + e.getMessage(), e);
			}
			if (controller.getOnDownloadNetworkLatencyChangedListener() != null) {
				controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0F);
			}

			Logger.debug(getClass().getSimpleName(), "VideoPlayThread end");

		}
	}
}
