package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.poa.core.controller.Controller;

import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractPlayer extends AbstractReceiver {
	public static final int STATE_NONE = -1;
	public static final int STATE_ERROR = -2;
	public static final int STATE_IDLE = 0;
	public int state;
	/**
	 * Flag indicating whether the player is running
	 */
	protected volatile boolean running = false;
	/**
	 * Flag indicating whether the player is Buffering
	 */
	protected boolean buffering = false;
	/**
	 * for position
	 */
	public long positionTs = 0;
	/**
	 * for duration
	 */
	public volatile long playbackPosition = 0;
	public ReentrantLock lock = null;

	public AbstractPlayer() {
	}

	public AbstractPlayer(Controller c) {
		super(c);
	}

	/**
	 * @param data
	 *            the encoded data
	 * @param offset
	 *            offset in the array where data starts
	 * @param length
	 *            size of the data
	 * @param rtptime
	 *            RTP timestamp
	 */
	public abstract int writeData(byte[] data, int offset, int length, long rtptime);

	/**
	 * Play or stop playing the decoded data
	 * 
	 * @param paused
	 */
	public abstract void setPaused(boolean paused);

	public abstract void prepareDecoder();

	/**
	 * Stops playback of decoded data
	 */
	public abstract void stopPlayback();

	/**
	 * Free up resources
	 */
	public abstract void releaseResources();
}
