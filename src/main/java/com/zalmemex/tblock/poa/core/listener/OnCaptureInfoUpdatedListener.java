/*
 * Single-method callback that receives the new video and audio settings together in one call.
 */
package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.VideoInfo;

/**
 * The capture video/audio settings changed.
 */
public interface OnCaptureInfoUpdatedListener {

	void onCaptureInfoUpdated(VideoInfo videoInfo, AudioInfo audioInfo);
}
