package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.tools.TFT;

public class VadFilter {
	/*
	 * Returns true when VAD is disabled or the whole buffer passes the VAD check.
	 */
	public static boolean passesVad(byte[] tempBuffer,
			final Controller controller,
			final TFT tft) {
		
		// A buffer passes only when transformBytes accepts every byte; any other count rejects it.
		if ((controller.isVADEnabled() || controller.isAutoVADEnabled())
				   && tft.transformBytes(tempBuffer,
	                    tempBuffer.length, null, 0) != tempBuffer.length) {
	                return false;
		}
		return true;
	}
}
