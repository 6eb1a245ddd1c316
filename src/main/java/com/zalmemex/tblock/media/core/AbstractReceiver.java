package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.poa.core.controller.Controller;

import java.util.Map;

public abstract class AbstractReceiver {
	
	protected Controller controller;
	protected AbstractReceiver nextReceiver;
	public ReceiverQueue queue = null;
	public Statistics statistics = null;

	public AbstractReceiver() {
		statistics = Statistics.getInstance();
	}
	
	public AbstractReceiver(Controller c) {
		this.controller = c;
		statistics = Statistics.getInstance();
	}
	
	public void clearQueue() {
		queue.clear();
	}

	/**
	 * Receives data for processing.
	 * 
	 * @param src
	 *            the src array with the data
	 * @param srcPos
	 *            starting position of the array
	 * @param length
	 * @param rtptimestamp
	 */
	public abstract void receive(byte[] src, int srcPos, int length, long rtptimestamp , int dataType , Object info);

	/**
	 * Will start any threads, timers if it needs to.
	 */
	public abstract void start();

	/**
	 * Stop any threads, timers if involved.
	 */
	public abstract void stop();
	
	/**
	 * Sets up necessary parameters for the subclass.
	 * 
	 * @param params
	 *            the parameters as a map
	 * @return the changed/updated parameters
	 */
	public abstract Map prepare(Map params);
	
	/**
	 * Whatever needs to be cleared up when stopping should be implemented here wih this method
	 */
	public abstract void release();
	
	public void notifyReceiverStarted(String receiverName) {
		controller.notifyReceiverStarted(receiverName);
	}
	
	public void notifyReceiverStopped(String receiverName) {
		controller.notifyReceiverStopped(receiverName);
	}
}
