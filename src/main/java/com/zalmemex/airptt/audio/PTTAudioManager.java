/*
 * Wraps the system AudioManager for the voice-call stream as a lazily created singleton. create()
 * must run before any other method, because almost every member reads the context or audioManager
 * it sets. Volume reads and writes go to the Bluetooth SCO stream while SCO is on, and to
 * STREAM_VOICE_CALL otherwise. setAudioVolume stores the result in the "WalkieTalkie_DATA"
 * preferences and then decides through PTTContextManager whether all player output is muted. The
 * calling flag set by setCalling feeds both that mute decision and the speakerphone rule.
 */
package com.zalmemex.airptt.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.AutomaticGainControl;
import android.util.Log;

import com.zalmemex.airptt.bluetooth.PTTBTHeadsetManager;
import com.zalmemex.airptt.br.SystemEventListner;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.lang.reflect.Field;

public class PTTAudioManager {
	
	/**
	 * Built on the first getInstance call; getInstance does not call create(), so the fields below
	 * stay null until create() runs.
	 */
	private static PTTAudioManager instance;
	
	private PTTAudioFocusHelper audioFocusHelper;
	
	private boolean calling = false;
	private boolean audioFocused = false;
	private boolean scoActive = false;
	private Context context;
	private AudioManager audioManager;
	AutomaticGainControl automaticGainControl = null;

	public static PTTAudioManager getInstance()  {
		if(PTTAudioManager.instance == null) {
			PTTAudioManager.instance = new PTTAudioManager();
		}
		return PTTAudioManager.instance;
	}
	
	/**
	 * The checks run in priority order, so speakerphone wins over any headset. For example, with
	 * speakerphone off, a wired headset in and a Bluetooth headset connected, the result is
	 * bluetoothAndEarphone. With nothing attached, the innerSpeaker default is kept.
	 */
	public wtConst.AUDIO_STATE PTTAudioState(){
		wtConst.AUDIO_STATE State = wtConst.AUDIO_STATE.innerSpeaker;
		boolean isConnected = PTTBTHeadsetManager.getInstance().isHeadsetConnected(context);
		
		if(audioManager.isSpeakerphoneOn()) {
			State = wtConst.AUDIO_STATE.speaker;
		} else if(audioManager.isWiredHeadsetOn() && isConnected) {
			State = wtConst.AUDIO_STATE.bluetoothAndEarphone;
		} else if(audioManager.isWiredHeadsetOn()) {
			State = wtConst.AUDIO_STATE.earphone;
		} else if(isConnected) {
			State = wtConst.AUDIO_STATE.bluetooth;
		}
		return State;
	}

