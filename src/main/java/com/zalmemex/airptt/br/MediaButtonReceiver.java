/*
 * Turns headset-hook and media play or pause key releases into message 106 for PlayerService's
 * handler. On SDK 21 and up, keys arrive through an active MediaSession whose callback forwards
 * onMediaButtonEvent. Below 21, AudioManager is given this class by component name, and its
 * onReceive handles ACTION_MEDIA_BUTTON. Both paths meet in onPTTMediaButtonEvent, which filters
 * the key and sends the intent extras as message data. registerMediaButtonEvent and
 * unregisterMediaButtonEvent work on the instance from getInstance and are called as a pair.
 */
package com.zalmemex.airptt.br;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

public class MediaButtonReceiver extends BroadcastReceiver {
	
	// Static -------------------------------------------------------------------------------------- 
	
	public static MediaButtonReceiver instance;
	
	public static MediaButtonReceiver getInstance() {
		if (instance == null) {
			instance = new MediaButtonReceiver();
		}

		return instance;
	}
	
	// Fields ---------------------------------------------------------------------------------------
	
	private MediaSession mediaSession = null; 
	/**
	 * Used only below SDK 21. It is fetched once and kept for unregistering.
	 */
	private AudioManager audioManager = null;
	/**
	 * Holds the MediaSessionCallback on SDK 21 and up. It is null before the first registration
	 * and after unregistering.
	 */
	private Object mediaSessionCallback = null;
	
	// Public methods -------------------------------------------------------------------------------
	
	public void onPTTMediaButtonEvent(Bundle bundle, KeyEvent event) {
		Logger.debug(this.getClass().getSimpleName(), 
				"onPTTMediaButtonEvent event.getAction - " + event.getAction() + " event.getKeyCode - " + event.getKeyCode() + " bundle = " + bundle);
		FileLogger.write("ED", "MediaButtonEvent", "begin", "action=" + event.getAction() + ", keyCode=" + event.getKeyCode());				
		FileLogger.write("ED", "MediaButtonEvent", "begin", "PlayerService.instance=" + PlayerService.instance);
		
		
		// HEADSETHOOK : Press key on headset mic, MEDIA_PLAY / MEDIA_PAUSE : media play and pause keys
		if ((KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) &&  KeyEvent.ACTION_UP == event.getAction() ) {
			// Only the key release is sent, so a press and release sends one message. ACTION_DOWN
			// and other keys such as next or previous are only logged.
			Message message = Message.obtain();
			// media button event for the service handler
			message.what = 106;
			// The message data is the whole extras bundle of the intent, so the KeyEvent under
			// EXTRA_KEY_EVENT goes with it.
			message.setData(bundle);			
			
			try {
				// If the service is not running, the event is dropped.
				if(PlayerService.instance != null) {
					PlayerService.instance.serviceHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "onPTTMediaButtonEvent Exception", e);
			}
		} 		
	}  
		
	// Override methods -----------------------------------------------------------------------------
		 
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.info(this.getClass().getSimpleName(), "MediaButtonReceiver onReceive=" + action);
		Bundle bundle = intent.getExtras();		

		FileLogger.write("OS", "onReceive()", "MediaButtonEvent", "onReceive", "action=" + action);
		
		// Other actions are only logged.
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);			
			onPTTMediaButtonEvent(bundle, event);
		}
	}
	
	// SDK VERSION 21 새로 추가된 Scope 설정 -------------------------------------------------------------------
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void registerMediaButtonEvent(Context context) {
		Logger.debug(getClass().getSimpleName(), "registerMediaButtonEvent context=" + context + ", VERSION=" + Build.VERSION.SDK_INT);
		// mediaButton Event 동작을 위해 AudioManager 및 MediaSession 설정 

		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			Logger.debug(getClass().getSimpleName(), "registerMediaButtonEvent mediaSession=" + mediaSession);
			
			MediaSessionManager sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
			// The callback and session are created once. Calling this again reuses the session and
			// only resets its playback state and active flag.
			if(mediaSessionCallback == null) {
				mediaSessionCallback = new MediaSessionCallback();
			}
			
			if(mediaSession == null) {
				mediaSession = new MediaSession(context, getClass().getSimpleName());
				mediaSession.setCallback((MediaSession.Callback) mediaSessionCallback);
				mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			}
			
			
			// Reports the session as playing, with unknown position and speed 1.0, and lists the
			// transport actions it accepts.
			PlaybackState state	 =
					  new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY 
							  | PlaybackState.ACTION_PAUSE 
							  | PlaybackState.ACTION_SKIP_TO_NEXT 
							  | PlaybackState.ACTION_SKIP_TO_PREVIOUS
							  | PlaybackState.ACTION_PLAY_PAUSE
							  | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
							  ).setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime()).build();
			  mediaSession.setPlaybackState(state);
			  
			// An inactive session receives no media button events, so it is activated here.
			mediaSession.setActive(true);
			
		} 
		else {
			if(audioManager == null) { 
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}
			
			if(audioManager != null) {
				// The ComponentName is built from the app package and this class name. The system
				// delivers those broadcasts to an instance it creates from the class, not to the
				// shared instance.
				audioManager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
			}
		}		
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void unregisterMediaButtonEvent(Context context) {
		Logger.debug(getClass().getSimpleName(), "unregisterMediaButtonEvent context=" + context + ", VERSION=" + Build.VERSION.SDK_INT);

		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			
			if(mediaSession != null) {
				// Releases the session and nulls the field so the next registration builds a new
				// one.
				mediaSession.release();
				mediaSession = null;
			}
			
			if(mediaSessionCallback != null) {
				mediaSessionCallback = null;
			}
		}
		else {
			if(audioManager != null) {
				// Uses a ComponentName equal to the one used at registration, so the same receiver
				// is removed.
				audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
				
			}
		}
	}
	
	// Inner classes --------------------------------------------------------------------------------
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public class MediaSessionCallback extends MediaSession.Callback {
		@Override
		public void onCommand(String command, Bundle extras, ResultReceiver cb) {
			Logger.debug(getClass().getSimpleName(), "mediaEventCallback onCommand");
			super.onCommand(command, extras, cb);
		}

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
			Logger.debug(getClass().getSimpleName(), "mediaEventCallback onMediaButtonEvent mediaButtonIntent=" + mediaButtonIntent);
			Bundle bundle = mediaButtonIntent.getExtras();
			KeyEvent event = (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			onPTTMediaButtonEvent(bundle, event);
			// Returning the default result lets the framework's own handling run too, which may
			// call onPlay or onPause below. Those callbacks only log.
			return super.onMediaButtonEvent(mediaButtonIntent);
		}

		@Override
		public void onPause() {
			Logger.debug(getClass().getSimpleName(), "mediaEventCallback onPause");
			super.onPause();
		}

		@Override
		public void onPlay() {
			Logger.debug(getClass().getSimpleName(), "mediaEventCallback onPlay");
			super.onPlay();
		}

		@Override
		public void onStop() {
			Logger.debug(getClass().getSimpleName(), "mediaEventCallback onStop");
			super.onStop();
		}
	}
}
