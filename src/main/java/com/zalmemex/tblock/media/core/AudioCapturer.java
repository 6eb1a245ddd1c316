/*
 * Captures 16-bit PCM from an AudioRecord on its own thread. Each read gets a sample-based
 * timestamp and is pushed to the next receiver (the AudioEncoder when built by CaptureFactory),
 * the controller's capture listener and its echo canceller. prepare() must run first: it asks the
 * next receiver for its input size, sizes and creates the recorder, and derives frameSize and
 * frameMs. start() resets timing, starts the next receiver and the recorder, then launches a
 * thread that calls captureLoop() until interrupted; stop() interrupts and joins that thread. For
 * a PlayerController with vox on, reads go through a Vox detector unless RTCP audio or lock status
 * 1702 lets them pass directly.
 */
package com.zalmemex.tblock.media.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtcp.BaseMediaHandler;
import com.zalmemex.tblock.tools.TFT;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCapturer audio capture from physical audio device like micro-phone
 * 
 * 
 */
public class AudioCapturer extends AbstractReceiver implements Runnable
{
	private Thread captureThread = null;

	private int encoderBufferSize = 0;
	private int minBufferSize = 0;
	/**
	 * Samples per read (bytes per read divided by bytes per sample frame), and also the step added
	 * to the timestamp for each read.
	 */
	private int frameSize = 0;
	private AudioRecord recorder = null;
	/**
	 * Running sample position since start(), before the controller's starting offset is added.
	 */
	private long elapsedTimestamp = 0L;
	/**
	 * Set by every constructor call, so getInstance() returns the most recently built capturer, or
	 * null if none has been built.
	 */
	private static AudioCapturer instance = null;
	int lastReadSize = 0;

	final int captureMode = 1;

	/**
	 * Wall-clock time of the first successful read after start(); -1 means it is not yet set.
	 */
	long startTimeMs = -1L;
	long nowMs = -1L;
	/**
	 * Successful reads since start(), compared with elapsed wall time to tell when capture has
	 * fallen behind the clock.
	 */
	long frameCounter = 0;
	long lastTimestamp = 0;


	private FileOutputStream dumpStream = null;

	byte[] captureBuffer = null;
	Vox voxDetector = null;
	
	TFT amplifier = null;
	
	int frameMs = 20;

