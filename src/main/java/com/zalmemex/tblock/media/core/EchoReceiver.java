/*
 * Loops captured audio back to its audio receiver. receive() queues each incoming buffer as an
 * AudioFrame, and each pollStatus() call takes at most one frame and passes it on only if its type
 * is 775. prepare() enables audio before the StreamReceiver setup, then prepares the audio
 * receiver with the returned map unless the SOS model is 400. start() also sets controller state
 * 1003, the state that AudioCapturer.restart() requires.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.util.Map;

public class EchoReceiver extends StreamReceiver 
{
	
	public EchoReceiver(AbstractReceiver audioReceiver,
			AbstractReceiver videoReceiver,
			 Controller controller) 
	{
		super(audioReceiver,videoReceiver, controller);
	}
	
	@Override
	public void decodeStep() 
	{
	}

	@Override
	protected void processChunk() 
	{
	}

	@Override
	protected int pollStatus() 
	{
		// Frames of other types are dropped, and the result is 1 whether or not a frame was
		// available.
		AudioFrame eqf = queue.poll();
		if(eqf != null)
		{
			if(eqf.dataType == 775)
			{
				if(audioReceiver != null)
				{
					audioReceiver.receive(eqf.data, eqf.offset, eqf.length, eqf.timeStamp, eqf.dataType, eqf.extra);
				}
			}
		}
		
		return 1;
	}
	
	 @Override
	 public Map prepare(Map param)
	{

		 Logger.debug(getClass().getSimpleName(), "EchoReceiver prepare");
		 Map tempParam = null;

		audioEnabled = true;
		tempParam = super.prepare(param);

		if (audioReceiver != null)
		{
			if(controller.getSosModel() == 400)
			{
				// SOS는 audio의 영향을 받지 않음.
			}
			else
			{
				audioReceiver.prepare(tempParam);
			}
		}

		return tempParam;
	}
	 
	@Override
	public void receive(byte[] buffer, int offset, int bufferLen, long timeStamp, int dataType, Object extra) 
	{
		Logger.debug(getClass().getSimpleName(), "EchoRecevier receive dataType : " + dataType);
		// The frame wraps the caller's array without copying it.
		queue.add(new AudioFrame(buffer, offset, bufferLen, dataType, timeStamp, extra)); 
	}
	
	
	@Override
	public void release() 
	{
		Logger.debug(getClass().getSimpleName(), "EchoReceiver release");
		if( audioReceiver != null)
		{
			 audioReceiver.release();
		}
	}

	@Override
	public void start() 
	{
		super.start();
		
		controller.setState(1003);
	}
	
	@Override
	public void stop() 
	{
		Logger.debug(getClass().getSimpleName(), "EchoReceiver stop");
		// Pending frames are discarded, not delivered, when the receiver stops.
		queue.clear();	
		
		if(receiverThread != null)
		{
		if(receiverThread.isAlive())
		{
			receiverThread.interrupt();
			try
			{
				receiverThread.join();
			}
			catch (InterruptedException e)
			{
				if(Logger.isWarnEnabled())
				{
					e.printStackTrace();
				}
				
			}
			
			receiverThread = null;
		}
	}
		
		
		if (!released && audioReceiver != null && audioEnabled)
			audioReceiver.stop();
		if (!released && videoReceiver != null && videoEnabled)
			videoReceiver.stop();			

		if(pendingPackets != null)
		{
			pendingPackets.clear();
		}
		
    }

	
	
}
