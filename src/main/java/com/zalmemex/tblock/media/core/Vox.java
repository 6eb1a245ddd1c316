/*
 * Decides voice-activated channel locking from the loudness of each captured PCM frame.
 * detectVoice() skips the first ten frames, measures a level in dB, tracks a quiet baseline while
 * unlocked, and queues every measured frame. Runs of loud or quiet frames trigger the listener's
 * onVoxLock or onVoxUnlock. While the channel is locked and the controller reports status 1703,
 * each call releases the oldest queued frame, so speech from before the lock is sent too.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

public class Vox
{
	/**
	 * Lock after 12 loud frames in a row and unlock after 60 quiet ones: 240 ms and 1.2 s with 20
	 * ms frames.
	 */
	final int lockFrameCount = 12;
	/**
	 * The queue is trimmed before each add only when it holds more than 30, so it keeps at most 31
	 * frames.
	 */
	final int queueLimit = 30;
	final int unlockFrameCount = 60;
	final int thresholdOffset = 15;
	final int warmupFrameCount = 10;
	
	PlayerController controller = null;
	ReceiverQueue voxQueue = null; 
		
    boolean channelLocked = false;
    int silenceCount = 0;
    int loudCount = 0;
       
    int decibelSum = 0;
    int decibelAverage = 0;
    
    /**
     * Baseline in dB: the first measured frame, then the running mean of frames judged quiet while
     * unlocked.
     */
    int lockedLevel = 0;
    
    int sampleCount = 0; // cnt
    int warmupCount = 0;
    
    // true until the first measured level has been taken as lockedLevel
    boolean firstSample = true;
     
    StreamListener listener = null;
  
    public Vox(PlayerController controller)
    {
    	this.controller = controller;
    	resetState(); // initial
    	
    }
    
    private void resetState()
    {
        channelLocked = false;
        
        firstSample = true;
        loudCount = 0;
        silenceCount = 0;
        lockedLevel = 0;       
        decibelAverage = 0;
        decibelSum = 0;
        warmupCount = 0;
        
        
        voxQueue = new ReceiverQueue("voxQueue");
    }
    
    
    /**
     * Unlike the constructor's reset, this also zeroes sampleCount and empties the existing queue
     * instead of replacing it.
     */
    public void clear()
    {
        channelLocked = false;
         
        firstSample = true;
        loudCount = 0;
        silenceCount = 0;
        lockedLevel = 0;       
        decibelAverage = 0;
        decibelSum = 0;
        sampleCount = 0;
        warmupCount = 0;
        
        voxQueue.clear();
    }
    
    public void setListener(StreamListener listener)
    {
    	this.listener = listener;
    }
    
    public void detectVoice(byte[] buffer, int bufferLen, long timeStamp, long in_timeStamp)
    {
        int decibels = 0;
        byte[] bytesFlameData = buffer;

        int i = 0;
        short val = 0;

        int vs_settings_val = 0;

        // Warm-up frames are neither measured nor queued.
        if (warmupCount < warmupFrameCount)
        {
            warmupCount++;
            return;
        }

        // rms becomes the mean absolute amplitude in 0..1, so decibels is at most 0. An all-zero
        // frame gives log10(0) = -Infinity, which the int cast turns into Integer.MIN_VALUE, hence
        // the checks below.
        double norm_val = 0.0;
        double rms = 0.0;
        double sample_num = (double) (bufferLen / 2);
        for (i = 0; i < bufferLen; i += 2)
        {
            // Little-endian 16-bit samples; sign extension of the high byte supplies the sign.
            val = (short) ((bytesFlameData[i] & 0xff) | (bytesFlameData[i + 1] << 8));
            norm_val = Math.abs(val) / 32767.0F;
            rms += norm_val;
        }

        // average amplitude
        rms = rms / sample_num;

        // convert to decibels
        decibels = (int) (Math.log10(rms) * 20);

        int vs_val = controller.getVoxSensitivityValue(); // SENSITIVITY

        // The first measured frame that is not all-zero seeds the baseline, whatever its level.
        if (firstSample == true && decibels != Integer.MIN_VALUE)
        {
            // lock_level에 맨처음 비교 데이터
            lockedLevel = decibels; 
            firstSample = false;
        }

        if (channelLocked == false)
        {
			if (vs_val != 0)
			{
				// Sensitivity widens the margin: vs_val 20 gives 15 + 5 = 20 dB. With a baseline
				// of -50, a frame at -45 is averaged into the baseline, while one above -30 counts
				// as loud.
				vs_settings_val = thresholdOffset + (vs_val / 4);
				
				
				if ((lockedLevel + vs_settings_val) > decibels && decibels != Integer.MIN_VALUE)
				{
					decibelSum += decibels;
					sampleCount++;
					decibelAverage = decibelSum / sampleCount;
					lockedLevel = decibelAverage;
				}
				
			}
            else
            {  
            	vs_settings_val = 15;
                
            	if ((lockedLevel + vs_settings_val) > decibels && decibels != Integer.MIN_VALUE)
                {
                    decibelSum += decibels;
                    sampleCount++;
                    decibelAverage = (decibelSum / sampleCount);
                    lockedLevel = decibelAverage;               
                }
            }
			
        }
        else
        {
        	// While locked, the baseline is frozen and the margin is a fixed 15 dB.
        	vs_settings_val = 15;
        }

        Logger.debug(getClass().getSimpleName(), "cnt : " + sampleCount + " vox_locked : " + lockedLevel +" vox_settings_val : "+vs_settings_val+ " db : " + decibels);

        if(voxQueue.size() > queueLimit)
        {
            voxQueue.poll();
        }
        
        voxQueue.add(new AudioFrame(buffer, 0, bufferLen, 775, timeStamp, in_timeStamp));
        
        // The loud and quiet counters reset each other, so both need unbroken runs.
        if(decibels > lockedLevel + vs_settings_val)
        {
        	loudCount++;        	
            silenceCount = 0;            
        }
        else
        {
        	loudCount = 0;        	
        	silenceCount++;            
        }        
        
        // The equality test fires once per run; loud frames that continue while locked do not
        // repeat the callback.
        if(!channelLocked && loudCount == lockFrameCount)
        {
        	channelLocked = true;        	
        	
        	Logger.debug(getClass().getSimpleName(), "Vox process requestChannelLock");
        	if(listener != null)
        	{
        		listener.onVoxLock(controller.getUserId(), controller.getUserName(), controller.getLastLocation(), "");
        	}
        }
               
        
        if(channelLocked && silenceCount == unlockFrameCount)
        {
        	channelLocked = false;
        	
        	Logger.debug(getClass().getSimpleName(), "Vox process requestChannelUnLock");
        	if(listener != null)
        	{
        		listener.onVoxUnlock(controller.getUserId(), controller.getUserName());
        	}
        }
        
        
        // The poll cannot come back empty because a frame was just added. With one frame in and
        // one out per call, the queued delay stays constant while locked.
        if(channelLocked && controller.getChannelLockStatus() == 1703)
        {       
        	// sended status message audio
        	AudioFrame frame = voxQueue.poll();        	
			if (this.listener != null) 
			{
				listener.receive(frame.data, 0, frame.length, frame.timeStamp, 775, in_timeStamp);
			}
        }
        
    }    
    
}
