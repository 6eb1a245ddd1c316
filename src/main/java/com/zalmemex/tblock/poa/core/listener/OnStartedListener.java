package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.VideoInfo;

/**
 * Playback started: base timestamps and track info.
 */
public interface OnStartedListener {

	void onStarted(long videoBaseTS, long audioBaseTS, long metaBaseTS, VideoInfo videoInfo, AudioInfo audioInfo);
}