	public AudioCapturer(AbstractReceiver nextReceiver, Controller controller)
	{
		super(controller);
		if (Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), "AudioCapturer");
		}
		this.nextReceiver = nextReceiver;
		instance = this;
	}

	public static final int POLL_INTERVAL_MS = 1000;
	public static int MAX_WAIT_MS = 10000;

	
	/**
	 * Performs one blocking read and dispatches it. It runs on the capture thread, and once on the
	 * thread that calls start(). A read that returns zero or a negative error code stops and
	 * releases the recorder, then throws PoaException E0040, which ends run()'s loop.
	 */
	private void captureLoop()
	{
		if (recorder == null)
		{
			return;
		}

		// A fresh array for each read: AudioFrame keeps the array reference, and Vox queues such
		// frames for later release, so a shared array would be overwritten under them.
		byte[] buffer = new byte[encoderBufferSize];

		// pull out a bucket full of samples coming from mic
		// synchronous blocking
		// record로 부터 PCM data가지고 옴
		lastReadSize = recorder.read(buffer, 0, encoderBufferSize);

		
		if (lastReadSize > 0)
		{

			try
			{
				long timeStamp = 0;
				nowMs = System.currentTimeMillis();

				// first initalize
				if (startTimeMs == -1)
				{
					startTimeMs = nowMs;				
				}

				// Counted before the comparison, so on the first read (nowMs equals startTimeMs)
				// the else branch advances by one frameSize.
				frameCounter++;
				
				// When wall time covers more whole frames than have been read, the timestamp jumps
				// to the wall-clock position; otherwise it advances by exactly one frame. Example
				// with frameMs 20 and frameSize 160: after 1000 ms the clock covers 50 frames, and
				// if only 48 reads happened, elapsedTimestamp becomes 50 * 160 = 8000.
				if (((nowMs - startTimeMs) / frameMs) > frameCounter)
				{					
					elapsedTimestamp = ((nowMs - startTimeMs) / frameMs) * frameSize;
					
					// Keeps timestamps strictly increasing: if the wall-clock value is not past
					// the last one, it steps one frame beyond the last one instead.
					if(lastTimestamp >= elapsedTimestamp)
					{
						elapsedTimestamp = lastTimestamp + frameSize;						
					} 
				}
				else
				{					
					elapsedTimestamp += frameSize;
				}
				
				lastTimestamp = elapsedTimestamp;
				
				// The controller's starting timestamp offsets every capture timestamp; the extra
				// argument passed on below carries the wall-clock nowMs.
				timeStamp = elapsedTimestamp + controller.getAudioStartingTimestamp(); 
				
				
				if(controller instanceof PlayerController)				
				{
					PlayerController pc = (PlayerController)controller;
					
					if(!pc.isVoxEnabled())
					{
						receive(buffer, 0, lastReadSize, timeStamp, 775, nowMs);
					}
					else
					{
						// Audio bypasses vox detection when the RTCP handler reports audio enabled
						// or the lock status is 1702; otherwise Vox decides whether to lock the
						// channel and release its buffered frames.
						if(controller.getRtcpMessageHandler().isAudioEnabled() || pc.getChannelLockStatus() == 1702)
						{
							receive(buffer, 0, lastReadSize, timeStamp, 775, nowMs);
						}
						else
						{							
							// Vox
							if (voxDetector != null)
							{
								voxDetector.detectVoice(buffer, lastReadSize, timeStamp, nowMs);
							}
						}
					}	
				}
				else
				{				
					receive(buffer, 0, lastReadSize, timeStamp, 775, nowMs);
				}						

			}
			catch (Exception e)
			{
				if(Logger.isErrorEnabled())
				{
					Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName(), e);
				}
			}

		}
		else
		{
			// The recorder is released before throwing; run() then reports the PoaException to the
			// controller on the main thread.
			if (recorder != null)
			{
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
				{
					recorder.stop();
				}

				recorder.release();
			}

			// 0보다 작은 read는 fail
			Logger.error(getClass().getSimpleName(),
					"audioRecord read fail outBufferLen : " + lastReadSize);
			throw new PoaException(new ErrorObject("E0040",
					"AudioRecord read fail result : " + lastReadSize));
		}

	}

	public static AudioCapturer getInstance()
	{
		return instance;
	}

	/**
	 * Rebuilds the recorder and capture thread in place, but only when the current recorder is
	 * initialized and the controller is in state 1003 (the value EchoReceiver.start() sets);
	 * otherwise it does nothing. The new recorder uses minBufferSize, which prepare() overwrote
	 * with the final capture size. The timing counters are not reset, so timestamps continue from
	 * where they were.
	 */
	public void restart(AudioManager audioMgr)
	{
		if (Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), "restart");
		}

		if (recorder == null
				|| recorder.getState() != AudioRecord.STATE_INITIALIZED)
		{
			return;
		}

		if (controller == null || controller.getState() != 1003)
		{
			return;
		}

		if (captureThread != null)
		{
			if (captureThread.isAlive())
			{
				// The run loop checks the interrupt flag only between reads, so join() returns
				// once the read in progress completes.
				captureThread.interrupt();

				try
				{
					captureThread.join();
				}
				catch(InterruptedException e)
				{
					if(Logger.isWarnEnabled())
					{
						e.printStackTrace();
					}
				}

			}

			captureThread = null;
		}

		recorder.stop();
		recorder.release();

		audioMgr.setMode(AudioManager.MODE_IN_CALL);
		// 전화&호를 해제하고 normal모드로 한다.
		audioMgr.setMode(AudioManager.MODE_NORMAL);

		Logger.debug(getClass().getSimpleName(), "audioMgr.getMode="+audioMgr.getMode());
			
		recorder = new AudioRecord(audioSource, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

		recorder.startRecording();

		// initialize thread
		captureThread = new Thread(this, this.getClass().getSimpleName()
				+ "_Thread");

		captureThread.start();

	}

	/**
	 * Returns the number of bytes requested on each read.
	 */
	public int getEncoderSamples()
	{
		return encoderBufferSize;
	}
	int sampleRate;
	int channelConfig;
	int audioSource;
	/**
	 * Builds the amplifier, recorder, frame timing and Vox from param, which must hold Integer
	 * values under audioSampleRate and channelConfig. Throws PoaException E0040 when a call is
	 * active, when getMinBufferSize reports an error, or when the recorder fails to initialize;
	 * the last two cases also change announceAVType from 1602 to 1601. Returns null rather than a
	 * parameter map.
	 */
	@Override
	public Map prepare(Map param)
	{
		if (Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), "prepare");
		}

		if (controller.getCallState() != 0)
		{
			throw new PoaException(new ErrorObject("E0040",
					"AudioRecord initialized fail"));
		}

		amplifier = new TFT(TFT.MODE_AMPLIFIER);		
		//apply audio gain value
		param.put("amplifierRate", 1);
		
		// The gain of 1 written into param also reaches nextReceiver.prepare(param), because the
		// same map is passed on.
		amplifier.prepare(param);
		
		
		
		sampleRate = (Integer) param.get("audioSampleRate");
		channelConfig = (Integer) param.get("channelConfig");

		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName()+" : prepare : " + "sampleRate=" + sampleRate + " : " + "channelConfig=" + channelConfig);
		}

		// A negative result is AudioRecord's error code for an unsupported rate or channel
		// configuration.
		minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				channelConfig, AudioFormat.ENCODING_PCM_16BIT);

		if (minBufferSize < 0)
		{
			if (controller.announceAVType == 1602)
			{
				controller.announceAVType = 1601;
			}

			throw new PoaException(new ErrorObject("E0040",
					"AudioRecord captureBufferSize less than 0"));
		}
		else
		{
			if(Logger.isDebugEnabled())
			{
				Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName()+" : prepare : " +"getMinBufferSize="+minBufferSize);
			}
		}

		// The next receiver is prepared before the recorder is sized, because its inputSamples
		// value fixes how many bytes each read takes.
		Map tempValue = nextReceiver.prepare(param);

		try
		{
			// Any failure here, such as a null map, a missing key or a non-Long value, falls back
			// to the device minimum.
			encoderBufferSize = ((Long) tempValue.get("inputSamples"))
					.intValue();
		}
		catch(Exception e)
		{
			encoderBufferSize = minBufferSize;
		}

		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName()+" : prepare : " + "captureBufferSizeRequiredByEncoder=" + encoderBufferSize);
		}

		// Devices that report under 4096 bytes get 6144. Example of the rounding below: a
		// 1280-byte minimum becomes 6144, and with 640-byte encoder reads the loop stops at 6400,
		// which is ten reads.
		int captureBufferSize = 0;
		if (minBufferSize < 4096)
		{
			captureBufferSize = 6144;
		}
		else
		{
			captureBufferSize = minBufferSize;
		}

		// round up to a whole number of encoder buffers, otherwise use the encoder buffer size
		if (encoderBufferSize < captureBufferSize)
		{
			int temp = 0;
			while (temp < captureBufferSize)
			{
				temp = temp + encoderBufferSize;
			}
			captureBufferSize = temp;
		}
		else
		{
			captureBufferSize = encoderBufferSize;
		}

		// minBufferSize now holds the final capture size, which restart() reuses.
		minBufferSize = captureBufferSize;

		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName()+" : prepare : " + "captureBufferSize=" + captureBufferSize);
		}

		// Source type 0 means choose automatically: VOICE_COMMUNICATION on API 11+ where the
		// device handler allows it, otherwise DEFAULT. Any other value is passed to AudioRecord as
		// the source id.
		if(controller.getAudioRecordSourceType() == 0) 
		{	
			//  default
			//  check android version >= 3.0 
			if(Build.VERSION.SDK_INT >= 11)
			{	
				boolean signal = DeviceCharacteristicHandler.isEnableAudioRecordAudioSourceWithVoiceCommunication();
				if(signal == true)
				{	
					audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				}
				else
				{
					audioSource = MediaRecorder.AudioSource.DEFAULT;
				}					
			}
			else 
			{	
				audioSource = MediaRecorder.AudioSource.DEFAULT;
			}
		}
		else
		{				
			audioSource = controller.getAudioRecordSourceType();
		}

		Logger.debug(getClass().getSimpleName(), "audioCapturer audioSource : " + audioSource);
		recorder = new AudioRecord(audioSource,	sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, captureBufferSize);
		
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName()+" : prepare : " +  " recorder.getState()=" + recorder.getState()+": audioSource="+audioSource + " captureBufferSize : " + captureBufferSize);
		}	
					

		if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
		{
			Logger.error(getClass().getSimpleName(), "recorder.getState() !=AudioRecord.STATE_INITIALIZED");

			if (controller.announceAVType == 1602)
			{
				controller.announceAVType = 1601;
			}
			throw new PoaException(new ErrorObject("E0040",
					"AudioRecord initialized fail"));
		}

		// Bytes per sample frame of 16-bit PCM: 2 for mono, and 4 for any other configuration,
		// which is treated as two channels.
		int bitsPerSampleDiv8 = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 2 : 4;
		
		// For example, 320 bytes of mono gives 160 samples, which is also the timestamp step in
		// captureLoop().
		frameSize = encoderBufferSize / bitsPerSampleDiv8;

		
		
		Logger.debug(getClass().getSimpleName(),"[AudioCapturer] frameSize : " + frameSize + " captureBufferSizeRequiredByEncoder : " + encoderBufferSize);
		
		captureBuffer = new byte[encoderBufferSize];

		
		// Vox is created only for a PlayerController, the only case in which captureLoop() calls
		// it.
		if(controller instanceof PlayerController)
		{
			//vox
			voxDetector = new Vox((PlayerController)controller);
			voxDetector.setListener(channelListener);
			
			
		}
		

		
		// frameMs converts wall time into frame counts in captureLoop(), so it has to match the
		// audio contained in one read.
		if(controller.audioEncodingType == 5)		
		{
			frameMs = 20;			
		}
		else if(controller.audioEncodingType == 2)
		{
			// For example, 8000 Hz with a frame of 160 samples gives 20 ms. Other encoding types
			// keep the current value.
			frameMs = (int)(1000.0f / sampleRate * frameSize);	
		}
		
		
		Logger.debug(getClass().getSimpleName(),
				"[AudioCapturer] frameMs : " + frameMs);

		return null;
	}

	/**
	 * Sends one captured buffer to the next receiver, the capture listener (first argument 1) and
	 * the echo canceller. It is also the entry point for frames that Vox releases through
	 * channelListener. The echo canceller gets an AudioFrame that holds this same array.
	 */
	@Override
	public void receive(byte[] buffer, int offset, int bufferLen, long timeStamp, int dataType, Object extra)
	{
		if(Statistics.enabled)
		{
			statistics.updateStatistics(1250, null);
		}
		
		if (nextReceiver != null)
		{
			nextReceiver.receive(buffer, 0, bufferLen, timeStamp, dataType, extra);
		}

		if (controller.getOnCaptureDataReceivedListener() != null)
		{
			controller.getOnCaptureDataReceivedListener()
					.onCaptureDataReceived(
							1,
							0, buffer, 0, bufferLen,
							timeStamp);
		}

		if (controller.getEchoCanceller() != null)
		{
			controller.getEchoCanceller().addCapturedFrame(new AudioFrame(buffer, offset, bufferLen, dataType, timeStamp, extra));
		}

	}

	/**
	 * Releases the amplifier, recorder and next receiver and drops the references. The capture
	 * thread is not interrupted here; stop() does that, and CaptureFactory calls stop() before
	 * release().
	 */
	@Override
	public void release()
	{

		if (Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: release");
		}

		if (amplifier != null)
		{
			amplifier.release();
		}

		if (recorder != null)
		{
			recorder.release();
		}

		if (nextReceiver != null)
		{
			nextReceiver.release();
		}

		amplifier = null;
		recorder = null;
		nextReceiver = null;
		voxDetector = null;
	}

	/**
	 * Thread body that calls captureLoop() until interrupted. Any exception ends the loop; unless
	 * it is an InterruptedException, it is posted to errorHandler so that controller.onError()
	 * runs on the main thread instead of the capture thread.
	 */
	@Override
	public void run()
	{
		try
		{
			//Loop
			while (!Thread.currentThread().isInterrupted())
			{
				if(recorder != null)
				{	
					captureLoop();
				}	
			}

		}
		catch (Exception e)
		{
			if (Logger.isErrorEnabled())
			{
				Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: interrupted??? :" + e.getMessage(), e);
			}

			// no error message when the thread was interrupted
			if(!(e instanceof InterruptedException))
			{
				try 
				{
					Logger.debug(getClass().getSimpleName(), "audio capturer run error : recorder is "+(recorder == null ? "null" : "not null"));
					Message msg = Message.obtain();					
					msg.obj = e;
					errorHandler.sendMessage(msg);
				} 
				catch (Exception e1) 
				{
					if (Logger.isErrorEnabled())
					{
						Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + this.getClass().getSimpleName() + ":: " + e1.getMessage(), e1);
					}
				}
			}
		}
	}
	/**
	 * Bound to the main looper, so errors from the capture thread reach the controller there,
	 * wrapped as PoaException E0040.
	 */
	Handler errorHandler = new Handler(Looper.getMainLooper()) 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Exception e = (Exception)msg.obj;
			controller.onError(new PoaException(new ErrorObject("E0040",
					"Audio capturer thread died : "), e));
		}
	};

	
	/**
	 * Resets the timing state so each start begins at sample 0 plus the controller offset. The
	 * next receiver is started before any audio is produced. The first read and its dispatch
	 * happen synchronously on the caller's thread, so start() blocks for one buffer, and a failed
	 * read throws out of start() before the thread is created.
	 */
	@Override
	public void start()
	{
		
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName()+":: start ");
		}

		startTimeMs = -1L;
		nowMs = -1L;
		frameCounter = 0;
		lastTimestamp = 0;
		
		
		// echo cancel
		if(controller != null)
		{
			controller.setEchoCancelling(controller.getEnableEchoCanceller());
		}

		elapsedTimestamp = 0L;
		// encoder start
		if(nextReceiver != null)
		{
			nextReceiver.start();
		}

		if (recorder != null)
		{		
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
			{
				recorder.startRecording();
				captureLoop();
			}
		}

		// initialize thread
		captureThread = new Thread(this, this.getClass().getSimpleName()+ "_Thread");

		captureThread.start();

	}

	
	
	/**
	 * Ends the capture thread, clears the Vox state, and stops the recorder and the next receiver,
	 * keeping the recorder allocated for a later start() or restart(). Every exception is logged,
	 * so stop() does not throw.
	 */
	@Override
	public void stop()
	{
		try
		{
			if(Logger.isDebugEnabled())
			{
				Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: stop AudioCapturer ##### start thread : "+ captureThread);
			}

			elapsedTimestamp = 0L;

			if (captureThread != null)
			{
				if (captureThread.isAlive())
				{
					// Same interrupt-then-join shutdown as in restart().
					captureThread.interrupt();
					try
					{
						captureThread.join();
					}
					catch (Exception e)
					{
						if(Logger.isWarnEnabled())
						{
							e.printStackTrace();
						}
					}

					captureThread = null;
				}
			}

			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: stop AudioCapturer ##### start 2");
			if(voxDetector != null)
			{
				voxDetector.clear();
			}
	
			if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED)
			{	
				recorder.stop();
			}

			if (nextReceiver != null)
			{
				nextReceiver.stop();
			}

			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: stop AudioCapturer ##### start 3");

		}
		catch (Exception e)
		{
			if(Logger.isErrorEnabled())
			{
				Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName()+" : " + "Error while stopping the capturing!", e);
			}
		}

	}

	/**
	 * Callbacks from Vox. Released audio re-enters receive() as type 775, and lock and unlock
	 * decisions become RTCP handler messages: type 17 with sender, location, lock password, TOT
	 * seconds and isVox, and type 22 with the sender only. Nothing is sent if the controller has
	 * no RTCP handler.
	 */
	StreamListener channelListener = new StreamListener() 
	{
		
		@Override
		public void receive(byte[] buffer, int offset, int length, long timeStamp,
				int dataType, Object extra) 
		{
			AudioCapturer.this.receive(buffer, offset, length, timeStamp, 775, extra);
		}
		
		@Override
		public void onVoxLock(String userId, String userName,
				String locationInfo, String lockString) 
		{
			BaseMediaHandler rtcpMessageHandler = controller
					.getRtcpMessageHandler();

			if (rtcpMessageHandler != null) 
			{
				HashMap param = new HashMap();
				param.put("SenderID", userId);
				param.put("SenderName", userName);
				param.put("Location", locationInfo);
				param.put("LockPassword", lockString);				
				// TOT comes from the PlayerController lock setting; other controllers send 0.
				param.put("TOT", (controller instanceof PlayerController ? ((PlayerController)controller).getLockTOTSec() : 0));
				param.put("isVox", true);
				
				
				rtcpMessageHandler.receive(null, 0, 0, 0L,
						17, param);
			}
			
			
		}
		
		@Override
		public void onVoxUnlock(String userId, String userName) 
		{
			BaseMediaHandler rtcpMessageHandler = controller
					.getRtcpMessageHandler();

			if (rtcpMessageHandler != null) 
			{
				HashMap param = new HashMap();
				param.put("SenderID", userId);
				param.put("SenderName", userName);

				
				rtcpMessageHandler.receive(null, 0, 0, 0L,
						22, param);
			}
			
		}
	};
	
}
