/*
 * Paces video frames either against the audio player's playback position or against the wall
 * clock. When video runs ahead, the thread waits on a shared monitor, which another thread can
 * notify early; when it falls behind, frames are polled out of the video player's queue and
 * discarded. Wait length and drop decisions come from three tunable limits held per instance.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.poa.exception.PoaException;

public class AvSynchronizer   {
    /**
     * Milliseconds of drift tolerated before any waiting or dropping.
     */
    private int syncThreshold = 100;   
    /**
     * Fraction of the threshold subtracted from a wait, so the wait stops short of the full drift.
     */
    private double syncFactor = 0.8;  
    /**
     * Upper bound in milliseconds for a single wait in audio-sync mode.
     */
    private int maxSleep = 100;       
    
public void setMaxSleep(int milSec){
    	
    	this.maxSleep = milSec;
    }
    
    /**
     * Delays or drops video frames to follow the audio position. It follows the wall clock instead
     * when audio sync is off or playSyncMode is 3.
     */
    public void syncPlayback( 
    		AudioFrame af,
    		boolean syncWithAudio,
    		VideoPlayer videoPlayer,
    		AudioPlayer audioPlayer, 
    		int videoTimeScale,
    		int audioSampleRate, 
    		long referenceSystemTime,
    		long referenceTimeStamp,
    		Object syncObject,
    		boolean videoRemoveLatency,
    		int playSyncMode) {

        if (syncWithAudio && playSyncMode != 3) {      
        	if(audioPlayer != null){
                // Audio position in ms from samples played, e.g. 48000 samples at 16000 Hz is 3000
                // ms.
                double audioPassed = ((double) audioPlayer.playbackPosition / (double) audioSampleRate) * 1000;        
                // Video position in ms from the frame timestamp, e.g. 270000 at a 90000 time scale
                // is 3000 ms.
                double videoElapsed = ((double) af.timeStamp / (double) videoTimeScale) * 1000;
                double delayMs = videoElapsed - audioPassed;                                       

                double dropMs = audioPassed - videoElapsed;    
                
                // Example: video at 3250 ms and audio at 3000 ms gives a 250 ms lead, so the wait
                // is 250 - 80 = 170 ms, capped to 100 by maxSleep.
                if (delayMs > syncThreshold) {               
                    
                	long delay = (long) (delayMs - (syncThreshold * syncFactor));
                	long max = Long.valueOf(this.maxSleep);
                	
                	try {
                		if (delay > max) {
                			delay = this.maxSleep;
                		}

                		// Waiting on syncObject releases its monitor and lets a notify from
                		// another thread end the wait early.
                		synchronized(syncObject) {
                			if(delay > 0) {
                				syncObject.wait(delay);                		
                			}
                		}
                		
                	} catch (InterruptedException e) {
                		// An interrupt is rethrown as a PoaException with code E0003.
                		throw new PoaException(new ErrorObject("E0003", "sleep interrupted for av sync in playVideo "), e);
                	}

                } else { 
                    // drop frames only if force sync was not requested
                    if (dropMs > syncThreshold && !videoRemoveLatency) { 	                    

                        // Drops frames until video catches up with audio, always leaving at least
                        // one frame queued; reassigning af here does not change the caller's
                        // frame.
                        while (audioPassed > videoElapsed) {              
                            if (videoPlayer.queue.size() > 1) {           
                            	af = (AudioFrame) videoPlayer.queue.poll();              
                                if (af == null) {                         
                                    break;                                
                                }
                                double nextElapsed = ((double) af.timeStamp / (double) videoTimeScale) * 1000;
                                // stop dropping once the timestamps go backwards
                                if (videoElapsed > nextElapsed) {
                                    break;
                                }
                                // The frame just polled is already discarded, even when the
                                // backward-timestamp check breaks out first.
                                videoElapsed = nextElapsed;
                            } else {   
                                break;               
                            }
                        }

                    }
                    
                }
        	}

        } else {
        	//sync according to system time 
        	long now = System.currentTimeMillis();
        	// Timestamp ticks since the reference frame.
        	long prev = (af.timeStamp - referenceTimeStamp);
        	long assigned = (now - referenceSystemTime);
        	// Converted to ms by dividing by ticks per ms, e.g. rate 90000 gives 90, so 9000 ticks
        	// is 100 ms; with 60 ms of wall time gone the delay is 40 ms. A rate below 1000 makes
        	// the integer divisor zero.
        	long delayTime = (prev/(videoPlayer.getSampleRate()/1000)) - assigned;
        	
        	// Only a lead over 10 ms waits; a lag between 100 ms and -10 ms is left alone.
        	if(delayTime > 10){
        		try {
            		synchronized(syncObject) {
            			syncObject.wait(delayTime);
            		}
            	} catch (InterruptedException e) {
            		throw new PoaException(new ErrorObject("E0003", "sleep interrupted in syncVideo"), e);
            	}
        	}else if(delayTime <= -100){
        		// At 100 ms or more behind, frames are dropped until the lag falls under 50 ms;
        		// unlike the audio path this can empty the queue, and it returns once nothing is
        		// left.
        		do {
					if (videoPlayer.queue.size() > 0) {
						af = (AudioFrame) videoPlayer.queue.poll();
						if (af == null) {
							return;
						}
					}
					else {
						return;
					}
					
					prev = (af.timeStamp - referenceTimeStamp);
		        	delayTime = (prev/(videoPlayer.getSampleRate()/1000)) - assigned;
		        	
		        }while(delayTime <= -50);
        	}        	
        }
    }
}
