package com.zalmemex.tblock.poa.core.listener;

/**
 * A decoded track frame that was rendered; the second form also gives its origin.
 */
public interface OnTrackDataRenderedListener {

	void onTrackDataRendered(int trackType, int format, byte[] data, int offset, int length, long timestamp);

	void onTrackDataRendered(int trackType, int format, byte[] data, int offset, int length, long timestamp, int origin);
}
