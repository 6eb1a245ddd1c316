package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.VideoInfo;

public interface OnChannelLockedListener {
	
	/**
	 * Called when locked user info is obtained.
	 * @method  onChannelLocked
	 * @param	userId : user's id
	 * @param   userName : user's name
	 * @param	channelId : channel's id
	 * @param	channelName : channel's name
	 * @param   locked : true, if locked
	 * @param	videoInfo : lockedVideoInfo
	 * @param   audioInfo : lockedAudioInfo
	 */
	void onChannelLocked(String userId, String userName, String channelId, String channelName, boolean locked, VideoInfo videoInfo, AudioInfo audioInfo);
	/**
	 * Second overload with extra fields. Implementers must provide both methods. Note that width
	 * is an int but height is a String.
	 */
	void onChannelLocked(String userId, String userName, String channelId, String channelName, boolean locked, VideoInfo videoInfo, AudioInfo audioInfo, int code, int width, String height, boolean locked2, int reason);
}
