/*
 * Plays short sounds for push-to-talk events through three kinds of MediaPlayer. One default
 * player is reloaded for each beep. One player is kept prepared with the "locked by me" sound. A
 * map, keyed by context id, holds players prepared with per-channel custom lock sounds. All
 * players share one stream type, chosen from speakerphone, headset and device state. play()
 * rebuilds them through initBeep when that type has changed. Completion and error callbacks go to
 * onBeepPlayEnd, which clears the recorded beep type, posts MSG_UNLOCKED_DELAYED to PlayerService
 * and re-enables audio capture after a lock beep. create() must run before play().
 */
package com.zalmemex.airptt.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;

import com.zalmemex.airptt.bluetooth.PTTBTHeadsetManager;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.FileUtil;
import com.zalmemex.tblock.android.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import jp.co.nesic.skytransceiver2.R;

public class PTTBeepManager {
	
	private static PTTBeepManager instance;
	
	/**
	 * Reloaded with a new data source for every beep that does not use a lock player.
	 */
	private MediaPlayer defaultBeepPlayer;
	private MediaPlayer lockedBeepPlayer;
	/**
	 * Keyed by PTTContext.ctxId; entries are added only by initLockBeep and are rebuilt in place
	 * by resetLockBeepPlayers.
	 */
	private HashMap<String, MediaPlayer> lockBeepPlayers = new HashMap<>();
	
	private Context context;
	private AudioManager audioManager;
	private Vibrator vibrator;
	/**
	 * The stream type the players were last prepared for; play() compares the current type against
	 * it to decide on a rebuild.
	 */
	private int audioStreamType;
	
	private BEEP_TYPE defaultBeepType;
	/**
	 * Shared by lockedBeepPlayer and every map player, so whichever of them finishes reads and
	 * clears this one slot.
	 */
	private BEEP_TYPE lockedBeepType;
	
	public enum BEEP_TYPE {
		lock_by_me_song,
		lock_by_someone_song,
		unlock_song,
		stopped_song,
		tot_end_song,
		message_song,
		bluetooth_on_song,
		bluetooth_off_song,
		group_locked_song,
		group_unlocked_song,
		group_start_song,
		group_end_song 
	}
	
	public static PTTBeepManager getInstance() {
		if (PTTBeepManager.instance == null) {
			PTTBeepManager.instance = new PTTBeepManager();
		}
		return PTTBeepManager.instance;
	}
	
	/**
	 * Most types map to a bundled raw resource URI. For lock_by_someone and unlock, when the
	 * company enables custom sounds, the path points to a .wav file under the channel's custom
	 * sound folder, and the bundled resource is used if that file does not exist. Custom sounds
	 * are only considered when pttContext and its channel info are both non-null.
	 */
	private Uri getBeepUri(BEEP_TYPE beepType, PTTContext pttContext) {
		String path = "android.resource://" + context.getPackageName();
		
		boolean isUseCustomNoti = false;
		String customSoundRootPath = "";
		try{
			if(pttContext != null && pttContext.getChannelInfo() != null) {
				isUseCustomNoti = pttContext.getCompanyPropertyBoolean("option.ptt.custom.sound.enable", false);
				 
				// Custom sounds live on external storage when it is mounted, and under the app's
				// internal files directory otherwise.
				File rootDirect = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) ?
			                            Environment.getExternalStorageDirectory():
			                            context.getFilesDir();  
			
				customSoundRootPath = rootDirect.toString();  
				customSoundRootPath += "/";  
				customSoundRootPath += wtConst.ROOT_DIRECT_NAME;  
				customSoundRootPath += "/";  
				customSoundRootPath += wtConst.DEFAULT_CUSTOM_SOUND_FOLDER_NAME;
				customSoundRootPath += "/";
				customSoundRootPath += pttContext.getChannelInfo().chId;

			}
		}catch (NullPointerException e){
			e.printStackTrace();
		}
		
