/*
 * Lets several handles share one static AudioRecord. Each getInstance call registers a new handle
 * with its own ReceiverQueue, and the first call builds the AudioRecord from its arguments.
 * startRecording, when exactly one handle is registered, starts the device and a thread that reads
 * chunks and adds each as one AudioFrame to every queue; read blocks on the caller's queue.
 * release unregisters the handle, and the last one interrupts and joins the thread before stopping
 * and releasing the recorder.
 */
package com.zalmemex.tblock.media.core;

import android.media.AudioRecord;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharedAudioRecorder{
	private static Map<SharedAudioRecorder,Integer> instances;
	private static AudioRecord audioRecord;
	/**
	 * Concurrent because the read thread iterates it while handles are added and removed.
	 */
	private static Map<SharedAudioRecorder,ReceiverQueue> sessions;
	private static Thread readThread=null;
	private byte[] readBuffer = null;
	private static int bufferSize = 0;
	
	static {
		 sessions = new ConcurrentHashMap<SharedAudioRecorder, ReceiverQueue>();
		 instances = new HashMap<SharedAudioRecorder, Integer>();
	}
	public static SharedAudioRecorder getInstance(int audioSource, int sampleRateInHz,
            int channelConfig, int audioFormat,int minBufferSize ,int bufferSize){
		SharedAudioRecorder sharedAudioRecorder = new SharedAudioRecorder();
		instances.put(sharedAudioRecorder, 0);
		sessions.put(sharedAudioRecorder, new ReceiverQueue());
		Logger.info("AudioRecordForMultiInstance", "AudioRecordForMultiInstance getInstance map_state.size : "+instances.size());
		// Later calls reuse the existing recorder; their format and bufferSize arguments are not
		// applied.
		if(audioRecord==null) {
			audioRecord = new AudioRecord(audioSource,sampleRateInHz,
				 channelConfig,audioFormat,minBufferSize);
			SharedAudioRecorder.bufferSize = bufferSize;
		}
		return sharedAudioRecorder;
	}
	private SharedAudioRecorder(){
		
	}
	/**
	 * Blocks for the next captured chunk and copies up to sizeInBytes of it. Returns the number of
	 * bytes copied, or 0 when the wait is interrupted.
	 */
	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes){
		AudioFrame frame = sessions.get(this).take();
		if(frame == null) return 0;
		int length = Math.min(frame.length, sizeInBytes);
		System.arraycopy(frame.data, frame.offset, audioData, offsetInBytes, length);
		return length;
	}
	
	
	public void release(){
		instances.remove(this);
		sessions.remove(this);
		if(instances.size()==0){
			if(audioRecord!=null){
				Logger.info(getClass().getSimpleName(),"AudioRecordForMultiInstance release audioRecorder");
				if(readThread!=null){
				readThread.interrupt();
				try {
					// Joining first means the recorder is stopped only after the thread has
					// exited.
					readThread.join();
				} catch (InterruptedException e) {
					if(Logger.isWarnEnabled())e.printStackTrace();
				}
				readThread = null;
				}
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}
	}
	public void startRecording(){
		if(instances.size()==1){  // only when a single instance is registered
			if(audioRecord!=null)audioRecord.startRecording();
			 readBuffer = new byte[bufferSize];
			 readThread = new Thread(new Runnable(){
					@Override
					public void run() {
						while(true){
							if(Thread.currentThread().isInterrupted())break;
							if(audioRecord==null)continue;
							// Each read overwrites readBuffer, so the sessions share one copy of the chunk;
							// read only copies out of it.
							int read = audioRecord.read(readBuffer, 0, bufferSize);
							if(read <= 0)continue;
							AudioFrame frame = new AudioFrame(Arrays.copyOf(readBuffer, read), 0, read, 0, System.currentTimeMillis(), null);
							for(ReceiverQueue session : sessions.values()){
								session.add(frame);
							}
						}
					}
			 });
			 readThread.setName(getClass().getSimpleName());
			 readThread.start();
		}
	}
	public int getState(){
		return audioRecord!=null?audioRecord.getState():AudioRecord.STATE_UNINITIALIZED;
	}
}
