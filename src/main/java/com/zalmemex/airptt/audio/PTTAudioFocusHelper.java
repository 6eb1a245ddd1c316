/*
 * Asks for and gives back transient audio focus on the voice call stream. On API 26 and up it uses
 * an AudioFocusRequest, and below that the older stream-based calls. In both paths this object is
 * the listener, so focus changes reach onAudioFocusChange. Both methods report true only for
 * AUDIOFOCUS_REQUEST_GRANTED.
 */
package com.zalmemex.airptt.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.zalmemex.tblock.android.util.Logger;

/**
 * Holds transient audio focus for the voice call stream while a channel talks, so other players
 * pause for the talk and resume after it. Focus losses are only logged: the talk goes on.
 */
public class PTTAudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private AudioManager audioManager;
	private AudioFocusRequest focusRequest;

	public PTTAudioFocusHelper(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@SuppressWarnings("deprecation")
	public boolean requestFocus() {
		int result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The request is built once and kept because abandonAudioFocusRequest has to be given
			// the same object that was requested.
			if (focusRequest == null) {
				focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
						.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build())
						.setOnAudioFocusChangeListener(this)
						.build();
			}
			result = audioManager.requestAudioFocus(focusRequest);
		} else {
			result = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	public boolean abandonFocus() {
		int result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// If no request was ever built there is nothing to give back, so this counts as
			// granted.
			result = focusRequest != null ? audioManager.abandonAudioFocusRequest(focusRequest) : AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		} else {
			result = audioManager.abandonAudioFocus(this);
		}
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Logger.debug(getClass().getSimpleName(), "onAudioFocusChange focusChange=" + focusChange);
	}
}
