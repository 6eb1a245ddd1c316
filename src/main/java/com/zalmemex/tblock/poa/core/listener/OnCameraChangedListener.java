package com.zalmemex.tblock.poa.core.listener;

/**
 * The capture camera was switched.
 */
public interface OnCameraChangedListener {

	void onCameraChanged(String camera);
}
