/*
 * Records camera video or microphone audio through Android's MediaRecorder into a temporary file,
 * and on its own thread rereads that file as it grows, cutting it into frames for the next
 * receiver. prepare configures the recorder and codecs for recordMode, start launches the reader
 * thread and then the recorder, and stop interrupts the thread and releases the recorder. Each 100
 * ms poll reads from the channel position. The first pass only skips the file header; later passes
 * send whole AMR frames or length-prefixed video units and move the channel back over any partial
 * one. Lifecycle calls reach the next receiver only when isDelegating allows.
 */
package com.zalmemex.tblock.media.core;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.codec.AMRDecoder;
import com.zalmemex.tblock.poa.codec.AudioDecoder;
import com.zalmemex.tblock.poa.codec.AudioEncoder;
import com.zalmemex.tblock.poa.codec.SpeexEncoder;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProxyMediaRecorder extends AbstractReceiver implements Runnable{
	private String outputPath;
	private MediaRecorder mediaRecorder;
	private Camera camera;
	private int videoWidth,videoHeight;
	/**
	 * Set by each constructor call, so getInstance returns the most recently created recorder.
	 */
	static ProxyMediaRecorder current = null;
	
	/**
	 * Capacity of readBuffer; each poll reads at most this many bytes from the temp file.
	 */
	private final int BUFFER_SIZE =2*1024*1024;
	private TFT vad;
	private AudioDecoder decoder;
	private AudioEncoder encoder;
	/**
	 * Bytes skipped at the start of the audio-only file before the first frame.
	 */
	private final int chunkHeaderSize = 6;
	/**
	 * Frame length indexed by frameType>>3; the length counts the type byte itself, since
	 * parseAmrFrames advances frameSize-1 after reading that byte.
	 */
	private final int[] amrFrameSizes = new int[]{13,14,16,18,20,21,27,32};
	private final int frameHeaderSize = 8;
	protected Thread recordThread=null;
	/**
	 * These defaults match table entry 7 (60>>3 = 7, size 32) until detectAmrMode reads the first
	 * frame byte.
	 */
	int frameSize = 32;
	int amrMode = 60;
	boolean modeDetected = false;
	/**
	 * Wall-clock milliseconds when start() began recording; the base for audio timestamps and for
	 * videoTime.
	 */
	long startTime;
	/**
	 * Advances by 160 per audio frame; reset in start().
	 */
	private long sampleTime = 0;
	
	/**
	 * Video timestamp in 90-per-millisecond units, rebuilt from lastVideoTime for each batch.
	 */
	private long videoTime = 0;
	// 1600: audio only, 1601: video only, 1602: audio and video
	private int recordMode = 1602;
	/**
	 * Time of the previous video batch; the gap from it to now is shared evenly among the frames
	 * of the next batch.
	 */
	long  lastVideoTime;
	/**
	 * Reader-thread state: the channel reads the recorder's output file into readBuffer, and
	 * bytesRead holds the size of the latest read.
	 */
	FileInputStream inputStream = null;
	FileChannel inputChannel = null;
	ByteBuffer readBuffer = null;
	int bytesRead = 0;
	/**
	 * When true, lifecycle calls are not forwarded to nextReceiver (see isDelegating).
	 */
	private boolean ownsCapture=false;
	
	public ProxyMediaRecorder(AbstractReceiver nextReceiver,Controller controller,boolean ownsCapture){
		super(controller);
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),getClass().getSimpleName()+":: ProxyMediaRecorder()");
		this.nextReceiver = nextReceiver;
		this.ownsCapture = ownsCapture;
		current = this;
	}
	
	@Override
	public Map prepare(Map parameters) {
		// Removes leftover temp files from earlier sessions before a new one is named.
		deleteTempFiles();
		// recordMode is required; a missing value fails on unboxing.
		recordMode = (Integer)parameters.get("recordMode");
		if(parameters.get("videoWidth")!=null) videoWidth = (Integer)parameters.get("videoWidth");
		if(parameters.get("videoHeight")!=null) videoHeight = (Integer)parameters.get("videoHeight");
		
		// Width and height keep values already set; zero falls back to the controller's defaults.
		if(videoWidth==0) videoWidth = controller.getVideoWidth();
		if(videoHeight==0) videoHeight = controller.getVideoHeight();
		Logger.debug(getClass().getSimpleName(),"proxyMediaRecorder prepare videoWidth : "+videoWidth+" videoHeight : "+videoHeight+" controller.getSendFps() : "+controller.getSendFps());
		SurfaceHolder previewSurfaceHolder =null;
		
		mediaRecorder = new MediaRecorder();
		Date now = new Date();
		// Timestamped name with the prefix deleteTempFiles looks for; audio-only mode swaps the
		// extension to .amr below.
		outputPath = PoaConst.FILE_SAVE_PATH+"/"+"initialt-sos-temp-"+new SimpleDateFormat("yyyyMMddHHmmss").format(now)+".mp4";
		
		// Combined audio and video is refused, and the recorder just created is released first.
		if(recordMode==1602){
			mediaRecorder.release();
			mediaRecorder = null;
			throw new PoaException(new ErrorObject("E0001","ProxyRecorder does not support AUDIO_VIDEO_ALL mode."));
		}else if(recordMode!=1600){
			camera = (Camera)parameters.get("camera");
			
			previewSurfaceHolder = (SurfaceHolder)parameters.get("previewSurfaceHolder");
			if(Logger.isDebugEnabled())Logger.debug(getClass().getSimpleName(),getClass().getSimpleName()+":: previewSurfaceHolder="+previewSurfaceHolder);
			// The camera must be unlocked before MediaRecorder can take it over.
			if(camera!=null){
				camera.unlock();		
				mediaRecorder.setCamera(camera);
			}
			
			// MediaRecorder requires sources before the output format and encoders after it, so
			// this order cannot be shuffled.
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			if(recordMode!=1601) mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			if(recordMode!=1601) mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setVideoEncodingBitRate(controller.getVideoBitrate());
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setVideoSize(videoWidth, videoHeight);
			// Frame rate is truncated and clamped to at least 1: 0.5 fps gives 1, and 15.7 gives
			// 15.
			mediaRecorder.setVideoFrameRate(controller.getSendFps()<1.0f?1:(int)controller.getSendFps());
			// A preview holder is required here; a null one fails on getSurface.
			mediaRecorder.setPreviewDisplay(previewSurfaceHolder.getSurface());
			// Stored in the shared parameter map so nextReceiver.prepare, called below with the
			// same map, can read it.
			parameters.put("videoDecoderConfiguration", getVideoDecoderConfig());
		}else if(recordMode==1600){
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			outputPath = PoaConst.FILE_SAVE_PATH+"/"+"initialt-sos-temp-"+new SimpleDateFormat("yyyyMMddHHmmss").format(now)+".amr";
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		
		// The VAD exists whenever audio is recorded; sendAudioFrames uses it to choose between
		// encoded audio and silence.
		if(recordMode!=1601){
			if(Logger.isDebugEnabled())Logger.debug(getClass().getSimpleName(),getClass().getSimpleName()+" : prepare : initialize vad");
			vad = new TFT(TFT.MODE_VAD);
			vad.prepare(null);
		}
		if(Logger.isDebugEnabled())Logger.debug(getClass().getSimpleName(),"pathForAppFiles is "+outputPath);
		mediaRecorder.setOutputFile(outputPath);
		
		try {
			mediaRecorder.prepare();
		} catch (IOException e) {
			if(Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(),e.getMessage(),e);
			mediaRecorder.release();
			mediaRecorder = null;
			throw new PoaException(new ErrorObject("E0001","ioException occured in mediaRecorder.prepare."),e);
		}
		
		// Runs after the recorder is prepared, so the decoder configuration is already in
		// parameters.
		if(isDelegating()) {
			nextReceiver.prepare(parameters);
		}
		//////plugging the audio encoder
		if(recordMode!=1601&&controller.audioEncodingType!=3){
			Map audioParams = new HashMap();
			audioParams.put("audioSampleRate", controller.getAudioCaptrueSampleRate());
			audioParams.put("channelConfig", 4);
			audioParams.put("encodedAudioType", 3);
			decoder = new AMRDecoder();
			decoder.prepare(audioParams);
			encoder = new SpeexEncoder(ownsCapture);
			encoder.prepare(audioParams);
		}
		return null;
	}
	
	/**
	 * Scans whole frames from start and returns the offset just past the last complete one. The
	 * scan stops at a type byte unlike the detected mode, or at a frame cut off by the limit. With
	 * frameSize 32 and 70 bytes read, frames end at 32 and 64, the byte at 64 has too few bytes
	 * after it, and 64 is returned.
	 */
	private int parseAmrFrames(ByteBuffer readBuffer,int start){
		((Buffer)readBuffer).position(start);
		int totalSize = 0;
		while(readBuffer.remaining()>0){
			byte frameType = readBuffer.get();
			totalSize++;
			detectAmrMode(frameType);
			if(frameType==amrMode&&readBuffer.position()-1+frameSize<=readBuffer.limit()){
				totalSize = readBuffer.position()+frameSize-1;
				((Buffer)readBuffer).position(readBuffer.position()+frameSize-1);
			}else{
				totalSize--;
				break;
			}
		}
		return totalSize;
	}
	
	/**
	 * Fixes amrMode and frameSize from the first type byte after start(); later bytes are only
	 * compared against it. A value of 64 or more has no table entry and aborts with an exception.
	 */
	private void detectAmrMode(byte frameType){
		if(!modeDetected){
			amrMode = frameType;
			int lookupTableNo = amrMode>>3;
			if(lookupTableNo>=amrFrameSizes.length){
				throw new PoaException(new ErrorObject("E0023","Unsupported AMR Mode :"+frameType));
			}
			frameSize = amrFrameSizes[lookupTableNo];
			modeDetected = true;
		}
	}
	
	/**
	 * Sends frames from start up to end, which parseAmrFrames made a multiple of frameSize.
	 * sampleTime grows by 160 per frame even when nothing is sent, so timestamps keep pace with
	 * the file. The last argument, startTime+sampleTime/8, advances 20 per frame, so it is
	 * startTime+60 after three frames.
	 */
	private void sendAudioFrames(ByteBuffer readBuffer,int start,int end){
		((Buffer)readBuffer).position(start);
		int start2 = start;
		while(start2<end){
			byte[] frame = new byte[frameSize];
			readBuffer.get(frame);
			start2+=frameSize;
			sampleTime+=160L;
			
			if(controller.isAudioEnabled()){
				if(controller.audioEncodingType!=3){
					byte[] decodedFrame = decoder.decodeFrame(new AudioFrame(frame, 0, frame.length, -1, -1L, null));
					// Frames the VAD rejects are replaced by the two-byte silenceFrame field,
					// keeping the timestamp sequence unbroken.
					if (VadFilter.passesVad(decodedFrame, controller, vad)) {
						byte[] enc = decodedFrame;
						if (controller.enableAudioEchoCancellation&&controller.getEchoCanceller()!=null) {
							enc = controller.getEchoCanceller().cancelEcho(enc); 
						}
						AudioEncoder.EncodedChunk ec = encoder.encodeChunk(enc);
						nextReceiver.receive(ec.data, 0, ec.length, sampleTime, 775, startTime+sampleTime/8L);
					} else {
						nextReceiver.receive(silenceFrame, 0, silenceFrame.length, sampleTime, 775, startTime+sampleTime/8L);
					}
				}else{
					nextReceiver.receive(frame, 0, frame.length, sampleTime, 775, startTime+sampleTime/8L);
				}
			}else if(controller.isAnnouncer()&&controller.announceAVType==1600){
				byte[] silenceFrame = new byte[frameSize];
				nextReceiver.receive(silenceFrame, 0, silenceFrame.length, sampleTime, 775, startTime+sampleTime/8L);
			}
		}
	}
	
	boolean gotFirstChunk = false;
	long videoOffset = 0;
	byte[] silenceFrame = new byte[2];
	/**
	 * Copies one unit out of readBuffer and forwards it with the videoTime passed as duration and
	 * wall-clock time less videoOffset as the last argument.
	 */
	private void sendVideoChunk(ByteBuffer readBuffer,int start,int end,long duration){
		if(!gotFirstChunk){
			gotFirstChunk = true;
			videoOffset = System.currentTimeMillis()-startTime;
			videoOffset=0;
		}
		byte[] videoChunk = new byte[end-start];
		((Buffer)readBuffer).position(start);
		readBuffer.get(videoChunk);
		AbstractReceiver target = nextReceiver;
		target.receive(videoChunk, 0, videoChunk.length, duration, 776, System.currentTimeMillis()-videoOffset);
	}
	/**
	 * Forwarding happens only without ownsCapture, and even then not when recordMode is audio-only
	 * while announceAVType is not 1600.
	 */
	private boolean isDelegating(){
		return (controller.announceAVType==1600&&!ownsCapture)||(recordMode!=1600&&!ownsCapture);
	}
	/**
	 * Deletes at most 50 matching files per call. Any error, such as a missing directory leaving
	 * list null, is swallowed so prepare continues.
	 */
	private void deleteTempFiles(){
		try{
			File dir = new File(PoaConst.FILE_SAVE_PATH);
			FilenameFilter tempFileFilter = new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					if(name.startsWith("initialt-sos-temp-")){
						return true;
					}else{
						return false;
					}
				}
			};
			String[] tempFiles = dir.list(tempFileFilter);
			if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"deleteTempFile : len="+tempFiles.length);
			int numToDelete = tempFiles.length;
			if(numToDelete>50) numToDelete = 50;
			for(int i=0;i<numToDelete;i++){
				if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"deleteTempFile :"+tempFiles[i]);
				File tempFile = new File(PoaConst.FILE_SAVE_PATH+"/"+tempFiles[i]);
				tempFile.delete();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Parses from offset 0 and sends everything up to the returned end; run rewinds the channel
	 * over the rest.
	 */
	private int processAudioData(){
		int endOfRead = parseAmrFrames(readBuffer,0);
		if(endOfRead>=0) sendAudioFrames(readBuffer,0,endOfRead);
		return endOfRead;
	}
	/**
	 * Splits readBuffer into units, each a 4-byte big-endian length followed by that many bytes,
	 * and stops at the first unit not fully read. Returns the offset after the last whole unit, or
	 * 0 if there is none.
	 */
	private int processVideoData(){
		((Buffer)readBuffer).position(0);
		List<ByteRange> frames = new ArrayList<ByteRange>();
		int endOfRead = 0;
		while(readBuffer.remaining()>4){
			int dataSize = readBuffer.getInt();
			if(dataSize>readBuffer.remaining()) break;
			int start = readBuffer.position();
			int end = start+dataSize;
			frames.add(new ByteRange(start,end));
			((Buffer)readBuffer).position(end);
			endOfRead = end;
		}
		
		// The time since the previous batch is split evenly over its frames in 90-per-millisecond
		// units. For example, 200 ms over 4 frames gives 50*90 = 4500 per frame, and with
		// lastVideoTime 1000 ms after startTime the frames get 94500, 99000, 103500 and 108000.
		if(frames.size()>0){
			long tsGap = System.currentTimeMillis()-lastVideoTime;
			int interval = (int)tsGap/frames.size()*90;
			videoTime = (lastVideoTime-startTime)*90L;
			
			if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"processVideoData : tsGap="+interval+" , timeGap="+tsGap+" ,size="+frames.size());
			lastVideoTime = System.currentTimeMillis();
			for(Iterator iter=frames.iterator();iter.hasNext();){
				videoTime +=interval;
				 ByteRange byteRange = (ByteRange)iter.next();
				 sendVideoChunk(readBuffer,byteRange.start,byteRange.end,videoTime);
				 
			}
		}
		return endOfRead;
	}
	
	private String getVideoDecoderConfig(){
		String videoDecoderConfiguration = Util.getSpsPpsStr(videoWidth, videoHeight);
		if(videoDecoderConfiguration==null) {
			throw new PoaException(new ErrorObject("E0001","unsupported video resolution. "+videoWidth+"x"+videoHeight));
		}
		return videoDecoderConfiguration;
	}
	/**
	 * Data reaches this class from the recorder's file, so anything pushed here is ignored.
	 */
	@Override
	public void receive(byte[] data, int offset, int len, long timeStamp,
			int type, Object meta) {
	}

	/**
	 * Frees what prepare created, under the same conditions; the MediaRecorder itself is released
	 * in stop.
	 */
	@Override
	public void release() {
		if(Logger.isDebugEnabled())Logger.debug(getClass().getSimpleName(),getClass().getSimpleName()+":: release");
		
		if(isDelegating()) {
			nextReceiver.release();
		}
		if(recordMode!=1601&&controller.audioEncodingType!=3){
			if(decoder!=null) decoder.release();
			if(encoder!=null) encoder.release();
		}
		if(vad!=null) vad.release();
	}

	/**
	 * Loops until interrupted or an exception occurs, reading every 100 ms from the current
	 * channel position into readBuffer. An interrupt from stop usually lands in sleep, whose
	 * InterruptedException ends the loop through the catch, and the channel is closed before the
	 * stop notification.
	 */
	@Override
	public void run() {
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() +" :: run ");
		
		notifyReceiverStarted(getClass().getName());
		try{
			inputStream = new FileInputStream(outputPath);
			inputChannel = inputStream.getChannel();
			readBuffer = ByteBuffer.allocate(BUFFER_SIZE);
			
			long startMillis = System.currentTimeMillis();
			long now = System.currentTimeMillis();
			boolean firstLoop = true;
			while(true){
				if(Thread.currentThread().isInterrupted()) break;
				java.lang.Thread.currentThread().sleep(100);
				((Buffer)readBuffer).clear();
				bytesRead = inputChannel.read(readBuffer);
				
				// No new bytes yet; poll again after the next sleep.
				if(bytesRead<=0) {
					continue;
				}else{
					now = System.currentTimeMillis();
					// Reports to the UI handler the delay before the file first had data; the
					// message is sent on every poll while firstLoop is still true.
					if(firstLoop){
						Message message = Message.obtain();
						message.what = 1200;
						Bundle bundle = new Bundle();
						bundle.putLong("GAP", System.currentTimeMillis()-startMillis);
						message.setData(bundle);
						controller.getUiMessageHandler().sendMessage(message);
						if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"GAP="+(System.currentTimeMillis()-startMillis)+" : readLen="+bytesRead);
					}
				}
				
				// A full buffer already has its limit at capacity, so rewinding is enough;
				// otherwise flip limits reading to the bytes just read.
				if(bytesRead==BUFFER_SIZE){
					((Buffer)readBuffer).position(0);
				}else{
					((Buffer)readBuffer).flip();
				}
				
				if(recordMode==1600){
					// The first pass only checks that the header fits, then moves the channel past
					// it; with too few bytes it rewinds to 0 and reads again.
					if(firstLoop){
						//skip header
						if(chunkHeaderSize<=readBuffer.remaining()){
							inputChannel.position(chunkHeaderSize);
							firstLoop = false;
						}else{
							inputChannel.position(0);
						}
					}else{
						int endOfRead = processAudioData();
						// Moves the channel back over unparsed bytes so a partial frame is reread
						// whole. If 1000 bytes were read and the frames end at 992, it moves back
						// 8.
						if(endOfRead<bytesRead)
							inputChannel.position(inputChannel.position()-(bytesRead-endOfRead));
					}
				}else if(recordMode==1601){
					// The first pass reads MP4 boxes (a 4-byte size, then a 4-byte name) to find
					// where the unit data starts; until enough bytes exist it rewinds to 0 and
					// retries.
					if(firstLoop){
						int atomSize = readBuffer.getInt();
						Logger.debug(getClass().getSimpleName(),"ftypLen="+atomSize+", remaining()="+readBuffer.remaining());
						inputChannel.position(0);
						
						//skip first ftyp atom
						if(atomSize+4+4<=readBuffer.remaining()){
							((Buffer)readBuffer).position(atomSize+4);
							byte[] atomNameBytes = new byte[4];
							for(int i=0;i<4;i++){
								atomNameBytes[i] = readBuffer.get();
								Logger.debug(getClass().getSimpleName(),Util.byteToHex(atomNameBytes[i]));
							}
							
							String atomName = new String(atomNameBytes);
							Logger.debug(getClass().getSimpleName(),"next atom name="+atomName);
							// If the box after the first is mdat, data starts 8 bytes into it, at
							// atomSize+8.
							if(atomName.equals("mdat")){
								inputChannel.position(atomSize+8);
								firstLoop = false;
							}else{
								((Buffer)readBuffer).position(atomSize);
								// Otherwise the second box is skipped as well, plus 16 bytes:
								// atomSize 24 and nextAtomSize 8 put the channel at 48.
								int nextAtomSize = readBuffer.getInt();
								Logger.debug(getClass().getSimpleName(),"next atom Len="+nextAtomSize);
								
								((Buffer)readBuffer).position(0);
								if(atomSize+nextAtomSize+8+8<=readBuffer.remaining()){
									inputChannel.position(atomSize+nextAtomSize+8+8);
									firstLoop = false;
								}else{
									inputChannel.position(0);
								}
							}
						}else{
							inputChannel.position(0);
						}
					}else{
						// Same rewind as the audio branch, here over a partly read length-prefixed
						// unit.
						int endOfRead = processVideoData();
						if(endOfRead<bytesRead)
							inputChannel.position(inputChannel.position()-(bytesRead-endOfRead));
					}
				}
				
			}
		}catch(Exception e){
			if(Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(), getClass().getSimpleName()+":: interrupted??? :"+e.getMessage(),e);
		}finally{
			if(inputChannel!=null){
				try{
					inputChannel.close();
				}catch(IOException e){}
			}
		}
		notifyReceiverStopped(getClass().getName());
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() +" :: run end");
	}
	/**
	 * Returns the most recently constructed recorder, or null before any has been constructed.
	 */
	public static ProxyMediaRecorder getInstance(){
		return current;
	}
	
	/**
	 * Requires a prior prepare. The counters and the mode flag are reset so a restarted recording
	 * detects its AMR mode again. The reader thread starts first and begins with a 100 ms sleep
	 * before its first read.
	 */
	@Override
	public void start() {
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),getClass().getSimpleName()+":: start : "+Build.MODEL);
		sampleTime = 0;
		videoTime = 0;
		modeDetected = false;
		gotFirstChunk = false;
		
		recordThread = new Thread(this, getClass().getSimpleName()+"_Thread");
		recordThread.start();
		
		startTime = System.currentTimeMillis();
		lastVideoTime = System.currentTimeMillis();
		mediaRecorder.start();
		if(isDelegating()) {
			nextReceiver.start();
		}
	}
	
	/**
	 * Interrupts the reader, then stops and releases the recorder. nextReceiver is stopped in the
	 * finally block, so that still happens when MediaRecorder.stop throws.
	 */
	@Override
	public void stop(){
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "stop : "+Util.getCallerClassName());
		try{
			if(recordThread!=null&&recordThread.isAlive()) recordThread.interrupt();
			if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "stop 2");
			if(mediaRecorder!=null){
				mediaRecorder.stop();
				mediaRecorder.release();
				mediaRecorder = null;
			}
			if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "stop 3");
		}catch(Exception e){
			if(Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(),e.getMessage(),e);
		}finally{
			try{
				if(isDelegating()) {
					nextReceiver.stop();
				}
			}catch(Exception e){
				if(Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(),e.getMessage(),e);
			}
		}
		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "stop end");
	}
	
	/**
	 * Half-open offsets [start, end) of one video unit's bytes in readBuffer, not counting its
	 * length prefix.
	 */
	class ByteRange{
		int start;
		int end;
		public ByteRange(int start,int end){
			this.start = start;
			this.end = end;
		}
	}
	
	
}
