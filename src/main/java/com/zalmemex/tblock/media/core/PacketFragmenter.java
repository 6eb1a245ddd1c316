/*
 * Splits an AudioFrame into queued fragments and releases them to a FragmentSender one at a time.
 * submit queues every fragment of a packet, sends the first at once and resets the tick counter.
 * Later onTick calls send one more fragment each time the counter reaches pendingCount. Fragments
 * left over from an earlier packet are flushed before a new packet is split.
 */
package com.zalmemex.tblock.media.core;

import android.os.Build;

import com.zalmemex.tblock.poa.core.controller.Controller;

public class PacketFragmenter {
	ReceiverQueue pendingQueue;
	boolean cancelled = false;
	
	Controller controller;
	FragmentSender sink;
	int fragmentOffset;
	int flushThreshold;
	int pendingCount;
	int budget;
	
	public PacketFragmenter(Controller controller, FragmentSender sink, int fragmentRtpOffset, int MTU) {
		this.controller = controller;
		this.sink = sink;
		this.fragmentOffset = fragmentRtpOffset;
		this.budget = MTU;
	}

	private long adjustTimestamp(AudioFrame pd) {
		long timeStamp = pd.timeStamp;
		if (controller.announceAVType != 1601 && controller.audioEncodingType == 3 && Config.announcerMode == 1401
				&& Build.MODEL.equals("SHW-M110S")) {
			timeStamp += 500;
		}
		return timeStamp;
	}
	public void flushQueue() {
		if (pendingQueue != null) {
			while(pendingQueue.size() > 0) {
				sendNext(false);
			} 
		}
	
	}
	
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public void onTick() {
		// Tick pacing applies only under these controller conditions. Otherwise only the first
		// fragment of each packet goes out, and the rest are flushed when the next packet is
		// fragmented.
		if ( controller.announceAVType != 1600 && controller.isAudioHighPriorityApplicapable()) {
			flushThreshold += 1;
			if (flushThreshold >= pendingCount) {
				sendNext(false);
				flushThreshold = 0;
			}
		}
	}
	
	public void submit(AudioFrame packet) {
		// pendingCount is the number of ticks between fragments. For example, a 3000-byte buffer
		// gives scale 3, and budget 1400 then gives an interval of 467 ticks.
		int scale = (packet.data.length / 1386) + 1;
		pendingCount = (budget / scale) + 1;

		fragment(packet);
		sendNext(true);
		flushThreshold = 0;
	}
	
	public void sendNext(boolean init) {
		if (pendingQueue != null) {
			AudioFrame packet = pendingQueue.poll();
			if (packet != null) {
				long timeStamp = packet.timeStamp;
				packet.timeStamp = timeStamp;
				
				sink.sendFragment(packet, (Integer) packet.extra, init);
			}
		}
	}
	
	// Splits the packet into 1386-byte slices; each fragment carries its offset as extra
	public void fragment(AudioFrame pd) {
		// Leftover fragments are sent with init false before the queue is refilled.
		if (pendingQueue == null)
			pendingQueue = new ReceiverQueue();
		else if(pendingQueue.size() > 0)
			flushQueue();
		
		int size = pd.length - pd.offset;
		int offset = 0;

		long timeStamp = adjustTimestamp(pd);
		long timestamp = System.currentTimeMillis();
		
		// Setting cancelled stops splitting partway, so only the fragments queued so far remain.
		while (size > 0 && !cancelled) {
			byte[] packetData = pd.data;
			int fragmentSize ;
			// Each step consumes 1386 minus fragmentOffset bytes. With fragmentOffset 12, a
			// 3000-byte payload yields three fragments whose extra offsets are 0, 1374 and 2748.
			if(size >= ( 1386 - fragmentOffset )) {
				fragmentSize = 1386 -  fragmentOffset;
			}else {
				fragmentSize = size;
			}
			
			AudioFrame fragment = new AudioFrame(packetData, pd.offset, pd.length, 776, timeStamp, offset);
			pendingQueue.add(fragment);
			size -= fragmentSize;
			offset += fragmentSize;
		}
	}
}
