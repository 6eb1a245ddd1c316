/*
 * Base activity for the app's popups. It wraps the base context through LocaleHelper so resources
 * follow the app's language. It writes begin and end file-log entries around each lifecycle
 * callback it overrides. It also forwards hardware PTT keys to the main walkie-talkie screen, so
 * those keys reach it while a popup has focus.
 */
package com.zalmemex.airptt.popup;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.activity.RootActivity;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.core.PTTKeyEvent;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.LocaleHelper;

public class RootPopupActivity extends RootActivity {

	private PTTContext pttContext = null;

	public RootPopupActivity() {
		this.pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
	}


	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(LocaleHelper.wrap(context));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The concrete popup's class name goes into each entry, so the log shows which popup was
		// created.
		FileLogger.write("OS", "onCreate()", "RootPopupActivity", "onCreate", "begin", getClass().getSimpleName());
		
		super.onCreate(savedInstanceState);
		
		FileLogger.write("OS", "onCreate()", "RootPopupActivity", "onCreate", "end", getClass().getSimpleName());

	}

	@Override
	protected void onDestroy() {

		FileLogger.write("OS", "onDestroy()", "RootPopupActivity", "onDestroy", "begin", getClass().getSimpleName());
		
		super.onDestroy();
		
		FileLogger.write("OS", "onDestroy()", "RootPopupActivity", "onDestroy", "end", getClass().getSimpleName());

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A result of zero or more is treated as a PTT key; anything lower falls through to normal
		// key handling.
		if (0 <= PTTKeyEvent.getInstance().getPTTKey(keyCode)) {
			// ... PTT button key events ...

			if(NewWalkieTalkie.instance != null) {
				// If the main screen instance is null, the key is dropped and not passed on.
				NewWalkieTalkie.instance.onKeyDown(keyCode, event); // PTT key event handler (onKeyDown)
			}
			
			// Only volume keys mapped as PTT report the event as consumed, which keeps the system
			// volume change from running. Other PTT keys return false.
			return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? true : false; // Key event consume=true
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (0 <= PTTKeyEvent.getInstance().getPTTKey(keyCode)) {
			// ... PTT button key events ...

			if(NewWalkieTalkie.instance != null) {
				NewWalkieTalkie.instance.onKeyUp(keyCode, event); // PTT key event handler (onKeyUp)
			}
			
			// Mirrors onKeyDown, so down and up events for the same key both reach the main
			// screen.
			return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? true : false; // Key event consume=true
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onPause() {

		FileLogger.write("OS", "onPause()", "RootPopupActivity", "onPause", "begin", getClass().getSimpleName());
		
		super.onPause();
		
		FileLogger.write("OS", "onPause()", "RootPopupActivity", "onPause", "end", getClass().getSimpleName());
	}

	@Override
	protected void onResume() {

		FileLogger.write("OS", "onResume()", "RootPopupActivity", "onResume", "begin", getClass().getSimpleName());
		
		super.onResume();
		
		FileLogger.write("OS", "onResume()", "RootPopupActivity", "onResume", "end", getClass().getSimpleName());
	}

}
