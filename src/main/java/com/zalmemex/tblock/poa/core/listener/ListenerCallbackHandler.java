/*
 * Queues callback events as AudioFrame objects and replays them on its own thread to the listeners
 * the controller holds. receive wraps each event's data type and extra payload in a frame and adds
 * it to the queue that prepare creates. run takes frames one at a time, passes each to
 * dispatchCallback by its dataType, and waits 20 ms before the next. Callers must call prepare
 * before receive or start, and stop before release, because run reads the queue field on every
 * pass. A failure on the thread that is not an interrupt is reported to the controller as error
 * E0039.
 */
package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.util.HashMap;
import java.util.Map;

public class ListenerCallbackHandler extends AbstractReceiver implements Runnable
{
	/**
	 * Callback type codes, matched against a frame's dataType in dispatchCallback. Only 1000,
	 * 1001, 1002, 1003 and 1100 have a case there, so frames typed 1004 or 1005 are taken from the
	 * queue and dropped.
	 */
	public static final int CALLBACK_TYPE_TRACK_DATA_RENDERED = 1005;
	public static final int CALLBACK_TYPE_BUFFERING_UPDATED	  = 1000;
	public static final int CALLBACK_TYPE_CAMERA_CHANGED      = 1001;
	public static final int CALLBACK_TYPE_CHANNEL_JOINED	  = 1002;
	public static final int CALLBACK_TYPE_CHANNEL_LEAVED	  = 1003;
	public static final int CALLBACK_TYPE_CHANNEL_LOCKED	  = 1004;
	public static final int CALLBACK_TYPE_CUSTOM_MESSAGE      = 1100;

	/**
	 * Worker thread made by start; it is null before start and after stop has interrupted a live
	 * thread.
	 */
	protected Thread thread = null;
	
    public ListenerCallbackHandler(Controller controller)
    {
    	super(controller);
    }

    /**
     * @see com.zalmemex.tblock.media.core.AbstractReceiver#prepare(java.util.Map)
     */
	@Override
	public Map prepare(Map config)
	{
		// Replaces any earlier queue, so frames still waiting in the old one are never seen by
		// run.
		this.queue = new ReceiverQueue();

		return null;
	}

	/**
	 * @see com.zalmemex.tblock.media.core.AbstractReceiver#receive(byte[], int, int, long, int, java.lang.Object)
	 */
	@Override
	public void receive(byte[] audioData, int channel, int position, long size, int dataType, Object extra)
	{
		// The audio buffer, channel, position and size travel in the frame, but dispatchCallback
		// reads only dataType and extra; for example, a join event arrives as dataType 1002 with a
		// HashMap extra.
		AudioFrame audioFrame = new AudioFrame(audioData, channel, position, dataType, size, extra);
        this.queue.add(audioFrame);
	}

	/**
	 * @see com.zalmemex.tblock.media.core.AbstractReceiver#release()
	 */
	@Override
	public void release()
	{
		this.queue = null;
	}

	/**
	 * 
	 * @method run
	 */
	@Override
	public void run()
	{
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "run begin");

		try {
			while(!Thread.currentThread().isInterrupted()) {
				// A null frame ends the loop through the interrupt below; any InterruptedException
				// ends it through the catch.
				AudioFrame audioFrame = this.queue.take();

				if (audioFrame != null) {
					this.dispatchCallback(audioFrame.dataType, audioFrame);
					// Spaces listener calls at least 20 ms apart, so a burst of 10 queued events
					// takes about 200 ms to deliver.
					Thread.sleep(20);
				} else {
					// No more frames: stop the callback thread
					Thread.currentThread().interrupt();
				}
			}
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) Logger.error(this.getClass().getSimpleName(), "interrupted??? :" + e.getMessage(), e);

