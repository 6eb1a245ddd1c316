/*
 * Keeps ring buffers by name so that separate parts of the program can share one RoundByteBuffer.
 * Every access is synchronized on the manager.
 */
package com.zalmemex.tblock.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named RoundByteBuffers (e.g. "DECODED_VIDEO").
 */
public class RoundByteBufferManager {

	private final Map<String, RoundByteBuffer> buffers = new HashMap<String, RoundByteBuffer>();

	public RoundByteBufferManager() {
	}

	public synchronized RoundByteBuffer createBuffer(String name, int size, int count, boolean overwrite) {
		RoundByteBuffer buffer = new RoundByteBuffer(size, count, overwrite);
		// Creating a second buffer under the same name replaces the first. getBuffer returns null
		// for a name that has no buffer.
		buffers.put(name, buffer);
		return buffer;
	}

	public synchronized RoundByteBuffer getBuffer(String name) {
		return buffers.get(name);
	}

	public synchronized void removeBuffer(String name) {
		buffers.remove(name);
	}
}