		switch(beepType) {
			case lock_by_me_song:
				path += "/" + R.raw.locked_by_me;
	    		break;
	    		
			case lock_by_someone_song:
				
				{
					int nResId = R.raw.locked_by_someone;
					
					if(isUseCustomNoti){
						path = customSoundRootPath + "/ptt-lockedbyother_";
						// The file name is the prefix plus the channel's map value; for a value
						// "v2" the path ends in "/ptt-lockedbyother_v2.wav".
						path += pttContext.getChannelInfo().getOptionCustomSoundMap().get("FT_CustomPttNotiSound-LockedByOther") + ".wav";
						
						if(!FileUtil.isExist(path)){
							path = "android.resource://" + context.getPackageName();
							path += "/" + nResId;
						}
					}
					else{
						path += "/" + nResId;
					}
				}
				
	    		break;

			case unlock_song:
				{
					int nResId = R.raw.unlocked;
					
					if(isUseCustomNoti){
						path = customSoundRootPath + "/ptt-unlocked_";
						path += pttContext.getChannelInfo().getOptionCustomSoundMap().get("FT_CustomPttNotiSound-Unlocked") + ".wav";
						
						if(!FileUtil.isExist(path)){
							path = "android.resource://" + context.getPackageName();
							path += "/" + nResId;
						}
					}
					else{
						path += "/" + nResId;
					}
				}
				
	    		break;
	    		
			case stopped_song:
				path += "/" + R.raw.closebeep;
	    		break;
	    	case tot_end_song:
	    		path += "/" + R.raw.tot_end;
	    		break;
			case message_song:
				path += "/" + R.raw.message;
	    		break;
			case bluetooth_on_song:
				path += "/" + R.raw.bluetooth_on;
	    		break;
			case bluetooth_off_song:
				path += "/" + R.raw.bluetooth_off;
	    		break;
			case group_locked_song:
				path += "/" + R.raw.group_locked;
	    		break;
			case group_unlocked_song:
				path += "/" + R.raw.group_unlocked;
	    		break;
			case group_start_song:
				path += "/" + R.raw.individual_ptt_start;
	    		break;
			case group_end_song:
				path += "/" + R.raw.individual_ptt_end;
	    		break;
		}
		
