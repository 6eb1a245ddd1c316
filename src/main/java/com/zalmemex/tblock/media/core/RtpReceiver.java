/*
 * Receives RTP audio over UDP for a PlayerController, building on StreamReceiver. prepare chooses
 * audio and/or video from the controller's play type and binds a socket, reusing the controller's
 * socket when it has one. pollStatus then reads one datagram per call and passes parsed packets to
 * handleAudioPacket. receive queues incoming bytes as AudioFrames. stop clears the queue,
 * interrupts the receiving thread, stops the sub-receivers and closes only sockets this class
 * created.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.RtspException;
import com.zalmemex.tblock.poa.rtp.RtpPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;

public class RtpReceiver extends StreamReceiver {
	private DatagramSocket audioSocket;
	private DatagramSocket videoSocket;
	protected PlayerController playerController;

	/**
	 * The controller must be a PlayerController, because any other type fails this cast with
	 * ClassCastException.
	 */
	public RtpReceiver(AbstractReceiver audioSocket, AbstractReceiver videoSocket, Controller controller){
		super(audioSocket, videoSocket, controller);
		this.playerController = (PlayerController) controller;
	}

	@Override
	public void decodeStep(){
	}

	@Override
	protected void processChunk(){
	}


	/**
	 * Returns 1 after handling a packet or after a 50 ms pause. Returns -1 when the socket is
	 * missing, when the header fails to parse (after reporting E0022), or on an I/O error. While
	 * the Sos model is 0x190, it only sleeps and reads no datagram.
	 */
	@Override
	protected int pollStatus(){
		if(controller.getSosModel() == 0x190){
			try{
				Thread.currentThread();
				Thread.sleep(50);
			}
			catch (Exception e){
				return -1;
			}

			return 1;
		}
		if(audioSocket == null){
			return -1;
		}
		try{
			// Each call uses a fresh 2000-byte buffer, and DatagramSocket.receive truncates any
			// longer datagram to that length.
			RtpPacket rtpPacket = new RtpPacket(2000);
			DatagramPacket datagramPacket = new DatagramPacket(
								rtpPacket.buffer,
								rtpPacket.buffer.length);
				audioSocket.receive(datagramPacket);
			if(!rtpPacket.parseHeader(datagramPacket.getLength())){
				reportError(new RtspException(new ErrorObject("E0022", "unknown rtsp/rtp error")));
			}
			else{
				handleAudioPacket(rtpPacket);
				return 1;
			}
		}
		catch(IOException e){
			if(Logger.isErrorEnabled()){
				Logger.error(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " : " + "Error", e);
			}
		}
		return -1;
	}

	/**
	 * Play type 0x642 enables both streams, 0x640 only audio, 0x641 only video, and any other
	 * value neither. When audio is enabled, only the audio socket is set up, so the video socket
	 * stays null even for 0x642. A socket failure becomes PoaException E0001.
	 */
	@Override
	public Map prepare(Map params){
		Map returnObject = super.prepare(params);
		codecType = playerController.getAudioDecodingType();
		videoCodecType = playerController.getVideoDecodingType();
		try{
			videoEnabled = false;
			audioEnabled = false;
			if(playerController.getPlayAVType() == 0x642){
				videoEnabled = true;
				audioEnabled = true;
			}
			else if(playerController.getPlayAVType() == 0x640 ) {
				audioEnabled = true;
			}
			else if (playerController.getPlayAVType() == 0x641){
				videoEnabled = true;

			}

			if(audioEnabled){
				if(controller.getAudioSocket() != null ){
					audioSocket = controller.getAudioSocket();
				}
				else{
					// Binding to a local port that is already in use throws here, and the catch
					// below reports it as E0001.
					audioSocket = new DatagramSocket(playerController.getAudioLocalPort());
				}

			}
			else if(videoEnabled){
				if(controller.getVideoSocket() != null){
					videoSocket = controller.getVideoSocket();
				}
				else{
					videoSocket = new DatagramSocket(playerController.getVideoLocalPort());
				}
			}
		}
		catch(IOException e){
			Logger.error( getClass().getSimpleName(), "prepare fail :" + e.getMessage(), e);
			throw new PoaException(new ErrorObject("E0001", "prepare fail :" + e.getMessage()));
		}
		return returnObject;
	}

	@Override
	public void receive(byte[] rtpByte, int offset, int size, long time, int dataType, Object object){
		queue.add(new AudioFrame(rtpByte, offset, size, dataType, time, object));
	}

	@Override
	public void start(){
		super.start();
		controller.setState(1003);
	}

	@Override
	public void stop(){
		if(Logger.isDebugEnabled()){
			Logger.debug(this.getClass().getSimpleName(), "stop");
		}
		try{
			queue.clear();
			if(receiverThread != null && receiverThread.isAlive()){
				receiverThread.interrupt();
			}
			if(this.audioReceiver != null && audioEnabled){
				this.audioReceiver.stop();
			}
			if(videoReceiver != null && videoEnabled){
				videoReceiver.stop();
			}
		}
		catch(Exception e){
			if(Logger.isErrorEnabled()){
			    Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + " : " + "Error" , e);
            }
			throw new RtspException(new ErrorObject("E0003", "error while stopping "), e);
		}
		try{
			// A socket that the controller holds is left open for the controller. Only sockets
			// created in prepare are closed and cleared.
			if(controller.getAudioSocket() == null && audioSocket != null){
				audioSocket.close();
				audioSocket = null;
			}
			if(controller.getVideoSocket() == null && videoSocket != null){
				videoSocket.close();
				videoSocket = null;
			}
		}
		catch(Exception e){
			// close errors are ignored
		}
		if(Logger.isDebugEnabled()){
			Logger.debug(this.getClass().getSimpleName(), "stop end");
		}
	}
}
