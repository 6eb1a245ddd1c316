package com.zalmemex.tblock.poa.core.listener;

/**
 * A seek finished; the new base timestamps.
 */
public interface OnSoughtListener {

	void onSought(long videoBaseTS, long audioBaseTS, long metaBaseTS);
}
