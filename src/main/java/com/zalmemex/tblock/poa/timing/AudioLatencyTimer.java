/*
 * Measures audio capture and playback latency on one shared, lazily created instance. Each side's
 * start time has three states: -1 idle, 0 armed by a request call, and a clock reading once the
 * start call finds it armed. The end call counts a sample only while a clock reading is held, adds
 * it to a running total, logs it with the average and returns to idle, so each request yields at
 * most one sample.
 */
package com.zalmemex.tblock.poa.timing;

import com.zalmemex.tblock.android.util.Logger;

public class AudioLatencyTimer
{
	private static AudioLatencyTimer instance = null;
	
	private long captureStartTime = -1;
	private long totalCaptureTime = 0;
	private long captureCount = 0;
	private long playStartTime = -1;
	private long totalPlayTime = 0;
	private long playCount = 0;

	public static AudioLatencyTimer getInstance()
	{
		if (instance == null)
			instance = new AudioLatencyTimer();
			
		return instance;
	}
	
	public void requestPlayTiming()
	{
		playStartTime = 0l;
	}
	
	public void requestCaptureTiming()
	{
		captureStartTime = 0l;
	}
	
	public void startPlayTiming()
	{
		// Only an armed timer starts, so repeated start calls keep the first time.
		if (0l == playStartTime)
		{
			playStartTime = System.currentTimeMillis();
		}		
	}
	
	public void startCaptureTiming()
	{
		if (0l == captureStartTime)
		{
			captureStartTime = System.currentTimeMillis();
		}
	}
	
	public void endCaptureTiming()
	{
		if (0l < captureStartTime)
		{
			long processTime = 0;
			processTime = System.currentTimeMillis() - captureStartTime;
			totalCaptureTime += processTime;
			captureCount++;
			StringBuffer strBuff = new StringBuffer(); 
			strBuff.append("firstAudioCaptureAndSendTime - ");
			strBuff.append("processTime=");
			strBuff.append(processTime);
			strBuff.append(",count=");
			strBuff.append(captureCount);
			strBuff.append(",average=");
			// Integer average: samples of 30 and 45 ms give 37.
			strBuff.append(totalCaptureTime/captureCount);
			Logger.debug(getClass().getSimpleName(), strBuff.toString());
			captureStartTime = -1;
		}
	}
	
	public void endPlayTiming()
	{
		if (0l < playStartTime)
		{
			long processTime = 0;
			processTime = System.currentTimeMillis() - playStartTime;
			totalPlayTime += processTime;
			playCount++;
			StringBuffer strBuff = new StringBuffer(); 
			strBuff.append("firstAudioReceivedAndPlayTime - ");
			strBuff.append("processTime=");
			strBuff.append(processTime);
			strBuff.append(",count=");
			strBuff.append(playCount);
			strBuff.append(",average=");
			strBuff.append(totalPlayTime/playCount);
			Logger.debug(getClass().getSimpleName(), strBuff.toString());
			playStartTime = -1;
		}
	}
}
