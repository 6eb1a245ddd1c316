/*
 * Callback that sends one fragment of an AudioFrame from an offset.
 */
package com.zalmemex.tblock.media.core;

public interface FragmentSender {
	  int sendFragment(final AudioFrame frame, final int offset, final boolean first);
}
