package com.zalmemex.tblock.poa.core.listener;

/**
 * Upload latency rate changed (1.0 = 100%).
 */
public interface OnUploadNetworkLatencyChangedListener {

	void onUploadNetworkLatencyChanged(float rate);
}
