package com.zalmemex.tblock.android.util;

/**
 * A ring of count fixed byte[] slots of size bytes. The producer takes the next free slot with
 * nextBuffer(); the consumer frees the oldest slot with advance() once it has used it, and
 * discardBuffer() frees it when the frame is dropped unread. When every slot is taken,
 * nextBuffer() returns null, or reuses the oldest slot if the ring was created with overwrite.
 */
public class RoundByteBuffer {

	private final byte[][] slots;

	private final boolean overwrite;

	private int head; // oldest slot in use

	private int used;

	public RoundByteBuffer(int size, int count, boolean overwrite) {
		slots = new byte[count][size];
		this.overwrite = overwrite;
	}

	public synchronized byte[] nextBuffer() {
		if (used == slots.length) {
			if (!overwrite || slots.length == 0) return null;
			advance();
		}
		byte[] slot = slots[(head + used) % slots.length];
		used++;
		return slot;
	}

	public synchronized void advance() {
		if (used == 0) return;
		head = (head + 1) % slots.length;
		used--;
	}

	public synchronized void discardBuffer() {
		advance();
	}
}