	/**
	 * Returns STREAM_VOICE_CALL unless SCO is on, in which case the SCO stream constant is looked
	 * up by name. Any failure in that lookup leaves the voice-call default in place.
	 */
	private int getBluetoothScoStreamType() {
		int streamType = AudioManager.STREAM_VOICE_CALL;

		if(audioManager.isBluetoothScoOn()) {
			try{
				// STREAM_BLUETOOTH_SCO is hidden in the SDK, so it is read by reflection
				Field[] flds = AudioManager.class.getFields();
				// Logs every public AudioManager field before the lookup.
				for (Field field : flds) {
					try {
						Log.d("PTTAudioManager", "field : " + field.getName() + ", " + field.hashCode() + ", " + field.getInt(field) + ", " + field.getInt(null) + ", " + field.toString());
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}

				streamType = AudioManager.class.getField("STREAM_BLUETOOTH_SCO").getInt(null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return streamType;
	}
	
	public void abandonAudioFocus() {
		Logger.debug(getClass().getSimpleName(), "abandonAudioFocus");
		boolean result = false;
		if (audioFocusHelper != null) {
			result = audioFocusHelper.abandonFocus();
		}
		Logger.debug(getClass().getSimpleName(), "abandonAudioFocus result=" + result);
	}
	
	/**
	 * adjust is passed straight through as an AudioManager direction such as ADJUST_LOWER, and
	 * FLAG_SHOW_UI makes the system volume panel appear.
	 */
	public void adjustStreamVolume(int adjust) {
		int streamType = getBluetoothScoStreamType();
		Logger.debug(getClass().getSimpleName(), "adjustStreamVolume streamType=" + streamType + ", adjust : " + adjust);
		audioManager.adjustStreamVolume(streamType, adjust, AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Sets the context, the AudioManager and the focus helper that all other methods depend on.
	 */
	public void create(Context context) {
		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		audioFocusHelper = new PTTAudioFocusHelper(context);

        // AutomaticGainControl.create returns null when the effect is unavailable, hence the null
        // check before enabling it.
        automaticGainControl = AutomaticGainControl.create(0);
        if(automaticGainControl != null) {
            automaticGainControl.setEnabled(true);
        }
	}
	
	/**
	 * Audio focus is not abandoned here; callers use abandonAudioFocus for that.
	 */
	public void destroy() {
		if (audioManager != null) {
			audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), SystemEventListner.class.getName()));
		}

		if(automaticGainControl != null) {
			automaticGainControl.release();
		}
	}
	
	public AudioManager getAudioManager() {
		return audioManager;
	}
	
	public int getStreamMaxVolume() {
		if (isBluetoothScoOn()) {
			// 6 = hidden AudioManager.STREAM_BLUETOOTH_SCO
			return audioManager.getStreamMaxVolume(6);
		}
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public int getStreamVolume() {
		if (isBluetoothScoOn()) {
			// 6 = hidden AudioManager.STREAM_BLUETOOTH_SCO
			return audioManager.getStreamVolume(6);
		}
		return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public boolean isBluetoothScoOn() {
		return audioManager.isBluetoothScoOn();
	}
	
	public boolean isCalling() {
		return calling;
	}

	@SuppressWarnings("deprecation")
	public boolean isRingerModeNormal() {
		return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
	}
	
	public int loadAudioVolume() {
		SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", 0);
		// When no volume has been saved yet, the live stream volume is returned.
		return pref.getInt("audioVolume", getStreamVolume());
	}
	
	public boolean loadSpeakerState() {
		SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", 0);
		// Defaults to speaker on, and also refreshes the static PlayerService flag that other code
		// reads.
		PlayerService.isSpeakerOn = pref.getBoolean("isSpeakerOn", true);
		return PlayerService.isSpeakerOn;
	}
	
	@SuppressWarnings("deprecation")
	public void requestAudioFocus() {
		Logger.debug(getClass().getSimpleName(), "requestAudioFocus");
		boolean result = false;
		if (audioFocusHelper != null) {
			result = audioFocusHelper.requestFocus();
		}
		Logger.debug(getClass().getSimpleName(), "requestAudioFocus result=" + result);
	}
	
	public void saveCurrentAudioVolume() {
		SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", 0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("audioVolume", getStreamVolume());
		edit.commit();
	}
	
	public void saveSpeakerState(boolean isSpeakerOn) {
		PlayerService.isSpeakerOn = isSpeakerOn;
		SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", 0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("isSpeakerOn", isSpeakerOn);
		edit.commit();
	}
	
	/**
	 * Both branches end by persisting the new level and recomputing the global mute, so setting 0
	 * leads to every player being muted.
	 */
	public void setAudioVolume(int audioVolume) {
		Logger.debug(getClass().getSimpleName(), "setAudioVolume audioVolume=" + audioVolume);
		if(isBluetoothScoOn()) {
			// 6 = hidden AudioManager.STREAM_BLUETOOTH_SCO
			audioManager.setStreamVolume(6, audioVolume, 0);
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioVolume, 0);
			// 0 -> 0치환에서 1, 2일때 0으로 치환 안되서 진동으로 가는 현상 수정
			if ((audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 1) && (audioVolume == 0)){
				// With SCO off this returns STREAM_VOICE_CALL, so the call lowers the voice stream
				// one further step.
				int streamType = getBluetoothScoStreamType();
				audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, 0);
			}
		}
		saveCurrentAudioVolume();
		setRingerModeChanged();
	}
	
	public void setCalling(boolean calling) {
		this.calling = calling;
	}
	
	/**
	 * Outside normal ringer mode the channel mute is left as it is.
	 */
	public void setChannelModeChange(boolean mute) {
		if (isRingerModeNormal()) {
			FileLogger.write("OS","setChannelModeChange()","Main Channel Mute","mute : " + mute);

			PTTContextManager.getInstance().setPlayerControllerMuteChannel(mute);
		}
	}
	
	/**
	 * All players are muted when any of these hold: ringer not normal, a call in progress, or the
	 * active stream at volume 0. Example: normal ringer, no call, SCO off, voice volume 3 gives
	 * unmute.
	 */
	public void setRingerModeChanged() {
		Logger.debug(getClass().getSimpleName(), "setRingerModeChanged");
		if (!isRingerModeNormal() || 
			calling || 
			(isBluetoothScoOn()? 
				(audioManager.getStreamVolume(6) == 0)
				:
				(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0)
			)
		) {
			PTTContextManager.getInstance().setPlayerControllerMuteAll(true);
		} else {
			PTTContextManager.getInstance().setPlayerControllerMuteAll(false);
		}
	}
	
	/**
	 * The requested state only applies with no wired headset and no call; otherwise speakerphone
	 * is forced off whatever was asked.
	 */
	public void setSpeakerphoneOn(boolean on) {
		if (!audioManager.isWiredHeadsetOn() && !calling ) {
			audioManager.setSpeakerphoneOn(on);
		} else {
			audioManager.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Turns solo mode of the voice call stream on or off.
	 * @param on should be stream solo on
     */
	public void setStreamSoloOn(boolean on) {
		audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, on);
	}
}