		// A parse failure is logged and null is returned.
		Uri uri = null;
		try {
			uri = Uri.parse(path);
		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "Uri parse exception. beepType=" + beepType, e);
		}

		return uri;
	}

	/**
	 * Same custom-or-bundled choice as in getBeepUri, but for the "Locked" sound. Returns null for
	 * a null context.
	 */
	private Uri getLockBeepUri(PTTContext pttContext) {
		String path = "android.resource://" + context.getPackageName();

		if(pttContext == null) {
			return null;
		}

		boolean isUseCustomNoti = pttContext.getCompanyPropertyBoolean("option.ptt.custom.sound.enable", false);

		File rootDirect = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) ?
				Environment.getExternalStorageDirectory():
				context.getFilesDir();

		String customSoundRootPath = rootDirect.toString();
		customSoundRootPath += "/";
		customSoundRootPath += wtConst.ROOT_DIRECT_NAME;
		customSoundRootPath += "/";
		customSoundRootPath += wtConst.DEFAULT_CUSTOM_SOUND_FOLDER_NAME;
		customSoundRootPath += "/";
		customSoundRootPath += pttContext.getChannelInfo().chId;

		int nResId = R.raw.locked_by_me;

		if(isUseCustomNoti){
			path = customSoundRootPath + "/ptt-locked_";
			path += pttContext.getChannelInfo().getOptionCustomSoundMap().get("FT_CustomPttNotiSound-Locked") + ".wav";

			if(!FileUtil.isExist(path)){
				path = "android.resource://" + context.getPackageName();
				path += "/" + nResId;
			}
		}
		else{
			path += "/" + nResId;
		}

		Uri uri = null;
		try {
			uri = Uri.parse(path);
		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "Uri parse exception.");
		}

		return uri;
	}

	/**
	 * Leaves the per-context map untouched; resetLockBeepPlayers and destroy handle those players.
	 */
	private void releaseBeepPlayers() {
		defaultBeepType = null;
		lockedBeepType = null;

		if(defaultBeepPlayer != null) {
			defaultBeepPlayer.stop();
			defaultBeepPlayer.release();
			defaultBeepPlayer = null;
		}
		if(lockedBeepPlayer != null) {
			lockedBeepPlayer.stop();
			lockedBeepPlayer.release();
			lockedBeepPlayer = null;
		}
	}

	/**
	 * The stream type must be set before prepare, so each per-context player is rebuilt for the
	 * new stream. The loop runs over a copy of the keys, so entries can be removed safely.
	 * An entry whose player cannot be rebuilt is dropped, and the loop goes on with the rest.
	 */
	private void resetLockBeepPlayers(int audioStreamType) {

		try {
			if (!lockBeepPlayers.isEmpty()) {
				for (String ctxId : new ArrayList<>(lockBeepPlayers.keySet())) {
					MediaPlayer player = lockBeepPlayers.get(ctxId);
					if (player != null) {
						player.stop();
						player.release();
						lockBeepPlayers.remove(ctxId);

						player = new MediaPlayer();
						try {
							// The context is looked up again by id, so its lock sound is rebuilt
							// from the current channel settings.
							PTTContext context = PTTContextManager.getInstance().getPTTContext(ctxId);
							player.setAudioStreamType(audioStreamType);
							player.reset();
							player.setDataSource(this.context, getLockBeepUri(context));
							player.prepare();
							lockBeepPlayers.put(ctxId, player);
						} catch (Exception e) {
							player.release();
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds out which player finished so that only its recorded type is read and cleared.
	 * MSG_UNLOCKED_DELAYED is posted for every beep type. Capture is re-enabled only after
	 * lock_by_me or group_locked, which mirrors the branch in play() that re-enables it at once
	 * when no sound is played.
	 */
	private void onBeepPlayEnd(MediaPlayer player) {
		try {
			BEEP_TYPE beepType = null;
			if(lockedBeepPlayer == player) {
				beepType = lockedBeepType;
				lockedBeepType = null;
			} else if(defaultBeepPlayer == player) {
				beepType = defaultBeepType;
				defaultBeepType = null;
			} else if (lockBeepPlayers.containsValue(player)) {
				beepType = lockedBeepType;
				lockedBeepType = null;
			}
			
			if(PlayerService.instance != null) {
				PlayerService.instance.serviceHandler.sendEmptyMessage(PlayerService.MSG_UNLOCKED_DELAYED);
			}

			if (beepType == BEEP_TYPE.lock_by_me_song || beepType == BEEP_TYPE.group_locked_song) {
				if (PTTContextManager.getInstance().getCurrentPTTContext() != null) {
					PTTContextManager.getInstance().getCurrentPTTContext().playerCaptureAudioEnable(true);
				}
			}

		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "beepPlayEnd exception", e);
		}
	}
	
	/**
	 * The type is recorded after start() so that onBeepPlayEnd can read it when the sound ends.
	 * Listeners are set again on every call. Returns false on any exception, and play() then
	 * rebuilds the players.
	 */
	private boolean startBeep(BEEP_TYPE beepType, MediaPlayer player) {
		boolean isSuccess = false;
		try {
			// bluetooth speaker on
			PTTBluetoothManager.getInstance().bluetoothSpeakerOn();
			player.start();
			if(lockedBeepPlayer == player) {
				lockedBeepType = beepType;
			} else if(defaultBeepPlayer == player) {
				defaultBeepType = beepType;
			} else if (lockBeepPlayers.containsValue(player)) {
				lockedBeepType = beepType;
			}
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					onBeepPlayEnd(player);
				}
			});
			player.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					onBeepPlayEnd(player);
					// Returning false lets MediaPlayer also invoke the completion listener after
					// an error.
					return false;
				}
			});
			isSuccess = true;
		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "start exception. beepType=" + beepType, e);
		}
		
		return isSuccess;
	}
	
	/**
	 * Example traces, for a device not in communication mode: speaker on, no wired headset,
	 * Bluetooth connected gives (false || !true), so STREAM_VOICE_CALL. Speaker on with no
	 * Bluetooth gives STREAM_MUSIC. Speaker off with a wired headset gives STREAM_MUSIC. A
	 * communication-mode device always gets STREAM_VOICE_CALL.
	 */
	private int getAudioStreamType() {
		boolean isConnected = PTTBTHeadsetManager.getInstance().isHeadsetConnected(context);
		boolean communicationAudioDevice = CommonUtil.isAudioModeCommunicationModeDevice();
		boolean isSpeakerOn = audioManager.isSpeakerphoneOn();
		boolean isHeadsetOn = audioManager.isWiredHeadsetOn();
		
		int streamType = AudioManager.STREAM_VOICE_CALL;
		if(!communicationAudioDevice && (isSpeakerOn ? (isHeadsetOn || !isConnected) : isHeadsetOn)) {
			streamType = AudioManager.STREAM_MUSIC;
		}
		
		return streamType;
	}

	/**
	 * Checks only that the channel map has a "Locked" entry; the company enable flag is checked
	 * later, in getLockBeepUri.
	 */
	private boolean hasCustomLockSound(PTTContext pttContext) {
		return pttContext != null &&
				pttContext.getChannelInfo() != null &&
				pttContext.getChannelInfo().getOptionCustomSoundMap().get("FT_CustomPttNotiSound-Locked") != null;
	}

	/**
	 * Returns false for one device model, whose lock beep then goes through the default player
	 * with the bundled sound.
	 */
	private boolean isBeepSupportedDevice() {
		return !Build.MODEL.contains("LG-F240");
	}

	/**
	 * Each player is handled in its own try block, so a failure on one does not skip the others.
	 * onBeepPlayEnd runs first so that the end handling, such as re-enabling capture, still
	 * happens for a cut-off beep. The lock players are prepared again after stop() so they can
	 * start without reloading. The default player is reloaded by play() anyway.
	 */
	private void stopPlayingBeeps() {
		try {
			if(lockedBeepPlayer.isPlaying()) {
				onBeepPlayEnd(lockedBeepPlayer);
				lockedBeepPlayer.stop();
				lockedBeepPlayer.prepare();
			}
		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "lockedBeepPlayer isPlayingCheck exception.", e);
		}
		
		try {
			if(defaultBeepPlayer.isPlaying()) {
				onBeepPlayEnd(defaultBeepPlayer);
				defaultBeepPlayer.stop();
			}
		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "defaultBeepPlayer isPlayingCheck exception.", e);
		}

		try {
			Collection<MediaPlayer> players = lockBeepPlayers.values();
			for (MediaPlayer player : players) {
				if (player.isPlaying()) {
					onBeepPlayEnd(player);
					player.stop();
					player.prepare();
				}
			}
		} catch (Exception e) {
			
		}
	}

	public void create(Context context) {
		this.context = context;
		
		vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (android.media.AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		// With no context, the locked player gets the bundled lock sound.
		initBeep(null);
	}
	
	public void destroy() {
		releaseBeepPlayers();

		if(lockBeepPlayers.isEmpty() == false) {
			Collection<MediaPlayer> players = lockBeepPlayers.values();

			for (MediaPlayer player : players) {
				try {
					player.stop();
					player.release();
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			lockBeepPlayers.clear();
		}
	}
	
	/**
	 * releaseBeepPlayers nulls both shared players, so fresh ones are always built here. The
	 * stream type is set before prepare() because MediaPlayer applies it at that point. The
	 * per-context players are then rebuilt for the same type. An exception is logged and can leave
	 * the players only partly set up.
	 */
	public void initBeep(PTTContext pttContext) {
		try {
			releaseBeepPlayers();
			
			audioStreamType = getAudioStreamType();
			
			if(defaultBeepPlayer == null) {
				defaultBeepPlayer = new MediaPlayer();
			}
			defaultBeepPlayer.setAudioStreamType(audioStreamType);

			if(lockedBeepPlayer == null) {
				lockedBeepPlayer = new MediaPlayer();
			}
			lockedBeepPlayer.setAudioStreamType(audioStreamType);
			lockedBeepPlayer.reset();
			lockedBeepPlayer.setDataSource(context, getBeepUri(BEEP_TYPE.lock_by_me_song, pttContext));
			lockedBeepPlayer.prepare();

			resetLockBeepPlayers(audioStreamType);

		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "init exception.", e);
		}
	}

	/**
	 * Only runs for a channel with a custom lock sound. An existing player for the context id is
	 * reused. A newly made player is released on failure, while a reused one stays in the map. The
	 * rethrown exception is logged by the outer catches.
	 */
	public void initLockBeep(PTTContext context) {
		FileLogger.write("OS", "MediaPlayer", getClass().getSimpleName(), "PTTBeepManager_initLockBeep()");

		try {
			if(hasCustomLockSound(context)) {
				int lockedAudioStreamType = getAudioStreamType();
				MediaPlayer lockedBeepPlayer = lockBeepPlayers.get(context.ctxId);
				boolean isNewPlayer = lockedBeepPlayer == null;
				if(lockedBeepPlayer == null) {
					lockedBeepPlayer = new MediaPlayer();
				}
				try {
					lockedBeepPlayer.setAudioStreamType(lockedAudioStreamType);
					lockedBeepPlayer.reset();
					lockedBeepPlayer.setDataSource(this.context, getLockBeepUri(context));
					lockedBeepPlayer.prepare();
				} catch(Exception e) {
					if(isNewPlayer) {
						lockedBeepPlayer.release();
					}
					throw e;
				}
				lockBeepPlayers.put(context.ctxId, lockedBeepPlayer);
			}

		} catch(IllegalStateException e) {
			Logger.error(getClass().getSimpleName(), "initLockBeep IllegalStateException.", e);
		} catch(IOException e) {
			Logger.error(getClass().getSimpleName(), "initLockBeep IOException.", e);
		} catch(Exception e) {
			Logger.error(getClass().getSimpleName(), "initLockBeep exception.", e);
		}
	}

	/**
	 * During a call, the only action is a 300 ms vibration. With a non-normal ringer or a saved
	 * volume of 0, there is an optional vibration, and lock beeps re-enable capture at once
	 * because no completion callback will come. Otherwise running beeps are stopped, players are
	 * rebuilt if the stream changed, one player is chosen and started.
	 */
	public void play(BEEP_TYPE beepType, boolean isVibrate, PTTContext pttContext) {
		if (PlayerService.isCalling) {
			if (isVibrate) {
				vibrator.vibrate(300);
			}
		} else {
			@SuppressWarnings("deprecation")
			int ringerMode = audioManager.getRingerMode();
			// Uses the saved volume from PTTAudioManager, not the live stream level.
			int volume = PTTAudioManager.getInstance().loadAudioVolume();
			if ((ringerMode != AudioManager.RINGER_MODE_NORMAL) || (volume == 0)) {
				if (isVibrate) {
					vibrator.vibrate(300);
				}
				if (BEEP_TYPE.lock_by_me_song == beepType || BEEP_TYPE.group_locked_song == beepType) {
					if(PTTContextManager.getInstance().getCurrentPTTContext() != null) {
						PTTContextManager.getInstance().getCurrentPTTContext().playerCaptureAudioEnable(true);
					}
				}
			} else {
				stopPlayingBeeps();

				int currentAudioStreamType = getAudioStreamType();
				Logger.debug(getClass().getSimpleName(), "play beep currentAudioStreamType=" + currentAudioStreamType + ", setupAudioStreamType=" + audioStreamType);
				if (currentAudioStreamType != audioStreamType) {
					initBeep(pttContext);
				}

				boolean isBeepSupported = isBeepSupportedDevice();
				MediaPlayer mp = null;
				if (BEEP_TYPE.lock_by_me_song == beepType && isBeepSupported) {
					// The custom player is used only if one was prepared for this context;
					// otherwise the shared locked player is used.
					if (hasCustomLockSound(pttContext) && lockBeepPlayers.get(pttContext.ctxId) != null) {
						mp = lockBeepPlayers.get(pttContext.ctxId);
					} else {
						mp = lockedBeepPlayer;
					}
				} else {
					// A failed load is only logged; start() is still tried, and a failed start
					// makes initBeep rebuild the players for the next beep.
					try {
						Uri uri = getBeepUri(beepType, pttContext);
						defaultBeepPlayer.reset();
						defaultBeepPlayer.setDataSource(context, uri);
						defaultBeepPlayer.prepare();
					} catch(Exception e) {
						Logger.error(getClass().getSimpleName(), "defaultBeepPlayer play exception.", e);
					}
					mp = defaultBeepPlayer;
				}

				if(startBeep(beepType, mp) == false) {
					initBeep(pttContext);
				}
			}
		}
	}

}
