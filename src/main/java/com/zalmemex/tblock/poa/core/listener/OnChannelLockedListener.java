package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.VideoInfo;

public interface OnChannelLockedListener {
	
	/**
	 * Called when locked user info is obtained.
	 * @method  onChannelLocked
	 * @param	userId : user's id
	 * @param   userName : user's name
	 * @param	location : locker's location
	 * @param	lockedTime : time of the lock
	 * @param   locked : true, if locked
	 * @param	videoInfo : lockedVideoInfo
	 * @param   audioInfo : lockedAudioInfo
	 */
	void onChannelLocked(String userId, String userName, String location, String lockedTime, boolean locked, VideoInfo videoInfo, AudioInfo audioInfo);
	/**
	 * Second overload with extra fields. Implementers must provide both methods. Note that lockType
	 * is an int but lockId is a String.
	 */
	void onChannelLocked(String userId, String userName, String location, String lockedTime, boolean locked, VideoInfo videoInfo, AudioInfo audioInfo, int joinSessionId, int lockType, String lockId, boolean isLocker, int initialLockTimeOut);
}