			// An interrupt counts as a normal stop and is not reported, whether it is thrown
			// directly or named in a wrapping exception's message after its first character.
			if (e instanceof InterruptedException || (e.getMessage() != null && e.getMessage().indexOf("InterruptedException") > 0)) {
				// Do not call Controller.onError() when the thread was interrupted.
			} else {
				// Callback thread died: notify the error through the controller.
				try {
					// The interrupt check keeps an error raised during shutdown from reaching the
					// controller, and a failure inside onError is only logged.
					if(this.controller != null && !Thread.currentThread().isInterrupted()){
						this.controller.onError(new PoaException(new ErrorObject("E0039", "Listener Callback thread died : "), e));
					}
				} catch (Exception ee) {
					if(Logger.isErrorEnabled()) Logger.error(this.getClass().getSimpleName(), Thread.currentThread().getName()+" : "+ this.getClass().getSimpleName() + ":: " + ee.getMessage(), ee);
				}
			}
	   // Log fatal errors and notify them through the controller
		} catch (Error e) {
			if (Logger.isErrorEnabled()) Logger.error(this.getClass().getSimpleName(), "listener callback runtime error", e);

			// Notify the error through the controller.
			if(this.controller != null && !Thread.currentThread().isInterrupted()){
				// Unlike the Exception path, a failure in onError here is not caught and
				// propagates out of run.
				this.controller.onError(new PoaException(new ErrorObject("E0039", "Listener Callback thread died : "), e));
			}
		}

		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "run end");
	}
	
	/**
	 * @see com.zalmemex.tblock.media.core.AbstractReceiver#start()
	 */
	@Override
	public void start()
	{
		// Each call makes a new thread on the same queue, named with the runtime class's simple
		// name plus _Thread.
		this.thread = new Thread(this, this.getClass().getSimpleName()+"_Thread");
		this.thread.start();
	}
	
	/**
	 * @see com.zalmemex.tblock.media.core.AbstractReceiver#stop()
	 */
	@Override
	public void stop()
	{
		// Interrupting only asks run to stop and does not wait, so a dispatch in progress may
		// still finish; a thread that has already ended stays referenced.
		if(this.thread != null && this.thread.isAlive()) {
			this.thread.interrupt();
			this.thread = null;
		}
	}
	
	/**
	 * @method dispatchCallback
	 * @param callbackType
	 * @param audioFrame
	 */
	private void dispatchCallback(int callbackType, AudioFrame audioFrame)
	{
		switch (callbackType) {
		case ListenerCallbackHandler.CALLBACK_TYPE_BUFFERING_UPDATED:
			if(this.controller.getOnBufferingUpdatedListener() != null) {
				// extra must be an Integer here; another type throws ClassCastException, which
				// ends the thread and is reported as E0039.
				this.controller.getOnBufferingUpdatedListener().onBufferingUpdate((Integer)audioFrame.extra);
			}
			break;
		case ListenerCallbackHandler.CALLBACK_TYPE_CAMERA_CHANGED:
			if(this.controller.getOnCameraChangedListener() != null) {
				this.controller.getOnCameraChangedListener().onCameraChanged((String)audioFrame.extra);
			}
			break;
		case ListenerCallbackHandler.CALLBACK_TYPE_CHANNEL_JOINED:
			if(this.controller.getOnChannelJoinedListener() != null) {
				// Missing keys fall back to empty strings and 0, so a map holding only UserID "u1"
				// yields onChannelJoined("u1", "", 0, 0).
				HashMap userInfo = (HashMap)audioFrame.extra;
				
				String userId = "";
				String userName = "";
				Integer userCount  = 0;
				Integer joinSessionId  = 0;

				if(userInfo.get("UserID") != null)			userId  		= (String)userInfo.get("UserID");
				if(userInfo.get("UserName") != null)		userName 		= (String)userInfo.get("UserName");
				if(userInfo.get("UserCount") != null)		userCount 		= (Integer)userInfo.get("UserCount");
				if(userInfo.get("JoinSessionID") != null)	joinSessionId 	= (Integer)userInfo.get("JoinSessionID");
				
				this.controller.getOnChannelJoinedListener().onChannelJoined(userId, userName, userCount, joinSessionId);
			}
			break;
		case ListenerCallbackHandler.CALLBACK_TYPE_CHANNEL_LEAVED:
			if(this.controller.getOnChannelLeavedListener() != null) {
				// Uses the same map keys and defaults as the joined case, but passes them to
				// onChannelLeaved.
				HashMap userInfo = (HashMap)audioFrame.extra;
				
				String userId = "";
				String userName = "";
				Integer userCount  = 0;
				Integer joinSessionId  = 0;

				if(userInfo.get("UserID") != null)			userId  		= (String)userInfo.get("UserID");
				if(userInfo.get("UserName") != null)		userName 		= (String)userInfo.get("UserName");
				if(userInfo.get("UserCount") != null)		userCount 		= (Integer)userInfo.get("UserCount");
				if(userInfo.get("JoinSessionID") != null)	joinSessionId 	= (Integer)userInfo.get("JoinSessionID");
				
				this.controller.getOnChannelLeavedListener().onChannelLeaved(userId, userName, userCount, joinSessionId);
			}
			break;
		case ListenerCallbackHandler.CALLBACK_TYPE_CUSTOM_MESSAGE:
			if(this.controller.getOnCustomMessageReceivedListener() != null) {
				HashMap customMessageInfo = (HashMap)audioFrame.extra;
				
				byte customCode = 0;
				byte[] customMessage = new byte[0];
				
				// A missing CommandCode gives 0. A missing CustomMessage gives an empty array of
				// length 0.
				if(customMessageInfo.get("CommandCode") != null)	customCode  		= (Byte)customMessageInfo.get("CommandCode");
				if(customMessageInfo.get("CustomMessage") != null)	customMessage 		= (byte[])customMessageInfo.get("CustomMessage");
				
				// The length passed always equals the array's length, which is 0 when
				// CustomMessage is absent.
				this.controller.getOnCustomMessageReceivedListener().onCustomMessageReceived(customCode, customMessage, customMessage.length);
			}
			break;
			
		default:
			break;
		}
	}
}
