package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.VideoInfo;

/**
 * Track video/audio settings changed; the second form also gives the source.
 */
public interface OnTrackInfoUpdatedListener {

	void onTrackInfoUpdated(VideoInfo videoInfo, AudioInfo audioInfo);

	void onTrackInfoUpdated(VideoInfo videoInfo, AudioInfo audioInfo, int source);
}
