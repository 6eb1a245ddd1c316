package com.zalmemex.tblock.poa.core.listener;

/**
 * Download latency rate changed (1.0 = 100%).
 */
public interface OnDownloadNetworkLatencyChangedListener {

	void onDownloadNetworkLatencyChanged(float rate);
}
